package com.norrelix.plugin.videoplayer

import android.content.Context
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

class CanvasController (context: Context){
    ///# 座標リセットのステータス
    enum class PointResetState {
        Reset,  //# 初期状態
        Make,   //# containsのパラメータ作成可能
        Done,   //# 作成完了(containsが実行可能)
    }

    ///# キャンバスに描画するアイテムの情報
    class DrawingOptionInfo(
        ///# 親レイヤー名
        val layerName: String,
        ///# 表示位置(Z)
        val zPosition: Int,
        ///# イベント検出時のマージン(タッチ位置に±する)
        val touchMargin: Double,
        ///# イベント伝搬の有無
        val gestureEventPropagation: Boolean
    )

    ///# キャンバスに描画されるオブジェクト: 楕円
    inner class CanvasItemOval(_parentLayer: CanvasLayer,
                               _handleID: Long,
                               _drawingOptions: DrawingOptionInfo,
                               _origin: HandwritePoint,
                               _size: HandwriteSize,
                               _rotationAngle: Float,
                               _paint: Paint,
                               _fillPaint: Paint,
                               _width: Float,
                               _dash: Map<String, Any>?,
                               _lineColor: Map<String, Any>,
                               _fillColor: Map<String, Any>,
                               _lineCap: Paint.Cap) : CanvasItemInterface(HandwriteType.Oval, _parentLayer, _handleID, true, null, _drawingOptions) {

        ///# クラス名定義
        private val className = CanvasItemOval::class.java.name

        /// - Tag: Property
        ///# 始点としてのHandwritePointの定義
        var origin = _origin

        ///# オブジェクト表示サイズ
        var size: HandwriteSize = _size

        ///# 回転角度
        var rotationAngle: Float = _rotationAngle

        ///# 描画パラメーター
        var paint = _paint
        var fillPaint = _fillPaint
        var width: Float = _width
        var dash: Map<String, Any>? = _dash
        var lineColor: Map<String, Any> = _lineColor
        var fillColor: Map<String, Any> = _fillColor
        var lineCap: Paint.Cap = _lineCap

        ///# containsのパラメータ作成状態
        var pointResetState = PointResetState.Reset

        ///# 検出対象の矩形
        var offset = PointF(0F, 0F)
        var bmpSize = SizeF(0.0F, 0.0F)
        var startShift = PointF(0F, 0F)
        var hc_bitmap: Bitmap? = null              //# 描画データをBitmap化したデータ
        var hc_startPoint = PointF(0F, 0F)         //# 補正後原点座標

        init {
            // The hit-test parameters are built at creation, so a new item becomes touchable
            // without a separate call.
            remakeContainsParam()
        }

        /// - Tag: Function: 描画
        ///# 描画
        override fun print(canvas: Canvas): Boolean {
            try {
                val centerPos = getCenterPos_withSize(origin, size)
                // save/restore keeps this item's rotation from affecting anything drawn after it
                // on the same canvas.
                canvas.save()
                canvas.rotate(rotationAngle,
                        parentLayer.scalingValueX(centerPos.x),
                        parentLayer.scalingValueY(centerPos.y))
                var orgRect = RectF(
                        parentLayer.scalingValueX(origin.x),
                        parentLayer.scalingValueY(origin.y),
                        parentLayer.scalingValueX(origin.x + size.width),
                        parentLayer.scalingValueY(origin.y + size.height))
                // The fill is drawn first so the outline stays visible on top of it.
                canvas.drawOval(orgRect, fillPaint)
                canvas.drawOval(orgRect, paint)

                canvas.restore()
            }catch (e: Exception) {
                val sourceConponentName = "print[${Thread.currentThread().name}]"
                val methodName = Common_Utils.createLogHeader(className, sourceConponentName)
                Log.e(methodName, "Exception : $e")
                // Any drawing error is logged and reported as false instead of propagating. The
                // caller decides whether to keep drawing other items.
                return false
            }

            return true
        }

        /// - Tag: Function: 拡大縮小
        ///# 拡大縮小
        override fun scaling(scale: Float): Boolean {
            var sourceConponentName = "scaling"
            var methodName = Common_Utils.createLogHeader(className, sourceConponentName)
            Log.d(methodName, "start - [${Thread.currentThread().name}]")
            var isSuccess = false
            try {
                val point = getCenterPos_withSize(origin, size)
                // Scaling is done about the centre, so the centre stays fixed. For example, an
                // origin of 10 with a centre of 30 and a scale of 2 gives (10 - 30) * 2 + 30 =
                // -10.
                this.origin.x = ((this.origin.x - point.x) * scale) + point.x
                this.origin.y = ((this.origin.y - point.y) * scale) + point.y
                this.size.width = this.size.width * scale
                this.size.height= this.size.height * scale
                // dash/widthの影響を置換
                this.dash?.let {
                    this.dash = dashScaling(it, scale)
                }
                this.width = this.width * scale
                // The stroke Paint has to be recreated because the width and dash it was built
                // from have just changed. On failure the geometry above is already scaled but the
                // old paint is kept.
                val (result, _paint) = createPaint(width, lineColor, dash, null, lineCap, false, this.parentLayer)
                if (result == false) {
                    Log.e(methodName, "Paintの生成に失敗しました")
                    return false
                }
                this.paint = _paint
                remakeContainsParam()
                isSuccess = true
            } catch (e: Exception) {
                Log.e(methodName, "Exception : $e")
                return false
            } finally {
                Log.d(methodName, "end [$isSuccess]")
            }
            return true
        }

        /// - Tag: Function: 移動
        ///# 移動
        override fun move(to: Map<String, Any>): Boolean {
            var sourceConponentName = "move"
            var methodName = Common_Utils.createLogHeader(className, sourceConponentName)
            Log.d(methodName, "start - [${Thread.currentThread().name}]")
            var isSuccess = false
            try {
                // The map values must be Float; any other type throws, is caught below, and move
                // returns false.
                val _to = HandwritePoint(to["x"] as Float, to["y"] as Float)
                // moveVec works from the size and angle as well as the target, so the new origin
                // respects the current rotation.
                origin = moveVec(_to, origin, size, rotationAngle)
                remakeContainsParam()
                isSuccess = true
            } catch (e: Exception) {
                Log.e(methodName, "Exception : $e")
                return false
            } finally {
                Log.d(methodName, "end [$isSuccess]")
            }
            return true
        }

        /// - Tag: Function: 回転
        ///# 回転
        override fun rotate(angle: Float): Boolean {
            var sourceConponentName = "rotate"
            var methodName = Common_Utils.createLogHeader(className, sourceConponentName)
            Log.d(methodName, "start - [${Thread.currentThread().name}]")
            var isSuccess = false
            try {
                // Kotlin's % keeps the sign of the dividend, so the angle stays within (-360,
                // 360). For example, 350 + 20 gives 10, and -30 stays -30.
                rotationAngle = (rotationAngle + angle) % 360F
                remakeContainsParam()
                isSuccess = true
            } catch (e: Exception) {
                Log.e(methodName, "Exception : $e")
                return false
            } finally {
                Log.d(methodName, "end [$isSuccess]")
            }
            return true
        }

        /// - Tag: Function: 判定パラメーター再作成
        ///# 判定パラメーター再作成
        fun remakeContainsParam() {
            pointResetState = PointResetState.Make
            // The state is set to Make before the rebuild is launched, so contains() reports no
            // hit until the state becomes Done. Without this, a touch could be tested against the
            // bitmap and bounds from before the change.
            CoroutineScope(Dispatchers.Main).async {
                remakeContainsParamBlock(this@CanvasItemOval, this@CanvasController)
            }
        }

        /// - Tag: Function: containsオーバーライド
        ///# containsオーバーライド
        override fun contains(x: Float, y: Float, touchActionType: VideoPlayer_Content.TouchActionType): Pair<Boolean, ContainsResult?> {
            ///- note: 無意味な判定をしないための処理
            if (pointResetState == PointResetState.Done) {
                ///- note: 回転の逆算補正
                var chkPoint = PointF(x, y)
                // The touch is rotated by the negative angle about the scaled centre, so it can be
                // tested against the unrotated bitmap. The rotation is skipped at 0 degrees, where
                // it would change nothing.
                if (rotationAngle != 0.0f) {
                    val centerPos = getCenterPos_withSize(origin , size)
                    val cScalingPos = PointF(parentLayer.scalingValue(centerPos.x), parentLayer.scalingValue(centerPos.y))
                    val t_eventPoint = HandwritePoint(x - cScalingPos.x, y - cScalingPos.y)
                    val rotationPos = rotateVec(t_eventPoint, -rotationAngle)
                    chkPoint = PointF(rotationPos.x + cScalingPos.x, rotationPos.y + cScalingPos.y)
                }
                ///- note: レイヤーのずれを補正してチェックに合わせる
                val touchPoint = PointF(chkPoint.x - offset.x, chkPoint.y - offset.y)

                ///- note: マージン分(Layerの座標系に合わせる)
                val margin = this.parentLayer.scalingValue(this.touchMargin.toFloat())

                ///- note: 処理確実に対象外の判定
                if ((touchPoint.x + margin < 0) ||
                        (touchPoint.y + margin < 0) ||
                        ((touchPoint.x - margin).toInt() >= bmpSize.width.toInt()) ||
                        ((touchPoint.y - margin).toInt() >= bmpSize.height.toInt()))
                { return Pair(false, null) }

                ///- note: 対象物によって判定処理を変更する
                var hitItem = false
                // If no bitmap has been produced, hitItem stays false and the touch is treated as
                // a miss.
                hc_bitmap?.let {
                    hitItem = canvasItemHitCheck(it, touchPoint, bmpSize, margin)
                }
                if (hitItem) {
                    ///- note: origin基準でチェック
                    val result = ContainsResult(startPoint = PointF(chkPoint.x - hc_startPoint.x, chkPoint.y - hc_startPoint.y),
                            type = this.type.name,
                            layerName = this.parentLayer.name,
                            handleID = this.handleID,
                            touchActionType = touchEvent,
                            gestureEventPropagation = gestureEventPropagation)
                    return Pair(true, result)
                }
            }
            return Pair(false, null)
        }

        fun update(_drawingOptions: DrawingOptionInfo,
                   _origin: HandwritePoint,
                   _size: HandwriteSize,
                   _rotationAngle: Float,
                   _paint: Paint,
                   _fillPaint: Paint,
                   _width: Float,
                   _dash: Map<String, Any>?,
                   _lineColor: Map<String, Any>,
                   _fillColor: Map<String, Any>,
                   _lineCap: Paint.Cap) {
            // Every property is replaced and the hit-test data is rebuilt once at the end, so
            // contains() never uses a mix of old and new values.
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
            lineCap = _lineCap
            remakeContainsParam()
        }
    }
}
