package com.norrelix.plugin.videoplayer

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Path
import android.graphics.PointF
import android.util.Log
import android.util.SizeF
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.hypot
import kotlin.math.sin

class CanvasController {
    class DrawingOptionInfo (
        val layerName: String,
        val zPosition: Int,
        val touchMargin: Double,
        val gestureEventPropagation: Boolean
    )

    enum class PointResetState {
        Reset, Make, Done
    }

    inner class CanvasItemPolygonalLine (
        _parentLayer: CanvasLayer,
        _handleID: Long,
        _drawingOptions: DrawingOptionInfo,
        _listPoint: List<HandwritePoint>,
        _paint: Paint,
        _width: Float,
        _dash: Map<String, Any>?,
        _lineColor: Map<String, Any>,
        _cornerRadius: Float,
        _lineCap: Paint.Cap,
        _isCurve: Boolean
    ) : CanvasItemInterface(
        HandwriteType.PolygonalLine,
        _parentLayer,
        _handleID,
        true,
        null,
        _drawingOptions
    ) {
        private val className = CanvasItemPolygonalLine::class.java.name
        var listPoint = _listPoint
        var paint = _paint
        var width = _width
        var dash = _dash
        var lineColor = _lineColor
        var cornerRadius = _cornerRadius
        var lineCap = _lineCap
        var isCurve = _isCurve
        lateinit var path: Path
        var hc_bitmap: Bitmap? = null
        var pointResetState = PointResetState.Reset
        var offset: PointF = PointF(0f, 0f)
        var bmpSize: SizeF = SizeF(0f, 0f)
        var startShift: PointF = PointF(0f, 0f)
        var hc_startPoint: PointF = PointF(0f, 0f)

        init {
            remakeContainsParam()
        }

        override fun print(canvas: Canvas): Boolean {
            return try {
                val path = Path()
                val lastIdx = listPoint.size - 1
                if (isCurve) {
                    // Smooth the line with Bezier segments built from consecutive points
                    val listSmoothPoint = mutableListOf<PointF>()
                    for (i in 0..lastIdx) {
                        val point = PointF(
                            parentLayer.scalingValueX(listPoint[i].x),
                            parentLayer.scalingValueY(listPoint[i].y)
                        )
                        listSmoothPoint.add(point)
                        if (listSmoothPoint.size == 1) {
                            path.moveTo(point.x, point.y)
                        } else if (listSmoothPoint.size == 2 && i == lastIdx) {
                            path.lineTo(point.x, point.y)
                        } else if (listSmoothPoint.size == 3 && i == lastIdx) {
                            path.quadTo(
                                listSmoothPoint[1].x,
                                listSmoothPoint[1].y,
                                point.x,
                                point.y
                            )
                        } else if (listSmoothPoint.size == 4 && i == lastIdx) {
                            path.cubicTo(
                                listSmoothPoint[1].x,
                                listSmoothPoint[1].y,
                                listSmoothPoint[2].x,
                                listSmoothPoint[2].y,
                                point.x,
                                point.y
                            )
                        } else if (listSmoothPoint.size == 5) {
                            // Every fifth point closes a cubic segment from the first point,
                            // through the second and third points as controls, to the midpoint of
                            // the third and fifth points. The midpoint and the fifth point then
                            // seed the next batch, so one curve continues into the next at a
                            // shared point.
                            val nextMidPoint = PointF(
                                (listSmoothPoint[2].x + point.x) * 0.5f,
                                (listSmoothPoint[2].y + point.y) * 0.5f
                            )
                            path.moveTo(listSmoothPoint[0].x, listSmoothPoint[0].y)
                            path.cubicTo(
                                listSmoothPoint[1].x,
                                listSmoothPoint[1].y,
                                listSmoothPoint[2].x,
                                listSmoothPoint[2].y,
                                nextMidPoint.x,
                                nextMidPoint.y
                            )

                            // If the fifth point equals the midpoint, the direction is undefined,
                            // so the tail segment is skipped.
                            if (point.x != nextMidPoint.x || point.y != nextMidPoint.y) {
                                val length =
                                    hypot(point.x - nextMidPoint.x, point.y - nextMidPoint.y) / 2f
                                val angle = atan2(
                                    nextMidPoint.y - listSmoothPoint[2].y,
                                    point.x - nextMidPoint.x
                                )
                                val midPoint = PointF(
                                    nextMidPoint.x + cos(angle) * length,
                                    nextMidPoint.y + sin(angle) * length
                                )

                                // The tail quad to the last point is drawn only when the batch
                                // ends on the last index. Otherwise the next batch carries the
                                // line on from the midpoint.
                                if (i == lastIdx) {
                                    path.quadTo(midPoint.x, midPoint.y, point.x, point.y)
                                }
                            }

                            // The buffer keeps two entries, so it grows back to five after three
                            // more points. This means the size checks of 2, 3 and 4 at the last
                            // index finish any leftover points that did not fill a batch.
                            listSmoothPoint.clear()
                            listSmoothPoint.add(nextMidPoint)
                            listSmoothPoint.add(point)
                        }
                    }
                } else {
                    // Indexing the first point throws on an empty list. The catch then returns
                    // false and nothing is drawn.
                    path.moveTo(
                        parentLayer.scalingValueX(listPoint[0].x),
                        parentLayer.scalingValueY(listPoint[0].y)
                    )
                    for (i in 1..lastIdx) {
                        path.lineTo(
                            parentLayer.scalingValueX(listPoint[i].x),
                            parentLayer.scalingValueY(listPoint[i].y)
                        )
                    }
                }
                // The path is stored only after a full build, so callers of path see the last
                // shape that rendered successfully.
                this.path = path
                canvas.drawPath(this.path, paint)
                true
            } catch (e: Exception) {
                Log.e(
                    Common_Utils.createLogHeader(className, "print[${Thread.currentThread().name}]"),
                    "Exception : $e"
                )
                false
            }
        }

        override fun scaling(scale: Float): Boolean {
            val logHeader = Common_Utils.createLogHeader(className, "scaling")
            Log.d(
                logHeader,
                "start - [${Thread.currentThread().name}]"
            )
            var ret = false
            try {
                val centerPos = getCenterPos(listPoint)
                for (point in listPoint) {
                    // Points are scaled about the centre returned by getCenterPos, so that centre
                    // stays fixed. For example, a point 10 away from the centre at scale 2 ends up
                    // 20 away.
                    point.x = (point.x - centerPos.x) * scale + centerPos.x
                    point.y = (point.y - centerPos.y) * scale + centerPos.y
                }
                dash?.let {
                    dash = dashScaling(it, scale)
                }
                width *= scale
                cornerRadius *= scale
                // The corner radius is passed only for polylines. Curves get null, because their
                // shape already comes from the Bezier smoothing.
                val createChk = createPaint(width, lineColor, dash, if (isCurve) null else cornerRadius, lineCap, layer = parentLayer)
                // On a paint failure, the points, dash, width and radius have already been
                // changed, but the hit-test bitmap is not rebuilt.
                if (!createChk.first) {
                    Log.e(
                        logHeader,
                        "Paint生成に失敗しました"
                    )
                    return false
                }
                paint = createChk.second
                remakeContainsParam()
                ret = true
            } catch (e: Exception) {
                Log.e(
                    logHeader,
                    "Exception : $e"
                )
            } finally {
                Log.d(
                    logHeader,
                    "end [$ret]"
                )
            }
            return ret
        }

        override fun move(to: Map<String, Any>): Boolean {
            val logHeader = Common_Utils.createLogHeader(className, "move")
            Log.d(
                logHeader,
                "start - [${Thread.currentThread().name}]"
            )
            var ret = false
            try {
                // The shift is the requested position minus the first point, so the first point
                // lands exactly on (x, y) and the rest keep their relative positions. A missing or
                // non-Float value throws, and the item is then left unmoved.
                val vector = HandwritePoint(
                    to["x"] as Float - listPoint[0].x,
                    to["y"] as Float - listPoint[0].y
                )
                for (point in listPoint) {
                    point.x += vector.x
                    point.y += vector.y
                }
                remakeContainsParam()
                ret = true
            } catch (e: Exception) {
                Log.e(
                    logHeader,
                    "Exception : $e"
                )
            } finally {
                Log.d(
                    logHeader,
                    "end [$ret]"
                )
            }
            return ret
        }

        override fun rotate(angle: Float): Boolean {
            val logHeader = Common_Utils.createLogHeader(className, "rotate")
            Log.d(
                logHeader,
                "start - [${Thread.currentThread().name}]"
            )
            var ret = false
            try {
                val centerPos = getCenterPos(listPoint)
                // Each point is translated to the centre, rotated there, and translated back, so
                // the rotation pivots on the centre and not on the origin.
                for (point in listPoint) {
                    point.x -= centerPos.x
                    point.y -= centerPos.y

                    val rotated = rotateVec(point, angle)
                    point.x = rotated.x + centerPos.x
                    point.y = rotated.y + centerPos.y
                }
                remakeContainsParam()
                ret = true
            } catch (e: Exception) {
                Log.e(
                    logHeader,
                    "Exception : $e"
                )
            } finally {
                Log.d(
                    logHeader,
                    "end [$ret]"
                )
            }
            return ret
        }

        /**
         * The state is set to Make synchronously, so contains() rejects touches until the
         * main-thread job finishes rendering and sets it to Done.
         */
        fun remakeContainsParam() {
            pointResetState = PointResetState.Make
            CoroutineScope(Dispatchers.Main).async {
                // Render the line into an offscreen bitmap used by contains() for hit testing
                val scaledPoints = listPoint.map {
                    PointF(parentLayer.scalingValueX(it.x), parentLayer.scalingValueY(it.y))
                }
                if (scaledPoints.isEmpty()) {
                    // With no points the state stays Make, so contains() reports a miss.
                    return@async
                }
                // The bounds are padded by half the stroke width, so the full stroke thickness
                // fits inside the bitmap.
                val halfWidth = paint.strokeWidth / 2f
                val left = scaledPoints.minOf { it.x } - halfWidth
                val top = scaledPoints.minOf { it.y } - halfWidth
                val right = scaledPoints.maxOf { it.x } + halfWidth
                val bottom = scaledPoints.maxOf { it.y } + halfWidth
                offset = PointF(left, top)
                bmpSize = SizeF(right - left, bottom - top)
                hc_startPoint = scaledPoints[0]
                // Drawing with a translate of minus left and minus top puts the bounding box at
                // the bitmap origin. The size plus 1 covers the fractional part lost by toInt.
                startShift = PointF(hc_startPoint.x - left, hc_startPoint.y - top)
                val bitmap = Bitmap.createBitmap(
                    bmpSize.width.toInt() + 1,
                    bmpSize.height.toInt() + 1,
                    Bitmap.Config.ARGB_8888
                )
                val bmpCanvas = Canvas(bitmap)
                bmpCanvas.translate(-left, -top)
                print(bmpCanvas)
                hc_bitmap = bitmap
                pointResetState = PointResetState.Done
            }
        }

        override fun contains(x: Float, y: Float, touchActionType: VideoPlayer_Content.TouchActionType): Pair<Boolean, ContainsResult?> {
            // Until the bitmap matches the current points, touches are treated as misses rather
            // than tested against a stale shape.
            if (pointResetState != PointResetState.Done) {
                return Pair(false, null)
            }
            val point = PointF(x, y)
            // The touch is converted into bitmap coordinates, using the top-left corner stored
            // when the bitmap was rendered.
            val local = PointF(point.x - offset.x, point.y - offset.y)
            val margin = parentLayer.scalingValue(touchMargin.toFloat())
            // A quick bounds check, widened by the scaled touch margin, rejects far touches before
            // the pixel test.
            if (local.x + margin < 0f || local.y + margin < 0f
                || (local.x - margin).toInt() >= bmpSize.width.toInt()
                || (local.y - margin).toInt() >= bmpSize.height.toInt()
            ) {
                return Pair(false, null)
            }
            val bmp = hc_bitmap ?: return Pair(false, null)
            return if (canvasItemHitCheck(bmp, local, bmpSize, margin)) {
                Pair(
                    true,
                    ContainsResult(
                        PointF(point.x - hc_startPoint.x, point.y - hc_startPoint.y),
                        type.name,
                        parentLayer.name,
                        handleID,
                        touchEvent,
                        gestureEventPropagation
                    )
                )
            } else {
                Pair(false, null)
            }
        }

        fun update(
            _drawingOptions: DrawingOptionInfo,
            _listPoint: List<HandwritePoint>,
            _paint: Paint,
            _width: Float,
            _dash: Map<String, Any>?,
            _lineColor: Map<String, Any>,
            _cornerRadius: Float,
            _lineCap: Paint.Cap,
            _isCurve: Boolean
        ) {
            updateDrawingOption(_drawingOptions)
            // The new list replaces the old one as is. Later calls to scaling, move and rotate
            // change these point objects in place.
            listPoint = _listPoint
            paint = _paint
            width = _width
            dash = _dash
            lineColor = _lineColor
            cornerRadius = _cornerRadius
            lineCap = _lineCap
            isCurve = _isCurve
            remakeContainsParam()
        }

    }
}
