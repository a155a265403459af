package com.norrelix.plugin.videoplayer

import android.graphics.Paint
import android.util.Log

/**
 * Holds the plugin drawing API. Each call returns (success, handleID), and on most failures the
 * handle ID is 0.
 */
class CanvasController {
    companion object {
        //クラス名
        private val s_ClassName = CanvasController::class.java.name
    }

    //初期化フラグ
    private var m_isInit = false
    //親ビュー
    private var m_parentView: ViewController.CustomRelativeLayout? = null

//=========================================================================================//
//プラグイン API
//=========================================================================================//

    //========//
    //多角形//
    //========//
    //多角形の描画
    fun drawPolygon(
        points: List<Map<String, Any>>,
        style: Map<String, Any>,
        options: Map<String, Any>?,
        handleID: Long?
    ): Pair<Boolean, Long> {

        //関数名
        val funcName = "drawPolygone"
        //ログ出力用
        val logHeader = Common_Utils.createLogHeader(s_ClassName, funcName)

        // The thread name is logged because the caller's thread is not fixed by this class.
        Log.d(logHeader, "start - [" + Thread.currentThread().getName() + "]")

        //Viewが生成されているか
        if ((m_parentView == null) || (!m_isInit)) {
            //View生成されてない場合
            Log.e(logHeader, "Viewが準備されていません")
            Log.d(logHeader, "end [false] handleID[0]")
            return Pair(false, 0)
        }

        //結果のhandleID（例外時もこの値を返す）
        var resultHandleID = 0.toLong()
        // Every failure after this point returns false. resultHandleID stays 0 until a draw or
        // update is chosen, so an exception thrown after that reports the handle that was being
        // worked on.
        try {
            //更新対象の取得
            var srcCanvasItem: CanvasItemInterface? = null
            // A non-null handleID means update. The handle must already exist in the canvas item
            // list, otherwise nothing is drawn and the call fails.
            if (handleID != null) {
                //更新対象あり
                srcCanvasItem = getImutableCanvasItemList().find {
                    it.handleID == handleID
                }
                if (srcCanvasItem == null) {
                    //更新対象が見つからない
                    Log.e(logHeader, "対象のhandleID[" + handleID + "] が見つかりません")
                    Log.d(logHeader, "end [false] handleID[0]")
                    return Pair(false, 0)
                }
            }

            //描画オプション取得
            val drawingOptionInfo = getDrawingOptions(options, srcCanvasItem)

            //描画対象レイヤーを取得
            val targetCanvas = getTargetLayer(drawingOptionInfo.layerName) ?: run {
                //レイヤーが見つからない
                Log.e(logHeader, "レイヤ[" + drawingOptionInfo.layerName + "]が存在しません")
                Log.d(logHeader, "end [false] handleID[0]")
                return Pair(false, 0)
            }

            //ライン幅
            val itemLineWidth = normalizeValue(style["lineWidth"] as Float)
            //破線の設定
            val itemLineDash = normalizeDash(style["lineDash"] as Map<String, Any>?)
            //開始、終了角の丸み
            val itemCornerRadius = normalizeValue(style["cornerRadius"] as Float)
            //開始、終了点のスタイル
            val itemLineCap = checkLineCap(style["lineCap"] as String?, Paint.Cap.ROUND)

            //パス用Paint作成
            val (paintCreateResult, itemLinePaint) = createPaint(
                itemLineWidth,
                style["lineColor"] as Map<String, Any>?,
                itemLineDash,
                itemCornerRadius,
                itemLineCap,
                layer = targetCanvas
            )
            if (!paintCreateResult) {
                //生成失敗
                Log.e(logHeader, "Paintの生成に失敗しました")
                Log.d(logHeader, "end [false] handleID[0]")
                return Pair(false, 0)
            }

            //塗りつぶし用Paint作成
            val (fillColorCreateResult, fillPaint) = createFillPaint(
                style["fillColor"] as Map<String, Any>?,
                itemCornerRadius,
                layer = targetCanvas
            )
            if (!fillColorCreateResult) {
                //生成失敗
                Log.e(logHeader, "fillPaintの生成に失敗しました")
                Log.d(logHeader, "end [false] handleID[0]")
                return Pair(false, 0)
            }

            //多角形描画
            if (points.size <= 0) {
                //頂点座標が無い
                Log.e(logHeader, "頂点数が不足しています")
                Log.d(logHeader, "end [false] handleID[0]")
                return Pair(false, 0)
            }

            //頂点座標の整形
            val newPoints = mutableListOf<HandwritePoint>()
            // Each point must carry x and y as Float. Any other type throws ClassCastException,
            // which the catch block turns into a false result.
            points.forEach {
                newPoints.add(
                    HandwritePoint(
                        normalizeValue(it.get("x") as Float),
                        normalizeValue(it.get("y") as Float)
                    )
                )
            }

            //描画
            if (handleID == null) {
                //描画
                //新規Canvasアイテムの生成
                resultHandleID = getHandleID()

                // These casts are non-null, unlike the ones passed to createPaint and
                // createFillPaint. A style missing lineColor or fillColor throws here, and the
                // catch block returns false with the newly issued handle ID.
                val dispLineColor = style["lineColor"] as Map<String, Any>
                val dispFillColor = style["fillColor"] as Map<String, Any>
                addCanvasItem(
                    CanvasItemPolygon(
                        targetCanvas,
                        resultHandleID,
                        drawingOptionInfo,
                        newPoints,
                        itemLinePaint,
                        fillPaint,
                        itemLineWidth,
                        itemLineDash,
                        dispLineColor,
                        dispFillColor,
                        itemCornerRadius,
                        itemLineCap
                    ), targetCanvas
                )

                //描画更新
                targetCanvas.update()

            } else {
                //更新
                if (srcCanvasItem == null) {
                    //エラー
                    Log.d(logHeader, "end [false] handleID[0]")
                    return Pair(false, 0)
                }

                resultHandleID = handleID
                val srcHandleID = srcCanvasItem.handleID
                var needCreateNewItem = true

                //更新があるか
                if (targetCanvas == srcCanvasItem.parentLayer) {
                    //同じレイヤー
                    if (srcCanvasItem.type == HandwriteType.Polygon) {
                        //多角形アイテム
                        //新規Canvasアイテムの生成不要
                        needCreateNewItem = false
                        // The type check above guarantees that this cast succeeds.
                        val polygonCanvasItem = srcCanvasItem as CanvasItemPolygon

                        val dispLineColor = style["lineColor"] as Map<String, Any>
                        val dispFillColor = style["fillColor"] as Map<String, Any>
                        polygonCanvasItem.update(
                            drawingOptionInfo,
                            newPoints,
                            itemLinePaint,
                            fillPaint,
                            itemLineWidth,
                            itemLineDash,
                            dispLineColor,
                            dispFillColor,
                            itemCornerRadius,
                            itemLineCap
                        )

                    }
                }

                //再描画
                var newCanvasItem: CanvasItemInterface? = null
                if (needCreateNewItem) {
                    //新規アイテムの作成
                    //既存アイテムを削除
                    srcCanvasItem.viewClear()
                    removeCanvasItem(srcCanvasItem)
                    //新規Canvasアイテムの生成
                    val dispLineColor = style["lineColor"] as Map<String, Any>
                    val dispFillColor = style["fillColor"] as Map<String, Any>

                    // Reuses srcHandleID so that callers holding the old handle still address the
                    // replacement item on its new layer.
                    newCanvasItem = CanvasItemPolygon(
                        targetCanvas,
                        srcHandleID,
                        drawingOptionInfo,
                        newPoints,
                        itemLinePaint,
                        fillPaint,
                        itemLineWidth,
                        itemLineDash,
                        dispLineColor,
                        dispFillColor,
                        itemCornerRadius,
                        itemLineCap
                    )

                    addCanvasItem(newCanvasItem, targetCanvas)
                }

                // Called on both update paths: with newCanvasItem null after an in-place update,
                // or with the replacement item after the old one was removed and re-added under
                // the same handle ID.
                if (!rewriteLayer(srcCanvasItem, newCanvasItem)) {
                    //再描画に失敗
                    Log.e(logHeader, "再描画に失敗しました")
                    Log.d(logHeader, "end [false] handleID[" + resultHandleID + "]")
                    return Pair(false, resultHandleID)
                }
            }

            Log.d(logHeader, "end [true] handleID[" + resultHandleID + "]")
            return Pair(true, resultHandleID)

        } catch (e: Exception) {
            //例外エラー
            Log.e(logHeader, "Exception : " + e)
            Log.d(logHeader, "end [false] handleID[" + resultHandleID + "]")
            return Pair(false, resultHandleID)

        } catch (e: Throwable) {
            Log.d(logHeader, "end [false] handleID[" + resultHandleID + "]")
            throw e
        }
    }

//=========================================================================================//
//データ構造定義 その２
//=========================================================================================//
    //描画オプション
    class DrawingOptionInfo(
        val layerName: String,
        val zPosition: Int,
        val touchMargin: Double,
        val gestureEventPropagation: Boolean
    )
}
