package com.norrelix.plugin.videoplayer

import android.graphics.Paint
import android.util.Log

class CanvasController {

    private var m_isInit: Boolean = false
    private var m_parentView: ViewController.CustomRelativeLayout? = null

    companion object {
        private val s_ClassName = CanvasController::class.java.name
    }

    /**
     * Immutable per-item drawing settings: layer name, z order, extra touch margin, and whether
     * gestures pass through to lower views.
     */
    class DrawingOptionInfo(layerName: String, zPosition: Int, touchMargin: Double, gestureEventPropagation: Boolean) {

        private val layerName: String
        private val zPosition: Int
        private val touchMargin: Double
        private val gestureEventPropagation: Boolean

        init {
            this.layerName = layerName //レイヤー名

            this.zPosition = zPosition //Zポジション

            this.touchMargin = touchMargin //タッチ時の余白サイズ

            this.gestureEventPropagation = gestureEventPropagation
        }

        fun getLayerName(): String {
            return layerName
        }

        fun getZPosition(): Int {
            return zPosition
        }

        fun getTouchMargin(): Double {
            return touchMargin
        }

        fun getGestureEventPropagation(): Boolean {
            return gestureEventPropagation
        }
    }



    fun drawOval(
        origin: Map<String, Any>,
        size: Map<String, Any>,
        rotationAngle: Float,
        style: Map<String, Any>,
        options: Map<String, Any>?,
        handleID: Long?
    ): Pair<Boolean, Long> {
        val className = Common_Utils.createLogHeader(s_ClassName, "drawOval")
        Log.d(Common_Utils.createLogHeader(s_ClassName, "drawOval"),
            "start - [" + Thread.currentThread().name + "]")

        var returnHandleID: Long = 0
        return try {
            // Drawing is refused until a parent view exists and initialisation has completed; all
            // failures return (false, 0).
            if (null == m_parentView || !m_isInit) {
                Log.e(className, "Viewが準備されていません")
                Log.d(
                    Common_Utils.createLogHeader(s_ClassName, "drawOval"),
                    "end [false] handleID[0]"
                )
                return Pair(false, returnHandleID)
            }

            val targetItem: CanvasItemInterface? =
                if (null == handleID) {
                    null
                } else {
                    var retVal: CanvasItemInterface? = null
                    // Linear search; the first item with a matching handle ID wins.
                    for (item in getImutableCanvasItemList()) {
                        val id = item.getHandleID()
                        if (id == handleID) {
                            retVal = item
                            break
                        }
                    }

                    if (null == retVal) {
                        Log.e(className, "対象のhandleID[$handleID] が見つかりません")
                        Log.d(
                            Common_Utils.createLogHeader(s_ClassName, "drawOval"),
                            "end [false] handleID[0]"
                        )
                        // An unknown handle ID is an error rather than a request to create a new
                        // item.
                        return Pair(false, returnHandleID)
                    } else {
                        retVal
                    }
                }

            // Options not supplied are taken from the existing item when one is being redrawn.
            val drawingOptions = getDrawingOptions(options, targetItem)
            val targetLayer = getTargetLayer(drawingOptions.getLayerName())
            if (null == targetLayer) {
                Log.e(className, "レイヤー[${drawingOptions.getLayerName()}]が存在しません")
                Log.d(
                    Common_Utils.createLogHeader(s_ClassName, "drawOval"),
                    "end [false] handleID[0]"
                )
                return Pair(false, returnHandleID)
            }

            // The casts assume the caller passes lineWidth as Float; any other type throws and is
            // caught below, returning false.
            val lineWidth = normalizeValue(style["lineWidth"] as Float)
            val lineDash = normalizeDash(style["lineDash"] as Map<String, Any>?)
            // Line cap defaults to ROUND when absent or not accepted.
            val lineCap = checkLineCap(style["lineCap"] as String?, Paint.Cap.ROUND)
            val (statusLine, linePaint) = createPaint(
                lineWidth,
                style["lineColor"] as Map<String, Any>?,
                lineDash,
                lineCap = lineCap,
                targetLayer = targetLayer
            )
            if (!statusLine) {
                Log.e(className, "Paintの生成に失敗しました")
                Log.d(
                    Common_Utils.createLogHeader(s_ClassName, "drawOval"),
                    "end [false] handleID[0]"
                )
                return Pair(false, returnHandleID)
            }
            val (statusFill, fillPaint) = createFillPaint(style["fillColor"] as Map<String, Any>?, targetLayer = targetLayer)
            if (!statusFill) {
                Log.e(className, "fillPaintの生成に失敗しました")
                Log.d(
                    Common_Utils.createLogHeader(s_ClassName, "drawOval"),
                    "end [false] handleID[0]"
                )
                return Pair(false, returnHandleID)
            }

            /**
             * 座標情報本体生成===============================================================
             */
            var pointList = listOf(
                HandwritePoint(normalizeValue(origin["x"] as Float), normalizeValue(origin["y"] as Float)),
                HandwritePoint(normalizeValue(size["width"] as Float), normalizeValue(size["height"] as Float))
            )
            //Size情報の値がマイナスの場合、それを確定Sizeとし、原点座標をSize情報分ずらしておく
            if (pointList[1].x < 0) {
                // A negative size means the box extends left/up from origin: shift origin by it
                // and make size positive, e.g. x=100, width=-30 becomes x=70, width=30.
                pointList[0].x += pointList[1].x
                pointList[1].x = -pointList[1].x
            }
            // Same flip for the vertical axis, so the stored size is never negative.
            if (pointList[1].y < 0) {
                pointList[0].y += pointList[1].y
                pointList[1].y = -pointList[1].y
            }

            // No handle ID means a new drawing: a fresh ID is issued, the item added, and the
            // layer refreshed immediately.
            if (null == handleID) {
                returnHandleID = getHandleID()
                addCanvasItem(
                    CanvasItemOval(
                        targetLayer,
                        returnHandleID,
                        drawingOptions,
                        HandwritePoint(pointList[0].x, pointList[0].y),
                        HandwriteSize(pointList[1].x, pointList[1].y),
                        rotationAngle,
                        linePaint,
                        fillPaint,
                        lineWidth,
                        lineDash,
                        style["lineColor"] as Map<String, Any>,
                        style["fillColor"] as Map<String, Any>,
                        lineCap
                    ), targetLayer
                )
                targetLayer.update()
                Log.d(
                    Common_Utils.createLogHeader(s_ClassName, "drawOval"),
                    "end [true] handleID[$returnHandleID]"
                )
                return Pair(true, returnHandleID)
            } else if (null == targetItem) {
                Log.d(
                    Common_Utils.createLogHeader(s_ClassName, "drawOval"),
                    "end [false] handleID[0]"
                )
                return Pair(false, returnHandleID)
            } else {
                returnHandleID = handleID
            }

            /**
             * すでにitemが描画済みの場合============================================================
             */

            val itemHandleID = targetItem.getHandleID()
            // Identity comparison: any layer other than the exact object the item currently
            // belongs to counts as a move.
            val changeLayerFlg = targetLayer !== targetItem.getParentLayer()
            // An existing oval on the same layer is updated in place; a different item type or a
            // layer change needs a fresh item instead.
            val updItem: CanvasItemInterface? = when(targetItem.getType() == HandwriteType.Oval && !changeLayerFlg) {
                true -> {
                    //すでに楕円の描画であり、レイヤー移動もない場合は既存itemを更新する
                    (targetItem as CanvasItemOval).update(
                        drawingOptions,
                        HandwritePoint(pointList[0].x, pointList[0].y),
                        HandwriteSize(pointList[1].x, pointList[1].y),
                        rotationAngle,
                        linePaint,
                        fillPaint,
                        lineWidth,
                        lineDash,
                        style["lineColor"] as Map<String, Any>,
                        style["fillColor"] as Map<String, Any>,
                        lineCap
                    )
                    // Null tells rewriteLayer that no replacement item exists and the target
                    // itself was updated.
                    null
                }

                else -> {
                    // The old item's view is cleared and the item removed before the replacement
                    // is added, so the handle ID is never held by two items at once.
                    targetItem.viewClear()
                    removeCanvasItem(targetItem)
                    // The replacement keeps the original handle ID, so callers can go on referring
                    // to the same shape.
                    CanvasItemOval(
                        targetLayer,
                        itemHandleID,
                        drawingOptions,
                        HandwritePoint(pointList[0].x, pointList[0].y),
                        HandwriteSize(pointList[1].x, pointList[1].y),
                        rotationAngle,
                        linePaint,
                        fillPaint,
                        lineWidth,
                        lineDash,
                        style["lineColor"] as Map<String, Any>,
                        style["fillColor"] as Map<String, Any>,
                        lineCap
                    ).also {
                        addCanvasItem(it, targetLayer)
                    }
                }
            }

            // rewriteLayer receives both the original item and the replacement (or null) and
            // decides the result; on failure the ID is still returned with false.
            if (rewriteLayer(targetItem, updItem)) {
                Log.d(
                    Common_Utils.createLogHeader(s_ClassName, "drawOval"),
                    "end [true] handleID[$returnHandleID]"
                )
                Pair(true, returnHandleID)
            } else {
                Log.e(className, "再描画に失敗しました")
                Log.d(
                    Common_Utils.createLogHeader(s_ClassName, "drawOval"),
                    "end [false] handleID[$returnHandleID]"
                )
                Pair(false, returnHandleID)
            }
        } catch (e: Exception) {
            Log.e(className, "Exception : ${e.toString()}")
            Log.d(
                Common_Utils.createLogHeader(s_ClassName, "drawOval"),
                "end [false] handleID[$returnHandleID]"
            )
            Pair(false, returnHandleID)
        } catch (e: Throwable) {
            Log.d(
                Common_Utils.createLogHeader(s_ClassName, "drawOval"),
                "end [false] handleID[$returnHandleID]"
            )
            throw e
        }
    }

}
