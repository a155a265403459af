/*
 * Holds the drawing-option type for a canvas, plus the parent layout reference, which starts null,
 * and an initialization flag, which starts false.
 */
package com.norrelix.plugin.videoplayer

import android.graphics.Paint
import android.util.Log

class CanvasController {

    companion object {
        private val s_ClassName = CanvasController::class.java.name
    }

    class DrawingOptionInfo(
        val layerName: String,
        val zPosition: Int,
        val touchMargin: Double,
        val gestureEventPropagation: Boolean,
    )

    private var m_parentView: ViewController.CustomRelativeLayout? = null
    private var m_isInit: Boolean = false

}
