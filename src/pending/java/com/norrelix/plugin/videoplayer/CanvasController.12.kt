package com.norrelix.plugin.videoplayer

import android.graphics.Paint
import android.graphics.RectF
import android.util.Log

/**
 * Draws and edits canvas items on the layers of the parent view, and identifies each item by a
 * Long handle ID.
 */
class CanvasController {

    /**
     * Resolved drawing options: the target layer name, its z-order, the touch margin and whether
     * gesture events propagate.
     */
    class DrawingOptionInfo(val layerName:String,
                            val zPosition: Int,
                            val touchMargin: Double,
                            val gestureEventPropagation: Boolean)

    companion object {
        private val s_ClassName = CanvasController::class.java.name
    }
    private var m_isInit = false
    private var m_parentView : ViewController.CustomRelativeLayout? = null

    /**
     * Creates a text box, or replaces the one with the given handleID, and returns whether it
     * worked along with the handle.
     */
    fun drawTextBox(
        text:String?,
        origin:Map<String,Any>,
        size:Map<String,Any>,
        editable:Boolean,
        textFontStyle:Map<String,Any>,
        textInputStyle:Map<String,Any>,
        textBoxStyle:Map<String,Any>,
        options:Map<String,Any>?,
        handleID:Long? = null):Pair<Boolean,Long>{

        val headerStr = Common_Utils.createLogHeader(s_ClassName,"drawTextBox")
        var handleID_pair :Long = 0L

        Log.d(headerStr,"start - [${Thread.currentThread().name}]")
        try {
            // Nothing can be drawn until the parent view is attached and initialisation is done;
            // the call fails with handle 0 and no item is touched.
            if(m_parentView == null || (!m_isInit)) {
                Log.e(headerStr, "Viewが準備されていません")
                Log.d(headerStr, "end [false] handleID[0]")
                return Pair(false, 0)
            }

            var editItem : CanvasItemInterface? = null
            // When a handleID is given, the call edits an existing item and fails without any
            // change if no item has that ID.
            if(handleID != null){
                editItem = getImutableCanvasItemList().find {
                    it -> it.handleID == handleID
                }
                if(editItem == null) {
                    Log.e(headerStr, "対象のhandleID[$handleID] が見つかりません")
                    Log.d(headerStr, "end [false] handleID[0]")
                    return Pair(false, 0)
                }
            }

            // Options not given are filled in from the edited item, if any, so the layer chosen
            // may differ from the item's current layer.
            val optionInfo = getDrawingOptions(options,editItem)
            val targetLayer = getTargetLayer(optionInfo.layerName)
            if(targetLayer == null){
                Log.e(headerStr,"レイヤ[${optionInfo.layerName}]が存在しません")
                Log.d(headerStr, "end [false] handleID[0]")
                return Pair(false,0)
            }

            // The casts here and below throw if a required key is missing or has the wrong type;
            // the catch below turns that into a false result.
            val inputLineWidth = normalizeValue(textInputStyle["lineWidth"] as Float)
            val inputLineDash = normalizeDash(textInputStyle["lineDash"] as Map<String,Any>?)
            val inputFontSize = normalizeValue(textFontStyle["fontSize"] as Float)
            val inputLineHeight = (textInputStyle["lineHeight"] as Float?)?.let{normalizeValue(it)}
            // Both input and box lines fall back to a square cap when no cap is given.
            val inputLineCap = checkLineCap(textInputStyle["lineCap"] as String?, Paint.Cap.SQUARE)
            val inputLinePaintTempl = createPaint(
                inputLineWidth,
                textInputStyle["lineColor"] as Map<String, Any>?,
                inputLineDash,
                lineCap = inputLineCap,
                layer = targetLayer)
            val inputLinePaint = inputLinePaintTempl.second
            // Each Paint is checked before any item is created or changed, so a bad style leaves
            // the canvas unchanged.
            if(!inputLinePaintTempl.first){
                Log.e(headerStr, "Paint[InputStyle]の生成に失敗しました")
                Log.d(headerStr, "end [false] handleID[0]")
                return Pair(false, 0)
            }

            val inputFillPaintTempl = createFillPaint(textInputStyle["fillColor"] as Map<String,Any>?, layer = targetLayer)
            val inputFillPaint = inputFillPaintTempl.second
            if(!inputFillPaintTempl.first){
                Log.e(headerStr,"fillPaint[InputStyle]の生成に失敗しました")
                Log.d(headerStr, "end [false] handleID[0]")
                return Pair(false,0)
            }

            //枠style
            val boxLineWidth = normalizeValue(textBoxStyle["lineWidth"] as Float)
            val boxLineDash = normalizeDash(textBoxStyle["lineDash"] as Map<String,Any>?)
            val boxCornerRadius =  normalizeValue(textBoxStyle["cornerRadius"] as Float)
            val boxLineCap = checkLineCap(textBoxStyle["lineCap"] as String?, Paint.Cap.SQUARE)
            val textBoxPaintTempl = createPaint(
                boxLineWidth,
                textBoxStyle["lineColor"] as Map<String,Any>?,
                boxLineDash,
                lineCap = boxLineCap,
                layer = targetLayer)
            val boxPaint = textBoxPaintTempl.second
            if(!textBoxPaintTempl.first){
                Log.e(headerStr, "Paint[BoxStyle]の生成に失敗しました")
                Log.d(headerStr, "end [false] handleID[0]")
                return Pair(false, 0)
            }

            val boxFillPaintTempl = createFillPaint(textBoxStyle["fillColor"] as Map<String,Any>?, layer = targetLayer)
            val boxFillPaint = boxFillPaintTempl.second
            if(!boxFillPaintTempl.first){
                Log.e(headerStr,"fillPaint[BoxStyle]の生成に失敗しました")
                Log.d(headerStr, "end [false] handleID[0]")
                return Pair(false,0)
            }

            val originPoint = HandwritePoint(
                normalizeValue(origin["x"] as Float),
                normalizeValue(origin["y"] as Float)
            )
            val sizePoint = HandwritePoint(
                normalizeValue(size["width"] as Float),
                normalizeValue(size["height"] as Float)
            )
            // A negative size moves the origin so that the box keeps a positive size
            val originSizeList = listOf( originPoint, sizePoint)
            // Each axis is folded on its own: with origin x = 10 and width -4 the box becomes x =
            // 6, width 4, while a positive height leaves y untouched.
            if (originSizeList[1].x < 0F) {
                originSizeList[0].x += originSizeList[1].x
                originSizeList[1].x = -originSizeList[1].x
            }
            if (originSizeList[1].y < 0F) {
                originSizeList[0].y += originSizeList[1].y
                originSizeList[1].y = -originSizeList[1].y
            }

            // With no padding map, the padding is zero on every side; if the map is present, all
            // four sides must be present as Floats.
            val paddingRect =  if(( textInputStyle["padding"] as Map<String,Any>?) == null){
                RectF(
                    0F,
                    0F,
                    0F,
                    0F )
            }else{
                RectF(normalizeValue(( textInputStyle["padding"] as Map<String,Any>)["left"] as Float),
                    normalizeValue(( textInputStyle["padding"] as Map<String,Any>)["top"] as Float),
                    normalizeValue(( textInputStyle["padding"] as Map<String,Any>)["right"] as Float),
                    normalizeValue(( textInputStyle["padding"] as Map<String,Any>)["bottom"] as Float) )
            }
            // Text padding follows the same rule as padding: absent means zero on all sides.
            val textPaddingRect =  if(( textInputStyle["textPadding"] as Map<String,Any>?) == null){
                RectF(
                    0F,
                    0F,
                    0F,
                    0F )
            }else{
                RectF(normalizeValue(( textInputStyle["textPadding"] as Map<String,Any>)["left"] as Float),
                    normalizeValue(( textInputStyle["textPadding"] as Map<String,Any>)["top"] as Float),
                    normalizeValue(( textInputStyle["textPadding"] as Map<String,Any>)["right"] as Float),
                    normalizeValue(( textInputStyle["textPadding"] as Map<String,Any>)["bottom"] as Float) )
            }

            if(handleID == null) {
                // A new handle ID is taken only when no existing item is being edited.
                handleID_pair = this.getHandleID()

                val createItem = CanvasItemTextBox(
                    targetLayer,
                    handleID_pair,
                    optionInfo,
                    HandwritePoint(
                        originSizeList[0].x,
                        originSizeList[0].y
                    ),
                    HandwriteSize(
                        originSizeList[1].x,
                        originSizeList[1].y
                    ),
                    editable,
                    0F,
                    boxPaint,
                    boxFillPaint,
                    boxLineWidth,
                    boxLineDash,
                    textBoxStyle["lineColor"] as Map<String,Any>,
                    textBoxStyle["fillColor"] as Map<String,Any>,
                    boxCornerRadius,
                    boxLineCap,
                    text,
                    textFontStyle["fontColor"] as Map<String,Any>,
                    textFontStyle["fontName"] as String?,
                    inputFontSize,
                    textFontStyle["bold"] as Boolean,
                    textFontStyle["underline"] as Boolean,
                    inputLinePaint,
                    inputFillPaint,
                    inputLineWidth,
                    inputLineDash,
                    textInputStyle["lineColor"] as Map<String,Any>,
                    textInputStyle["fillColor"] as Map<String,Any>,
                    0F,
                    inputLineCap,
                    paddingRect,
                    textPaddingRect,
                    inputLineHeight,
                    textInputStyle["verticalAlign"] as String?,
                    textInputStyle["horizontalAlign"] as String?
                )
                // The item is set up before it is added and before the layer is redrawn, so the
                // first draw sees a fully built item.
                createItem.init_MainThread()
                addCanvasItem(createItem, targetLayer)
                // Only the new-item path redraws the layer here; the edit path leaves redrawing to
                // rewriteLayer.
                targetLayer.update()
                Log.d(headerStr, "end [true] handleID[$handleID_pair]")
                return Pair(true, handleID_pair)

            }else{
                // Defensive only: when handleID is given, a missing item has already returned
                // false above, so this branch returns false with handle 0.
                if(editItem == null){
                    handleID_pair = 0L
                    Log.d(headerStr, "end [false] handleID[$handleID_pair]")
                    return Pair(false, handleID_pair)
                }
                // From here on a failure reports the caller's handle ID instead of 0, so the
                // caller can tell which item the error applies to.
                handleID_pair = handleID
                val editItemHandleID = editItem!!.handleID
                val isLayerChange = (targetLayer != editItem!!.parentLayer)
                var renewItem : CanvasItemInterface? = null
                // An existing text box on the same layer is updated in place, so its handle,
                // position in the item list and layer stay as they were; renewItem stays null on
                // this path.
                if( (editItem!!.type == HandwriteType.TextBox) && !isLayerChange) {
                    //再描画可能なので、custom
                    val textboxReuse = ( editItem as CanvasItemTextBox)
                    textboxReuse.update(
                        optionInfo,
                        HandwritePoint(
                            originSizeList[0].x,
                            originSizeList[0].y
                        ),
                        HandwriteSize(
                            originSizeList[1].x,
                            originSizeList[1].y
                        ),
                        editable,
                        0F,
                        boxPaint,
                        boxFillPaint,
                        boxLineWidth,
                        boxLineDash,
                        textBoxStyle["lineColor"] as Map<String,Any>,
                        textBoxStyle["fillColor"] as Map<String,Any>,
                        boxCornerRadius,
                        boxLineCap,
                        text,
                        textFontStyle["fontColor"] as Map<String,Any>,
                        textFontStyle["fontName"] as String?,
                        inputFontSize,
                        textFontStyle["bold"] as Boolean,
                        textFontStyle["underline"] as Boolean,
                        inputLinePaint,
                        inputFillPaint,
                        inputLineWidth,
                        inputLineDash,
                        textInputStyle["lineColor"] as Map<String,Any>,
                        textInputStyle["fillColor"] as Map<String,Any>,
                        0F,
                        inputLineCap,
                        paddingRect,
                        textPaddingRect,
                        inputLineHeight,
                        textInputStyle["verticalAlign"] as String?,
                        textInputStyle["horizontalAlign"] as String?)

                }else{

                    // The old item is cleared from its view and taken out of the list before the
                    // new one is added, so the handle ID never belongs to two items at once.
                    editItem!!.viewClear()
                    removeCanvasItem(editItem!!)
                    // The new item keeps the old handle ID, so a caller holding that ID can go on
                    // editing it even after a layer or type change.
                    val createItem = CanvasItemTextBox(
                        targetLayer,
                        editItemHandleID,
                        optionInfo,
                        HandwritePoint(
                            originSizeList[0].x,
                            originSizeList[0].y
                        ),
                        HandwriteSize(
                            originSizeList[1].x,
                            originSizeList[1].y
                        ),
                        editable,
                        0F,
                        boxPaint,
                        boxFillPaint,
                        boxLineWidth,
                        boxLineDash,
                        textBoxStyle["lineColor"] as Map<String,Any>,
                        textBoxStyle["fillColor"] as Map<String,Any>,
                        boxCornerRadius,
                        boxLineCap,
                        text,
                        textFontStyle["fontColor"] as Map<String,Any>,
                        textFontStyle["fontName"] as String?,
                        inputFontSize,
                        textFontStyle["bold"] as Boolean,
                        textFontStyle["underline"] as Boolean,
                        inputLinePaint,
                        inputFillPaint,
                        inputLineWidth,
                        inputLineDash,
                        textInputStyle["lineColor"] as Map<String,Any>,
                        textInputStyle["fillColor"] as Map<String,Any>,
                        0F,
                        inputLineCap,
                        paddingRect,
                        textPaddingRect,
                        inputLineHeight,
                        textInputStyle["verticalAlign"] as String?,
                        textInputStyle["horizontalAlign"] as String?
                    )
                    createItem.init_MainThread()
                    renewItem = createItem
                    addCanvasItem(createItem, targetLayer)
                }

                // Both paths end here; on the in-place path renewItem is null, and on the rebuild
                // path the item is already in the list, so a false result still leaves the new
                // item added.
                val rewriteState = rewriteLayer(editItem!!,renewItem)
                if(rewriteState) {
                    Log.d(headerStr, "end [true] handleID[$handleID_pair]")
                    return Pair(true, handleID_pair)
                }else{
                    Log.e(headerStr,"再描画に失敗しました")
                    Log.d(headerStr, "end [false] handleID[$handleID_pair]")
                    return Pair(false, handleID_pair)
                }
            }
        }catch(e: Exception){
            Log.e(headerStr,"Exception : $e")
            Log.d(headerStr, "end [false] handleID[$handleID_pair]")
            return Pair(false, handleID_pair)
        }catch(e: Throwable){
            Log.d(headerStr, "end [false] handleID[$handleID_pair]")
            throw e
        }
    }

}
