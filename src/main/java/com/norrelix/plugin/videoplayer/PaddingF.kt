package com.norrelix.plugin.videoplayer

/**
 * The Float form of PaddingD, used for seekbar bar paddings in canvas pixels.
 */
data class PaddingF(var left:Float, var top:Float, var right:Float, var bottom:Float)
