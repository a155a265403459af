/*
 * Declares the same drawing-option holder as a plain class with read-only properties, along with
 * an init flag and a nullable parent layout.
 */
package com.norrelix.plugin.videoplayer

import android.graphics.Paint
import android.graphics.RectF
import android.util.Log

class CanvasController {

    class DrawingOptionInfo(val layerName:String,
                            val zPosition: Int,
                            val touchMargin: Double,
                            val gestureEventPropagation: Boolean)

    companion object {
        /**
         * The fully qualified Java name of CanvasController, shared by every instance.
         */
        private val s_ClassName = CanvasController::class.java.name
    }
    private var m_isInit = false
    private var m_parentView : ViewController.CustomRelativeLayout? = null


}
