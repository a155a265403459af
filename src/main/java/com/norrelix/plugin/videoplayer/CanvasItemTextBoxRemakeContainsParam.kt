/*
 * Renders the text box frame into an offscreen bitmap for hit testing. The margin is half the
 * scaled stroke width plus one pixel on each side, so the stroke is not clipped at the bitmap
 * edge. offset holds the layer position of the bitmap's top-left corner. The rounded rectangle is
 * filled opaque white and then stroked with the box line settings, after which pointResetState
 * becomes Done.
 */
package com.norrelix.plugin.videoplayer

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.PointF
import android.graphics.RectF
import android.util.SizeF

internal suspend fun CanvasController.CanvasItemTextBox.remakeContainsParam(controller: CanvasController) {
    startShift = PointF(
        parentLayer.scalingValue(box_width) / 2f + 1f,
        parentLayer.scalingValue(box_width) / 2f + 1f)
    val bcSize = SizeF(
        parentLayer.scalingValue(size.width),
        parentLayer.scalingValue(size.height))
    // A scaled stroke of 4 gives a shift of 3, so a 100x50 box yields a 106x56 bitmap.
    bmpSize = SizeF(
        bcSize.width + startShift.x * 2f,
        bcSize.height + startShift.y * 2f)
    hc_startPoint = PointF(
        parentLayer.scalingValue(origin.x),
        parentLayer.scalingValue(origin.y))
    offset = PointF(
        hc_startPoint.x - startShift.x,
        hc_startPoint.y - startShift.y)
    // toInt truncates fractional sizes.
    hc_bitmap = Bitmap.createBitmap(bmpSize.width.toInt(), bmpSize.height.toInt(), Bitmap.Config.ARGB_8888)
    val canvas = Canvas(hc_bitmap!!)
    // hc_startPoint minus offset equals startShift, so the rectangle starts at the margin inside
    // the bitmap.
    val rect = RectF(
        hc_startPoint.x - offset.x,
        hc_startPoint.y - offset.y,
        hc_startPoint.x - offset.x + bcSize.width,
        hc_startPoint.y - offset.y + bcSize.height)
    val strokePaint = controller.createPaint(
        box_width, box_lineColor, box_dash, null,
        box_lineCap, false, parentLayer)
    // Every channel is 1, so the fill is opaque white.
    val fillPaint = controller.createFillPaint(
        color = mapOf("alpha" to 1f, "red" to 1f, "green" to 1f, "blue" to 1f),
        isAntiAlias = false, layer = parentLayer)
    val rco = parentLayer.scalingValue(box_cornerRadius)
    // The fill is drawn first so that the stroke stays visible on top of it.
    canvas.drawRoundRect(rect, rco, rco, fillPaint.second)
    canvas.drawRoundRect(rect, rco, rco, strokePaint.second)
    pointResetState = CanvasController.PointResetState.Done
}
