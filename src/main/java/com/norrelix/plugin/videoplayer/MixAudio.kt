/*
 * Holds a list of Short samples, a start index and a mixing weight.
 */
package com.norrelix.plugin.videoplayer

data class MixAudio(val startIndex: Int, val weight: Double, val frames: MutableList<Short>)
