package com.norrelix.plugin.videoplayer

/**
 * A width and height in Doubles, such as a layout size in stage units.
 */
data class SizeD(val width:Double, val height:Double)
