package com.norrelix.plugin.videoplayer

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.PointF
import android.graphics.RectF
import android.util.Log
import android.util.SizeF
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async

class CanvasController {

    class DrawingOptionInfo(val layerName: String, val zPosition: Int, val touchMargin: Double, val gestureEventPropagation: Boolean)

    //4角形
    inner class CanvasItemRect(_parentLayer: CanvasLayer, _handleID: Long, _drawingOptions: DrawingOptionInfo, _origin: HandwritePoint, _size: HandwriteSize,
                               _rotationAngle: Float, _paint:Paint,  _fillPaint:Paint, _width: Float, _dash: Map<String, Any>?, _lineColor: Map<String, Any>, _fillColor: Map<String, Any>,
                               _cornerRadius: Float, _lineCap: Paint.Cap): CanvasItemInterface(HandwriteType.Rect, _parentLayer, _handleID, true, null, _drawingOptions) {
        private val className = CanvasItemRect::class.java.name

        //描画用
        var origin: HandwritePoint = _origin
        var size: HandwriteSize = _size
        var rotationAngle: Float = _rotationAngle
        var paint: Paint = _paint
        var fillPaint: Paint = _fillPaint
        var width = _width
        var dash = _dash
        var lineColor = _lineColor
        var fillColor = _fillColor
        var cornerRadius: Float = _cornerRadius
        var lineCap = _lineCap

        //判定用
        var pointResetState = PointResetState.Reset
        var offset: PointF = PointF(0.0f, 0.0f)     //表示時座標(画面左上)から見たbitmapの左上座標までのオフセット
        var bmpSize: SizeF = SizeF(0.0f, 0.0f)        //左上座標から見たhc_bitmapの右下座標までのオフセット
        var startShift: PointF = PointF(0.0f, 0.0f)

        var hc_bitmap: Bitmap? = null
        var hc_startPoint: PointF = PointF(0.0f, 0.0f)

        init {
            remakeContainsParam()
        }


        override fun print(canvas: Canvas): Boolean {
            try {
                val centerPos = getCenterPos_withSize(origin, size)

                canvas.save()
                // Rotation is about the scaled centre of the rect, and restore() undoes it for
                // later items.
                canvas.rotate(rotationAngle, parentLayer.scalingValueX(centerPos.x), parentLayer.scalingValueY(centerPos.y))
                val rect = RectF(
                    parentLayer.scalingValueX(origin.x),
                    parentLayer.scalingValueY(origin.y),
                    parentLayer.scalingValueX(origin.x + size.width),
                    parentLayer.scalingValueY(origin.y + size.height)
                )
                // Fill is drawn first so the stroke draws on top of it.
                canvas.drawRoundRect(rect, parentLayer.scalingValue(cornerRadius), parentLayer.scalingValue(cornerRadius), fillPaint)
                canvas.drawRoundRect(rect, parentLayer.scalingValue(cornerRadius), parentLayer.scalingValue(cornerRadius), paint)
                canvas.restore()
                return true
            }
            catch (e: Exception){
                val funcName = "print[${Thread.currentThread().name}]"
                Log.e(Common_Utils.createLogHeader(className, funcName), "Exception : $e")
                return false
            }
        }

        override fun scaling(scale:Float): Boolean {
            val fLogHeader = Common_Utils.createLogHeader(className, "scaling")
            Log.d(fLogHeader, "start - [${Thread.currentThread().name}]")
            var result = false
            try {
                val centerPos = getCenterPos_withSize(origin, size)
                // The origin is scaled about the centre, so the centre stays put while the size
                // changes. With origin x 10, width 20 and scale 2, the centre is 20 and x becomes
                // 0.
                origin.x = ((origin.x - centerPos.x) * scale) + centerPos.x
                origin.y = ((origin.y - centerPos.y) * scale) + centerPos.y
                size.width *= scale
                size.height *= scale
                // The dash pattern, line width and corner radius scale with the shape so the
                // outline keeps its look.
                dash = dash?.run {
                    dashScaling(this, scale)
                }
                width *= scale
                cornerRadius *= scale

                // The stroke Paint is rebuilt from the scaled width and dash. fillPaint is reused
                // unchanged.
                val newPaintPair = createPaint(width, lineColor, dash, lineCap = lineCap, parentLayer = parentLayer)
                // If Paint creation fails, the geometry has already been scaled but paint and the
                // hit-test bitmap keep their old values.
                if (!(newPaintPair?.first as Boolean)) {
                    Log.e(fLogHeader, "Paintの生成に失敗しました")
                    return false
                }
                paint = newPaintPair.second as Paint
                remakeContainsParam()
                result = true
            }
            catch (e: Exception){
                Log.e(fLogHeader, "Exception : $e")
            }
            finally {
                Log.d(fLogHeader, "end [$result]")
            }
            return result
        }

        override fun move(to: Map<String, Any>): Boolean {
            val fLogHeader = Common_Utils.createLogHeader(className, "move")
            Log.d(fLogHeader, "start - [${Thread.currentThread().name}]")
            var result = false
            try {
                // The "x" and "y" values must be Float; any other type throws here and move
                // returns false.
                origin = moveVec(HandwritePoint(to["x"] as Float, to["y"] as Float), origin, size, rotationAngle)
                remakeContainsParam()
                result = true
            }
            catch (e: Exception){
                Log.e(fLogHeader, "Exception : $e")
            }
            finally {
                Log.d(fLogHeader, "end [$result]")
            }
            return result
        }

        override fun rotate(angle: Float): Boolean {
            val fLogHeader = Common_Utils.createLogHeader(className, "rotate")
            Log.d(fLogHeader, "start - [${Thread.currentThread().name}]")
            var result = false
            try {
                // The angle is kept in (-360, 360). Kotlin's % keeps the sign of the dividend, so
                // -370 becomes -10.
                rotationAngle = (rotationAngle + angle) % 360f
                remakeContainsParam()
                result = true
            }
            catch (e: Exception){
                Log.e(fLogHeader, "Exception : $e")
            }
            finally {
                Log.d(fLogHeader, "end [$result]")
            }
            return result
        }

        fun remakeContainsParam() {
            // Setting Make before the rebuild is launched keeps contains() from testing against
            // the bitmap left over from the previous geometry.
            pointResetState = PointResetState.Make
            // The hit-test bitmap is built later on the main thread, so contains() reports no hit
            // until pointResetState reaches Done; a call made right after move or rotate can miss.
            CoroutineScope(Dispatchers.Main).async {
                // 当たり判定用に回転前の図形をbitmapへ描画する
                val left = parentLayer.scalingValueX(origin.x)
                val top = parentLayer.scalingValueY(origin.y)
                val right = parentLayer.scalingValueX(origin.x + size.width)
                val bottom = parentLayer.scalingValueY(origin.y + size.height)
                val strokeHalf = paint.strokeWidth / 2f

                // The bitmap is grown by half the stroke width on every side so the outer half of
                // the stroke is inside it. With left 100, top 50 and stroke 4, offset is (98, 48).
                offset = PointF(left - strokeHalf, top - strokeHalf)
                // For a 200x100 rect with stroke 4, bmpSize is 204x104.
                bmpSize = SizeF(right - left + paint.strokeWidth, bottom - top + paint.strokeWidth)
                hc_startPoint = PointF(left, top)

                // Width and height are truncated to Int and held at no less than 1 px, because
                // createBitmap rejects a zero size; a 0.4 px wide shape still gets a 1 px bitmap.
                val bmp = Bitmap.createBitmap(bmpSize.width.toInt().coerceAtLeast(1), bmpSize.height.toInt().coerceAtLeast(1), Bitmap.Config.ARGB_8888)
                val bmpCanvas = Canvas(bmp)
                // The rect is inset by strokeHalf so the stroke drawn on it lands in the bitmap
                // the same way it does on screen.
                val rect = RectF(strokeHalf, strokeHalf, strokeHalf + (right - left), strokeHalf + (bottom - top))
                bmpCanvas.drawRoundRect(rect, parentLayer.scalingValue(cornerRadius), parentLayer.scalingValue(cornerRadius), fillPaint)
                bmpCanvas.drawRoundRect(rect, parentLayer.scalingValue(cornerRadius), parentLayer.scalingValue(cornerRadius), paint)
                hc_bitmap = bmp

                pointResetState = PointResetState.Done
            }
        }

        override fun contains(x: Float, y: Float, touchActionType:VideoPlayer_Content.TouchActionType): Pair<Boolean, ContainsResult?>{
            //判定
            if (pointResetState == PointResetState.Done){
                var point = PointF(x, y)
                if (rotationAngle != 0f){
                    //中心を原点とした座標にして、角度をつけ、元の位置に戻す
                    val centerPos = getCenterPos_withSize(origin, size)

                    // The centre uses scalingValue, not the X/Y variants print uses for the
                    // rotation pivot.
                    val cx: Float = parentLayer.scalingValue(centerPos.x)
                    val cy: Float = parentLayer.scalingValue(centerPos.y)
                    point = rotateVec(HandwritePoint(x - cx, y - cy), -rotationAngle).run {
                        PointF(this.x + cx, this.y + cy)
                    }
                }
                // The bitmap holds the shape unrotated, so the touch is first turned back by
                // -rotationAngle around the scaled centre and then moved into bitmap space.
                val bmpPoint = PointF(point.x - offset.x, point.y - offset.y)

                val scaledMargin = parentLayer.scalingValue(touchMargin.toFloat())
                // The margin widens the bounds test on each side, so touches just outside the
                // bitmap still reach canvasItemHitCheck.
                if (bmpPoint.x + scaledMargin >= 0.0f && bmpPoint.y + scaledMargin >= 0.0f &&
                    (bmpPoint.x - scaledMargin).toInt() < bmpSize.width.toInt() && (bmpPoint.y - scaledMargin).toInt() < bmpSize.height.toInt()) {
                    val bmp = hc_bitmap
                    if (bmp != null) {
                        if (canvasItemHitCheck(bmp, bmpPoint, bmpSize, scaledMargin)){
                            // The returned point is measured from the scaled top-left of the
                            // unrotated rect and excludes the stroke padding held in offset.
                            return Pair(true, ContainsResult(PointF(point.x - hc_startPoint.x, point.y - hc_startPoint.y), type.name, parentLayer.name, handleID, touchEvent, gestureEventPropagation))
                        }
                    }
                }
            }
            return Pair(false, null)
        }

        fun update(_drawingOptions: DrawingOptionInfo, _origin: HandwritePoint, _size: HandwriteSize, _rotationAngle: Float, _paint:Paint,  _fillPaint:Paint, _width: Float,
                   _dash: Map<String, Any>?, _lineColor: Map<String, Any>, _fillColor: Map<String, Any>, _cornerRadius: Float, _lineCap: Paint.Cap){
            updateDrawingOption(_drawingOptions)
            origin = _origin
            size = _size
            rotationAngle = _rotationAngle
            paint = _paint
            fillPaint = _fillPaint
            width = _width
            dash = _dash
            lineColor = _lineColor
            fillColor = _fillColor
            cornerRadius = _cornerRadius
            lineCap = _lineCap
            // Every field is replaced before the hit-test bitmap is rebuilt, so it reflects the
            // new values.
            remakeContainsParam()
        }
    }

    /**
     * Reset comes before any build, Make means a build is pending, and Done means the hit-test
     * data fits the current geometry.
     */
    enum class PointResetState{
        Reset,
        Make,
        Done
    }
}
