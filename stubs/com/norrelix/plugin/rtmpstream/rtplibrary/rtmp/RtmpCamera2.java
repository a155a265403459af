// Stand-in for the streaming library's RtmpCamera2 (device camera, hardware encoders and the RTMP
// connection to a streaming server), which is not rebuilt here. Only the members the plugin calls.
// What it does for real: startStream/reConnect open a TCP connection to the host:port of the rtmp
// URL and report the outcome to the ConnectCheckerRtmp (success, failure, or a disconnect when the
// server closes the socket); startRecord writes the raw frames handed to the video encoder to the
// given file (not an MP4); isStreaming/isRecording reflect that state. Nothing is encoded or sent.
package com.norrelix.plugin.rtmpstream.rtplibrary.rtmp;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.util.Log;

import com.norrelix.plugin.rtmpstream.encoder.Frame;
import com.norrelix.plugin.rtmpstream.encoder.video.VideoEncoder;
import com.norrelix.plugin.rtmpstream.rtmp.net.ossrs.rtmp.ConnectCheckerRtmp;
import com.norrelix.plugin.rtmpstream.rtplibrary.util.RecordController;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URI;
import java.util.Date;

public class RtmpCamera2 {
    private static final String TAG = "RtmpCamera2";
    private static final int CONNECT_TIMEOUT_MS = 5000;

    private final Context context;
    private final ConnectCheckerRtmp connectChecker;
    private final VideoEncoder videoEncoder;

    private boolean logs = true;
    private boolean sendTimecode = false;
    private boolean audioPrepared = false;
    private boolean videoPrepared = false;
    private int width, height, fps, bitrate, rotation;

    private volatile boolean streaming = false;
    private volatile String url = null;
    private volatile Socket socket = null;
    private int reTries = 0;
    private long droppedAudioFrames = 0;
    private Date frameDate = null;

    private final Object recordLock = new Object();
    private FileOutputStream recordStream = null;
    private RecordController.Listener recordListener = null;
    private boolean firstRecordedFrame = false;

    public RtmpCamera2(Context context, ConnectCheckerRtmp connectChecker) {
        this.context = context;
        this.connectChecker = connectChecker;
        this.videoEncoder = new VideoEncoder(this::writeFrame);
    }

    public void setLogs(boolean enable) {
        logs = enable;
    }

    public void setSendTimecode(boolean sendTimecode) {
        this.sendTimecode = sendTimecode;
    }

    /**
     * The microphone can be used only with the RECORD_AUDIO permission.
     */
    public boolean prepareAudio() {
        // Only the permission is checked here; the library's RtmpCamera2 instead creates the
        // microphone and prepares the audio encoder, and returns whether that setup worked.
        audioPrepared = context.checkSelfPermission(Manifest.permission.RECORD_AUDIO)
                == PackageManager.PERMISSION_GRANTED;
        return audioPrepared;
    }

    public boolean prepareVideo(int width, int height, int fps, int bitrate, int rotation) {
        // The arguments are only checked and stored here; no camera is opened and no video encoder
        // is configured, as the library does in prepareVideo.
        if (width <= 0 || height <= 0 || fps <= 0 || bitrate <= 0 || rotation % 90 != 0) {
            videoPrepared = false;
            return false;
        }
        this.width = width;
        this.height = height;
        this.fps = fps;
        this.bitrate = bitrate;
        this.rotation = rotation;
        videoPrepared = true;
        return true;
    }

    public VideoEncoder getVideoEncoder() {
        return videoEncoder;
    }

    public void setFrameDate(Date date) {
        frameDate = date;
    }

    public void startStream(String url) {
        this.url = url;
        streaming = true;
        if (videoPrepared) {
            videoEncoder.start();
        }
        connect(url, 0);
    }

    public boolean isStreaming() {
        return streaming;
    }

    public void stopStream() {
        streaming = false;
        closeSocket();
        if (!isRecording()) {
            videoEncoder.stop();
        }
    }

    public void reConnect(long delay) {
        closeSocket();
        connect(url, delay);
    }

    public void setReTries(int reTries) {
        this.reTries = reTries;
    }

    /**
     * Reconnects after delay ms while retries are left; false once they are used up.
     */
    public boolean reTry(long delay, String reason) {
        if (reTries <= 0) {
            return false;
        }
        reTries--;
        log("retry (" + reason + "), left " + reTries);
        reConnect(delay);
        return true;
    }

