/*
 * Renders an arc item into its own transparent bitmap: the scaled radius and stroke width fix the
 * bitmap size, the origin is treated as the arc's centre, and the fill and then the stroke are
 * drawn with paints from the controller before pointResetState is set to Done.
 */
package com.norrelix.plugin.videoplayer

import android.graphics.Bitmap
import android.graphics.PointF
import android.graphics.RectF
import android.util.SizeF

private fun CanvasController.CanvasItemArc.remakeContainsParam(controller: CanvasController)
{
    // Half the scaled stroke width plus one pixel, so a stroke centred on the circle stays inside
    // the bitmap.
    val side = parentLayer.scalingValue(this.width)/2 + 1
    this.startShift = PointF(side,side)
    val sizeCircle = parentLayer.scalingValue(this.radius)
    val size = SizeF(sizeCircle * 2 ,  sizeCircle * 2)
    this.bmpSize = SizeF(size.width + this.startShift.x * 2, size.height + this.startShift.y * 2)
    val scaledX = parentLayer.scalingValue(this.origin.x)
    val scaledY = parentLayer.scalingValue(this.origin.y)

    this.hc_startPoint = PointF(scaledX,scaledY)
    this.offset = PointF(hc_startPoint.x - startShift.x - size.width/2, hc_startPoint.y - startShift.y - size.height/2)

    // 초기화
    this.hc_bitmap = Bitmap.createBitmap(bmpSize.width.toInt(), bmpSize.height.toInt(), Bitmap.Config.ARGB_8888)
    val canvas =  android.graphics.Canvas(hc_bitmap!!)

    val strokePaint = controller.createPaint(width, lineColor, dash, lineCap = lineCap, isEraser = false, layer = parentLayer).second

    val fillPaint = controller.createFillPaint(fillColor, isEraser = false, layer = parentLayer).second

    val padding = parentLayer.scalingValue(radius)
    // At scale 1 with width 4 and radius 10, side is 3, the bitmap is 26x26, and the oval runs
    // from 3 to 23 around centre 13.
    val srcRect = RectF(hc_startPoint.x - offset.x - padding, hc_startPoint.y - offset.y - padding, hc_startPoint.x - offset.x + padding, hc_startPoint.y - offset.y + padding)

    // Fill goes first so the stroke is painted over it; with useCenter false the fill is closed by
    // a chord.
    canvas.drawArc(srcRect, startAngle, endAngle - startAngle, false, fillPaint)
    canvas.drawArc(srcRect, startAngle, endAngle - startAngle,false, strokePaint)
    this.pointResetState = CanvasController.PointResetState.Done
}
