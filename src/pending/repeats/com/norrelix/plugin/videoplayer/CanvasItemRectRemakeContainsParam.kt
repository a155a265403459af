/*
 * Renders a rectangle item into its own bitmap of the scaled size plus a margin on every side,
 * with rounded corners when cornerRadius is non-zero, and stores where that bitmap sits in layer
 * coordinates. Geometry fields are set on the item before drawing. The fill is drawn before the
 * outline so the outline covers the fill's edge, and pointResetState becomes Done last.
 */
package com.norrelix.plugin.videoplayer

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.PointF
import android.graphics.RectF
import android.util.SizeF

internal fun CanvasController.CanvasItemRect.remakeContainsParam(controller: CanvasController) {
    val shift = this.parentLayer.scalingValue(this.width).div(other = 2.0f).plus(other = 1.0f)
    this.startShift = PointF(shift, shift)

    val shape: SizeF = SizeF(
        this.parentLayer.scalingValue(this.size.width),
        this.parentLayer.scalingValue(this.size.height)
    )

    this.bmpSize = SizeF(shape.width + startShift.x * 2, shape.height + startShift.y * 2)

    this.hc_startPoint =
        PointF(this.parentLayer.scalingValue(this.origin.x), this.parentLayer.scalingValue(this.origin.y))
    // Example: a scaled origin of (40,30), a size of 100x50 and a shift of 3 give a 106x56 bitmap
    // and an offset of (37,27), so the rectangle spans (3,3) to (103,53).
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
        lineWidth = this.width,
        lineColor = this.lineColor,
        dash = this.dash,
        cap = this.lineCap,
        showAll = false,
        parentLayer = this.parentLayer
    ).second

    val fillPaint = controller.createFillPaint(
        color = this.fillColor,
        showAll = false,
        parentLayer = this.parentLayer
    ).second

    // Both corner radii use the same scaled cornerRadius, so the corners are circular arcs, and a
    // value of zero gives square corners.
    canvas.drawRoundRect(
        rect,
        this.parentLayer.scalingValue(this.cornerRadius),
        this.parentLayer.scalingValue(this.cornerRadius),
        fillPaint
    )
    canvas.drawRoundRect(
        rect,
        this.parentLayer.scalingValue(this.cornerRadius),
        this.parentLayer.scalingValue(this.cornerRadius),
        paint
    )
    pointResetState = CanvasController.PointResetState.Done
}
