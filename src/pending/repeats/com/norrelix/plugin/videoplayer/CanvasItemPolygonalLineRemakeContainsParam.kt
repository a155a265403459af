/*
 * Rasterises an open polyline item into a bitmap covering its scaled points plus a margin on each
 * side of half the line width plus 1. The bitmap, its size and its layer offset are stored on the
 * item. Points are shifted by offset into bitmap pixels, and the path is left open and only
 * stroked with the item's own paint. pointResetState is set to Done afterwards.
 */
package com.norrelix.plugin.videoplayer

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Path
import android.graphics.PointF
import android.util.SizeF

internal fun CanvasController.CanvasItemPolygonalLine.remakeContainsParam() {
    var minX = Float.MAX_VALUE
    var maxX = -Float.MAX_VALUE
    var minY = Float.MAX_VALUE
    var maxY = -Float.MAX_VALUE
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

    this.bmpSize = SizeF(shape.width + startShift.x * 2, shape.height + startShift.y * 2)

    this.hc_startPoint =
        PointF(this.parentLayer.scalingValue(this.listPoint[0].x), this.parentLayer.scalingValue(this.listPoint[0].y))
    // A single point gives a zero-size box, so the bitmap is a square of side 2*shift with the
    // point at (shift, shift).
    this.offset = PointF(minX - startShift.x, minY - startShift.y)

    this.hc_bitmap = Bitmap
        .createBitmap(bmpSize.width.toInt(), bmpSize.height.toInt(), Bitmap.Config.ARGB_8888)

    val canvas = Canvas(hc_bitmap!!)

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
    }
    canvas.drawPath(path, paint)
    pointResetState = CanvasController.PointResetState.Done
}
