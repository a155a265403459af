package com.norrelix.plugin.videoplayer

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.PointF
import android.graphics.RectF
import android.util.Log
import android.util.SizeF
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.withContext

class CanvasController {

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

    /**
     * Arc canvas item. Keeps its geometry and paint state, draws itself,
     * rescales, moves, rotates and answers hit tests.
     */
    inner class CanvasItemArc : CanvasItemInterface {
        public var hc_bitmap: Bitmap? = null

        private val className = CanvasItemArc::class.java.name

        public var origin: HandwritePoint
        public var radius: Float
        public var startAngle: Float
        public var endAngle: Float
        public var paint: Paint
        public var fillPaint: Paint
        public var width: Float
        public var dash: Map<String, Any>?

        public var lineColor: Map<String, Any>
        public var fillColor: Map<String, Any>
        public var lineCap: Paint.Cap

        public var pointResetState: PointResetState = PointResetState.Reset
        public var offset: PointF = PointF(0.0f, 0.0f)
        public var bmpSize: SizeF = SizeF(0.0f, 0.0f)

        public var startShift: PointF = PointF(0.0f, 0.0f)
        public var hc_startPoint: PointF = PointF(0.0f, 0.0f)

        constructor(
            _parentLayer: CanvasController.CanvasLayer,
            _handleID: Long,
            _drawingOptions: DrawingOptionInfo,
            _origin: HandwritePoint,
            _radius: Float,
            _startAngle: Float,
            _endAngle: Float,
            _paint: Paint,
            _fillPaint: Paint,
            _width: Float,
            _dash: Map<String, Any>?,
            _lineColor: Map<String, Any>,
            _fillColor: Map<String, Any>,
            _lineCap: Paint.Cap
        )
                : super(
            CanvasController.HandwriteType.Arc,
            _parentLayer,
            _handleID,
            true,
            null,
            _drawingOptions
        ) {
            origin = _origin
            radius = _radius
            startAngle = _startAngle
            endAngle = _endAngle
            paint = _paint
            fillPaint = _fillPaint
            width = _width
            dash = _dash
            lineColor = _lineColor
            fillColor = _fillColor
            lineCap = _lineCap

            remakeContainsParam()
        }

        override fun print(canvas: Canvas): Boolean {
            try {
                val rect = RectF(
                    this.parentLayer.scalingValueX(origin!!.x - radius),
                    this.parentLayer.scalingValueY(origin!!.y - radius),
                    this.parentLayer.scalingValueX(origin!!.x + radius),
                    this.parentLayer.scalingValueY(origin!!.y + radius)
                )
                // The sweep is endAngle - startAngle in degrees. Example: 30 to 120 sweeps 90.
                // useCenter is false for both passes, so the fill paint also follows the open arc
                // and does not close a pie wedge.
                canvas.drawArc(rect, startAngle, endAngle - startAngle, false, fillPaint)
                // The stroke is drawn after the fill so it stays on top.
                canvas.drawArc(rect, startAngle, endAngle - startAngle, false, paint)
            } catch (ex: Exception) {
                Log.e(
                    Common_Utils.createLogHeader(className, "print[${Thread.currentThread().name}]"),
                    "Exception : $ex"
                )
                return false
            }
            return true
        }

        override fun scaling(scale: Float): Boolean {
            val methodName = "scaling"
            Log.d(
                Common_Utils.createLogHeader(className, methodName),
                "start - [${Thread.currentThread().name}]"
            )
            try {
                // Radius and width are multiplied together, so repeated calls compound. Example:
                // scaling 0.5 twice turns radius 40 into 10.
                radius = radius * scale

                if (dash != null) {
                    dash = dashScaling(dash!!, scale)
                }
                width = width * scale
                // Only the stroke paint is rebuilt here; fillPaint keeps its old state.
                val (isPaintCreated, _paint) = createPaint(
                    width!!,
                    lineColor,
                    dash,
                    cap = lineCap,
                    layer = this.parentLayer
                )
                // On failure, radius, width and dash have already been scaled, but paint and the
                // hit-check data are left unchanged.
                if (!isPaintCreated) {
                    Log.e(Common_Utils.createLogHeader(className, methodName), "fillPaintの生成に失敗しました")
                    Log.d(Common_Utils.createLogHeader(className, methodName), "end [false]")
                    return false
                }
                paint = _paint
                remakeContainsParam()

            } catch (ex: Exception) {
                Log.e(Common_Utils.createLogHeader(className, methodName), "Exception : $ex")
                Log.d(Common_Utils.createLogHeader(className, methodName), "end [false]")
                return false
            }
            Log.d(Common_Utils.createLogHeader(className, methodName), "end [true]")
            return true
        }

        override fun move(to: Map<String, Any>): Boolean {
            val methodName = "move"
            Log.d(
                Common_Utils.createLogHeader(className, methodName),
                "start - [${Thread.currentThread().name}]"
            )
            try {
                // The map must hold Float values under "x" and "y". Any other type throws, gets
                // caught and makes the method return false. If "x" is valid and "y" is not, x has
                // already been written.
                origin!!.x = to["x"] as Float
                origin!!.y = to["y"] as Float

                remakeContainsParam()
            } catch (ex: Exception) {
                Log.e(Common_Utils.createLogHeader(className, methodName), "Exception : $ex")
                Log.d(Common_Utils.createLogHeader(className, methodName), "end [false]")
                return false
            }
            Log.d(Common_Utils.createLogHeader(className, methodName), "end [true]")
            return true
        }

        override fun rotate(angle: Float): Boolean {
            val methodName = "rotate"
            Log.d(
                Common_Utils.createLogHeader(className, methodName),
                "start - [${Thread.currentThread().name}]"
            )

            try {
                // Both ends are shifted by the same angle, so the sweep stays the same. The values
                // are not wrapped into 0..360.
                startAngle += angle
                endAngle += angle

                remakeContainsParam()
            } catch (ex: Exception) {
                Log.e(Common_Utils.createLogHeader(className, methodName), "Exception : $ex")
                Log.d(Common_Utils.createLogHeader(className, methodName), "end [false]")
                return false
            }
            Log.d(Common_Utils.createLogHeader(className, methodName), "end [true]")
            return true

        }

        // Rebuilds the hit-check data in the background; contains() only answers once the state is Done.
        fun remakeContainsParam() {
            // Make is set before the coroutine starts so contains() stops answering at once; only
            // the end of the rebuild sets Done.
            pointResetState = PointResetState.Make

            // The bitmap is drawn on the IO dispatcher, and the state change back to Done runs on
            // Main after withContext returns. Each call launches its own coroutine, so quick
            // repeated calls can overlap and the last one to finish writes hc_bitmap.
            CoroutineScope(Dispatchers.Main).async {
                withContext(Dispatchers.IO) {
                    val rect = RectF(
                        this@CanvasItemArc.origin!!.x - this@CanvasItemArc.radius,
                        this@CanvasItemArc.origin!!.y - this@CanvasItemArc.radius,
                        this@CanvasItemArc.origin!!.x + this@CanvasItemArc.radius,
                        this@CanvasItemArc.origin!!.y + this@CanvasItemArc.radius
                    )
                    // The bitmap is 2 * radius on each side, truncated to Int. Example: radius
                    // 12.7 gives a 25x25 bitmap. A radius under 0.5 gives a zero size, which
                    // createBitmap rejects with an exception.
                    hc_bitmap = Bitmap.createBitmap(
                        rect.width().toInt(),
                        rect.height().toInt(),
                        Bitmap.Config.ARGB_8888
                    )
                    val canvas = Canvas(hc_bitmap!!)
                    // print() draws with the layer's scaled coordinates, while the bitmap size
                    // comes from the unscaled radius.
                    this@CanvasItemArc.print(canvas)
                }

                pointResetState = PointResetState.Done
            }
        }


        override fun contains(
            x: Float,
            y: Float,
            touchActionType: VideoPlayer_Content.TouchActionType
        ): Pair<Boolean, ContainsResult?> {
            // Until the background rebuild sets Done, every hit test reports a miss, so a touch
            // right after a move, rotate, scale or update never hits this arc.
            if (pointResetState != PointResetState.Done) {
                return Pair(false, null)
            }

            val checkPoint = PointF(x, y)
            // The touch point is moved into bitmap-local coordinates by subtracting offset, which
            // this class only ever leaves at (0, 0).
            var checkShiftPoint =
                PointF(checkPoint.x - offset.x, checkPoint.y - offset.y)

            //上下左右の領域外は、矩形は交差が無いのでスキップする
            val margin = this.parentLayer.scalingValue(this.touchMargin.toFloat())
            // A touch counts if it lands within margin of the cached bitmap's bounds; anything
            // further left, above, right or below is rejected before any pixel lookup. Example:
            // margin 10 and bmpSize 100x100 accept shifted x from -10 up to 109.
            if (0 > checkShiftPoint.x + margin || 0 > checkShiftPoint.y + margin || (checkShiftPoint.x - margin).toInt() >= bmpSize.width.toInt() || (checkShiftPoint.y - margin).toInt() >= bmpSize.height.toInt()) {
                return Pair(false, null)
            }

            //当たり判定チェック実行
            if (null != hc_bitmap) {
                // bmpSize is checked here, not the real bitmap size. It starts at 0x0 and nothing
                // in this class changes it.
                if (canvasItemHitCheck(hc_bitmap!!, checkShiftPoint, bmpSize!!, margin)) {
                    val containsResult = ContainsResult(
                        PointF(
                            checkPoint.x - hc_startPoint.x,
                            checkPoint.y - hc_startPoint.y
                        ),
                        this.type.name,
                        this.parentLayer.name,
                        getHandleID(),
                        this.touchEvent,
                        this.gestureEventPropagation
                    )
                    return Pair(true, containsResult)
                }

            }

            return Pair(false, null)
        }

        fun update(
            _drawingOptions: DrawingOptionInfo,
            _origin: HandwritePoint,
            _radius: Float,
            _startAngle: Float,
            _endAngle: Float,
            _paint: Paint,
            _fillPaint: Paint,
            _width: Float,
            _dash: Map<String, Any>?,
            _lineColor: Map<String, Any>,
            _fillColor: Map<String, Any>,
            _lineCap: Paint.Cap
        ) {
            // The drawing options are applied before the geometry, and the hit-check data is
            // rebuilt last so it reflects every new value.
            this.updateDrawingOption(_drawingOptions)
            this.origin = _origin
            this.radius = _radius
            this.startAngle = _startAngle
            this.endAngle = _endAngle
            this.paint = _paint
            this.fillPaint = _fillPaint
            this.width = _width
            this.dash = _dash
            this.lineColor = _lineColor
            this.fillColor = _fillColor
            this.lineCap = _lineCap

            this.remakeContainsParam()
        }
    }

}
