/*
 * Draws a text item into an offscreen bitmap with a one-pixel margin and marks pointResetState
 * Done. The bitmap is 1.5 times the text height.
 */
package com.norrelix.plugin.videoplayer

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.PointF
import android.util.SizeF

internal suspend fun CanvasController.CanvasItemText.remakeContainsParamTask() {
    startShift = PointF(1f, 1f)
    // A text_size of 80x20 gives an 82x32 bitmap.
    bmpSize = SizeF(text_size.width + startShift.x * 2f, text_size.height * 1.5f + startShift.y * 2f)
    hc_startPoint = PointF(parentLayer.scalingValue(origin.x), parentLayer.scalingValue(origin.y))
    offset = PointF(hc_startPoint.x - startShift.x, hc_startPoint.y - startShift.y)
    hc_bitmap = Bitmap.createBitmap(bmpSize.width.toInt(), bmpSize.height.toInt(), Bitmap.Config.ARGB_8888)
    val canvas = Canvas(hc_bitmap!!)
    // When text is null, the bitmap is left blank.
    text?.let {
        canvas.drawText(it, startShift.x - text_origin.x, startShift.y - text_origin.y, paint)
    }
    pointResetState = CanvasController.PointResetState.Done
}
