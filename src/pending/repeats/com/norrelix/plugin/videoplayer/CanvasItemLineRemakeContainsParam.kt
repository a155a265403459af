/*
 * Builds a line item's bitmap from its first two points and an optional quadratic control point.
 * The scaled bounding box of these points, padded by half the stroke width plus one pixel, sets
 * the bitmap size. A straight or curved path, shifted by offset, is then stroked into it, and
 * pointResetState is set to Done last.
 */
package com.norrelix.plugin.videoplayer

import android.graphics.Bitmap
import android.graphics.Path
import android.graphics.PointF
import android.util.SizeF

private fun CanvasController.CanvasItemLine.remakeContainsParam()
{
    // X,Y의 최대 , 최소
    var maxX = parentLayer.scalingValue((listPoint[0] as CanvasController.HandwritePoint).x)
    // listPoint needs at least two HandwritePoint entries; reading fails otherwise, and entries
    // past index 1 are never read.
    var minX = parentLayer.scalingValue((listPoint[0] as CanvasController.HandwritePoint).x)
    var maxY = parentLayer.scalingValue((listPoint[0] as CanvasController.HandwritePoint).y)
    var minY = parentLayer.scalingValue((listPoint[0] as CanvasController.HandwritePoint).y)

    val scaledX = parentLayer.scalingValue((listPoint[1] as CanvasController.HandwritePoint).x)
    val scaledY = parentLayer.scalingValue((listPoint[1] as CanvasController.HandwritePoint).y)
    if (scaledX < minX) {
        minX = scaledX
    }

    if (scaledX > maxX) {
        maxX = scaledX
    }

    if (scaledY < minY) {
        minY = scaledY
    }

    if (scaledY > maxY) {
        maxY = scaledY
    }

    // The control point joins the box because a quadratic curve stays within the triangle of its
    // endpoints and control point.
    if (controlPoint != null)
    {
        val cont_scaledX = parentLayer.scalingValue(controlPoint!!.x)
        val cont_scaledY = parentLayer.scalingValue(controlPoint!!.y)

        if (cont_scaledX < minX) {
            minX = cont_scaledX
        }

        if (cont_scaledX > maxX) {
            maxX = cont_scaledX
        }

        if (cont_scaledY < minY) {
            minY = cont_scaledY
        }

        if (cont_scaledY > maxY) {
            maxY = cont_scaledY
        }
    }

    val side = parentLayer.scalingValue(width)/2 + 1
    this.startShift = PointF(side,side)
    // For example, at scale 1 with width 4 and points (10,20) and (50,5), side is 3, size is
    // 40x15, the bitmap is 46x21 and offset is (7,2).
    val size = SizeF(maxX - minX,  maxY - minY)

    this.bmpSize = SizeF(size.width + this.startShift.x * 2, size.height + this.startShift.y * 2)

    this.hc_startPoint = PointF(minX, minY)
    this.offset = PointF(hc_startPoint.x - startShift.x, hc_startPoint.y - startShift.y)

    // 초기화
    this.hc_bitmap = Bitmap.createBitmap(bmpSize.width.toInt(), bmpSize.height.toInt(), Bitmap.Config.ARGB_8888)
    val canvas =  android.graphics.Canvas(hc_bitmap!!)
    val linePath = Path()
    // Subtracting offset maps the box corner to (side, side); in the example the points land at
    // (3,18) and (43,3).
    linePath.moveTo(parentLayer.scalingValue((listPoint[0] as CanvasController.HandwritePoint).x) - offset.x, parentLayer.scalingValue((listPoint[0] as CanvasController.HandwritePoint).y) - offset.y)
    if (controlPoint != null)
    {
        linePath.quadTo(
            parentLayer.scalingValue(controlPoint!!.x) - offset.x,
            parentLayer.scalingValue(controlPoint!!.y) - offset.y,
            parentLayer.scalingValue((listPoint[1] as CanvasController.HandwritePoint).x)  - offset.x,
            parentLayer.scalingValue((listPoint[1] as CanvasController.HandwritePoint).y) - offset.y
        )
    }
    else
    {
        linePath.lineTo(
            parentLayer.scalingValue((listPoint[1] as CanvasController.HandwritePoint).x)  - offset.x,
            parentLayer.scalingValue((listPoint[1] as CanvasController.HandwritePoint).y) - offset.y
        )
    }

    canvas.drawPath(linePath, paint)
    this.pointResetState = CanvasController.PointResetState.Done
}
