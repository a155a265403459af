/*
 * Rebuilds a base64 image item's hit-test bitmap: size and origin are scaled by the parent layer,
 * a transparent bitmap with a one-pixel border is allocated, the image is drawn into it, and
 * pointResetState becomes Done last.
 */
package com.norrelix.plugin.videoplayer

import android.graphics.Bitmap
import android.graphics.PointF
import android.graphics.Rect
import android.graphics.RectF
import android.util.SizeF

internal fun CanvasController.CanvasItemBase64Image.remakeContainsParamTask()
{
    this.startShift = PointF(1f, 1f)
    val size = SizeF(parentLayer.scalingValue(this.size.width), parentLayer.scalingValue(this.size.height))
    // The startShift border is added on both sides, so a scaled 100x50 item gives a 102x52 bitmap;
    // toInt truncates fractional sizes.
    this.bmpSize = SizeF(size.width + this.startShift.x * 2, size.height + this.startShift.y * 2)
    val scaledX = parentLayer.scalingValue(this.origin.x)
    val scaledY = parentLayer.scalingValue(this.origin.y)

    this.hc_startPoint = PointF(scaledX,scaledY)
    // offset is the layer position of bitmap pixel (0,0), so drawRect below starts at startShift,
    // here (1,1).
    this.offset = PointF(hc_startPoint.x - startShift.x, hc_startPoint.y - startShift.y)

    // 초기화
    this.hc_bitmap = Bitmap.createBitmap(bmpSize.width.toInt(), bmpSize.height.toInt(), Bitmap.Config.ARGB_8888)
    val canvas =  android.graphics.Canvas(hc_bitmap!!)

    if (imageType == CanvasController.Base64ImageType.spritesheet){
        // Only the top-left frame of the sheet is sampled, then stretched to the scaled size.
        val srcBmpRect = Rect(0,0, frameSize.width, frameSize.height)
        val drawRect = RectF(hc_startPoint.x - offset.x, hc_startPoint.y - offset.y, hc_startPoint.x - offset.x + size.width, hc_startPoint.y - offset.y + size.height)
        canvas.drawBitmap(bitmap, srcBmpRect, drawRect, paint)
    }
    else {
        val srcBmpRect = Rect(0, 0, bitmap.width, bitmap.height)
        val drawRect = RectF(hc_startPoint.x - offset.x, hc_startPoint.y - offset.y, hc_startPoint.x - offset.x + size.width, hc_startPoint.y - offset.y + size.height)
        canvas.drawBitmap(bitmap, srcBmpRect, drawRect, paint)
    }

    this.pointResetState = CanvasController.PointResetState.Done
}
