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
    lateinit var m_context: Context

    enum class PointResetState {
        Reset,
        Make,
        Done
    }

    inner class CanvasItemTextBox : CanvasItemInterface() {
        lateinit var origin: HandwritePoint
        lateinit var size: HandwriteSize
        lateinit var box_fillPaint: Paint

        var box_width = 0f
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
        val initLock = ReentrantLock()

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
        var canvasShiftY = 0.0

        var offsetX = 0.0
        var offsetY = 0.0
        var viewSizeW = 0.0
        var viewSizeH = 0.0

        fun getImageView(): CustomTextBoxImageView {
            return imageView
        }

        fun getTextView(): TextView {
            return textView
        }

        fun getEditText(): CustomEditText {
            return editText
        }

        /**
         * Initialisation is handed to the main thread without waiting, so callers cannot assume it
         * has finished when this returns.
         */
        fun init_MainThread(){
            CoroutineScope(Dispatchers.Main).async {
                this@CanvasController.initMainThreadAsync(this@CanvasItemTextBox)
            }
        }

        protected fun remakeCanvas() {
            // The view is grown by half the scaled line width plus 1px on each side so a stroke
            // centred on the box edge is not clipped; width 4 scaled to 8 gives a shift of 5.
            canvasShiftX = (getParentLayer().scalingValue(box_width) / 2 + 1).toDouble()
            canvasShiftY = (getParentLayer().scalingValue(box_width)  / 2 + 1).toDouble()
            viewSizeW = (getParentLayer().scalingValue(size.getWidth()) + canvasShiftX * 2)
            viewSizeH = (getParentLayer().scalingValue(size.getHeight()) + canvasShiftY * 2)
            // Shifting the origin back by the same amount keeps the box edge at its scaled
            // position inside the larger view.
            offsetX = (getParentLayer().scalingValueX(origin.getX()) - canvasShiftX)
            offsetY = (getParentLayer().scalingValueY(origin.getY()) - canvasShiftY)

            val sub_layerLayoutParams =
                RelativeLayout.LayoutParams(viewSizeW.toInt(), viewSizeH.toInt())
            // Right and bottom margins are what remains of the parent layout after the view, so
            // they go negative if the view overruns the layout.
            sub_layerLayoutParams.setMargins(
                offsetX.toInt(),
                offsetY.toInt(),
                (this@CanvasItemTextBox.getParentLayer().getLayout().width - (offsetX + viewSizeW)).toInt(),
                (this@CanvasItemTextBox.getParentLayer().getLayout().height - (offsetY + viewSizeH)).toInt()
            )
            getImageView().layoutParams = sub_layerLayoutParams
        }

        protected fun setEditText(
            editText: CustomEditText, textView: TextView, text: String?, editable: Boolean,
            origin: HandwritePoint, size: HandwriteSize, padding: RectF, textPadding: RectF,
            textColor: Map<String, Any>, familyName: String?, fontSize: Float, bold: Boolean,
            underline: Boolean, lineHeight: Float?, verticalAlign: String?, horizontalAlign: String?
        ) {
            // Non-editable boxes render through textView and are marked justified; every later
            // setting applies to whichever view etv holds.
            var etv: TextView = editText
            isJustified = false
            if (!editable) {
                etv = textView
                isJustified = true
            }
            val sub_layerLayoutParams =
                RelativeLayout.LayoutParams(
                    getParentLayer().scalingValue(size.getWidth()).toInt(),
                    getParentLayer().scalingValue(size.getHeight()).toInt()
                )
            // The text view sits on the unshifted box area, inside the stroke margin that the
            // image view adds.
            sub_layerLayoutParams.setMargins(
                getParentLayer().scalingValueX(origin.getX()).toInt(),
                getParentLayer().scalingValueY(origin.getY()).toInt(),
                (getParentLayer().getLayout().width - (getParentLayer().scalingValueX(origin.getX()) + getParentLayer().scalingValue(
                    size.getWidth()
                ))).toInt(),
                (getParentLayer().getLayout().height - (getParentLayer().scalingValueY(origin.getY()) + getParentLayer().scalingValue(
                    size.getHeight()
                ))).toInt()
            )
            etv.layoutParams = sub_layerLayoutParams

            // Scaled padding is reduced by 3px when positive and clamped at 0, so a positive
            // padding of 1 to 3px becomes 0, e.g. scaled 10 becomes 7.
            var left = getParentLayer().scalingValue(padding.left + textPadding.left).toInt()
            if (left > 0) {
                left -= 3
                if (left < 0) left = 0
            }
            var right = getParentLayer().scalingValue(padding.right + textPadding.right).toInt()
            if (right > 0) {
                right -= 3
                if (right < 0) right = 0
            }
            etv.setPadding(
                left,
                getParentLayer().scalingValue(padding.top + textPadding.top).toInt(),
                right,
                getParentLayer().scalingValue(padding.bottom + textPadding.bottom).toInt()
            )
            // Colour components are read as Floats in 0..1; a missing key or a non-Float value
            // throws here.
            etv.setTextColor(
                Color.argb(
                    (textColor["alpha"] as Float * 255f).toInt(),
                    (textColor["red"] as Float * 255f).toInt(),
                    (textColor["green"] as Float * 255f).toInt(),
                    (textColor["blue"] as Float * 255f).toInt()
                )
            )
            etv.setTextSize(TypedValue.COMPLEX_UNIT_PX, getParentLayer().scalingValue(fontSize))
            etv.typeface = this@CanvasController.createTypeface(familyName, bold)

            if (underline) {
                // This replaces all paint flags with the underline flag alone, whereas the other
                // branch keeps the existing flags and only clears underline.
                etv.paintFlags = Paint.UNDERLINE_TEXT_FLAG
            } else {
                // Flags are read from editText even when etv is textView, so textView gets
                // editText's flags minus underline.
                etv.paintFlags = editText.paintFlags and Paint.UNDERLINE_TEXT_FLAG.inv()
            }
            etv.z = VideoPlayer_Content.Layers.Canvas.getZ()
            if (familyName != null) {
                // Font padding is turned off only for this family, matched case-insensitively.
                if (familyName.lowercase() == "notoserifjp") {
                    etv.includeFontPadding = false
                }
            }
            // The gap between the scaled line height and the font's natural line height is added
            // as extra spacing; lh 40 with a font height of 34 adds 6px and may be negative.
            if (lineHeight != null) {
                val lh = getParentLayer().scalingValue(lineHeight.toFloat()).toInt()
                val height = etv.paint.getFontMetricsInt(null)
                if (lh != height) {
                    etv.setLineSpacing(lh.toFloat() - height, 1f)
                }
            }

            // A missing or unknown vertical alignment falls back to top.
            if (verticalAlign != null) {
                when (verticalAlign.lowercase()) {
                    "middle" -> {
                        etv.gravity = Gravity.CENTER_VERTICAL
                    }
                    "bottom" -> {
                        etv.gravity = Gravity.BOTTOM
                    }
                    else -> {
                        etv.gravity = Gravity.TOP
                    }
                }
            }
            else {
                etv.gravity = Gravity.TOP
            }
            // A missing or unknown horizontal alignment falls back to view start; justified aligns
            // to text start and adds inter-word justification.
            if (horizontalAlign != null) {
                when (horizontalAlign.lowercase()) {
                    "center" -> {
                        etv.textAlignment = View.TEXT_ALIGNMENT_CENTER
                    }
                    "right" -> {
                        etv.textAlignment = View.TEXT_ALIGNMENT_TEXT_END
                    }
                    "justified" -> {
                        etv.textAlignment = View.TEXT_ALIGNMENT_TEXT_START
                        etv.justificationMode = Layout.JUSTIFICATION_MODE_INTER_WORD
                    }
                    else -> {
                        etv.textAlignment = View.TEXT_ALIGNMENT_VIEW_START
                    }
                }
            }
            else {
                etv.textAlignment = View.TEXT_ALIGNMENT_VIEW_START
            }

            // Clearing the background leaves the box drawing in imageView as the only visible
            // frame.
            etv.background = null

            // isJustified is true exactly when editable is false, so this block runs only for
            // editable boxes and the disable branch below never runs.
            if (!this.isJustified) {
                if (!editable) {
                    editText.setEnabled(false)
                    editText.setClickable(false)
                    editText.setCursorVisible(false)
                    editText.setFocusable(false)
                    editText.setFocusableInTouchMode(false)
                } else {
                    // Plain multi-line text input
                    editText.setInputType(InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_MULTI_LINE)
                    editText.setEnabled(true)
                    editText.setClickable(true)
                    editText.setCursorVisible(true)
                    editText.setFocusable(true)
                    editText.setFocusableInTouchMode(true)
                }
            }
            etv.text = text
            etv.invalidate()
        }

        /**
         * Holding initLock and checking isAddView keeps removal in step with viewSetSubFunction,
         * so the views are removed at most once per add.
         */
        private fun viewClearSubFunction(box: CanvasItemTextBox){
            with(box.initLock){
                withLock {
                    if(box.isAddView){
                        box.getParentLayer().getLayout().removeView(box.imageView)
                        box.getParentLayer().getLayout().removeView(box.textView)
                        box.getParentLayer().getLayout().removeView(box.editText)
                        box.isAddView = false
                    }
                }
            }
        }

        /**
         * Layout changes must run on the main thread; from another thread the work is posted to
         * Dispatchers.Main and the call returns before it runs.
         */
        override fun viewClear(): Boolean {
            if(Thread.currentThread() == m_context.mainLooper.thread){
                viewClearSubFunction(this)
            }
            else{
                CoroutineScope(Dispatchers.Main).async {
                    this@CanvasController.viewClearAsync(this@CanvasItemTextBox)
                }
            }
            // Always returns true, even when the clear is only scheduled.
            return true
        }

        /**
         * Only one of textView or editText is added, chosen by isJustified, so setEditText must
         * run before this to settle that flag.
         */
        private fun viewSetSubFunction(box: CanvasItemTextBox ){
            with(box.initLock) {
                withLock {
                    if(!box.isAddView){
                        // imageView is added first, so the text view is added after it and drawn
                        // above it when their z values are equal.
                        box.getParentLayer().getLayout().addView(box.imageView)
                        if(box.isJustified){
                            box.getParentLayer().getLayout().addView(box.textView)
                        }
                        else {
                            box.getParentLayer().getLayout().addView(box.editText)
                        }
                        box.isAddView = true
                        box.imageView.invalidate()
                    }
                }
            }
        }

        /**
         * Same thread rule as viewClear: direct on the main thread, posted otherwise, always
         * returning true.
         */
        override fun viewSet(): Boolean {
            if(Thread.currentThread() == m_context.mainLooper.getThread()){
                viewSetSubFunction(this)
            }
            else{
                CoroutineScope(Dispatchers.Main).async {
                    this@CanvasController.viewSetAsync(this@CanvasItemTextBox)
                }
            }
            return true
        }
    }

}
