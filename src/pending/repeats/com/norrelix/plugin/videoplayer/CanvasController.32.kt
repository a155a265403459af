/*
 * Declares the bar-kind and resizing enums on single lines, and a seekbar item holding only a
 * class-name string.
 */
package com.norrelix.plugin.videoplayer

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.PointF
import android.graphics.Rect
import android.graphics.RectF
import android.util.Log
import android.util.SizeF

class CanvasController {

    enum class BarType { Rect, Image }
    enum class ResizingMode { Tile, Stretch }

    inner class CanvasItemSeekbar : CanvasItemInterface() {

        private val className =  CanvasItemRect::class.java.name
    }

}
