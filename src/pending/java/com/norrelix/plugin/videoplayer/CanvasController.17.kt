package com.norrelix.plugin.videoplayer

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Path
import android.graphics.PointF
import android.util.Log
import android.util.SizeF
import kotlin.Pair
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async

class CanvasController(linkageObj: VideoPlayer_Main) {

    // リンケージオブジェクト
    private var mLinkage: VideoPlayer_Main? = linkageObj

    // 描画オブジェクトのハンドルID
    private var mCanvasItemHandleID: Long = 0

    enum class PointResetState{
        Reset,
        Make,
        Done
    }

    public class DrawingOptionInfo(
        val layerName : String,
        val zPosition : Int,
        val touchMargin : Double,
        val gestureEventPropagation : Boolean
    )

    inner class CanvasItemLine(
        _parentLayer: CanvasLayer,
        _handleID: Long,
        _drawingOptions: DrawingOptionInfo,
        _paint : Paint,
        _listPoint: List<HandwritePoint>,
        _width: Float,
        _dash: Map<String,Any>?,
        _color: Map<String,Any>,
        _lineCap : Paint.Cap,
        _controlPoint: HandwritePoint? = null
    ) : CanvasItemInterface(HandwriteType.Line, _parentLayer, _handleID, true, null, _drawingOptions){

        // 全体構成点が格納された座標データ
        lateinit var path : Path

        var hc_bitmap : Bitmap? = null

        var hc_startPoint = PointF(0f,0f)


        private val className = CanvasItemLine::class.java.name

        var paint = _paint
        var listPoint = _listPoint
        var width = _width
        var dash = _dash
        var color = _color
        var lineCap = _lineCap
        var controlPoint = _controlPoint
        var pointResetState = PointResetState.Reset
        var offset = PointF(0f,0f)
        var bmpSize = SizeF(0f,0f)
        var startShift = PointF(0f,0f)

        init {
            remakeContainsParam()
        }

        override fun print(canvas: Canvas): Boolean {
            var result = false

            try {

                // The on-screen path is rebuilt on every print from scaled layer coordinates. It
                // replaces the bitmap-space path that remakeContainsParam stored in the same
                // property.
                val path = Path()

                // Only the first two points are used, and fewer than two points throws here. The
                // exception is logged and print returns false.
                path.moveTo(
                    getParentLayer().scalingValueX(listPoint[0].x),
                    getParentLayer().scalingValueY(listPoint[0].y)
                )
                if (controlPoint != null){
                    path.quadTo(
                        getParentLayer().scalingValueX(controlPoint!!.x),
                        getParentLayer().scalingValueY(controlPoint!!.y),
                        getParentLayer().scalingValueX(listPoint[1].x),
                        getParentLayer().scalingValueY(listPoint[1].y)
                    )
                }else{
                    path.lineTo(
                        getParentLayer().scalingValueX(listPoint[1].x),
                        getParentLayer().scalingValueY(listPoint[1].y)
                    )
                }
                this.path = path

                canvas.drawPath(this.path, paint)

                result = true
            }
            catch (e : Exception){
                Log.e(Common_Utils.createLogHeader(className,"print[${Thread.currentThread().name}]"), "Exception : $e")
            }

            return result
        }

        override fun scaling(scale: Float): Boolean {
            val logHeader = Common_Utils.createLogHeader(className,"scaling")
            Log.d(logHeader,"start - [${Thread.currentThread().name}]")
            var result = false
            try{
                // スケーリング処理

                // 中心座標の取得
                val centerPos = getCenterPos(listPoint)

                // Points are scaled about the centre from getCenterPos, so the centre stays fixed.
                // Example: with centre x 10, scale 2 moves x 15 to 20.
                for (point in listPoint){
                    // 頂点座標を中心座標で拡大処理を行う
                    point.x = centerPos.x + (point.x - centerPos.x) * scale
                    point.y = centerPos.y + (point.y - centerPos.y) * scale
                }

                // 曲線の制御点の処理
                controlPoint?.let {
                    it.x = centerPos.x + (it.x - centerPos.x) * scale
                    it.y = centerPos.y + (it.y - centerPos.y) * scale
                }

                // dashの処理
                dash?.let{
                    // The dash pattern is scaled together with the width so the dashes keep their
                    // proportion to the stroke.
                    dash = dashScaling(it,scale)
                }

                width *= scale

                // paintの再構築
                val ret = createPaint(width,color,dash,null,lineCap,false,getParentLayer())
                if (!ret.first){
                    Log.e(logHeader,"Paintの生成に失敗しました")
                    return false
                }
                paint = ret.second!!

                // 描画物の包含領域更新処理
                remakeContainsParam()

                result = true
            }catch (e : Exception){
                Log.e(logHeader,"Exception : $e")
                return false
            }finally {
                Log.d(logHeader,"end [$result]")
            }
            return result
        }

        override fun move(to: Map<String, Any?>): Boolean {
            val logHeader = Common_Utils.createLogHeader(className,"move")
            Log.d(logHeader,"start - [${Thread.currentThread().name}]")
            var result = false
            try{


                // The move target is the new position of the first point. Every point and the
                // control point shift by the same delta, and the values must be Float or the cast
                // throws.
                val dx = to["x"] as Float - listPoint[0].x
                val dy = to["y"] as Float - listPoint[0].y
                val deltaPos = HandwritePoint(dx,dy)

                for (point in listPoint){
                    point.x += deltaPos.x
                    point.y += deltaPos.y
                }

                // 曲線の制御点の処理
                controlPoint?.let {
                    it.x += deltaPos.x
                    it.y += deltaPos.y
                }

                // 描画物の包含領域更新処理
                remakeContainsParam()

                result = true
            }catch (e : Exception){
                Log.e(logHeader,"Exception : $e")
                return false
            }finally {
                Log.d(logHeader,"end [$result]")
            }
            return result
        }

        override fun rotate(angle: Float): Boolean {
            val logHeader = Common_Utils.createLogHeader(className,"rotate")
            Log.d(logHeader,"start - [${Thread.currentThread().name}]")
            var result = false
            try{
                // 回転処理

                // 中心座標の取得
                val centerPos = getCenterPos(listPoint)

                for (point in listPoint){
                    // 頂点座標を中心座標で回転処理を行う
                    point.x -= centerPos.x
                    point.y -= centerPos.y
                    val rotatePoint = rotateVec(point,angle)
                    point.x = centerPos.x + rotatePoint.x
                    point.y = centerPos.y + rotatePoint.y
                }

                // 曲線の制御点の処理
                controlPoint?.let {
                    it.x -= centerPos.x
                    it.y -= centerPos.y
                    val rotatePoint = rotateVec(it,angle)
                    it.x = centerPos.x + rotatePoint.x
                    it.y = centerPos.y + rotatePoint.y
                }

                // 描画物の包含領域更新処理
                remakeContainsParam()

                result = true
            }catch (e : Exception){
                Log.e(logHeader,"Exception : $e")
                return false
            }finally {
                Log.d(logHeader,"end [$result]")
            }
            return result
        }

        /**
         * This must run after any change to the points, paint or control point, or contains()
         * keeps testing against the old shape.
         */
        fun remakeContainsParam(){
            pointResetState = PointResetState.Make
            // 当たり判定用のBitMapをメインスレッドで作り直す
            val scope = CoroutineScope(Dispatchers.Main)
            // The bitmap, path, offset and state are written later on the main thread, not before
            // this call returns. pointResetState is set to Make first so contains() ignores the
            // half-built state meanwhile.
            scope.async {
                var x0 = listPoint[0].x
                var x1 = listPoint[1].x
                var y0 = listPoint[0].y
                var y1 = listPoint[1].y

                // BitMap生成処理
                if(x0 > x1){
                    // x座標を入れ替える
                    x0 = listPoint[1].x
                    x1 = listPoint[0].x
                }
                if(y0 > y1){
                    // y座標を入れ替える
                    y0 = listPoint[1].y
                    y1 = listPoint[0].y
                }

                // The two extra pixels pad the box by one pixel on each side, so a horizontal or
                // vertical line still gives a bitmap at least 2 pixels wide. Example: x from 10.4
                // to 30.9 gives width 20 + 2 = 22 and offset x 9.4.
                val width = (x1 - x0).toInt() + 2
                val height = (y1 - y0).toInt() + 2
                hc_bitmap = Bitmap.createBitmap(width,height, Bitmap.Config.ARGB_8888)
                offset = PointF(x0 - 1,y0 - 1)
                bmpSize = SizeF(width.toFloat() ,height.toFloat())

                // BitMap生成
                val canvas = Canvas(hc_bitmap!!)

                // BitMap用にpointを計算
                hc_startPoint = PointF(listPoint[0].x - offset.x, listPoint[0].y - offset.y)
                // The start point is rounded to the nearest whole pixel. The end point keeps the
                // same delta from it, so the line's length and direction match the item's
                // coordinates.
                startShift = PointF(kotlin.math.floor(hc_startPoint.x + 0.5f), kotlin.math.floor(hc_startPoint.y + 0.5f))

                path = Path()
                path.moveTo(startShift.x, startShift.y)
                if (controlPoint != null){
                    // The curve's control point is built from listPoint[0], not from controlPoint.
                    var cp = PointF(listPoint[0].x - offset.x,listPoint[0].y - offset.y)
                    cp = PointF(kotlin.math.floor(cp.x) + 0.5f, kotlin.math.floor(cp.y) + 0.5f)
                    path.quadTo(cp.x,cp.y,(listPoint[1].x - offset.x), (listPoint[1].y - offset.y))
                }else{
                    path.lineTo(startShift.x + (listPoint[1].x - listPoint[0].x), startShift.y + (listPoint[1].y - listPoint[0].y))
                }

                canvas.drawPath(path, paint)

                pointResetState = PointResetState.Done

            }
        }

        override fun contains(x: Float, y: Float,touchActionType: VideoPlayer_Content.TouchActionType): Pair<Boolean,ContainsResult?> {

            // Hit testing is refused until the coroutine started by remakeContainsParam has
            // rebuilt the bitmap, so a touch that arrives between a transform and the rebuild
            // always misses.
            if (pointResetState != PointResetState.Done) return Pair(false,null)

            val pos = PointF(x,y)
            val shiftPos = PointF(pos.x - offset.x, pos.y - offset.y)

            val scalingTouchMargin = getParentLayer().scalingValue(getTouchMargin().toFloat())

            // The margin widens the bounds test, so a touch up to scalingTouchMargin outside the
            // bitmap still reaches the pixel check. Points further out are rejected without
            // reading the bitmap.
            if (shiftPos.x + scalingTouchMargin < 0 || shiftPos.y + scalingTouchMargin < 0 || (shiftPos.x - scalingTouchMargin).toInt() >= bmpSize.width.toInt() || (shiftPos.y - scalingTouchMargin).toInt() >= bmpSize.height.toInt()){
                return Pair(false,null)
            }

            hc_bitmap?.apply {
                if (canvasItemHitCheck(this, shiftPos, bmpSize, scalingTouchMargin)){

                    // The returned point is relative to hc_startPoint, which is in bitmap space,
                    // not to the line's first point in item space.
                    return Pair(true, ContainsResult(PointF(pos.x - hc_startPoint.x,pos.y - hc_startPoint.y),type.name, getParentLayer().name, getHandleID(),touchEvent,gestureEventPropagation))
                }
            }

            return Pair(false,null)
        }

        fun update(
        _drawingOptions: DrawingOptionInfo,
        _paint : Paint,
        _listPoint: List<HandwritePoint>,
        _width: Float,
        _dash: Map<String,Any>?,
        _color: Map<String,Any>,
        _lineCap : Paint.Cap,
        _controlPoint: HandwritePoint? = null) {
            // オプション群を更新する
            updateDrawingOption(_drawingOptions)
            paint = _paint
            // The new list is held as it is, and scaling, move and rotate later change its points
            // in place.
            listPoint = _listPoint
            width = _width
            dash = _dash
            color = _color
            lineCap = _lineCap
            controlPoint = _controlPoint
            remakeContainsParam()
        }
    }

}
