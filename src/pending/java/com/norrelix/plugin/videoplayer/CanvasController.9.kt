package com.norrelix.plugin.videoplayer

import android.util.Log

class CanvasController {
    companion object {
        private val sClassName = CanvasController::class.java.name
    }

    class DrawingOptionInfo(
        val layerName: String,
        val zPosition: Int,
        val touchMargin: Double,
        val gestureEventPropagation: Boolean,
    )

    /**
     * Returns success and the handleID of the drawn item; 0 on early failures.
     */
    fun drawImage(
        imagePath: String,
        origin: Map<String, Any>,
        size: Map<String, Any>,
        rotationAngle: Float,
        options: Map<String, Any>?,
        handleID: Long?,
    ): Pair<Boolean, Long> {
        val METHOD_NAME = "drawImage"
        val LOG_HEADER = Common_Utils.createLogHeader(sClassName, METHOD_NAME)
        Log.d(LOG_HEADER, "start - [${Thread.currentThread().name}]")
        var result = false
        var handleIDRet = 0L
        try {
            if (parentView == null || !isInit) {
                Log.e(LOG_HEADER, "Viewが準備されていません")
                return Pair(false, 0L)
            }
            var handleCanvasItem: CanvasItemInterface? = null
            // A given handleID means redraw an existing item; it must match an item already on the
            // canvas, otherwise nothing is drawn.
            if (handleID != null) {
                handleCanvasItem =
                    getImutableCanvasItemList().firstOrNull { it.handleID == handleID }
                if (handleCanvasItem == null) {
                    Log.e(LOG_HEADER, "対象のhandleID[${handleID}] が見つかりません")
                    return Pair(false, 0L)
                }
            }
            // Options are resolved against the existing item, if any, before the layer is looked
            // up, so the layer name comes from the merged options.
            val drawingOptions = getDrawingOptions(options, handleCanvasItem)
            val targetLayer = getTargetLayer(drawingOptions.layerName)
            if (targetLayer == null) {
                Log.e(LOG_HEADER, "レイヤ[${drawingOptions.layerName}]が存在しません")
                return Pair(false, 0L)
            }
            // The casts require Float values under "x", "y", "width" and "height"; a missing key
            // or another number type throws and is caught below as a failure.
            val normalizedCoordinate = listOf(
                HandwritePoint(
                    normalizeValue(origin.get("x") as Float),
                    normalizeValue(origin.get("y") as Float),
                ),
                HandwritePoint(
                    normalizeValue(size.get("width") as Float),
                    normalizeValue(size.get("height") as Float),
                )
            )
            // A negative width or height moves the origin so that the size becomes positive
            if (normalizedCoordinate[1].x < 0) {
                // Example: x 0.5 with width -0.2 gives origin x 0.3 and width 0.2, covering the
                // same area.
                normalizedCoordinate[0].x += normalizedCoordinate[1].x
                normalizedCoordinate[1].x *= -1f
            }
            // Same mirroring for height: origin.y becomes the top edge and height becomes
            // positive.
            if (normalizedCoordinate[1].y < 0) {
                normalizedCoordinate[0].y += normalizedCoordinate[1].y
                normalizedCoordinate[1].y *= -1f
            }
            with(getDrawableBitmap(imagePath)) {
                if (!first) {
                    Log.e(LOG_HEADER, "bitmap生成に失敗しました")
                    return Pair(false, 0L)
                }
                val bitmapRet = second
                val origin = HandwritePoint(normalizedCoordinate[0].x, normalizedCoordinate[0].y)
                val size = HandwriteSize(normalizedCoordinate[1].x, normalizedCoordinate[1].y)
                if (handleID == null) {
                    // A fresh handleID is issued only for new items; updates keep the caller's
                    // handleID.
                    handleIDRet = getHandleID()
                    addCanvasItem(
                        CanvasItemImage(
                            targetLayer,
                            handleIDRet,
                            drawingOptions,
                            origin,
                            size,
                            rotationAngle,
                            bitmapRet!!,
                        ),
                        targetLayer
                    )
                    targetLayer.update()
                }
                else {
                    // Not reachable while the lookup above returns early for an unknown handleID,
                    // but it lets the compiler treat handleCanvasItem as non-null below.
                    if (handleCanvasItem == null) {
                        return Pair(false, 0L)
                    }
                    handleIDRet = handleID
                    val tempHandleID = handleID
                    val tmpHandleCanvasItem : CanvasItemInterface
                    var replaceCanvasItem : CanvasItemInterface? = null
                    // A different item type or a move to another layer cannot be updated in place,
                    // so the old item is cleared from its view, removed, and an image item is
                    // created that keeps the same handleID.
                    if (handleCanvasItem.type != HandwriteType.Image
                        || targetLayer != handleCanvasItem.parentLayer
                    ) {
                        tmpHandleCanvasItem = handleCanvasItem
                        handleCanvasItem.viewClear()
                        removeCanvasItem(handleCanvasItem)
                        replaceCanvasItem = CanvasItemImage(
                            targetLayer,
                            handleCanvasItem.handleID,
                            drawingOptions,
                            origin,
                            size,
                            rotationAngle,
                            bitmapRet!!,
                        )
                        addCanvasItem(replaceCanvasItem, targetLayer)
                    }
                    else {
                        with(handleCanvasItem as CanvasItemImage) {
                            update(
                                drawingOptions,
                                origin,
                                size,
                                rotationAngle,
                                bitmapRet!!,
                            )
                        }
                        tmpHandleCanvasItem = handleCanvasItem
                    }
                    // The old item and its replacement (null when updated in place) are passed
                    // together so the layer is redrawn once; on failure the caller's handleID is
                    // still returned alongside false.
                    if (!rewriteLayer(tmpHandleCanvasItem, replaceCanvasItem)) {
                        Log.e(LOG_HEADER, "再描画に失敗しました")
                        return Pair(false, tempHandleID)
                    }
                }
            }
            result = true
            return Pair(true, handleIDRet)
        }
        catch (e : Exception) {
            Log.e(LOG_HEADER, "Exception : $e")
            // Returns whatever handleID was assigned before the failure, which is 0 if none was.
            return Pair(false, handleIDRet)
        }
        finally {
            Log.d(LOG_HEADER, "end [${result}] handleID[${handleIDRet}]")
        }
    }

    private var isInit = false
    private var parentView: ViewController.CustomRelativeLayout? = null

}
