/*
 * Pairs a sample buffer with its MediaCodec buffer info for writing.
 */
package com.norrelix.plugin.videoplayer

import android.media.MediaCodec

import java.nio.ByteBuffer

class WriteSampleDataItem(val buffer: ByteBuffer, val info: MediaCodec.BufferInfo)
