package com.norrelix.plugin.videoplayer

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Paint
import android.util.Log

class CanvasController(private val m_activity: Activity) {

    companion object {
        private val s_ClassName: String = CanvasController::class.java.name
    }

    private var m_isInit: Boolean = false
    private var m_parentView: ViewController.CustomRelativeLayout? = null

    /**
     * Options that decide the layer, stacking order and touch handling of a drawn item.
     */
    class DrawingOptionInfo(
        val layerName: String,
        val zPosition: Int,
        val touchMargin: Double,
        val gestureEventPropagation: Boolean
    )

    /**
     * Draws a polygonal line, or updates the item with the given handle ID. It returns success and
     * the handle ID, which is 0 on most failures.
     */
    fun drawPolygonalLine(
        points: List<Map<String, Any?>>,
        style: Map<String, Any?>,
        options: Map<String, Any?>?,
        handleID: Long?
    ): Pair<Boolean, Long> {
        val logHeader = Common_Utils.createLogHeader(s_ClassName, "drawPolygonalLine")
        Log.d(logHeader, "start - [${Thread.currentThread().name}]")
        var result = false
        var resultHandleID: Long = 0L
        try {
            // Drawing is refused until a parent view is attached and initialisation is done.
            if (m_parentView == null || !m_isInit) {
                Log.e(logHeader, "View\u304c\u6e96\u5099\u3055\u308c\u3066\u3044\u307e\u305b\u3093")
                return Pair(false, 0L)
            }

            val canvasItem: CanvasItemInterface? = if (handleID != null) {
                // If a handle ID is given but no item matches, the call fails rather than creating
                // a new item.
                getImutableCanvasItemList().firstOrNull { it.handleID == handleID } ?: run {
                    Log.e(logHeader, "\u5bfe\u8c61\u306ehandleID[$handleID] \u304c\u898b\u3064\u304b\u308a\u307e\u305b\u3093")
                    return Pair(false, 0L)
                }
            } else {
                null
            }

            val drawingOptions = getDrawingOptions(options, canvasItem)
            val targetLayer = getTargetLayer(drawingOptions.layerName)
            if (targetLayer == null) {
                Log.e(logHeader, "\u30ec\u30a4\u30e4[${drawingOptions.layerName}]\u304c\u5b58\u5728\u3057\u307e\u305b\u3093")
                return Pair(false, 0L)
            }

            // A missing or non-Float style value makes this cast throw. The catch below then
            // returns false with handle ID 0.
            val lineWidth = normalizeValue(style["lineWidth"] as Float)
            val lineDash = normalizeDash(style["lineDash"] as Map<String, Any?>?)
            val cornerRadius = normalizeValue(style["cornerRadius"] as Float)
            var isCurve = false
            options?.let { opt ->
                opt["isCurve"]?.let { isCurve = it as Boolean }
            }
            val lineCap = checkLineCap(style["lineCap"] as String?, Paint.Cap.ROUND)
            // curves ignore the corner radius
            val (isPaintCreated, paint) = createPaint(
                lineWidth,
                style["lineColor"] as Map<String, Any?>?,
                lineDash,
                if (isCurve) null else cornerRadius,
                lineCap,
                layer = targetLayer
            )
            if (!isPaintCreated) {
                Log.e(logHeader, "Paint\u306e\u751f\u6210\u306b\u5931\u6557\u3057\u307e\u3057\u305f")
                return Pair(false, 0L)
            }
            // Any non-empty list passes, so a single point is accepted. This check runs after the
            // paint is created, so an empty list still costs a paint creation.
            if (points.size <= 0) {
                Log.e(logHeader, "\u9802\u70b9\u6570\u304c\u4e0d\u8db3\u3057\u3066\u3044\u307e\u3059")
                return Pair(false, 0L)
            }

            val handwritePoints = ArrayList<HandwritePoint>()
            for (point in points) {
                // Each point needs Float "x" and "y" entries, otherwise the cast throws and the
                // whole call fails.
                val x = normalizeValue(point["x"] as Float)
                val y = normalizeValue(point["y"] as Float)
                handwritePoints.add(HandwritePoint(x, y))
            }

            if (handleID != null) {
                if (canvasItem == null) {
                    return Pair(false, 0L)
                }
                resultHandleID = handleID
                val itemHandleID = canvasItem.handleID
                // This compares layer identity, not equality, so only the exact same layer object
                // counts as unchanged.
                val isLayerChanged = targetLayer !== canvasItem.parentLayer
                // same type on the same layer is updated in place, otherwise the item is recreated
                val newItem: CanvasItemInterface?
                if (canvasItem.type == HandwriteType.PolygonalLine && !isLayerChanged) {
                    (canvasItem as CanvasItemPolygonalLine).update(
                        drawingOptions, handwritePoints, paint,
                        lineWidth, lineDash, style["lineColor"] as Map<String, Any>,
                        cornerRadius, lineCap, isCurve
                    )
                    newItem = null
                } else {
                    // The old item's view is cleared and the item removed before its replacement
                    // is added, so the handle is never listed twice.
                    canvasItem.viewClear()
                    removeCanvasItem(canvasItem)
                    // The replacement keeps the original handle ID, so callers can keep using the
                    // same handle after a type or layer change.
                    newItem = CanvasItemPolygonalLine(
                        targetLayer, itemHandleID, drawingOptions, handwritePoints, paint,
                        lineWidth, lineDash, style["lineColor"] as Map<String, Any>,
                        cornerRadius, lineCap, isCurve
                    )
                    addCanvasItem(newItem, targetLayer)
                }
                // A null newItem tells rewriteLayer that the item was updated in place. On failure
                // the caller still gets the existing handle ID, because the item has already been
                // changed or replaced.
                if (!rewriteLayer(canvasItem, newItem)) {
                    Log.e(logHeader, "\u518d\u63cf\u753b\u306b\u5931\u6557\u3057\u307e\u3057\u305f")
                    return Pair(false, resultHandleID)
                }
            } else {
                // Only new items get a fresh handle ID; updates return the caller's ID.
                resultHandleID = getHandleID()
                addCanvasItem(
                    CanvasItemPolygonalLine(
                        targetLayer, resultHandleID, drawingOptions, handwritePoints, paint,
                        lineWidth, lineDash, style["lineColor"] as Map<String, Any>,
                        cornerRadius, lineCap, isCurve
                    ), targetLayer
                )
                // The update branch redraws through rewriteLayer; a newly added item needs this
                // explicit layer update.
                targetLayer.update()
            }
            result = true
        } catch (e: Exception) {
            Log.e(logHeader, "Exception : $e")
        } finally {
            Log.d(logHeader, "end [$result] handleID[$resultHandleID]")
        }
        return Pair(result, resultHandleID)
    }

