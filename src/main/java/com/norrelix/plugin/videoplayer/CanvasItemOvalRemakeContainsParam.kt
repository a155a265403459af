/*
 * Renders an oval item into its own bitmap, sized to the item's scaled bounds plus a margin, and
 * records where that bitmap sits in layer coordinates. The margin, bitmap size, start point and
 * offset are written to the item first. The fill and outline are drawn next, and pointResetState
 * is set to Done only after drawing finishes.
 */
package com.norrelix.plugin.videoplayer

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.PointF
import android.graphics.RectF
import android.util.SizeF

internal fun CanvasController.CanvasItemOval.remakeContainsParam(controller: CanvasController) {
    // The margin on each side is half the scaled line width plus 1. For example, a scaled width of
    // 4 gives a shift of 3.
    val shift = this.parentLayer.scalingValue(this.width).div(other = 2.0f).plus(other = 1.0f)
    this.startShift = PointF(shift, shift)

    val shape: SizeF = SizeF(
        this.parentLayer.scalingValue(this.size.width),
        this.parentLayer.scalingValue(this.size.height)
    )

    this.bmpSize = SizeF(shape.width + startShift.x * 2, shape.height + startShift.y * 2)

    this.hc_startPoint =
        PointF(this.parentLayer.scalingValue(this.origin.x), this.parentLayer.scalingValue(this.origin.y))
    // Subtracting offset turns a layer point into a bitmap pixel, so the oval's origin lands at
    // (shift, shift) inside the bitmap.
    this.offset = PointF(hc_startPoint.x - startShift.x, hc_startPoint.y - startShift.y)

    this.hc_bitmap = Bitmap
        .createBitmap(bmpSize.width.toInt(), bmpSize.height.toInt(), Bitmap.Config.ARGB_8888)

    val canvas = Canvas(hc_bitmap!!)
    val rect = RectF(
        hc_startPoint.x.minus(other = offset.x),
        hc_startPoint.y.minus(other = offset.y),
        hc_startPoint.x.minus(other = offset.x).plus(other = shape.width),
        hc_startPoint.y.minus(other = offset.y).plus(other = shape.height)
    )

    val paint: Paint = controller.createPaint(
        width = this.width,
        color = this.lineColor,
        dash = this.dash,
        lineCap = this.lineCap,
        isAntiAlias = false,
        layer = this.parentLayer
    ).second

    val fillPaint = controller.createFillPaint(
        color = this.fillColor,
        isAntiAlias = false,
        layer = this.parentLayer
    ).second

    // The fill is drawn before the outline so that the outline paints over the fill's edge.
    canvas.drawOval(rect, fillPaint)
    canvas.drawOval(rect, paint)
    pointResetState = CanvasController.PointResetState.Done
}
