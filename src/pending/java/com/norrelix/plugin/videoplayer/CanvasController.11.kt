package com.norrelix.plugin.videoplayer

import android.graphics.Paint
import android.util.Log

class CanvasController {

    companion object {
        private val s_ClassName = CanvasController::class.java.name
    }

    class DrawingOptionInfo(
        val layerName: String,
        val zPosition: Int,
        val touchMargin: Double,
        val gestureEventPropagation: Boolean,
    )

    private var m_parentView: ViewController.CustomRelativeLayout? = null
    private var m_isInit: Boolean = false

    /**
     * テキスト描画
     *
     * @return 戻り値: [描画有無,handleID]
     */
    fun drawText(
        text: String,
        origin: Map<String, Any?>,
        style: Map<String, Any?>,
        options: Map<String, Any?>? = null,
        handleID: Long?,
    ): Pair<Boolean, Long> {
        val funcName = Common_Utils.createLogHeader(s_ClassName, "drawText")
        Log.d(funcName, "start - [${Thread.currentThread().name}]")
        var result = false
        var resultHandleID = 0L

        try {
            // Drawing needs both a parent view and completed initialisation; otherwise nothing is
            // registered and [false, 0] is returned.
            if (m_parentView == null || !m_isInit) {
                Log.e(funcName, "Viewが準備されていません")
                return Pair(false, 0L)
            }

            val canvasItem = if (handleID != null) {
                getImutableCanvasItemList().firstOrNull { canvasItem ->
                    val flag1 = handleID != null
                    val flag2 = handleID == canvasItem.handleID
                    flag1 && flag2
                }
            } else {
                null
            }
            // A given handleID must match an existing item; an unknown ID fails with handle 0
            // instead of creating a new item.
            if (handleID != null && canvasItem == null) {
                Log.e(funcName, "対象のhandleID[$handleID] が見つかりません")
                return Pair(false, 0L)
            }

            // 描画オプション情報の取得
            val drawingOption = getDrawingOptions(options, canvasItem)

            // 対象レイヤのインスタンスの取得
            val targetLayer = getTargetLayer(drawingOption.layerName)

            if (targetLayer == null) {
                Log.e(funcName, "レイヤ[${drawingOption.layerName}]が存在しません")
                return Pair(false, 0L)
            }

            // The casts throw on a missing or mistyped key; the catch below turns that into
            // [false, resultHandleID].
            val fontSize = normalizeValue(style["fontSize"] as Float)
            val textOrigin = HandwritePoint(
                normalizeValue(origin["x"] as Float),
                normalizeValue(origin["y"] as Float)
            )
            val createFontPaintSuccessStruct = createFontPaint(
                style["fontColor"] as Map<String, Any>,
                fontSize,
                style["bold"] as Boolean,
                style["underline"] as Boolean,
                false,
                targetLayer,
                style["fontName"] as String?
            )
            // The Paint is taken before the success flag is checked, so it can be null, but it is
            // only used once the flag is true.
            val font = createFontPaintSuccessStruct.component2() as Paint?

            if (!createFontPaintSuccessStruct.component1()) {
                Log.e(funcName, "Paintの生成に失敗しました")
                return Pair(false, 0L)
            }

            // A null handleID creates a new item with a fresh ID; otherwise the existing item is
            // updated or replaced.
            if (handleID == null) {
                resultHandleID = getHandleID()

                // マネージャに登録
                val canvasItemText: CanvasItemText = CanvasItemText(
                    targetLayer,
                    resultHandleID,
                    drawingOption,
                    textOrigin,
                    0.0f,
                    font,
                    text,
                    style["fontColor"] as Map<String, Any>,
                    style["fontName"] as String?,
                    fontSize,
                    style["bold"] as Boolean,
                    style["underline"] as Boolean
                )

                addCanvasItem(canvasItemText, targetLayer)

                // New items are drawn by updating the target layer; existing items are redrawn
                // through rewriteLayer.
                targetLayer.update()

                result = true
            }
            else if (canvasItem != null) {
                resultHandleID = handleID

                // 既存アイテムをそのまま更新した場合は置き換え先なし（null）で再描画する
                val reWriteItem: CanvasItemText?

                if (targetLayer !== canvasItem.parentLayer
                        || canvasItem.type != HandwriteType.Text) {
                    canvasItem.viewClear()

                    removeCanvasItem(canvasItem)

                    reWriteItem = CanvasItemText(
                        targetLayer,
                        canvasItem.handleID,
                        drawingOption,
                        textOrigin,
                        0.0f,
                        font,
                        text,
                        style["fontColor"] as Map<String, Any>,
                        style["fontName"] as String?,
                        fontSize,
                        style["bold"] as Boolean,
                        style["underline"] as Boolean
                    )
                    addCanvasItem(reWriteItem, targetLayer)
                }
                else {
                    (canvasItem as CanvasItemText).update(
                        drawingOption,
                        textOrigin,
                        0.0f,
                        font,
                        text,
                        style["fontColor"] as Map<String, Any>,
                        style["fontName"] as String?,
                        fontSize,
                        style["bold"] as Boolean,
                        style["underline"] as Boolean,
                    )
                    reWriteItem = null
                }

                // reWriteItem is null when the item was updated in place, and holds the new item
                // when it was replaced.
                if (!rewriteLayer(canvasItem, reWriteItem)) {
                    Log.e(funcName, "再描画に失敗しました")
                    // On a redraw failure the handleID is still returned, because the item stays
                    // registered after the update or the replacement.
                    return Pair(false, resultHandleID)
                }

                result = true
            }

        } catch (e: Exception) {
            // Exceptions are not rethrown, so callers only see false with whatever resultHandleID
            // held at that point.
            Log.e(funcName, "Exception : $e")
        } finally {
            Log.d(funcName, "end [$result] handleID[$resultHandleID]")
        }

        return Pair(result, resultHandleID)
    }
}
