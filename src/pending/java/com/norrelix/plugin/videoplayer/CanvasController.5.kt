package com.norrelix.plugin.videoplayer

import android.graphics.Paint
import android.util.Log

/**
 * Draws arc items onto named layers of the parent view and keeps each one addressable by a handle
 * ID so later calls can update it.
 */
class CanvasController {
    companion object {
        private val s_ClassName = CanvasController::class.java.name!!
    }

    private var m_isInit = false

    private var m_parentView: ViewController.CustomRelativeLayout? = null

    class DrawingOptionInfo(
        val layerName:String,
        val zPosition:Int,
        val touchMargin:Double,
        val gestureEventPropagation:Boolean
    )

    /**
     * 円弧を描画します
     * @param origin 円弧の中心
     * @param radius 円弧の半径
     * @param startAngle 円弧の開始角
     * @param endAngle 円弧の終了角
     * @param style 線、面の描画情報
     * @param options ハンドルオプション
     * @param handleID ハンドルID
     * @return 成功/失敗, 保存ハンドルID or 0
     */
    fun drawArc(
        origin: Map<String,Any>,
        radius: Float,
        startAngle: Float,
        endAngle: Float,
        style: Map<String, Any>,
        options: Map<String,Any>?,
        handleID: Long?): Pair<Boolean,Long> {

        //-----------------------------
        // 初期化
        //-----------------------------
        val l_LogPrefix = Common_Utils.createLogHeader(s_ClassName,"drawArc")
        Log.d(l_LogPrefix,"start - [" + Thread.currentThread().name + "]")

        var l_result = false
        /**
         * Stays 0 on every early failure, so callers get (false, 0) when nothing was created or
         * found.
         */
        var l_handleID = 0L

        try {

            //-----------------------------
            // ハンドルの新規生成か更新か判定
            //-----------------------------
            var l_targetItem : CanvasItemInterface? = null
            // Both an attached parent view and initialization are required; otherwise nothing is
            // drawn and no handle is issued.
            if (m_parentView == null || m_isInit == false) {
                Log.e(l_LogPrefix, "View\u304c\u6e96\u5099\u3055\u308c\u3066\u3044\u307e\u305b\u3093")
                return Pair(false,l_handleID)
            } else {
                // A null handleID means create a new arc; a non-null one must match an existing
                // item or the call fails without creating anything.
                if(handleID!=null) {
                    val l_target = getImutableCanvasItemList().firstOrNull { it.handleID == handleID }
                    if (l_target == null) {
                        Log.e(l_LogPrefix,"\u5bfe\u8c61\u306ehandleID[" + handleID + "] \u304c\u898b\u3064\u304b\u308a\u307e\u305b\u3093")
                        return Pair(false, l_handleID)
                    } else {
                        l_targetItem = l_target
                    }
                }
            }
            //-----------------------------
            // 描画情報
            //-----------------------------
            val drawingOptions = getDrawingOptions(options, l_targetItem)
            // The layer comes from the resolved drawing options, which may take their values from
            // the existing item when updating.
            val l_targetLayer = getTargetLayer(drawingOptions.layerName)
            if (l_targetLayer == null) {
                Log.e(l_LogPrefix,"\u30ec\u30a4\u30e4[" + drawingOptions.layerName + "]\u304c\u5b58\u5728\u3057\u307e\u305b\u3093")
                return Pair(false, l_handleID)
            }
            // A missing or non-Float lineWidth, or origin x/y, throws here and ends in the catch
            // block with a false result.
            val lineWidth = normalizeValue(style.get("lineWidth") as Float)
            val lineDash = normalizeDash(style.get("lineDash") as Map<String, Any>?)
            val r = normalizeValue(radius)
            val p = HandwritePoint(
                normalizeValue(origin.get("x") as Float),
                normalizeValue(origin.get("y") as Float)
            )
            // When lineCap is absent or not recognised, ROUND is used.
            val cap = checkLineCap(style.get("lineCap") as String?, Paint.Cap.ROUND)
            val l_linePaketSet = createPaint(
                lineWidth,
                style.get("lineColor") as Map<String, Any>?,
                lineDash,
                cap = cap,
                layer = l_targetLayer
            )
            val linePaint = l_linePaketSet.second
            if(l_linePaketSet.first == false) {
                Log.e(l_LogPrefix,"Paint\u306e\u751f\u6210\u306b\u5931\u6557\u3057\u307e\u3057\u305f")
                return Pair(false, l_handleID)
            }
            val l_fillPaketSet = createFillPaint(
                style.get("fillColor") as Map<String, Any>?,
                layer = l_targetLayer
            )
            val fillPaint = l_fillPaketSet.second
            if(l_fillPaketSet.first == false) {
                Log.e(l_LogPrefix,"fillPaint\u306e\u751f\u6210\u306b\u5931\u6557\u3057\u307e\u3057\u305f")
                return Pair(false, l_handleID)
            }
            //-----------------------------
            // 新規作成
            //-----------------------------
            if(l_targetItem == null) {
                //-----------------------------
                // CanvasItem生成時処理
                //-----------------------------
                l_handleID = getHandleID()
                // Both colours must be present here; a missing one throws and the call returns
                // false, even though a fresh handle ID was already taken.
                val lineColor = style.get("lineColor") as Map<String, Any>
                val fillColor = style.get("fillColor") as Map<String, Any>
                //-----------------------------
                // 描画
                //-----------------------------
                val l_item = CanvasItemArc(
                    l_targetLayer,
                    l_handleID,
                    drawingOptions,
                    p,
                    r,
                    startAngle,
                    endAngle,
                    linePaint,
                    fillPaint,
                    lineWidth,
                    lineDash,
                    lineColor,
                    fillColor,
                    cap
                )
                addCanvasItem(l_item,l_targetLayer)
                // Only the new-item path redraws the layer here; the update path redraws through
                // rewriteLayer instead.
                l_targetLayer.update()
                l_result = true
            } else {
                //-----------------------------
                // 更新
                //-----------------------------
                l_handleID = handleID!!
                // The old handle ID is kept so the caller's handle stays valid even when the item
                // is rebuilt.
                val l_areaInfo = l_targetItem.handleID
                // Identity comparison: a different layer object counts as a layer change even if
                // it is equal by content.
                val l_layerChanged = l_targetLayer !== l_targetItem.parentLayer

                //同じレイヤー
                val l_beforeItem = l_targetItem
                val l_afterItem : CanvasItemInterface?
                if (l_targetItem.type == HandwriteType.Arc && l_layerChanged == false) {
                    val l_arcItem = l_targetItem as CanvasItemArc
                    // A null after-item tells rewriteLayer that the change was made in place.
                    l_afterItem = null
                    //-----------------------------
                    // CanvasItem更新処理
                    //-----------------------------
                    val lineColor = style.get("lineColor") as Map<String, Any>
                    val fillColor = style.get("fillColor") as Map<String, Any>
                    l_arcItem.update(
                        drawingOptions,
                        p,
                        r,
                        startAngle,
                        endAngle,
                        linePaint,
                        fillPaint,
                        lineWidth,
                        lineDash,
                        lineColor,
                        fillColor,
                        cap
                    )
                } else {
                    //表示クリア
                    l_targetItem.viewClear()
                    //一旦切り離し
                    removeCanvasItem(l_targetItem)
                    //-----------------------------
                    // CanvasItem生成時処理
                    //-----------------------------
                    val lineColor = style.get("lineColor") as Map<String, Any>
                    val fillColor = style.get("fillColor") as Map<String, Any>
                    //-----------------------------
                    // 描画
                    //-----------------------------
                    l_afterItem = CanvasItemArc(
                        l_targetLayer,
                        l_areaInfo,
                        drawingOptions,
                        p,
                        r,
                        startAngle,
                        endAngle,
                        linePaint,
                        fillPaint,
                        lineWidth,
                        lineDash,
                        lineColor,
                        fillColor,
                        cap
                    )
                    addCanvasItem(l_afterItem, l_targetLayer)
                }
                // Receives both the old and the new item so the layer can be redrawn for either an
                // in-place update or a replacement.
                l_result = rewriteLayer(l_beforeItem, l_afterItem)
                if (l_result!=true) {
                    Log.e(l_LogPrefix,"再描画に失敗しました")
                }
            }
        } catch (e: Exception) {
            // Any exception gives a false result; l_handleID keeps whatever value was set before
            // the failure.
            l_result = false
            Log.e(l_LogPrefix, "Exception : $e")
        } finally {
            Log.d(l_LogPrefix, "end [" + l_result + "] " + "handleID[" + l_handleID + "]")
        }

        return Pair(l_result,l_handleID)
    }
}
