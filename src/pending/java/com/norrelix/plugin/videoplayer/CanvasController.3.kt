package com.norrelix.plugin.videoplayer

import android.graphics.Paint
import android.util.Log

class CanvasController {

    companion object {
        private val s_ClassName = CanvasController::class.java.name
    }

    private var m_isInit = false
    private var m_parentView: ViewController.CustomRelativeLayout? = null
    private var m_layerHandleID = 0L

    class DrawingOptionInfo(val layerName: String, val zPosition: Int,
                            val touchMargin: Double, val gestureEventPropagation: Boolean) {
    }

    /**
     * Returns the current counter value and then increments it, so the first handle handed out is
     * 0.
     */
    private fun getLayerHandleID(): Long {
        return m_layerHandleID++
    }

    /**
     * A null value or an unknown name falls back to defaultValue. Matching ignores case, so
     * "ROUND" maps to Paint.Cap.ROUND.
     */
    private fun checkLineCap(value: String?, defaultValue: Paint.Cap?): Paint.Cap? {
        if(value == null) return defaultValue

        val wValue = value!!.lowercase()
        return when (wValue) {
            "round" -> Paint.Cap.ROUND
            "square" -> Paint.Cap.SQUARE
            "butt" -> Paint.Cap.BUTT
            else -> defaultValue
        }
    }

