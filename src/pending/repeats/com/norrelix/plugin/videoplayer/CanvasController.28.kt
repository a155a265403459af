/*
 * Declares a controller that takes its parent view and an identifier, along with the reset-stage
 * enum, the option holder and a text box whose only field is its rotation.
 */
package com.norrelix.plugin.videoplayer

import android.content.Context
import android.graphics.Canvas
import android.graphics.PointF
import android.view.MotionEvent
import android.view.inputmethod.InputMethodManager
import androidx.appcompat.widget.AppCompatEditText
import java.util.Timer

/**
 * parentView is fixed at construction, while cID is a var and can be reassigned later.
 */
class CanvasController(val parentView: VideoPlayer_View, var cID: String) {

    enum class PointResetState {
        Reset,
        Make,
        Done
    }

    class DrawingOptionInfo(
            val layerName: String,
            val zPosition: Int,
            val touchMargin: Double,
            val gestureEventPropagation: Boolean
    )

    inner class CanvasItemTextBox : CanvasItemInterface {

        /**
         * Public and starting at 0, so any caller can change the rotation.
         */
        var rotationAngle: Float = 0f
    }
}
