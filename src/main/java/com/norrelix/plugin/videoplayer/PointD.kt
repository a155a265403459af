package com.norrelix.plugin.videoplayer

/**
 * A point in Doubles, the counterpart of PaddingD.
 */
data class PointD(var x: Double, var y: Double)
