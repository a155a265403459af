/*
 * Declares two enums, one for a bar drawn as a rectangle or an image and one for resizing by
 * tiling or stretching, and a seekbar item whose only field is a class-name string.
 */
package com.norrelix.plugin.videoplayer

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.RectF
import android.util.Log
import android.util.SizeF

class CanvasController {
    enum class BarType(){
        Rect, Image
    }

    ///リサイズモード
    enum class ResizingMode(){
        Tile,Stretch
    }

    ///イメージシークバー
    inner class CanvasItemSeekbar: CanvasItemInterface() {

        private val className = CanvasItemRect::class.java.name
    }
}
