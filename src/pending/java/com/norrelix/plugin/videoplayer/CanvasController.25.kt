package com.norrelix.plugin.videoplayer

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.PointF
import android.graphics.Rect
import android.graphics.RectF
import android.text.TextWatcher
import android.util.Log
import android.util.SizeF
import android.widget.TextView
import java.util.concurrent.locks.ReentrantLock
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async

class CanvasController(private val m_activity: Activity) {

    /**
     * Hit-test readiness of an item: Make while its hit-test bitmap is being rebuilt, Done once it
     * is usable, and Reset when a rebuild step fails.
     */
    enum class PointResetState { Reset, Make, Done }

    /**
     * Per-item drawing options handed to CanvasItemInterface; the values are read-only after
     * construction.
     */
    class DrawingOptionInfo(layerName: String, zPosition: Int, touchMargin: Double, gestureEventPropagation: Boolean) {
        val layerName: String
        val zPosition: Int
        val touchMargin: Double
        val gestureEventPropagation: Boolean

        init {
            this.layerName = layerName
            this.zPosition = zPosition
            this.touchMargin = touchMargin
            this.gestureEventPropagation = gestureEventPropagation
        }
    }

    /**
     * Single-line text item. Drawing uses the current paint, and hit testing uses a trimmed bitmap
     * rebuilt after each geometry change.
     */
    inner class CanvasItemText: CanvasItemInterface {

        var hc_bitmap: Bitmap? = null
        var hc_startPoint: PointF
        private val className: String = CanvasItemText::class.java.name

        /**
         * Stored in pt; drawing converts it with the parent layer's scalingValueX/Y, while other
         * steps divide pixel sizes by m_stageScale to get pt.
         */
        var origin: HandwritePoint							//  (pt)
        var rotationAngle: Float							//  (deg)
        var paint: Paint
        var text: String?
        var fontColor: Map<String, Any>
        var familyName: String?
        var fontSize: Float
        var bold: Boolean
        var underline: Boolean
        lateinit var text_origin: HandwritePoint
        lateinit var text_size: HandwriteSize
        var pointResetState: PointResetState
        var offset: PointF
        var bmpSize: SizeF
        var startShift: PointF

        constructor(	_parentLayer: CanvasLayer,
                        _handleID: Long,
                        _drawingOptions: DrawingOptionInfo,
                        _origin: HandwritePoint,
                        _rotationAngle: Float,
                        _paint: Paint,
                        _text: String?,
                        _fontColor: Map<String, Any>,
                        _familyName: String?,
                        _fontSize: Float,
                        _bold: Boolean,
                        _underline: Boolean): super(HandwriteType.Text, _parentLayer, _handleID, true, null, _drawingOptions) {

            hc_startPoint = PointF(0f, 0f)
            this.origin = _origin
            this.rotationAngle = _rotationAngle
            this.paint = _paint
            this.text = _text
            this.fontColor = _fontColor
            this.familyName = _familyName
            this.fontSize = _fontSize
            this.bold = _bold
            this.underline = _underline
            this.pointResetState = PointResetState.Reset
            this.offset = PointF(0f, 0f)
            this.bmpSize = SizeF(0f, 0f)
            this.startShift = PointF(0f, 0f)

            // getTextSize must run first because remakeContainsParam reads text_size and
            // text_origin.
            getTextSize()
            remakeContainsParam()
        }

        override fun print(canvas: Canvas): Boolean {
            var ret = true
            try {
                // Rotation pivot is the text center in layer pixels, e.g. origin 10pt scaled to
                // 20px plus a half width of 50px gives x = 70.
                var point = HandwritePoint(		getParentLayer().scalingValueX(this.origin.x) + (this.text_size.width / 2),
                                                getParentLayer().scalingValueY(this.origin.y) + (this.text_size.height / 2))
                canvas.save()
                // Rotation is scoped by save/restore so later items on the same canvas are not
                // rotated.
                canvas.rotate(this.rotationAngle, point.x, point.y)
                if (this.text != null) {
                    // getTextBounds reports the box relative to the baseline, with top usually
                    // negative. Subtracting text_origin puts the box's top-left at the origin
                    // rather than the baseline.
                    canvas.drawText(	this.text!!,
                                        getParentLayer().scalingValueX(this.origin.x) - text_origin.x,
                                        getParentLayer().scalingValueY(this.origin.y) - text_origin.y,
                                        paint	)
                }
                canvas.restore()
            } catch(e: Exception) {
				Log.e(Common_Utils.createLogHeader(className, "print[${Thread.currentThread().name}]"), "Exception : ${e}")
                ret = false
            }
            return ret
		}

        override fun scaling(scale: Float): Boolean {
			val logHeader = Common_Utils.createLogHeader(className, "scaling")
			Log.d(logHeader, "start - [${Thread.currentThread().name}]")
            var ret = false
            try {
                // fontSize compounds over repeated calls: scaling by 2 and then 0.5 returns to the
                // start value.
                fontSize *= scale
                val result = createFontPaint(	this.fontColor,
                                                fontSize,
                                                this.bold,
                                                this.underline,
                                                parentLayer = this.getParentLayer(),
                                                familyName = this.familyName		)
                // On a paint failure, fontSize stays multiplied while paint and text_size keep
                // their old values.
                if (!result.first) {
                    Log.e(logHeader, "Paint\u306e\u751f\u6210\u306b\u5931\u6557\u3057\u307e\u3057\u305f")
                    ret = false
                } else {
                    this.paint = result.second
                    val befSize = this.text_size

                    getTextSize()
                    // Shifts origin back by half the growth so the text center stays fixed. For
                    // example, width 100px to 150px at m_stageScale 2 moves x left by (50 / 2) / 2
                    // = 12.5pt.
                    origin = HandwritePoint(    origin.x - ( ((this.text_size.width - befSize.width) / 2) / getParentLayer().getParentView().m_stageScale.toFloat() ),
                                                origin.y - ( ((this.text_size.height - befSize.height) / 2) / getParentLayer().getParentView().m_stageScale.toFloat() ))
                    remakeContainsParam()
                    ret = true
                }
            } catch(e: Exception) {
                Log.e(logHeader, "Exception : ${e}")
                ret = false
			} finally {
                Log.d(logHeader, "end [${ret}]")
			}
            return ret
		}

        override fun move(to: Map<String, Any>): Boolean {
			val logHeader = Common_Utils.createLogHeader(className, "move")
			Log.d(logHeader, "start - [${Thread.currentThread().name}]")
            var ret = false
            try {
                // Both entries must be Float; a missing key or other numeric type throws, which is
                // caught and returns false.
                var pos = HandwritePoint(to.get("x") as Float, to.get("y") as Float)
                origin = moveVec(  pos,
                                   origin,
                                   HandwriteSize( text_size.width / getParentLayer().getParentView().m_stageScale.toFloat(), text_size.height / getParentLayer().getParentView().m_stageScale.toFloat() ),
                                   rotationAngle	)
                remakeContainsParam()
                ret = true
            } catch(e: Exception) {
                Log.e(logHeader, "Exception : ${e}")
                ret = false
			} finally {
                Log.d(logHeader, "end [${ret}]")
			}
            return ret
		}

        override fun rotate(angle: Float): Boolean {
			val logHeader = Common_Utils.createLogHeader(className, "rotate")
			Log.d(logHeader, "start - [${Thread.currentThread().name}]")
            var ret = false
            try {
                // Kotlin % keeps the dividend's sign, so the angle stays within (-360, 360). For
                // example, 350 + 20 gives 10, while -10 - 20 gives -30.
                rotationAngle	= (rotationAngle + angle) % 360
                remakeContainsParam()
                ret = true
            } catch(e: Exception) {
                Log.e(logHeader, "Exception : ${e}")
                ret = false
			} finally {
                Log.d(logHeader, "end [${ret}]")
			}
            return ret
		}

        fun remakeContainsParam() {
            // Set before launching, so contains rejects touches until the rebuild finishes with
            // Done.
            pointResetState = PointResetState.Make
            // Runs later on the main thread. Values such as origin, text_size and paint are read
            // when the coroutine runs, not when it is launched.
            CoroutineScope(Dispatchers.Main).async {
                val parentLayer: CanvasLayer = getParentLayer()
                // With null text the state stays Make, so the item never becomes hittable.
                text?.let {
                    val bmpAttr: HashMap<String, Any> = HashMap()
                    // Text center in pt, passed to createCanvasItemBitmap as its placement point.
                    val point = HandwritePoint(		origin.x + ((text_size.width / 2) / getParentLayer().getParentView().m_stageScale.toFloat() ),
                                                    origin.y + ((text_size.height / 2) / getParentLayer().getParentView().m_stageScale.toFloat() ))
                    bmpAttr["text"] = it
                    bmpAttr["size"] = text_size
                    bmpAttr["fontColor"] = fontColor
                    bmpAttr["paintText"] = paint
                    val atr = createCanvasEntryBitmap(bmpAttr, parentLayer)
                    if (!atr.first) {
                        pointResetState = PointResetState.Reset
                    } else {
                        // start fills hc_bitmap from the entry bitmap, which removeBlank then
                        // trims.
                        start(atr.second)
                        val r = removeBlank(hc_bitmap!!)
                        if (!r.first) {
                            pointResetState = PointResetState.Reset
                        } else {
                            // The untrimmed bitmap is recycled before its reference is replaced by
                            // the trimmed one.
                            hc_bitmap!!.recycle()
                            hc_bitmap = r!!.second!!.get("bitmap") as Bitmap
                            // shift_x/shift_y give how far the trimmed bitmap sits from the
                            // untrimmed one; they become the offset that contains subtracts from
                            // touch points.
                            startShift = PointF(	r!!.second!!["shift_x"] as Float,
                                                    r!!.second!!["shift_y"] as Float	)
                            hc_startPoint = PointF(	r!!.second!!["start_x"] as Float,
                                                    r!!.second!!["start_y"] as Float	)
                            val created = createCanvasItemBitmap( point,
                                                                text_size,
                                                                rotationAngle,
                                                                hc_bitmap,
                                                                null,
                                                                getParentLayer() ).first
                            // State becomes Done only when both the item bitmap and the
                            // composition succeed. Otherwise it stays Make and touches are
                            // ignored.
                            if (created &&  postProcessComposition( hc_bitmap!!,
                                                                    startShift,
                                                                    parentLayer,
                                                                    PointF(	origin.x - startShift.x,
                                                                            origin.y - startShift.y	) ).first ) {
                                offset = startShift
                                // Hit bounds use the trimmed bitmap's pixel size, not text_size.
                                bmpSize = SizeF(hc_bitmap!!.width.toFloat(), hc_bitmap!!.height.toFloat())
                                pointResetState = PointResetState.Done
                            }
                        }
                    }
                }
            }
        }

        override fun contains(x: Float, y: Float, touchActionType: VideoPlayer_Content.TouchActionType): Pair<Boolean, ContainsResult?> {
            var result = false
            var data: ContainsResult? = null

            // Until a rebuild has finished, every touch misses and data stays null.
            if (this.pointResetState == PointResetState.Done) {
                var point = PointF(x, y)
                if (rotationAngle != 0f) {
                    // rotate the touch point back around the text center
                    var centerPoint = HandwritePoint(	hc_startPoint.x + (text_size.width / 2),
                                                        hc_startPoint.y + (text_size.height / 2))
                    var hc_point = HandwritePoint(	x - centerPoint.x,
                                                    y - centerPoint.y	)

                    // Un-rotating the touch by -rotationAngle lets the hit test run against the
                    // unrotated bitmap.
                    hc_point = rotateVec(hc_point, -rotationAngle)
                    point = PointF(	hc_point.x + centerPoint.x,
                                    hc_point.y + centerPoint.y	)
                }
                val pointForCheck = PointF( point.x - offset.x,
                                            point.y - offset.y )
                // The margin is given in pt and scaled to layer pixels so it matches the touch
                // coordinates.
                val touchMargin = getParentLayer().scalingValue(getTouchMargin().toFloat())

                // Quick rejection of points beyond the bitmap plus margin on any side. toInt
                // truncates toward zero, so a point at width - 0.5 still passes.
                if ( (pointForCheck.x + touchMargin < 0) || (pointForCheck.y + touchMargin < 0)
                        || ((pointForCheck.x - touchMargin).toInt() >= bmpSize.width.toInt())
                        || ((pointForCheck.y - touchMargin).toInt() >= bmpSize.height.toInt()) ) {

                    result = false
                } else if (hc_bitmap == null || !canvasItemHitCheck(hc_bitmap!!, pointForCheck, bmpSize, touchMargin)) {
                    result = false
                } else {
                    result = true
                    // The reported point is relative to hc_startPoint, i.e. local to the item.
                    data = ContainsResult(	PointF(	point.x - hc_startPoint.x,
                                                    point.y - hc_startPoint.y	),
                                            this.getType().name,
                                            getParentLayer().getName(),
                                            getHandleID(),
                                            getTouchEvent(),
                                            getGestureEventPropagation()	)
                }
            }

            return Pair(result, data)
        }

        /**
         * Replaces every attribute and then re-measures and rebuilds, in the same order as the
         * constructor.
         */
        fun update(	_drawingOptions: DrawingOptionInfo,
                    _origin: HandwritePoint,
                    _rotationAngle: Float,
                    _paint: Paint,
                    _text: String?,
                    _fontColor: Map<String, Any>,
                    _familyName: String?,
                    _fontSize: Float,
                    _bold: Boolean,
                    _underline: Boolean		) {

            updateDrawingOption(_drawingOptions)
            this.origin = _origin
            this.rotationAngle = _rotationAngle
            this.paint = _paint
            this.text = _text
            this.fontColor = _fontColor
            this.familyName = _familyName
            this.fontSize = _fontSize
            this.bold = _bold
            this.underline = _underline

            getTextSize()
            remakeContainsParam()
        }

        /**
         * Measures with the current paint, so it must run after paint changes. With null text,
         * text_origin and text_size keep their previous values.
         */
        fun getTextSize() {
            text?.let {
                val bounds = Rect()
                
                paint.getTextBounds(it, 0, it.length, bounds)
                text_origin = HandwritePoint(	bounds.left.toFloat(),
                                                bounds.top.toFloat()	)
                text_size = HandwriteSize(	bounds.width().toFloat(),
                                            bounds.height().toFloat()	)
            }
        }
    }

