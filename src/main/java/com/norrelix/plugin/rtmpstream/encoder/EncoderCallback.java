/*
 * Receives MediaCodec events: a format change, a free input buffer index, and a filled output
 * buffer with its BufferInfo.
 */
package com.norrelix.plugin.rtmpstream.encoder;

import android.media.MediaCodec;
import android.media.MediaFormat;

public interface EncoderCallback {
    void formatChanged(MediaCodec codec, MediaFormat format);
    void inputAvailable(MediaCodec codec, int index) throws IllegalStateException;
    void outputAvailable(MediaCodec codec, int index, MediaCodec.BufferInfo info) throws IllegalStateException;
}
