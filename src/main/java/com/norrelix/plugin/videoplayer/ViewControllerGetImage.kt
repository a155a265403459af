/*
 * Renders a snapshot of the player into one ARGB bitmap, encodes it as Base64 PNG and reports
 * through the caller's Ref holders. The inputs are checked first, then the output size, scale and
 * position are settled. The video frame is drawn next, and the visible drawing layers go on top of
 * it in list order. Only after the image fields of resultParam are filled is result set true. Any
 * exception inside the body turns into result false rather than reaching the caller.
 */
package com.norrelix.plugin.videoplayer

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.PorterDuff
import android.graphics.PorterDuffXfermode
import android.graphics.Rect
import android.graphics.RectF
import android.util.Base64
import android.util.Log
import java.io.ByteArrayOutputStream
import kotlin.jvm.internal.Ref

/**
 * The return type is Any because an early validation failure returns a Pair of the current result
 * and resultParam, while the success and exception paths return Unit.
 */
internal suspend fun ViewController.getImageBody(
    isVideoOut: Ref.BooleanRef,
    isDrawingOut: Ref.BooleanRef,
    myFunctionName: String,
    result: Ref.BooleanRef,
    resultParam: Ref.ObjectRef<ViewController.GetImageResult>,
    tempSize: Ref.ObjectRef<Map<String, Any>?>,
    tempScale: Ref.ObjectRef<Float?>,
    tempDisplayPosition: Ref.ObjectRef<Map<String, Any>?>,
    tempTextureInfo: ViewController.TextureViewResult?,
    headerString: String
): Any {
    try {
        // 出力対象になるレイヤーがあるかチェックする
        if (!isVideoOut.element && !isDrawingOut.element) {
            Log.e(myFunctionName, "出力対象レイヤが存在しません")
            // The result flag is left untouched here, so the caller still sees whatever value it
            // set before the call.
            return Pair(result.element, resultParam.element)
        }

        // Viewの生成完了をチェックする
        val nowViewRef = mainReactiveView
        if (nowViewRef == null) {
            Log.e(myFunctionName, "View未生成")
            return Pair(result.element, resultParam.element)
        }

        // 指定サイズを設定する
        val sizeX: Int
        val sizeY: Int
        if (tempSize.element != null) {
            // Both entries must be boxed Floats. Any other type throws a ClassCastException, which
            // the catch below turns into result false, as does a zero or negative size at
            // Bitmap.createBitmap.
            sizeX = (tempSize.element!!["width"] as Float).toInt()
            sizeY = (tempSize.element!!["height"] as Float).toInt()
        } else {
            sizeX = nowViewRef.m_nowW.toInt() // Viewのサイズ
            sizeY = nowViewRef.m_nowH.toInt() // Viewのサイズ
        }

        // 指定倍率を設定する
        val nowScale: Double
        if (tempScale.element != null) {
            nowScale = tempScale.element!!.toDouble() // 画像倍率
        } else {
            nowScale = nowViewRef.m_viewScale.toDouble() // Viewの倍率
        }

        // 倍率チェック
        if (nowScale <= 0) {
            // Dividing by this scale below would fail or flip the image if it were zero or
            // negative, so it is rejected here.
            Log.e(myFunctionName, "倍率が０以下")
            return Pair(result.element, resultParam.element)
        }

        // 指定位置を設定する
        val nowPosX: Double
        val nowPosY: Double
        if (tempDisplayPosition.element != null) {
            // A caller-given position is scaled by the stage scale, while the view's own position
            // is used unscaled.
            nowPosX = (tempDisplayPosition.element!!["x"] as Float) * nowViewRef.m_stageScale.toDouble() // 画像座標
            nowPosY = (tempDisplayPosition.element!!["y"] as Float) * nowViewRef.m_stageScale.toDouble() // 画像座標
        } else {
            nowPosX = nowViewRef.m_viewX.toDouble() // View座標
            nowPosY = nowViewRef.m_viewY.toDouble() // View座標
        }

        // 出力先のBitmapを生成する
        val dstBitmap = Bitmap.createBitmap(sizeX, sizeY, Bitmap.Config.ARGB_8888)
        // Canvasを生成する
        val dstCanvas = Canvas(dstBitmap)

        // 出力先FrameへのX軸倍率
        val baseScaleX =
            sizeX.toDouble() / (nowViewRef.m_StageW * (nowViewRef.m_nowW / nowViewRef.m_baseW))
        // 出力先FrameへのY軸倍率
        val baseScaleY =
            sizeY.toDouble() / (nowViewRef.m_StageH * (nowViewRef.m_nowH / nowViewRef.m_baseH))
        // 出力先位置変換X座標
        val baseX = nowPosX / nowScale
        // 出力先位置変換Y座標
        val baseY = nowPosY / nowScale

        // 動画レイヤー
        if (isVideoOut.element) {
            // 動画レイヤーを描画先Frameに描画する
            if (tempTextureInfo != null) {
                val src = Rect(
                    0,
                    0,
                    tempTextureInfo.view.width,
                    tempTextureInfo.view.height
                )

                // The texture offset is shifted by the scaled-back position and then scaled again.
                // For example, with nowPosX 200, nowScale 2, baseScaleX 1.0, offsetX 300 and width
                // 100, baseX is 100 and the rectangle runs from 400 to 600. Parts outside the
                // bitmap are clipped by the canvas.
                val dst = RectF(
                    ((tempTextureInfo.offsetX - baseX) * baseScaleX * nowScale).toFloat(),
                    ((tempTextureInfo.offsetY - baseY) * baseScaleY * nowScale).toFloat(),
                    ((tempTextureInfo.offsetX + tempTextureInfo.view.width - baseX) * baseScaleX * nowScale).toFloat(),
                    ((tempTextureInfo.offsetY + tempTextureInfo.view.height - baseY) * baseScaleY * nowScale).toFloat()
                )

                // 回転状態判定
                if (tempTextureInfo.orientation != 0f) {
                    // 回転状態を保存
                    dstCanvas.save()
                    // The canvas is rotated about the centre of the destination so the frame turns
                    // in place. The matching restore below keeps the drawing layers unrotated.
                    dstCanvas.rotate(
                        tempTextureInfo.orientation,
                        dst.centerX(),
                        dst.centerY()
                    )
                }

                // ViewをBitmapに変換する
                val srcBitmap = tempTextureInfo.view.bitmap

                // 生成確認
                if (srcBitmap != null) {
                    // Canvasに描画する
                    dstCanvas.drawBitmap(
                        srcBitmap, src, dst, null
                    )
                }

                // 回転状態判定
                if (tempTextureInfo.orientation != 0f) {
                    // 回転状態を復元
                    dstCanvas.restore()
                }
            }
        }

        // 描画レイヤー
        if (isDrawingOut.element) {
            val canvasController = m_canvasController
            if (canvasController != null) {
                val paint = Paint()
                // SRC_OVER blends each layer over the video already drawn. The one Paint is
                // reused, and its alpha is reset for every layer.
                paint.setXfermode(PorterDuffXfermode(PorterDuff.Mode.SRC_OVER))

                /** 現在のレイヤーを取得する */
                canvasController.getAllLayer(nowViewRef).let { layers ->
                    for (layer in layers) {
                        // Hidden layers are skipped. Layers drawn later cover earlier ones.
                        if (!layer.hiddenCheck()) {
                            // 一旦Bitmapに変換する
                            val bitmap = Bitmap.createBitmap(
                                layer.layout.width,
                                layer.layout.height,
                                Bitmap.Config.ARGB_8888
                            )
                            // Each layer is first rendered at its own layout size and then scaled
                            // into place. A layout with zero width or height makes createBitmap
                            // throw, which ends the whole call as a failure.
                            var canvas = Canvas(bitmap)
                            layer.layout.draw(canvas)

                            // ソース元の領域指定する
                            val src = Rect(
                                0,
                                0,
                                layer.layout.width,
                                layer.layout.height
                            )

                            // 透過率再計算
                            paint.setAlpha((layer.layout.alpha * 255).toInt())
                            // The placement comes from getDestRect, which is given the output
                            // size, the scale and the position before it is divided by the scale.
                            dstCanvas.drawBitmap(
                                bitmap, src,
                                layer.getDestRect(
                                    sizeX.toFloat(),
                                    sizeY.toFloat(),
                                    nowScale.toFloat(),
                                    nowPosX.toFloat(),
                                    nowPosY.toFloat()
                                ), paint
                            )
                        }
                    }
                }
            }
        }

        // PNGに変換してBase64エンコードする
        val byteStream = ByteArrayOutputStream()
        // PNG is lossless, so the quality value of 100 has no effect on the output.
        dstBitmap.compress(Bitmap.CompressFormat.PNG, 100, byteStream)
        val pngBytes = byteStream.toByteArray()
        resultParam.element.imageWidth = sizeX
        resultParam.element.imageHeight = sizeY
        // Base64.DEFAULT wraps the encoded text with line breaks.
        resultParam.element.imageData = Base64.encodeToString(pngBytes, Base64.DEFAULT)
        // The flag is set last, so true is only reported once the width, height and data are all
        // filled in.
        result.element = true
    } catch (e: Exception) {
        // 例外発生
        Log.e(headerString, "Exception : " + e)
        // Fields already written to resultParam before the exception are not cleared.
        result.element = false
    } finally {
        // This runs on every exit, including the early returns inside the try.
        Log.d(headerString, "end [" + result.element + "]")
    }
    return Unit
}
