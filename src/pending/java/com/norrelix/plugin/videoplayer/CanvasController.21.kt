package com.norrelix.plugin.videoplayer

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Path
import android.graphics.PointF
import android.util.Log
import android.util.SizeF
import com.norrelix.plugin.videoplayer.VideoPlayer_Content.TouchActionType
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async

class CanvasController{

    /**
     * 描画オプション情報
     *
     * @param layerName レイヤー名
     * @param zPosition 描画order
     * @param touchMargin タッチマージン
     */
    class DrawingOptionInfo(val layerName : String, val zPosition : Int, val touchMargin : Double, val gestureEventPropagation : Boolean)

    /**
     * Pointのリセット状態
     * @param Reset : リセット
     * @param Make : 変換中
     * @param Done : 完了
     */
    enum class PointResetState{
        Reset,
        Make,
        Done,
    }

    /**
     * キャンバスアイテム 多角形
     */
    inner class CanvasItemPolygon(_parentLayer : CanvasLayer,
                               _handleID : Long,
                               _drawingOptions : DrawingOptionInfo,
                               _listPoint : List<HandwritePoint>,          // 描画ポイント(頂点)
                               _paint : Paint,
                               _fillPaint: Paint,
                               _width : Float,                    // 線の幅
                               _dash : Map<String, Any>?,         // 点線
                               _lineColor : Map<String, Any>,     // 線の色
                               _fillColor : Map<String, Any>,     // 塗りつぶしの色
                               _cornerRadius : Float,             // 角丸め
                               _lineCap : Paint.Cap               // 端の線表示
    ): CanvasItemInterface(HandwriteType.Polygon,
        _parentLayer ,
        _handleID,
        true,
        null,
        _drawingOptions){

        private val className = CanvasItemPolygon::class.java.name

        var listPoint: List<HandwritePoint> = _listPoint      // 描画ポイント(頂点)
        var paint : Paint = _paint
        var fillPaint : Paint = _fillPaint
        var width: Float = _width     // 線の幅
        var dash: Map<String, Any>? = _dash  // 点線
        var lineColor: Map<String, Any> = _lineColor    // 線の色
        var fillColor: Map<String, Any> = _fillColor  // 塗りつぶしの色
        var cornerRadius : Float = _cornerRadius  // 角丸め
        var lineCap: Paint.Cap = _lineCap  // 端の線表示

        /**
         * This is assigned only in print(). Reading it before the first draw throws.
         */
        lateinit var path : Path
        var hc_bitmap: Bitmap? = null
        var pointResetState : PointResetState = PointResetState.Reset
        var offset : PointF = PointF(0f, 0f)
        var bmpSize : SizeF = SizeF(0f, 0f)
        var startShift : PointF = PointF(0f, 0f)
        var hc_startPoint : PointF = PointF(0f, 0f)

        init {
            // Touch用のコンテンツを生成
            remakeContainsParam()
        }

        override fun print(canvas: Canvas) : Boolean{
            val printMethodName = "print[${Thread.currentThread().name}]"
            var res = false
            try {
                // The outline is rebuilt from scaled points on every draw and kept in this.path.
                // An empty listPoint throws at index 0; this is logged and the call returns false.
                var path =  Path()
                path.moveTo(parentLayer.scalingValueX(listPoint[0].x) , parentLayer.scalingValueY(listPoint[0].y))
                var i = 1
                val last = listPoint.size-1
                while (i <= last) {
                    path.lineTo(parentLayer.scalingValueX(listPoint[i].x) , parentLayer.scalingValueY(listPoint[i].y))
                    i++
                }
                path.close()

                this.path = path
                // The fill is drawn first so the stroke paints over its edge.
                canvas.drawPath(this.path, fillPaint)
                canvas.drawPath(this.path, paint)

                res = true
            }catch (e : Exception){
                val message = "Exception : ${e}"
                Log.e(Common_Utils.createLogHeader(className, printMethodName), message)
            }
            return res
        }

        override fun scaling(scale: Float): Boolean{
            val scalingMethodName = "scaling"
            val logHeader = Common_Utils.createLogHeader(className, scalingMethodName)
            Log.d(logHeader, "start - [${Thread.currentThread().name}]")

            var res = false
            try {
                // 中心点を取得
                val centerPos = getCenterPos(listPoint)

                // pointを変換
                for(point in listPoint){
                    // Scales about the centre so the shape stays in place. With the centre at
                    // (50,50) and scale 2, the point (60,50) becomes (70,50).
                    point.x = centerPos.x + (point.x - centerPos.x) * scale
                    point.y = centerPos.y + (point.y - centerPos.y) * scale
                }

                // 点線を変更
                dash?.let {
                    dash = dashScaling(it, scale)
                }

                // 線の太さを変更
                width *= scale
                cornerRadius *= scale

                // Paintを作成
                var paintResult = createPaint(width, lineColor, dash, cornerRadius, lineCap, layer = parentLayer)
                var createPaintSuccess = paintResult.first
                var paint = paintResult.second

                // If paint creation fails, the points, dash, width and corner radius have already
                // been scaled, but the old paints and the hit bitmap stay in place.
                if (!createPaintSuccess) {
                    val message = "Paintの生成に失敗しました"
                    Log.e(logHeader, message)
                    return false
                }

                // FillPaintを作成
                paintResult = createFillPaint(fillColor, cornerRadius, layer = parentLayer)
                createPaintSuccess = paintResult.first
                var fillPaint = paintResult.second

                if (!createPaintSuccess) {
                    val message = "fillPaintの生成に失敗しました"
                    Log.e(logHeader, message)
                    return false
                }

                // Paintを適用
                this.paint = paint
                this.fillPaint = fillPaint

                // Touch用のコンテンツを生成
                remakeContainsParam()
                res = true
            }catch (e : Exception) {
                val message = "Exception : ${e}"
                Log.e(logHeader, message)
            }
            finally{
                Log.d(logHeader, "end [$res]")
            }
            return res
        }

        override fun move(to: Map<String, Any>): Boolean{
            val moveMethodName = "move"
            val logHeader = Common_Utils.createLogHeader(className, moveMethodName)
            Log.d(logHeader, "start - [${Thread.currentThread().name}]")
            var res = false
            try {
                // 移動先を取得
                val toX = to["x"] as Float
                val toY = to["y"] as Float

                // 先頭の頂点からの移動量を出す
                val movePoint = HandwritePoint(
                    toX - listPoint[0].x,
                    toY - listPoint[0].y
                )

                for(point in listPoint){
                    point.x += movePoint.x
                    point.y += movePoint.y
                }

                // Touch用のコンテンツを生成
                remakeContainsParam()
                res = true
            } catch (e : Exception){
                val message = "Exception : ${e}"
                Log.e(logHeader, message)
            }
            finally {
                Log.d(logHeader, "end [$res]")
            }
            return res
        }

        override fun rotate(angle: Float): Boolean{
            val rotateMethodName = "rotate"
            val logHeader = Common_Utils.createLogHeader(className, rotateMethodName)
            Log.d(logHeader, "start - [${Thread.currentThread().name}]")
            var res = false
            try {
                // 中心点を取得
                val centerPos = getCenterPos(listPoint)

                // pointを変換
                for(point in listPoint){
                    // Rotation is done about the centre by moving each point to the origin,
                    // rotating it, then moving it back. The points are changed in place, so the
                    // shared HandwritePoint objects change for any other holder of the list too.
                    point.x -= centerPos.x
                    point.y -= centerPos.y
                    val r_vec = rotateVec(point, angle)
                    point.x = centerPos.x + r_vec.x
                    point.y = centerPos.y + r_vec.y
                }

                remakeContainsParam()
                res = true
            }catch (e : Exception){
                val message = "Exception : ${e}"
                Log.e(logHeader, message)
            }
            finally{
                Log.d(logHeader, "end [$res]")
            }
            return res
        }

        /**
         * Touchを判定するためのコンテンツを再生成
         */
        fun remakeContainsParam(){
            // 変換中に設定
            pointResetState = PointResetState.Make
            // The hit bitmap is rebuilt asynchronously on the main dispatcher. Until the coroutine
            // sets Done, contains() reports no hit, so a touch right after a move, rotate or scale
            // misses instead of testing stale geometry.
            CoroutineScope(Dispatchers.Main).async {
                // 頂点を囲む範囲に当たり判定用のビットマップを描画
                val margin = paint.strokeWidth
                val points = listPoint.map { PointF(parentLayer.scalingValueX(it.x), parentLayer.scalingValueY(it.y)) }
                val left = points.minOf { it.x } - margin
                val top = points.minOf { it.y } - margin
                val right = points.maxOf { it.x } + margin
                val bottom = points.maxOf { it.y } + margin
                val size = SizeF(right - left, bottom - top)

                // Each side is clamped to at least 1 pixel, so a polygon whose points all coincide
                // still gets a valid bitmap. With two points at (10,10) and a stroke width of 2,
                // the box runs from 8 to 12 and the bitmap is 4x4.
                val bitmap = Bitmap.createBitmap(maxOf(1, size.width.toInt()), maxOf(1, size.height.toInt()), Bitmap.Config.ARGB_8888)
                val hitPath = Path()
                // Points are shifted by (left, top) so the polygon's box starts at the bitmap
                // origin. contains() undoes this by subtracting offset from the touch position.
                hitPath.moveTo(points[0].x - left, points[0].y - top)
                for (i in 1 until points.size) {
                    hitPath.lineTo(points[i].x - left, points[i].y - top)
                }
                hitPath.close()
                val bitmapCanvas = Canvas(bitmap)
                bitmapCanvas.drawPath(hitPath, fillPaint)
                bitmapCanvas.drawPath(hitPath, paint)

                offset = PointF(left, top)
                bmpSize = size
                hc_startPoint = points[0]
                hc_bitmap = bitmap
                pointResetState = PointResetState.Done
            }
        }

        override fun contains(x: Float, y: Float, touchActionType: TouchActionType): Pair<Boolean, ContainsResult?>{
            if (pointResetState != PointResetState.Done){
                // 処理完了状態ではない
                return Pair(false, null)
            }

            // キャンバスとタッチ場所 / ポリゴン補正
            val pos = PointF(x, y)
            // Converts the touch into bitmap coordinates. It assumes x and y are in the same
            // scaled space as the points in remakeContainsParam.
            val tapTargetPoint = PointF(pos.x - offset.x, pos.y - offset.y)
            val calibPolygon = parentLayer.scalingValue(touchMargin.toFloat())

            // 範囲チェック
            val xRange = (tapTargetPoint.x + calibPolygon >= 0) && ((tapTargetPoint.x - calibPolygon).toInt() < bmpSize.width.toInt())
            val yRange = (tapTargetPoint.y + calibPolygon >= 0) && ((tapTargetPoint.y - calibPolygon).toInt() < bmpSize.height.toInt())

            if (!(xRange && yRange)) {
                // 範囲外
                return Pair(false, null)
            }

            // 画像の中に座標が含まれるかどうかを確認
            hc_bitmap?.let {
                if (canvasItemHitCheck(it, tapTargetPoint, bmpSize, calibPolygon)) {
                    val containsResult = ContainsResult(
                        PointF(pos.x - hc_startPoint.x , pos.y - hc_startPoint.y),
                        type.name,
                        parentLayer.getName(),
                        getHandleID(),
                        touchEvent,
                        gestureEventPropagation
                        )
                    return Pair(true, containsResult)
                }
            }
            return Pair(false, null)
        }

        fun update(_drawingOptions : DrawingOptionInfo,
                   _listPoint : List<HandwritePoint>,          // 描画ポイント(頂点)
                   _paint : Paint,
                   _fillPaint: Paint,
                   _width : Float,                    // 線の幅
                   _dash : Map<String, Any>?,         // 点線
                   _lineColor : Map<String, Any>,     // 線の色
                   _fillColor : Map<String, Any>,     // 塗りつぶしの色
                   _cornerRadius : Float,             // 角丸め
                   _lineCap : Paint.Cap               // 端の線表示
                   ){
            // Fields are replaced before the hit-test data is rebuilt, so remakeContainsParam uses
            // the new points and paints.
            updateDrawingOption(_drawingOptions)
            this.listPoint = _listPoint
            this.paint = _paint
            this.fillPaint = _fillPaint
            this.width = _width
            this.dash = _dash
            this.lineColor = _lineColor
            this.fillColor = _fillColor
            this.cornerRadius = _cornerRadius
            this.lineCap = _lineCap

            remakeContainsParam()
        }
    }


}