    /**
     * Text box item with a frame (box_*), an input frame (input_*) and its own image, edit and
     * text views created on m_activity.
     */
    inner class CanvasItemTextBox : CanvasItemInterface {

        var hc_bitmap: Bitmap? = null
        var hc_startPoint: PointF
        val className: String = CanvasItemTextBox::class.java.name

        /**
         * Stored in pt, like size.
         */
        var origin: HandwritePoint				            //  (pt)
        var size: HandwriteSize					            //  (pt)
        var rotationAngle: Float				            //  (deg)
        var editable: Boolean
        var box_paint: Paint
        var box_fillPaint: Paint
        var box_width: Float
        var box_dash: Map<String, Any>?
        var box_lineColor: Map<String, Any>
        var box_fillColor: Map<String, Any>
        var box_cornerRadius: Float
        var box_lineCap: Paint.Cap
        var text: String?
        var fontColor: Map<String, Any>
        var familyName: String?
        var fontSize: Float
        var bold: Boolean
        var underline: Boolean
        var input_paint: Paint
        var input_fillPaint: Paint
        var input_width: Float
        var input_dash: Map<String, Any>?
        var input_color: Map<String, Any>
        var input_fillColor: Map<String, Any>
        var input_cornerRadius: Float
        var input_lineCap: Paint.Cap
        var input_padding: RectF
        var text_padding: RectF
        var lineHeight: Float?
        var verticalAlign: String?
        var horizontalAlign: String?
        var lastText: String?
        var isAddView: Boolean = false

        var offsetX: Double
        var offsetY: Double
        var viewSizeW: Double
        var viewSizeH: Double

        var textChangeEvent: ApiCallbackInterface?
        var isInitOver: Boolean = false

        /**
         * Guards initialization that may run from more than one thread; isInitOver records that it
         * has finished.
         */
        val initLock = ReentrantLock()

        private var isJustified = false

        private var pointResetState: PointResetState
        private var offset: PointF
        private var bmpSize: SizeF
        private var startShift: PointF

        /**
         * The watcher holds this item so edits can be routed back to it.
         */
        val textWatcher: TextWatcher = CanvasItemTextBoxTextWatcher(this)
        
        private val imageView: CanvasController.CustomTextBoxImageView = CustomTextBoxImageView(m_activity)
        private val editText: CustomEditText = CustomEditText(m_activity)
        private val textView: TextView = TextView(m_activity)

        private var canvasShiftX: Double
        private var canvasShiftY: Double

        constructor(    _parentLayer: CanvasLayer,
                        _handleID: Long,
                        _drawingOptions: DrawingOptionInfo,
                        _origin: HandwritePoint,
                        _size: HandwriteSize,
                        _editable: Boolean,
                        _rotationAngle: Float,
                        _box_paint: Paint,
                        _box_fillPaint: Paint,
                        _box_width: Float,
                        _box_dash: Map<String, Any>?,
                        _box_lineColor: Map<String, Any>,
                        _box_fillColor: Map<String, Any>,
                        _box_cornerRadius: Float,
                        _box_lineCap: Paint.Cap,
                        _text: String?,
                        _fontColor: Map<String, Any>,
                        _familyName: String?,
                        _fontSize: Float,
                        _bold: Boolean,
                        _underline: Boolean,
                        _input_paint: Paint,
                        _input_fillPaint: Paint,
                        _input_width: Float,
                        _input_dash: Map<String, Any>?,
                        _input_color: Map<String, Any>,
                        _input_fillColor: Map<String, Any>,
                        _input_cornerRadius: Float,
                        _input_lineCap: Paint.Cap,
                        _input_padding: RectF,
                        _text_padding: RectF,
                        _lineHeight: Float?,
                        _verticalAlign: String?,
                        _horizontalAlign: String?): super(HandwriteType.TextBox, _parentLayer, _handleID, false, null, _drawingOptions) {

            // Hit-test state begins at Reset with zero offsets and sizes; the view geometry fields
            // start at 0.0 until layout sets them.
            hc_startPoint = PointF(0f, 0f)

            this.origin = _origin
            this.size = _size
            this.rotationAngle = _rotationAngle
            this.editable = _editable

            this.box_paint = _box_paint
            this.box_fillPaint = _box_fillPaint
            this.box_width = _box_width
            this.box_dash = _box_dash
            this.box_lineColor = _box_lineColor
            this.box_fillColor = _box_fillColor
            this.box_cornerRadius = _box_cornerRadius
            this.box_lineCap = _box_lineCap

            this.text = _text
            this.lastText = _text
            this.fontColor = _fontColor
            this.familyName = _familyName
            this.fontSize = _fontSize
            this.bold = _bold
            this.underline = _underline

            this.input_paint = _input_paint
            this.input_fillPaint = _input_fillPaint
            this.input_width = _input_width
            this.input_dash = _input_dash
            this.input_color = _input_color
            this.input_fillColor = _input_fillColor
            this.input_cornerRadius = _input_cornerRadius
            this.input_lineCap = _input_lineCap

            this.input_padding = _input_padding
            this.text_padding = _text_padding
            this.lineHeight = _lineHeight
            this.verticalAlign = _verticalAlign
            this.horizontalAlign = _horizontalAlign

            // No text-change callback is registered at construction.
            this.textChangeEvent = null
            this.pointResetState = PointResetState.Reset
            this.offset = PointF(0f, 0f)
            this.bmpSize = SizeF(0f, 0f)
            this.startShift = PointF(0f, 0f)

            this.canvasShiftX = 0.0
            this.canvasShiftY = 0.0
            this.offsetX = 0.0
            this.offsetY = 0.0
            this.viewSizeW = 0.0
            this.viewSizeH = 0.0
        }
    }
}
