/*
 * Rasterises a closed polygon item into a bitmap that just covers its scaled points plus a margin,
 * and stores the bitmap, its size and its layer offset on the item. The bounding box of the scaled
 * points is found first, because both the bitmap size and the offset depend on it. The path is
 * then rebuilt relative to that offset, filled and outlined, and pointResetState is set to Done.
 */
package com.norrelix.plugin.videoplayer

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Path
import android.graphics.PointF
import android.util.SizeF

internal fun CanvasController.CanvasItemPolygon.remakeContainsParam(controller: CanvasController) {
    var minX = Float.MAX_VALUE
    var maxX = -Float.MAX_VALUE
    var minY = Float.MAX_VALUE
    var maxY = -Float.MAX_VALUE
    // listPoint must hold at least one point, because the later listPoint[0] throws on an empty
    // list.
    this.listPoint.forEach { pxl ->
        val x = this.parentLayer.scalingValue(pxl.x)
        val y = this.parentLayer.scalingValue(pxl.y)
        if (x < minX) minX = x
        if (y < minY) minY = y
        if (x > maxX) maxX = x
        if (y > maxY) maxY = y
    }

    val shift = this.parentLayer.scalingValue(this.width).div(other = 2.0f).plus(other = 1.0f)
    this.startShift = PointF(shift, shift)

    val shape = SizeF(
        maxX.minus(other = minX),
        maxY.minus(other = minY)
    )

    // Example: scaled points (10,20), (50,20) and (30,60) give a 40x40 box. With a shift of 3, the
    // bitmap is 46x46 and offset is (7,17), so the first point is drawn at (3,3).
    this.bmpSize = SizeF(shape.width + startShift.x * 2, shape.height + startShift.y * 2)

    this.hc_startPoint =
        PointF(this.parentLayer.scalingValue(this.listPoint[0].x), this.parentLayer.scalingValue(this.listPoint[0].y))
    this.offset = PointF(minX - startShift.x, minY - startShift.y)

    this.hc_bitmap = Bitmap
        .createBitmap(bmpSize.width.toInt(), bmpSize.height.toInt(), Bitmap.Config.ARGB_8888)

    val canvas = Canvas(hc_bitmap!!)

    val paint = controller.createPaint(
        lineWidth = this.width,
        lineColor = this.lineColor,
        dash = this.dash,
        cornerRadius = this.cornerRadius,
        cap = this.lineCap,
        showAll = false,
        parentLayer = this.parentLayer
    ).second

    val fillPaint = controller.createFillPaint(
        color = this.fillColor,
        showAll = false,
        parentLayer = this.parentLayer
    ).second

    val path = Path()
    with(path) {
        moveTo(parentLayer.scalingValue(listPoint[0].x) - offset.x, parentLayer.scalingValue(
            listPoint[0].y
        ) - offset.y)
        for (i in 1 until listPoint.size) {
            lineTo(parentLayer.scalingValue(listPoint[i].x) - offset.x, parentLayer.scalingValue(
                listPoint[i].y
            ) - offset.y)
        }
        close()
    }
    // The fill goes first so that the outline is painted over its edge.
    canvas.drawPath(path, fillPaint)
    canvas.drawPath(path, paint)
    pointResetState = CanvasController.PointResetState.Done
}