    /********************************************************************************
     * 描画
     * [引数]
     *  from:始点座標x,y
     *  to:終点座標x,y
     *  style:スタイル
     *  options:オプション情報
     *  handleID:CanvasItemのハンドル(Nullの場合は新規に生成)
     * [返却値]
     *  【成否, ネイティブ側ハンドル】
     ********************************************************************************/
    public fun drawLine(from: Map<String, Any?>, to: Map<String, Any?>, style: Map<String, Any?>,
                        options: Map<String, Any?>? = null, handleID: Long?): Pair<Boolean, Long>{
        val wMethodName = "drawLine"
        val wLogHeader = Common_Utils.createLogHeader(s_ClassName, wMethodName)
        Log.d(wLogHeader, "start - [" + Thread.currentThread().name + "]")

        var wReturn_ret = false
        var wReturn_Handle = 0L

        try{
            // Every early return below gives back false with handle 0, so callers can't tell the
            // failure reason from the result alone.
            if(m_parentView == null || !m_isInit){
                Log.e(wLogHeader, "Viewが準備されていません")
                Log.d(wLogHeader, "end [" + wReturn_ret + "] handleID[" + wReturn_Handle + "]")
                return Pair(wReturn_ret, wReturn_Handle)
            }

            // 再描画対象のCanvasItemを取得する
            var canvasItem: CanvasItemInterface? = null
            if(handleID != null) {
                // When a handleID is given, it must match an existing item; an unknown ID fails
                // and no new item is created for it.
                canvasItem = getImutableCanvasItemList().firstOrNull{it.getHandleID() == handleID}
                if(canvasItem == null){
                    Log.e(wLogHeader, "対象のhandleID[" + handleID + "] が見つかりません")
                    Log.d(wLogHeader, "end [" + wReturn_ret + "] handleID[" + wReturn_Handle + "]")
                    return Pair(wReturn_ret, wReturn_Handle)
                }
            }

            // オプション情報を取得する
            val wDrawingOptions = getDrawingOptions(options, canvasItem)

            // 描画対象Layerを取得
            val wCanvasLayer = getTargetLayer(wDrawingOptions.layerName)
            if(wCanvasLayer == null){
                Log.e(wLogHeader, "レイヤ[" + wDrawingOptions.layerName + "]が存在しません")
                Log.d(wLogHeader, "end [" + wReturn_ret + "] handleID[" + wReturn_Handle + "]")
                return Pair(wReturn_ret, wReturn_Handle)
            }

            // Paint生成
            val wLineWidth = normalizeValue(style["lineWidth"] as Float)
            val wLineDash = normalizeDash(style["lineDash"] as Map<String, Any?>?)
            // Round caps are used when lineCap is missing or not recognised.
            val wLineCap = checkLineCap(style["lineCap"] as String?, Paint.Cap.ROUND)
            var (wPaint_ret, wPaint) = createPaint(wLineWidth, style["lineColor"] as Map<String, Any?>?, wLineDash, cap = wLineCap, layer = wCanvasLayer)
            if(!wPaint_ret){
                Log.e(wLogHeader, "Paintの生成に失敗しました")
                Log.d(wLogHeader, "end [" + wReturn_ret + "] handleID[" + wReturn_Handle + "]")
                return Pair(wReturn_ret, wReturn_Handle)
            }

            // 描画座標情報を生成
            var wStartPoint = HandwritePoint(normalizeValue(from["x"] as Float), normalizeValue(from["y"] as Float))
            // The two points are built in from→to order and passed as one two-element list;
            // reordering them reverses the line direction, which matters for dash phase and the
            // control-point curve.
            var wEndPoint = HandwritePoint(normalizeValue(to["x"] as Float), normalizeValue(to["y"] as Float))
            val wLinePoints = listOf(wStartPoint, wEndPoint)

            // 制御点情報を生成
            var wControlPoint: HandwritePoint? = null
            // The control point is set only when options carries a controlPoint map holding both x
            // and y; if either is missing or null, the line is drawn straight.
            if(options != null) {
                val wControlPointMap = options["controlPoint"] as Map<String, Any>?
                if (wControlPointMap != null) {
                    val wControlPointX = wControlPointMap["x"] as Float?
                    if (wControlPointX != null) {
                        val wControlPointY = wControlPointMap["y"] as Float?
                        if (wControlPointY != null) {
                            wControlPoint = HandwritePoint(normalizeValue(wControlPointX), normalizeValue(wControlPointY))
                        }
                    }
                }
            }

            var wNewCanvasItem: CanvasItemInterface? = null
            if(handleID != null) {
                if(canvasItem != null) {
                    wReturn_Handle = handleID
                    val wItemHandleID = canvasItem.getHandleID()
                    // A layer change cannot be applied in place, because the item is tied to the
                    // layer it was created on, so a move always recreates the item.
                    var isChangeLayer = (wCanvasLayer != canvasItem.getParentLayer())
                    if((canvasItem.getType() == HandwriteType.Line) && (!isChangeLayer)) {
                        // 直接CanvasItemを変更する
                        (canvasItem as CanvasItemLine).update(wDrawingOptions, wPaint, wLinePoints, wLineWidth, wLineDash, style["lineColor"] as Map<String, Any>, wLineCap, wControlPoint)

                    } else {
                        // CanvasItemを一旦削除し、新しく生成しなおす
                        canvasItem.viewClear()

                        // 旧CanvasItemを削除
                        removeCanvasItem(canvasItem)

                        // 新しく生成する
                        wNewCanvasItem = CanvasItemLine(wCanvasLayer, wItemHandleID, wDrawingOptions, wPaint, wLinePoints, wLineWidth, wLineDash, style["lineColor"] as Map<String, Any>, wLineCap, wControlPoint)

                        // CanvasItem追加
                        addCanvasItem(wNewCanvasItem, wCanvasLayer)
                    }

                    // 再描画
                    if(!rewriteLayer(canvasItem, wNewCanvasItem)){
                        Log.e(wLogHeader, "再描画に失敗しました")
                        Log.d(wLogHeader, "end [" + wReturn_ret + "] handleID[" + wReturn_Handle + "]")
                        return Pair(wReturn_ret, wReturn_Handle)
                    }
                } else {
                    Log.d(wLogHeader, "end [" + wReturn_ret + "] handleID[" + wReturn_Handle + "]")
                    return Pair(wReturn_ret, wReturn_Handle)
                }
            } else {
                // A handle is taken from the counter only for new items; updates keep their
                // handle, so numbers increase and are never reused while this instance lives.
                wReturn_Handle = getHandleID()

                // 新しく生成する
                wNewCanvasItem = CanvasItemLine(wCanvasLayer, wReturn_Handle, wDrawingOptions, wPaint, wLinePoints, wLineWidth, wLineDash, style["lineColor"] as Map<String, Any>, wLineCap, wControlPoint)

                // CanvasItem追加
                addCanvasItem(wNewCanvasItem, wCanvasLayer)

                // 再描画
                wCanvasLayer.update()
            }

            wReturn_ret = true

        } catch (e: Exception){
            Log.e(wLogHeader, "Exception : $e")
        } catch (e: Throwable){
            Log.d(wLogHeader, "end [" + wReturn_ret + "] handleID[" + wReturn_Handle + "]")
            throw e
        }

        Log.d(wLogHeader, "end [" + wReturn_ret + "] handleID[" + wReturn_Handle + "]")
        return Pair(wReturn_ret, wReturn_Handle)
    }
}
