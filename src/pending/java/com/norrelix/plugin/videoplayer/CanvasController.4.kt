package com.norrelix.plugin.videoplayer

import android.graphics.Paint
import android.util.Log

// 手書き・図形描画機能を担当するクラスです。
// 画面上の図形オブジェクトを管理します。
class CanvasController {

    // 図形描画時のオプション情報（レイヤー名、Z位置、タッチ余白、ジェスチャーイベントの伝播有無）
    class DrawingOptionInfo(
        val layerName: String,
        val zPosition: Int,
        val touchMargin: Double,
        val gestureEventPropagation: Boolean
    )

    private var m_parentView: ViewController.CustomRelativeLayout? = null
    private var m_isInit = false

    //===============================================================
    /**
     * ＜概要＞
     *  要求されたパラメータで矩形のCanvasItemInterfaceを作成・更新する
     *
     * ＜パラメータ＞
     * @param origin              : 矩形の角の点(座標)
     * @param size                : 矩形の高さ、幅
     * @param rotationAngle       : 矩形の回転角度
     * @param style               : 矩形のスタイル
     * @param options             : 矩形のオプション
     * @param handleID            : 対象図形のID
     *
     * ＜返り値＞ handleID                      : 図形のID<br>
     * @return                    : 成功/失敗フラグ<br>
     *   true     : 成功<br>
     *   false    : 失敗<br>
     *
     */
    fun drawRect(origin: Map<String, Any>, size: Map<String, Any>, rotationAngle : Float,
                 style: Map<String, Any>, options: Map<String, Any>?, handleID : Long?) : Pair<Boolean, Long>
    {
        val funcName = "drawRect"
        val s_StageClassName = s_ClassName
        val functionLog = Common_Utils.createLogHeader(s_StageClassName, funcName)
        Log.d(functionLog, "start - [${Thread.currentThread().name}]")

        var handleIDOut = 0L
        try {
            var targetItem : CanvasItemInterface? = null
            // Drawing is refused until a parent view is set and initialization has finished.
            if(m_parentView == null || !m_isInit) {
                Log.e(functionLog, "Viewが準備されていません")
                Log.d(functionLog, "end [false] handleID[$handleIDOut]")
                return Pair(false, handleIDOut)
            }
            else
            {
                // handleIDが設定されていた場合は対象図形が存在するかをチェック
                if(handleID != null)
                {
                    // An existing shape is looked up in a snapshot of the item list, so changes
                    // made to the list later do not affect this search.
                    val itemList = getImutableCanvasItemList()
                    targetItem = itemList.find { it.handleID == handleID }
                    if(targetItem == null)
                    {
                        Log.e(functionLog, "対象のhandleID[$handleID] が見つかりません")
                        Log.d(functionLog, "end [false] handleID[$handleIDOut]")
                        return Pair(false, handleIDOut)
                    }
                }
            }

            //Optionsに指定された値を取得
            val drawingOption = getDrawingOptions(options, targetItem)

            //対象レイヤーが存在するかをチェック
            val targetLayer = getTargetLayer(drawingOption.layerName)
            if(targetLayer == null)
            {
                Log.e(functionLog, "レイヤー[${drawingOption.layerName}]が存在しません")
                Log.d(functionLog, "end [false] handleID[0]")
                // Failures found before a new handle is issued always report handle ID 0.
                return Pair(false, 0)
            }


            //StyleをPaintに変換
            val lineWidth = normalizeValue(style["lineWidth"] as Float)
            // lineDash and lineColor are read as nullable here, but the constructor calls below
            // cast lineColor and fillColor as non-null. A missing color therefore throws and is
            // handled by the catch block.
            val lineDash  = normalizeDash(style["lineDash"] as Map<String, Any>?)
            val lineRound = normalizeValue(style["cornerRadius"] as Float)
            val lineCap = checkLineCap((style["lineCap"] as String?), Paint.Cap.SQUARE)
            // The stroke default cap is SQUARE when style gives no valid lineCap.
            val (isSuccessPaint, paint) = createPaint(lineWidth, style["lineColor"] as Map<String, Any>?, lineDash, null, lineCap, false, targetLayer)
            if(!isSuccessPaint)
            {
                Log.e(functionLog, "Paintの生成に失敗しました")
                Log.d(functionLog, "end [false] handleID[0]")
                return Pair(false, 0)
            }
            val (isSuccessFillPaint, fillPaint) = createFillPaint(style["fillColor"] as Map<String, Any>?, null, false, targetLayer)
            if(!isSuccessFillPaint)
            {
                Log.e(functionLog, "fillPaintの生成に失敗しました")
                Log.d(functionLog, "end [false] handleID[0]")
                return Pair(false, 0)
            }
            //Mapから座標、サイズを取得
            val mapCoord = listOf(HandwritePoint(normalizeValue(origin["x"] as Float), normalizeValue(origin["y"] as Float)),
                HandwritePoint(normalizeValue(size["width"] as Float), normalizeValue(size["height"] as Float)))
            // A negative width moves the origin left by that amount and makes the width positive,
            // so the stored rectangle always has a non-negative size. For example, x=100 and
            // width=-30 become x=70 and width=30.
            if(mapCoord[1].x< 0) {
                mapCoord[0].x += mapCoord[1].x
                mapCoord[1].x = -mapCoord[1].x
            }
            // Height follows the same rule as width: y=50 and height=-20 become y=30 and
            // height=20.
            if(mapCoord[1].y< 0) {
                mapCoord[0].y += mapCoord[1].y
                mapCoord[1].y = -mapCoord[1].y
            }

            // 描画対象がない場合は新規インスタンスを作成し、今あるなら更新
            if(handleID == null)
            {
                // 新規追加の場合
                // 矩形描画を作成
                handleIDOut = getHandleID()
                val coordOrigin = HandwritePoint( mapCoord[0].x, mapCoord[0].y)
                val coordSize = HandwriteSize( mapCoord[1].x, mapCoord[1].y)
                val targetElement = CanvasItemRect(
                    layer = targetLayer,
                    handleId = handleIDOut,
                    options = drawingOption,
                    origin = coordOrigin,
                    size = coordSize,
                    rotationAngle = rotationAngle,
                    strokePaint = paint,
                    fillPaint = fillPaint,
                    lineWidth = lineWidth,
                    lineDash = lineDash,
                    strokeColor = (style["lineColor"] as Map<String, Any>),
                    fillColor = (style["fillColor"] as Map<String, Any>),
                    roundRadius = lineRound,
                    lineCap = lineCap
                )
                addCanvasItem(targetElement, targetLayer)
                // A new item has to be drawn on its layer explicitly. Updates are redrawn through
                // rewriteLayer instead.
                targetLayer.update()
            }
            else
            {
                // handleID is non-null on this branch, so the lookup above has already either
                // found the item or returned. This check also lets targetItem be used as non-null
                // below.
                if(targetItem == null)
                {
                    Log.d(functionLog, "end [false] handleID[0]")
                    return Pair(false, 0)
                }
                // 既存図形を更新する場合
                handleIDOut = handleID
                val setHandleID = targetItem.handleID
                val coordOrigin = HandwritePoint( mapCoord[0].x, mapCoord[0].y)
                val coordSize = HandwriteSize( mapCoord[1].x, mapCoord[1].y)

                //レイヤーが変わっているか、図形の種別が変わっているか確認
                //変更がある場合は新しく再作成する
                val isSameLayer = (targetLayer === targetItem.parentLayer)
                val isSameDrawType = (targetItem.type == HandwriteType.Rect)

                var newTargetElement: CanvasItemRect? = null
                if(isSameLayer && isSameDrawType)
                {
                    // Both the layer and the type match here, so the item is updated in place and
                    // its handle ID and list position are kept.
                    val targetElement = targetItem as CanvasItemRect
                    targetElement.update(
                        options = drawingOption,
                        origin = coordOrigin,
                        size = coordSize,
                        rotationAngle = rotationAngle,
                        strokePaint = paint,
                        fillPaint = fillPaint,
                        lineWidth = lineWidth,
                        lineDash = lineDash,
                        strokeColor = style["lineColor"] as Map<String, Any>,
                        fillColor = style["fillColor"] as Map<String, Any>,
                        roundRadius = lineRound,
                        lineCap = lineCap
                    )
                }
                else
                {
                    // The old item is cleared from its view and removed from the list before its
                    // replacement is added, so the same handle ID never appears on two items at
                    // once.
                    targetItem.viewClear()
                    removeCanvasItem(targetItem)
                    // インスタンス再生成
                    newTargetElement = CanvasItemRect(
                        layer = targetLayer,
                        handleId = setHandleID,
                        options = drawingOption,
                        origin = coordOrigin,
                        size = coordSize,
                        rotationAngle = rotationAngle,
                        strokePaint = paint,
                        fillPaint = fillPaint,
                        lineWidth = lineWidth,
                        lineDash = lineDash,
                        strokeColor = (style["lineColor"] as Map<String, Any>),
                        fillColor = (style["fillColor"] as Map<String, Any>),
                        roundRadius = lineRound,
                        lineCap = lineCap
                    )
                    addCanvasItem(newTargetElement, targetLayer)
                }
                // レイヤーを再描画
                if(!rewriteLayer(targetItem, newTargetElement))
                {
                    Log.e(functionLog, "再描画に失敗しました")
                    Log.d(functionLog, "end [false] handleID[$handleIDOut]")
                    return Pair(false, handleIDOut)
                }
            }

            //返却するデータを設定
            Log.d(functionLog, "end [true] handleID[$handleIDOut]")
            return Pair(true, handleIDOut)
        }
        catch (e: Exception)
        {
            // Any Exception, including a failed cast of a style or coordinate value, becomes a
            // false result. The returned handle ID is 0 unless it was already set.
            Log.e(functionLog, "Exception : $e")
            Log.d(functionLog, "end [false] handleID[$handleIDOut]")
            return Pair(false, handleIDOut)
        }
        catch (e: Throwable)
        {
            Log.d(functionLog, "end [false] handleID[$handleIDOut]")
            throw e
        }
    }

    //===============================================================
}
