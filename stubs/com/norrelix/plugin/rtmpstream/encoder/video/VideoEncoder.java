// Stand-in for the streaming library's hardware (MediaCodec) video encoder, which is not rebuilt
// here. Only the members the plugin calls: it takes frames while running and hands their bytes
// to the recording sink of its RtmpCamera2 instead of encoding them.
package com.norrelix.plugin.rtmpstream.encoder.video;

import com.norrelix.plugin.rtmpstream.encoder.Frame;

public class VideoEncoder {

    /**
     * Where accepted frames go.
     */
    public interface FrameSink {
        void onFrame(Frame frame);
    }

    private volatile boolean running = false;
    private final FrameSink sink;
    private long droppedFrames = 0;

    public VideoEncoder(FrameSink sink) {
        this.sink = sink;
    }

    public boolean isRunning() {
        return running;
    }

    public void inputYUVData(Frame frame) {
        if (!running) {
            droppedFrames++;
            return;
        }
        sink.onFrame(frame);
    }

    // Used by the RtmpCamera2 stand-in.
    public void start() {
        running = true;
    }

    public void stop() {
        running = false;
    }

    public long getDroppedFrames() {
        return droppedFrames;
    }

    public void resetDroppedFrames() {
        droppedFrames = 0;
    }
}
