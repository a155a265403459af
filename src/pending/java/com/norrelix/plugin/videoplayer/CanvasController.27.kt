package com.norrelix.plugin.videoplayer

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.PointF
import android.graphics.RectF
import android.util.Log
import android.util.SizeF
import androidx.appcompat.widget.AppCompatImageView
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async

class CanvasController {
    /**
     * 動作設定情報プロパティ
     *
     * - layerName : 表示するレイヤー名
     * - zPosition : レイヤーの表示順位
     * - touchMargin : 当たり判定の補正量(dp単位)
     * - gestureEventPropagation : 外部ジェスチャーイベントへの伝播・通知の実行可否
     */
    class DrawingOptionInfo(
        val layerName: String,
        val zPosition: Int,
        val touchMargin: Double,
        val gestureEventPropagation: Boolean
    )

    /**
     * 初期化時の物理リセット段階列挙
     */
    enum class PointResetState {
        Reset,
        Make,
        Done
    }

    /**
     * TextBox
     *
     * - print : 描画実行実装
     */
    inner class CanvasItemTextBox :
        CanvasItemInterface() {
        /**
         * クラス名
         */
        private val className = CanvasItemTextBox::class.java.name

        /**
         * 生成時一括初期化フラグ
         */
        private var isInitOver = false

        /**
         * 固有プロパティ
         */
        private lateinit var origin: HandwritePoint
        lateinit var size: HandwriteSize
        private var rotationAngle = 0.0f
        private var editable = false

        /**
         * TextBox枠線
         */
        // 枠線描画Paint値
        lateinit var box_paint: Paint
        // 填補描画Paint値
        lateinit var box_fillPaint: Paint
        // 枠線の線幅
        private var box_width: Float = 0.0f
        // 枠線の点線指定
        private var box_dash: Map<String, *>? = null
        // 枠線の色
        private lateinit var box_lineColor: Map<String, *>
        // 塗り潰し色
        private lateinit var box_fillColor: Map<String, *>
        // 角丸めのサイズ
        var box_cornerRadius: Float = 0.0f
        // 枠線の端点の形
        private lateinit var box_lineCap: Paint.Cap

        /**
         * 表示コンテンツ
         */
        // 表示文字列
        private var text: String? = null
        // フォント色
        private lateinit var fontColor: Map<String, *>
        // フォントファミリ名
        private var familyName: String? = null
        // フォントサイズ
        private var fontSize = 0.0f
        // 太字
        private var bold = false
        // 下線
        private var underline = false

        /**
         * 入力領域関連
         */
        // 入力領域枠線描画Paint値
        lateinit var input_paint: Paint
        // 入力領域塗り潰し描画Paint値
        lateinit var input_fillPaint: Paint
        // 入力領域枠線の線幅
        private var input_width = 0.0f
        // 入力領域枠線の点線指定
        private var input_dash: Map<String, *>? = null
        // 入力領域枠線の色
        private lateinit var input_color: Map<String, *>
        // 入力領域塗り潰し色
        private lateinit var input_fillColor: Map<String, *>
        // 入力領域角丸めのサイズ
        var input_cornerRadius = 0.0f
        // 入力領域枠線の端点の形
        private lateinit var input_lineCap: Paint.Cap
        // 入力領域用余白
        lateinit var input_padding: RectF
        // テキスト領域用余白
        private lateinit var text_padding: RectF
        // 行の高さ
        private var lineHeight: Float? = null
        // 座標の縦位置
        private var verticalAlign: String? = null
        // 座標の横位置
        private var horizontalAlign: String? = null

        /**
         * オフセット位置
         */
        private lateinit var offset: PointF

        /**
         * Bitmapサイズ
         */
        private lateinit var bmpSize: SizeF

        /**
         * 当たり判定用Bitmap
         */
        private var hc_bitmap: Bitmap? = null

        /**
         * 当たり判定用Bitmapの開始地点座標
         */
        private lateinit var hc_startPoint: PointF

        /**
         * 座標リセット状態
         */
        private lateinit var pointResetState: PointResetState

        /**
         * 変更通知情報
         */
        var textChangeEvent: ApiCallbackInterface? = null

        /**
         * 変更通知情報の更新
         */
        fun updateTextChangeEvent(_textChangeEvent: ApiCallbackInterface?) {
            // This stores the callback that receives text-change notifications. Passing null
            // clears it.
            textChangeEvent = _textChangeEvent
        }

        /**
         * 移動実装
         */
        override fun move(to: Map<String, *>): Boolean {
            val funcName = Common_Utils.createLogHeader(className, "move")
            Log.d(funcName, "start - [${Thread.currentThread().name}]")

            var result = false
            try {
                // The "x" and "y" entries must be Float. A missing entry, a null or another
                // numeric type such as Double throws a ClassCastException or NullPointerException,
                // the catch block handles it and move returns false with origin left unchanged.
                val movePos = HandwritePoint(to["x"] as Float, to["y"] as Float)
                // origin is reassigned before viewUpdate and remakeContainsParam, so both the
                // redraw and the hit-test rebuild use the new position.
                origin = moveVec(movePos, origin, size, rotationAngle)

                viewUpdate()
                remakeContainsParam()
                result = true
            } catch (e: Exception) {
                Log.e(funcName, "Exception : $e")
                return false
            } finally {
                Log.d(funcName, "end [$result]")
            }

            return true
        }

        /**
         * 回転実装
         */
        override fun rotate(angle: Float): Boolean {
            val funcName = Common_Utils.createLogHeader(className, "rotate")
            Log.d(funcName, "start - [${Thread.currentThread().name}]")

            var result = false
            try {
                // The total is kept in the range (-360, 360). For example, 350 + 20 gives 10, and
                // -10 + -355 gives -5. Kotlin's % keeps the sign of the left operand, so a
                // negative total stays negative.
                rotationAngle = (rotationAngle + angle) % 360.0f

                viewUpdate()
                remakeContainsParam()
                result = true
            } catch (e: Exception) {
                Log.e(funcName, "Exception : $e")
                return false
            } finally {
                Log.d(funcName, "end [$result]")
            }

            return true
        }

        /**
         * 拡縮実装
         */
        override fun scaling(scale: Float): Boolean {
            val funcName = Common_Utils.createLogHeader(className, "scaling")
            Log.d(funcName, "start - [${Thread.currentThread().name}]")

            var result = false
            try {
                // 調整パラメータの拡縮
                input_padding.left *= scale
                input_padding.top *= scale
                input_padding.right *= scale
                input_padding.bottom *= scale
                text_padding.left *= scale
                text_padding.top *= scale
                text_padding.right *= scale
                text_padding.bottom *= scale

                // 座標
                val centerPos = getCenterPos_withSize(origin, size)
                // The origin is scaled about the box centre, so the centre stays fixed. For
                // example, with origin (0,0), size 100x50 and scale 2, and assuming the centre is
                // (50,25), origin becomes (-50,-25) and size becomes 200x100.
                origin.x = (origin.x - centerPos.x) * scale + centerPos.x
                origin.y = (origin.y - centerPos.y) * scale + centerPos.y
                // サイズ
                size.width *= scale
                size.height *= scale

                // TextBox枠線
                // 点線指定
                if (box_dash != null) {
                    box_dash = dashScaling(box_dash!!, scale)
                }
                // 線幅
                box_width *= scale
                // 角丸めのサイズ
                box_cornerRadius *= scale

                // 入力領域枠線
                // 点線指定
                if (input_dash != null) {
                    input_dash = dashScaling(input_dash!!, scale)
                }
                // 線幅
                input_width *= scale
                // 角丸めのサイズ
                input_cornerRadius *= scale

                // フォントサイズ
                fontSize *= scale
                // 行の高さ
                if (lineHeight != null) {
                    lineHeight = lineHeight!! * scale
                }

                // Paintの再生成
                val (box_result, box_paint) =
                    createPaint(
                        box_width,
                        box_lineColor,
                        box_dash,
                        cap = box_lineCap,
                        layer = parentLayer
                    )
                // If paint creation fails here, the geometry has already been scaled but no redraw
                // or hit-test rebuild is started, so the state stays partly updated.
                if (!box_result) {
                    Log.e(funcName, "Box Paintの生成に失敗しました")
                    return false
                }
                this.box_paint = box_paint
                val (input_result, input_paint) =
                    createPaint(
                        input_width,
                        input_color,
                        input_dash,
                        cap = input_lineCap,
                        layer = parentLayer
                    )
                if (!input_result) {
                    Log.e(funcName, "Input Paintの生成に失敗しました")
                    return false
                }
                this.input_paint = input_paint

                viewUpdate()
                remakeContainsParam()
                result = true
            } catch (e: Exception) {
                Log.e(funcName, "Exception : $e")
                return false
            } finally {
                Log.d(funcName, "end [$result]")
            }

            return true
        }

        /**
         * 当たり判定計算情報の更新
         */
        fun remakeContainsParam() {
            // Set to Make before the asynchronous rebuild is launched, so contains returns false
            // from this point until the rebuild body marks the state Done.
            pointResetState = PointResetState.Make

            // メインスレッドのランチャーより非同期メソッドを実行
            CoroutineScope(Dispatchers.Main)
                .async(block = remakeContainsParamBody(this , this@CanvasController))
        }

        /**
         * 当たり判定計算実装
         */
        override fun contains(
            x: Float,
            y: Float,
            touchActionType: VideoPlayer_Content.TouchActionType
        ): Pair<Boolean, ContainsResult?> {
            // Before the first full initialisation, every hit test misses.
            if (!isInitOver) {
                return Pair(false, null)
            }
            // 非同期によるリセット待ちの状態の場合は判定しない
            if (pointResetState != PointResetState.Done) {
                return Pair(false, null)
            }

            // The touch point is rotated back by minus rotationAngle around the box centre, in
            // canvas units, so the hit test can run on the unrotated bitmap. For example, with a
            // 90 degree box, a touch 10 units to the right of the centre is tested at 10 units on
            // the rotated-back axis.
            var pos = PointF(x, y)
            if (rotationAngle != 0.0f) {
                // 座標の回転実装
                val boundCenterPos = getCenterPos_withSize(origin, size)
                val canvasCenterPos = PointF(
                    parentLayer.scalingValue(boundCenterPos.x),
                    parentLayer.scalingValue(boundCenterPos.y)
                )
                val posVec = HandwritePoint(
                    x - canvasCenterPos.x,
                    y - canvasCenterPos.y
                )
                val rotatePos = rotateVec(posVec, -rotationAngle)
                pos = PointF(
                    rotatePos.x + canvasCenterPos.x,
                    rotatePos.y + canvasCenterPos.y
                )
            }

            // オフセット位置での判定時の戻り値補正座標算出
            val retCorrect = PointF(
                pos.x - hc_startPoint.x,
                pos.y - hc_startPoint.y
            )
            // オフセット補正
            pos = PointF(
                pos.x - offset.x,
                pos.y - offset.y
            )
            // 当たり判定マージン
            val margin = parentLayer.scalingValue(touchMargin.toFloat())
            // オフセット補正後の座標に対して、Bitmapに対してのクロップ範囲外であれば判定する必要はない
            if ((pos.x + margin) < 0.0f
                || (pos.y + margin) < 0.0f
                || (pos.x - margin).toInt() >= bmpSize.width.toInt()
                || (pos.y - margin).toInt() >= bmpSize.height.toInt()) {
                return Pair(false, null)
            }
            // Bitmapが既に生成されている場合のみ当たり判定実施
            this.hc_bitmap?.let { bitmap ->
                // 補正座標による当たり判定対応
                if (canvasItemHitCheck(bitmap, pos, bmpSize, margin)) {
                    return Pair(
                        true,
                        ContainsResult(
                            retCorrect,
                            this.type.name,
                            parentLayer.name,
                            this.handleID,
                            this.touchEvent,
                            this.gestureEventPropagation
                        )
                    )
                }
            }

            return Pair(false, null)
        }

        /**
         * 更新実装
         */
        fun update(
            _drawingOptions: DrawingOptionInfo,
            _origin: HandwritePoint, _size: HandwriteSize, _editable: Boolean,
            _rotationAngle: Float,
            _box_paint: Paint, _box_fillPaint: Paint, _box_width: Float, _box_dash: Map<String, *>?,
            _box_lineColor: Map<String, *>, _box_fillColor: Map<String, *>,
            _box_cornerRadius: Float, _box_lineCap: Paint.Cap,
            _text: String?, _fontColor: Map<String, *>, _familyName: String?, _fontSize: Float,
            _bold: Boolean, _underline: Boolean,
            _input_paint: Paint, _input_fillPaint: Paint, _input_width: Float,
            _input_dash: Map<String, *>?, _input_color: Map<String, *>,
            _input_fillColor: Map<String, *>, _input_cornerRadius: Float, _input_lineCap: Paint.Cap,
            _input_padding: RectF, _text_padding: RectF,
            _lineHeight: Float?, _verticalAlign: String?, _horizontalAlign: String?
        ) {
            // The drawing options are applied first so that the redraw and the hit-test rebuild
            // below see the new layer settings.
            this.updateDrawingOption(_drawingOptions)

            // 座標
            this.origin = _origin
            // サイズ
            this.size = _size
            // 編集可否
            this.editable = _editable
            // 回転角度
            this.rotationAngle = _rotationAngle

            // TextBox枠線
            this.box_paint = _box_paint
            this.box_fillPaint = _box_fillPaint
            this.box_width = _box_width
            this.box_dash = _box_dash
            this.box_lineColor = _box_lineColor
            this.box_fillColor = _box_fillColor
            this.box_cornerRadius = _box_cornerRadius
            this.box_lineCap = _box_lineCap

            // 表示コンテンツ
            this.text = _text
            this.fontColor = _fontColor
            this.familyName = _familyName
            this.fontSize = _fontSize
            this.bold = _bold
            this.underline = _underline

            // 入力領域関連
            this.input_paint = _input_paint
            this.input_fillPaint = _input_fillPaint
            this.input_width = _input_width
            this.input_dash = _input_dash
            this.input_color = _input_color
            this.input_fillColor = _input_fillColor
            this.input_cornerRadius = _input_cornerRadius
            this.input_lineCap = _input_lineCap
            this.input_padding = _input_padding

            // テキスト領域関連
            this.text_padding = _text_padding

            // 調整パラメータ関連
            this.lineHeight = _lineHeight
            this.verticalAlign = _verticalAlign
            this.horizontalAlign = _horizontalAlign

            // 再描画
            viewUpdate()

            // 当たり判定パラメータ算出
            remakeContainsParam()
        }

        /**
         * Viewの再描画
         */
        fun viewUpdate() {
            // メインスレッドのランチャーより非同期メソッドを実行
            CoroutineScope(Dispatchers.Main).async(block = viewUpdateBody(this))
        }

        /**
         * TextBox用Imageの動的生成
         */
        @SuppressLint("ViewConstructor")
        inner class CustomTextBoxImageView(context: Context)
            : AppCompatImageView(context) {

            override fun onDraw(canvas: Canvas) {
                // TextBoxの枠線描画
                val box_rectF = RectF(canvasShiftX.toFloat(), canvasShiftY.toFloat(),
                    (canvasShiftX + parentLayer.scalingValue(size.width)).toFloat(),
                    (canvasShiftY + parentLayer.scalingValue(size.height)).toFloat())
                // The fill is drawn before the stroke so the outline stays visible on top of it.
                canvas.drawRoundRect(
                    box_rectF,
                    parentLayer.scalingValue(box_cornerRadius),
                    parentLayer.scalingValue(box_cornerRadius),
                    box_fillPaint
                )
                canvas.drawRoundRect(
                    box_rectF,
                    parentLayer.scalingValue(box_cornerRadius),
                    parentLayer.scalingValue(box_cornerRadius),
                    box_paint
                )
                // 入力領域の枠線描画
                val input_rectF = RectF((canvasShiftX + parentLayer.scalingValue(input_padding.left)).toFloat(),
                    (canvasShiftY + parentLayer.scalingValue(input_padding.top)).toFloat(),
                    (canvasShiftX + parentLayer.scalingValue(size.width - input_padding.right)).toFloat(),
                    (canvasShiftY + parentLayer.scalingValue(size.height - input_padding.bottom)).toFloat())
                canvas.drawRoundRect(
                    input_rectF,
                    parentLayer.scalingValue(input_cornerRadius),
                    parentLayer.scalingValue(input_cornerRadius),
                    input_fillPaint
                )
                canvas.drawRoundRect(
                    input_rectF,
                    parentLayer.scalingValue(input_cornerRadius),
                    parentLayer.scalingValue(input_cornerRadius),
                    input_paint
                )
            }
        }

        /**
         * 印刷処理
         */
        override fun print(canvas: Canvas): Boolean {
            // print draws nothing and always reports success.
            return true
        }
    }
}