    /**
     * Resolves imagePath to a resource in the application's package and decodes it. It returns
     * false with no bitmap if the lookup fails or an exception occurs.
     */
    fun getDrawableBitmap(imagePath: String): Pair<Boolean, Bitmap?> {
        val logHeader = Common_Utils.createLogHeader(s_ClassName, "getDrawableBitmap")
        Log.d(logHeader, "start - [${Thread.currentThread().name}]")
        var result = false
        var bitmap: Bitmap? = null
        try {
            // "type[/subdir...]/name" selects the resource type; a bare name is looked up as drawable
            var resourceName = imagePath
            var resourceType = "drawable"
            val pathElements = imagePath.split('/')
            if (pathElements.size >= 2) {
                resourceName = pathElements[pathElements.size - 1]
                resourceType = pathElements[0]
                // With two elements the range is empty. "drawable/icon" gives type "drawable" and
                // name "icon", while "a/b/c" gives type "a/b" and name "c".
                for (i in 1..pathElements.size - 2) {
                    resourceType = resourceType + "/" + pathElements[i]
                }
            }
            val app = m_activity.application
            val packageName = app.packageName
            val resources = app.resources
            val identifier = resources.getIdentifier(resourceName, resourceType, packageName)
            // getIdentifier returns 0 when no resource matches the name, type and package.
            if (identifier == 0) {
                Log.e(logHeader, "\u30ea\u30bd\u30fc\u30b9\u304c\u767a\u898b\u3067\u304d\u307e\u305b\u3093\u3067\u3057\u305f")
                return Pair(false, null)
            }
            // decodeResource returns null if the data cannot be decoded, so result can be true
            // while bitmap is null.
            bitmap = BitmapFactory.decodeResource(resources, identifier)
            result = true
        } catch (e: Exception) {
            Log.e(logHeader, "Exception : $e")
        } finally {
            Log.d(logHeader, "end [$result]")
        }
        return Pair(result, bitmap)
    }
}
