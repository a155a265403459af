/*
 * Pairs a block of audio bytes with its pts value.
 */
package com.norrelix.plugin.videoplayer

data class AudioFrameInfo(
    val bytes: ByteArray,
    val pts: Long,
)
