/*
 * Mutable padding for four sides, each held as a Double.
 */
package com.norrelix.plugin.videoplayer

data class PaddingD(var left:Double, var top:Double, var right:Double, var bottom:Double)
