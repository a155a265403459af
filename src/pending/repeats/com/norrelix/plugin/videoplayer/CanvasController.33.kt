/*
 * Declares three cursor shapes and a seekbar knob element that holds two fields: a lateinit size,
 * which throws if read before it is assigned, and an animation scale that starts at 0.0.
 */
package com.norrelix.plugin.videoplayer

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Path
import android.graphics.PointF
import android.graphics.Rect
import android.graphics.RectF
import android.util.Log
import android.util.SizeF

class CanvasController {

    enum class CursorType {
        Circle,
        Polygon,
        Image
    }

    ////////////////////////////////////////////////////
    // プログレスバーのつまみ
    inner class CanvasItemSeekbar : CanvasItemInterface() {
        private val className: String = CanvasItemRect::class.java.name

        // 大きさと位置
        private lateinit var size: HandwriteSize

        var animationScale: Float = 0.0f
        ////////////////////////////////////////////////////

    }
}
