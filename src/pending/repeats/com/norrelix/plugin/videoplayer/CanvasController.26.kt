/*
 * Declares the state a canvas text box keeps: frame and fill styling, the text and its font,
 * input-area styling, padding and alignment, a bitmap with its offset, size, shift and start
 * point, view references, and shift, offset and view-size numbers. Most non-null fields are
 * lateinit and must be assigned before they are first read, or Kotlin throws
 * UninitializedPropertyAccessException. The nullable fields start as null, the flags as false and
 * the numbers as zero.
 */
package com.norrelix.plugin.videoplayer

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.Paint
import android.graphics.PointF
import android.graphics.RectF
import android.text.InputType
import android.text.Layout
import android.util.SizeF
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.widget.RelativeLayout
import android.widget.TextView
import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.withLock
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async

class CanvasController {
    /**
     * The context must be set before any code reads it.
     */
    lateinit var m_context: Context

    enum class PointResetState {
        Reset,
        Make,
        Done
    }

    /**
     * As an inner class, each text box is tied to the CanvasController that created it and can
     * reach that controller's m_context.
     */
    inner class CanvasItemTextBox : CanvasItemInterface() {
        lateinit var origin: HandwritePoint
        lateinit var size: HandwriteSize
        lateinit var box_fillPaint: Paint

        var box_width = 0f
        /**
         * The dash and colour settings are untyped maps, so their keys and value types are not
         * checked by the compiler.
         */
        var box_dash: Map<String, Any>? = null
        lateinit var box_lineColor: Map<String, Any>
        lateinit var box_fillColor: Map<String, Any>
        var box_cornerRadius = 0f
        lateinit var box_lineCap: Paint.Cap

        var text: String? = null
        lateinit var fontColor: Map<String, Any>
        var familyName: String? = null
        var fontSize = 0f
        var bold = false
        var underline = false

        lateinit var input_paint: Paint
        lateinit var input_fillPaint: Paint
        var input_width = 0f
        var input_dash: Map<String, Any>? = null
        lateinit var input_color: Map<String, Any>
        lateinit var input_fillColor: Map<String, Any>
        var input_cornerRadius = 0f
        lateinit var input_lineCap: Paint.Cap
        var hc_bitmap: Bitmap? = null

        lateinit var input_padding: RectF
        lateinit var text_padding: RectF
        var lineHeight: Float? = null
        var verticalAlign: String? = null
        var horizontalAlign: String? = null

        var lastText: String? = null
        /**
         * A reentrant lock, one per text box: the thread holding it can acquire it again without
         * blocking.
         */
        val initLock = ReentrantLock()

        /**
         * No default stage is set, so it must be assigned before it is read.
         */
        lateinit var pointResetState: PointResetState
        lateinit var offset: PointF
        lateinit var bmpSize: SizeF
        lateinit var startShift: PointF
        lateinit var hc_startPoint: PointF

        var isInitOver = false
        var isAddView = false

        private lateinit var imageView: CustomTextBoxImageView
        private lateinit var editText: CustomEditText
        private lateinit var textView: TextView
        var isJustified = false
        var canvasShiftX = 0.0 // half the scaled box line width plus 1px
        /**
         * Starts at zero, like the X shift next to it, until it is computed.
         */
        var canvasShiftY = 0.0

        var offsetX = 0.0
        var offsetY = 0.0
        var viewSizeW = 0.0
        /**
         * The offsets and view sizes are Doubles, unlike the Float widths and radii above.
         */
        var viewSizeH = 0.0
    }

}
