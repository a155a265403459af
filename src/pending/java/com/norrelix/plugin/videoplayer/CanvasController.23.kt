package com.norrelix.plugin.videoplayer

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.PointF
import android.graphics.Rect
import android.graphics.RectF
import android.util.Log
import android.util.SizeF
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async

class CanvasController
{
    enum class PointResetState
    {
        Reset,
        Make,
        Done
    }

    class DrawingOptionInfo(
        val layerName : String,
        val zPosition : Int,
        val touchMargin : Double,
        val gestureEventPropagation : Boolean
    )

    inner class CanvasItemImage(_parentLayer: CanvasLayer, _handleID: Long, _drawingOptions: DrawingOptionInfo, _origin : HandwritePoint, _size : HandwriteSize, _rotationAngle : Float,  _bitmap : Bitmap) : CanvasController.CanvasItemInterface(HandwriteType.Image, _parentLayer, _handleID, true, null, _drawingOptions)
    {
        private val className = CanvasController.CanvasItemImage::class.java.name

        var origin: HandwritePoint
        var size: HandwriteSize
        var rotationAngle: Float
        var bitmap: Bitmap
        val paint: Paint
        var pointResetState :PointResetState = PointResetState.Reset

        var offset : PointF
        var bmpSize : SizeF
        var startShift : PointF
        var hc_startPoint : PointF

        var hc_bitmap : Bitmap? = null

        override fun print(canvas: Canvas): Boolean
        {
            var ret = false
            try
            {
                val centerPos = this@CanvasController.getCenterPos_withSize(origin, size)


                // Saved and restored around the rotation so it affects only this bitmap and not
                // later items drawn on the same canvas.
                canvas.save()
                // Rotates about the item's center in scaled canvas coordinates, matching the
                // center used to undo rotation in contains().
                canvas.rotate(rotationAngle, this.parentLayer.scalingValueX(centerPos.x), this.parentLayer.scalingValueY(centerPos.y))

                val bmpRect   = Rect(0, 0, bitmap.width, bitmap.height)
                // Stretches the whole bitmap into the item's scaled box, whatever the bitmap's own
                // pixel size.
                val drawRect  = RectF(this.parentLayer.scalingValueX(origin.x), this.parentLayer.scalingValueY(origin.y), this.parentLayer.scalingValueX(origin.x+size.width), this.parentLayer.scalingValueY(origin.y+size.height))
                canvas.drawBitmap(bitmap,bmpRect, drawRect, paint)

                canvas.restore()

                ret = true
            }
            catch (e: Exception)
            {
                val funcName = "print[" + Thread.currentThread().name + "]"
                Log.e(Common_Utils.createLogHeader(className, funcName), "Exception : $e")
            }
            return ret
        }

        override fun scaling(scale : Float) : Boolean
        {
            val funcName = "scaling"
            Log.d(Common_Utils.createLogHeader(className, funcName),"start - ["+ Thread.currentThread().name+"]")

            try
            {
                val centerPos = this@CanvasController.getCenterPos_withSize(origin, size)

                // Scales about the item's center so the center stays fixed: center 60 with origin
                // 10 and scale 2 gives origin -40, and size doubles.
                origin.x = (origin.x - centerPos.x) * scale + centerPos.x
                origin.y = (origin.y - centerPos.y) *scale + centerPos.y
                size.width *= scale
                size.height *= scale

                remakeContainsParam()
            }
            catch (e: Exception)
            {
                Log.e(Common_Utils.createLogHeader(className, funcName), "Exception : $e")
                Log.d(Common_Utils.createLogHeader(className, funcName),"end [false]")
                return false
            }

            Log.d(Common_Utils.createLogHeader(className, funcName),"end [true]")
            return true
        }

        override fun move(to : Map<String, Any>) : Boolean
        {
            val funcName = "move"
            Log.d(Common_Utils.createLogHeader(className, funcName),"start - ["+ Thread.currentThread().name+"]")

            try
            {
                // to must hold Float values under "x" and "y"; a missing key or another number
                // type throws and the move returns false with origin unchanged.
                origin = this@CanvasController.moveVec(HandwritePoint(to["x"] as Float, to["y"] as Float) , origin, size, rotationAngle)

                remakeContainsParam()
            }
            catch (e: Exception)
            {
                Log.e(Common_Utils.createLogHeader(className, funcName), "Exception : $e")
                Log.d(Common_Utils.createLogHeader(className, funcName),"end [false]")
                return false
            }

            Log.d(Common_Utils.createLogHeader(className, funcName),"end [true]")
            return true
        }

        override fun rotate(angle : Float) : Boolean
        {
            val funcName = "rotate"
            Log.d(Common_Utils.createLogHeader(className, funcName),"start - ["+ Thread.currentThread().name+"]")

            try
            {
                // Kotlin's % keeps the sign of the dividend, so the angle stays in (-360, 360)
                // rather than being folded to 0..360.
                rotationAngle = (rotationAngle + angle) % 360.0f


                remakeContainsParam()
            }
            catch (e: Exception)
            {
                Log.e(Common_Utils.createLogHeader(className, funcName), "Exception : $e")
                Log.d(Common_Utils.createLogHeader(className, funcName),"end [false]")
                return false
            }

            Log.d(Common_Utils.createLogHeader(className, funcName),"end [true]")
            return true
        }

        // Rebuilds the hit-test parameters on the main thread; contains() ignores touches until this is Done
        fun remakeContainsParam()
        {
            // Make blocks hit tests immediately; the fields below are rebuilt later on the main
            // thread, so a caller off the main thread returns before they change.
            pointResetState = PointResetState.Make
            CoroutineScope(Dispatchers.Main).async {

                offset = PointF(this@CanvasItemImage.parentLayer.scalingValueX(this@CanvasItemImage.origin.x), this@CanvasItemImage.parentLayer.scalingValueY(this@CanvasItemImage.origin.y))
                bmpSize = SizeF(this@CanvasItemImage.parentLayer.scalingValueX(this@CanvasItemImage.size.width), this@CanvasItemImage.parentLayer.scalingValueY(this@CanvasItemImage.size.height))
                startShift = PointF(this@CanvasItemImage.origin.x * -1, this@CanvasItemImage.origin.y * -1)
                // startShift cancels origin, so this is the item's center relative to its own
                // origin: origin (10,20) with size 100x50 gives (50,25).
                hc_startPoint = PointF(startShift.x + this@CanvasItemImage.origin.x + this@CanvasItemImage.size.width/2, startShift.y+this@CanvasItemImage.origin.y + this@CanvasItemImage.size.height/2)

                this@CanvasItemImage.hc_bitmap = this@CanvasItemImage.bitmap


                val scale = this@CanvasItemImage.parentLayer.scale
                // The cropped hit-check bitmap is built only when the layer's scale bmpSize equals
                // this bitmap's pixel size; otherwise hc_bitmap stays the unscaled bitmap assigned
                // above.
                if( scale.bmpSize.width.toInt() == this@CanvasItemImage.bitmap.width && scale.bmpSize.height.toInt() == this@CanvasItemImage.bitmap.height )
                {
                    val matrix = Matrix()
                    matrix.postTranslate( scale.naturePosX, scale.naturePosY)
                    val resizedBitmap = Bitmap.createBitmap(this@CanvasItemImage.bitmap, 0, 0, scale.bmpSize.width.toInt(), scale.bmpSize.height.toInt(), matrix, true)
                    this@CanvasItemImage.hc_bitmap = resizedBitmap
                }

                // Set last, so contains() sees Done only after offset, bmpSize, hc_startPoint and
                // hc_bitmap have all been rebuilt.
                pointResetState = PointResetState.Done
            }
        }


        override fun contains(x : Float, y : Float, touchActionType : VideoPlayer_Content.TouchActionType) : Pair<Boolean, ContainsResult?>
        {
            // Touches arriving while the hit-test fields are being rebuilt are reported as misses,
            // not tested against stale geometry.
            if(pointResetState != PointResetState.Done)
            {
                return Pair(false, null)
            }

            var pos = PointF(x, y)
            // Undo the item's rotation by turning the touch point by -rotationAngle about the
            // scaled center, so the axis-aligned bounds test below applies.
            if (rotationAngle != 0.0f)
            {
                val centerPos = this@CanvasController.getCenterPos_withSize(origin, size)

                val scaleCenterPos = PointF(this.parentLayer.scalingValue(centerPos.x), this.parentLayer.scalingValue(centerPos.y))
                var hitPositionVec = HandwritePoint(x - scaleCenterPos.x, y - scaleCenterPos.y)
                hitPositionVec = this@CanvasController.rotateVec(hitPositionVec, -rotationAngle)
                pos.x = hitPositionVec.x + scaleCenterPos.x
                pos.y = hitPositionVec.y + scaleCenterPos.y
            }

            // Touch position relative to the item's scaled top-left corner, the frame hc_bitmap is
            // checked in.
            val bmpPos = PointF(pos.x - offset.x, pos.y - offset.y)
            val margin = this.parentLayer.scalingValue(touchMargin.toFloat())

            // The margin widens the box on every side; a point up to margin outside the scaled
            // bounds still goes on to the pixel check.
            if (bmpPos.x + margin < 0 || bmpPos.y + margin < 0 || (bmpPos.x - margin).toInt() >= bmpSize.width.toInt() || (bmpPos.y - margin).toInt() >= bmpSize.height.toInt())
            {
                return Pair(false, null)
            }

            hc_bitmap?.let {

                val result = this@CanvasController.canvasItemHitCheck( it, bmpPos, bmpSize, margin)
                if(result)
                {
                    return Pair(
                        true, ContainsResult(
                        PointF(pos.x - hc_startPoint.x, pos.y - hc_startPoint.y),
                        type.name,
                        parentLayer.getName(),
                        getHandleID(),
                        touchEvent,
                        gestureEventPropagation
                    )
                    )
                }
            }

            return Pair(false, null)
        }

        fun update(_drawingOptions: DrawingOptionInfo, _origin : HandwritePoint, _size : HandwriteSize, _rotationAngle : Float,  _bitmap : Bitmap)
        {
            // Every geometry field is replaced before the single rebuild, so the hit-test fields
            // match the new values together.
            updateDrawingOption(_drawingOptions)
            origin         = _origin
            size           = _size
            rotationAngle = _rotationAngle
            bitmap         = _bitmap

            remakeContainsParam()
        }


        init {



            origin = _origin
            size = _size
            rotationAngle = _rotationAngle
            bitmap = _bitmap
            paint = Paint()


            offset = PointF(0f,0f)
            bmpSize = SizeF(0f,0f)
            startShift = PointF(0f,0f)
            hc_startPoint = PointF(0f,0f)

            // Runs after the placeholder fields above are set, so they hold zeros until the
            // main-thread rebuild finishes.
            remakeContainsParam()
        }
    }

    enum class Base64ImageType
    {
        png,
        apng,
        spritesheet
    }

}
