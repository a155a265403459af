package com.norrelix.plugin.rtmpstream.encoder;

/**
 * One raw picture handed to the video encoder: the pixel bytes, the rotation in degrees, whether
 * it is mirrored, its ImageFormat and a timecode in milliseconds (-1 when none is sent).
 */
public class Frame {
    private byte[] buffer;
    private int orientation;
    private boolean flip;
    private int format;
    private long timecode;

    /**
     * Keeps the passed array itself, not a copy, so later writes to it show through getBuffer.
     */
    public Frame(byte[] buffer, int orientation, boolean flip, int format, long timecode) {
        this.buffer = buffer;
        this.orientation = orientation;
        this.flip = flip;
        this.format = format;
        this.timecode = timecode;
    }

    public byte[] getBuffer() {
        return buffer;
    }

    public int getOrientation() {
        return orientation;
    }

    public boolean isFlip() {
        return flip;
    }

    public int getFormat() {
        return format;
    }

    public long getTimecode() {
        return timecode;
    }
}