    public void resetDroppedVideoFrames() {
        videoEncoder.resetDroppedFrames();
    }

    public void resetDroppedAudioFrames() {
        droppedAudioFrames = 0;
    }

    public void startRecord(String path, RecordController.Listener listener) throws IOException {
        synchronized (recordLock) {
            recordStream = new FileOutputStream(path);
            recordListener = listener;
            firstRecordedFrame = true;
        }
        if (videoPrepared) {
            videoEncoder.start();
        }
        if (listener != null) {
            listener.onStatusChange(RecordController.Status.STARTED);
        }
    }

    public void stopRecord() {
        RecordController.Listener listener;
        synchronized (recordLock) {
            listener = recordListener;
            if (recordStream != null) {
                try {
                    recordStream.close();
                } catch (IOException e) {
                    log("record close: " + e);
                }
            }
            recordStream = null;
            recordListener = null;
        }
        if (!streaming) {
            videoEncoder.stop();
        }
        if (listener != null) {
            listener.onStatusChange(RecordController.Status.STOPPED);
        }
    }

    public boolean isRecording() {
        synchronized (recordLock) {
            return recordStream != null;
        }
    }

    private void writeFrame(Frame frame) {
        RecordController.Listener listener = null;
        synchronized (recordLock) {
            if (recordStream == null) {
                return;
            }
            try {
                recordStream.write(frame.getBuffer());
            } catch (IOException e) {
                log("record write: " + e);
                return;
            }
            // The first frame written, of any kind, reports RECORDING here; the library's recorder
            // first waits for a video key frame before it starts writing and reports RECORDING.
            if (firstRecordedFrame) {
                firstRecordedFrame = false;
                listener = recordListener;
            }
        }
        if (listener != null) {
            listener.onStatusChange(RecordController.Status.RECORDING);
        }
    }

    private void connect(final String target, final long delay) {
        new Thread(() -> {
            try {
                if (delay > 0) {
                    Thread.sleep(delay);
                }
            } catch (InterruptedException e) {
                return;
            }
            if (!streaming || target == null || !target.equals(url)) {
                return;
            }
            String host;
            int port;
            try {
                URI uri = new URI(target);
                String scheme = uri.getScheme();
                host = uri.getHost();
                if (host == null || scheme == null || !scheme.toLowerCase().startsWith("rtmp")) {
                    connectChecker.onConnectionFailedRtmp("Endpoint malformed: " + target);
                    return;
                }
                port = uri.getPort() != -1 ? uri.getPort() : (scheme.equalsIgnoreCase("rtmps") ? 443 : 1935);
            } catch (Exception e) {
                connectChecker.onConnectionFailedRtmp("Endpoint malformed: " + e.getMessage());
                return;
            }
            Socket s = new Socket();
            try {
                s.connect(new InetSocketAddress(host, port), CONNECT_TIMEOUT_MS);
            } catch (IOException e) {
                try {
                    s.close();
                } catch (IOException ignored) {
                }
                log("connect " + host + ":" + port + " failed: " + e);
                connectChecker.onConnectionFailedRtmp("Connection failed: " + e.getMessage());
                return;
            }
            socket = s;
            log("connected " + host + ":" + port);
            // Success is reported right after the bare TCP connect; the library reports it only
            // after the RTMP handshake and the publish request have been accepted by the server.
            connectChecker.onConnectionSuccessRtmp();
            watch(s);
        }, "RtmpCamera2-connect").start();
    }

    // Reports a disconnect when the server closes the connection while streaming.
    private void watch(Socket s) {
        try {
            InputStream in = s.getInputStream();
            byte[] buffer = new byte[4096];
            while (in.read(buffer) != -1) {
                // Server data is not interpreted.
            }
        } catch (IOException e) {
            log("connection: " + e);
        }
        if (streaming && socket == s) {
            socket = null;
            connectChecker.onDisconnectRtmp();
        }
    }

    private void closeSocket() {
        Socket s = socket;
        socket = null;
        if (s != null) {
            try {
                s.close();
            } catch (IOException ignored) {
            }
        }
    }

    private void log(String message) {
        if (logs) {
            Log.d(TAG, message);
        }
    }
}
