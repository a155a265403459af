package com.norrelix.plugin.videoplayer

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.PointF
import android.graphics.Rect
import android.util.Log
import android.util.SizeF
import android.view.View
import android.widget.RelativeLayout
import java.util.Timer
import java.util.TimerTask

class CanvasController {
    companion object {
    }

    private val m_activity: Activity    //メインのアクティビティ
    /**
     * Canvasレイヤーのアニメーション状態
     */
    enum class TimerAnimationState {
        start,
        wait,
        end
    }
    /**
     * キャンバス描画要素 Seekbar
     */
    inner class CanvasItemSeekbar (
        _id: String,
        _handleID: Long,
        _origin: HandwritePoint,
        _imgList: List<Bitmap>?,
        _margin: Map<String, Any>,
        _time_style: Map<String, Any>,
        _animationTime: Double,
        _maintainTime: Double,
        _layerName: String,
        _parentLayer: CanvasLayer
    ):CanvasItemInterface(
        _id,
        _handleID,
        _origin,
        _imgList,
        _margin,
        _time_style.get("isDefaultHidden") as Boolean,
        _animationTime,
        _maintainTime,
        _layerName,
        _parentLayer
    ) {
        private val className = CanvasItemRect::class.java.name
         /**
         * 時間書式設定
         */
        inner class TimeTextStyle(
            var textFormat: String,
            var isHidden: Boolean,
            var offset: PointF,
            var fontColor: Map<String, Any>,
            var familyName: String?,
            var fontSize: Float,
            var bold: Boolean,
            var underline: Boolean
        ){

            lateinit var paint: Paint
            lateinit var text_origin: PointF
            lateinit var text_size: SizeF

            /**
            * スタイル設定
            *
            * @param [style] 設定値Map
            */
            fun inputStyleSet(style: Map<String, Any?>?){

                // A null map keeps every current value.
                if (style == null) return

                (style.get("textFormat") as String?)?.let { textFormat = it }
                (style.get("isHidden") as Boolean?)?.let { isHidden = it }

                (style.get("fontColor") as Map<String, Any>?)?.let { fontColor = it }
                // Unlike the other keys, fontName is always assigned, so a missing key resets
                // familyName to null.
                familyName = style.get("fontName") as String?

                (style.get("fontSize") as Float?)?.let { fontSize = normalizeValue(it) }
                (style.get("bold") as Boolean?)?.let { bold = it }
                (style.get("underline") as Boolean?)?.let { underline = it }

                (style.get("offset") as Map<String, Any?>?)?.let {
                    // The x and y values are cast straight to Float, so an offset map without both
                    // keys, or with other number types, throws here.
                    offset = PointF(
                        normalizeValue(it.get("x") as Float),
                        normalizeValue(it.get("y") as Float))
                }
            }
            /**
             * セットアップ
             * *必須*
             * @return [Boolean] セットアップ結果
             */
            fun setup(): Boolean {
                val header = Common_Utils.createLogHeader(className, "TimeTextStyle.setup")

                // The paint must be built here before print is called, because paint is lateinit
                // and print uses it without a check.
                val (result, _paint) = createFontPaint(fontColor, fontSize, bold, underline, layer = parentLayer , familyName = familyName)
                if (!result) {
                    Log.e(header, "Paintの生成に失敗しました")
                    return false
                }
                paint = _paint
                return true
            }
            /**
            * 時間書式設定されたテキストを描画する
            *
            * @param [canvas] 描画対象のキャンバス
            */
            fun print(canvas: Canvas){
                //初期化前は表示しない
                if(duration == 0.0f ) return
                if(isHidden) return

                val current = timeRangeCurrentTime
                val duration = timeRangeDuration
                var printText = ""

                // Each '&'-separated piece that starts with a known key becomes a number and any
                // other piece is copied as is. For example, current 125.5 s with
                // "currentTime-min&:&currentTime-sec" gives "2:05", and currentTime-millsec gives
                // "500".
                textFormat.split('&').forEach {
                    // Seconds are taken modulo 60 and milliseconds modulo 1000, so only the
                    // minutes field can grow past its width. For example, 3725 s shows 62 minutes.
                    printText += if(it.startsWith("currentTime-min"))        String.format("%d", (current / 60).toInt())
                                else if(it.startsWith("currentTime-sec"))     String.format("%02d", (current.toInt() % 60))
                                else if(it.startsWith("currentTime-millsec")) String.format("%03d", (current * 1000).toInt() % 1000)
                                else if(it.startsWith("duration-min"))        String.format("%d", (duration / 60).toInt())
                                else if(it.startsWith("duration-sec"))        String.format("%02d", (duration.toInt() % 60))
                                else if(it.startsWith("duration-millsec"))    String.format("%03d", (duration * 1000).toInt() % 1000)
                                else                                          it
                }

                val bound = Rect()
                paint.getTextBounds(printText, 0, printText.length, bound)
                // getTextBounds gives a box relative to the baseline, with top usually negative,
                // so subtracting left and top puts the text's top-left corner at the scaled origin
                // rather than its baseline.
                text_origin = PointF(bound.left.toFloat(), bound.top.toFloat())
                text_size = SizeF(bound.width().toFloat(), bound.height().toFloat())

                //描画
                canvas.drawText(
                    printText,
                    parentLayer.scalingValueX(origin.getX() + offset.x) - text_origin.x,
                    parentLayer.scalingValueY(origin.getY() + offset.y) - text_origin.y,

                    paint)
            }
            /**
             * 時間書式設定項目のスケールを変更する
             * スケール変更に伴いPaintも再生成する
             *
             * @param [scale] 変更スケール係数
             * @return [Boolean] セットアップ結果
             */
            fun scaling(scale: Float): Boolean{
                val header = Common_Utils.createLogHeader(className, "scaling")
                //フォントサイズスケール変更
                fontSize *= scale

                // The Paint holds the font size, so it has to be rebuilt after the size changes.
                // If rebuilding fails, the old paint is kept but the new fontSize stays.
                val (result, _paint) = createFontPaint(fontColor, fontSize, bold, underline, layer = parentLayer, familyName = familyName)
                if (!result) {
                    Log.e(header, "Paintの生成に失敗しました")
                    return false
                }
                paint = _paint
                //オフセットスケール変更
                offset = PointF(offset.x * scale, offset.y * scale)
                return true
            }
        }
        /**
         * アニメーション用タイマークラス
         */
        inner class AnimetionTimerTask : TimerTask() {
            var timerAnimetionState = TimerAnimationState.start
            var timerAnimationCount = 0

            /**
             * This puts the task back to the grow phase with a zero count, so it can start a new
             * cycle from the beginning.
             */
            fun resetTimerState(){
                timerAnimetionState = TimerAnimationState.start
                timerAnimationCount = 0
            }
            override fun run(){
                when(timerAnimetionState){
                    // Each run grows the scale by 0.05 / animationTime, so an animationTime of 1.0
                    // reaches 1.0 in 20 runs. The value is clamped to 1.0 so the last step never
                    // overshoots.
                    TimerAnimationState.start ->{
                        //だんだん大きくする
                        animationScale += (0.05 / animationTime).toFloat()
                        if(animationScale >= 1.0){
                            animationScale = 1.0F
                            timerAnimetionState = TimerAnimationState.wait
                            timerAnimationCount = 0
                        }
                        rewriteLayer(this@CanvasItemSeekbar)
                    }
                    // Each run in this state counts as 50 ms, so the scale stays at 1.0 for about
                    // maintainTime seconds. For example, a maintainTime of 2.0 takes 40 runs.
                    TimerAnimationState.wait ->{
                        //保持時間の間ループさせる
                        timerAnimationCount++
                        if(timerAnimationCount * 50 >= (maintainTime * 1000)){
                            timerAnimetionState = TimerAnimationState.end
                            timerAnimationCount = 0
                        }
                    }
                    // The layer is redrawn before the clamp check, so the last frame may be drawn
                    // with a scale slightly below zero before it is set to 0.0 and all timers
                    // stop.
                    TimerAnimationState.end ->{
                        //だんだん小さくする
                        animationScale -= (0.05 / animationTime).toFloat()
                        rewriteLayer(this@CanvasItemSeekbar)
                        if(animationScale <= 0.0F){
                            animationScale = 0.0F
                            allAnimetionTimerOff()
                        }
                    }
                }
            }
        }
    }
    /**
     * 書き換え対象のキャンバスレイヤー種別
     */
    enum class RewriteType{
        MainCanvasOnly,     //メインキャンバスのみ
        NotMainCanvasOnly,  //メインキャンバス以外
        All                 //すべて
    }
    /**
     * レイヤー種別
     */
    enum class LayerType{
        reactive,   //リアクティブレイヤー
        fixed       //固定レイヤー
    }
}
