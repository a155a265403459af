package com.norrelix.plugin.videoplayer

import android.util.Log
import java.util.Date

class CanvasController {

    companion object {
        private val s_ClassName = CanvasController::class.java.name
    }

    class DrawingOptionInfo(val layerName: String, val zPosition: Int, val touchMargin: Double, val gestureEventPropagation: Boolean)

    private var m_parentView                 : ViewController.CustomRelativeLayout? = null          //CanvasItem描画、または管理用View

    private var m_isInit                     : Boolean = false                 //初期化完了フラグ
    private var m_lockEditPlayer             : Boolean = false                 //操作ブロックフラグ
    private var m_parentVideoPlayer          : VideoPlayer? = null
    private val m_canvasItemList             : List<CanvasItemInterface> = listOf()   //CanvasItemリスト
    private var m_layerList                  : List<CanvasLayer> = listOf()


    /**
     * ------------------------------------------------
     * シークバーを描画する
     * @return  成否と生成または再描画したhandleID
     * @param [origin]: 開始座標{"x": 0.0, "y": 0.0}
     * @param [size]: サイズ{"width": 0.0, "height": 0.0}
     * @param [backgroundStyle]: 背景Bar設定
     * @param [barStyle]: 設定Bar設定
     * @param [cursorStyle]: カーソル設定
     * @param [timeTextStyle]: 時間表示設定
     * @param [options]: レイヤー設定{"name": "test", "zPosition": 1, "touchMargin": 2.0, "gestureEventPropagation": true}
     * @param [handleID] 再描画するhandleID
     */
    fun drawSeekbar(origin: Map<String, Any>, size: Map<String, Any>, backgroundStyle: Map<String, Any>?, barStyle: Map<String, Any>?, cursorStyle: Map<String, Any>?, timeTextStyle: Map<String, Any>?, options: Map<String, Any>? = null, handleID: Long?): Pair<Boolean, Long> {

        val logHedder = Common_Utils.createLogHeader(s_ClassName, "drawSeekbar")
        Log.d(logHedder, "start - [" + Thread.currentThread().name + "]")
        var handleID_out: Long = 0
        var isSuccess = false
        try {
            // Every public entry point first requires a parent view and a finished init; otherwise
            // it returns false and changes nothing.
            if (m_parentView == null || m_isInit == false) {
                Log.e(logHedder, "Viewが準備されていません")
                return Pair(false, handleID_out)            //保持しているViewがなかったらreturn
            }

            var baseItem: CanvasItemInterface? = null
            if(handleID != null){
                baseItem = m_canvasItemList.firstOrNull{it.handleID == handleID}
                if (baseItem == null) {
                    Log.e(logHedder, "対象のhandleID[$handleID] が見つかりません")
                    return Pair(false, handleID_out)       //指定されたhandleIDのCanvasItemがm_canvasItemListにない
                }
            }

            // When an existing item is edited, baseItem is passed so that its current settings can
            // fill in missing options.
            val drawingOptions = getDrawingOptions(options, baseItem)
            val targetLayer = getTargetLayer(drawingOptions.layerName)
            if(targetLayer == null) {
                Log.e(logHedder, "レイヤ[${drawingOptions.layerName}]が存在しません")
                return Pair(false, handleID_out)
            }

            // Entry 0 holds the origin and entry 1 holds the size, both normalized; origin and
            // size values must be Float, or the cast throws and the catch returns false.
            val exportedPoses: List<HandwritePoint> = listOf(
                HandwritePoint(normalizeValue(origin["x"] as Float), normalizeValue(origin["y"] as Float)),
                HandwritePoint(normalizeValue(size["width"] as Float), normalizeValue(size["height"] as Float)))

            //マイナスのサイズで来た場合は開始座標をずらしてプラスのサイズにする
            if (exportedPoses[1].x < 0) {
                // A negative size flips the rect so the origin becomes its top-left: origin x 100,
                // width -40 becomes origin x 60, width 40. The same is done for y below.
                exportedPoses[0].x += exportedPoses[1].x
                exportedPoses[1].x = -exportedPoses[1].x
            }
            if (exportedPoses[1].y < 0) {
                exportedPoses[0].y += exportedPoses[1].y
                exportedPoses[1].y = -exportedPoses[1].y
            }

            //新規作成
            if (handleID == null) {
                // A new handle is issued only on the create path; an edit keeps the caller's
                // handleID.
                handleID_out = getHandleID()
                val new_Item = CanvasItemSeekbar(targetLayer, handleID_out,
                    seekbarOptions = drawingOptions,
                    seekbarPos = HandwritePoint(exportedPoses[0].x, exportedPoses[0].y),
                    seekbarsize = HandwriteSize(exportedPoses[1].x, exportedPoses[1].y),
                    direction = 0.0f,
                    backgroundStyle = backgroundStyle, barStyle = barStyle, cursor = cursorStyle, timeTextStyle = timeTextStyle,
                    options = options)
                // On failure the new handleID is still returned with false, and the item is never
                // added.
                if(new_Item.isInitError() == true) {
                    Log.e(logHedder, "CanvasItemSeekbarの生成に失敗しました")
                    return Pair(false, handleID_out)
                }
                addCanvasItem(new_Item, targetLayer)

                //レイヤーを再描画
                targetLayer.update()
                Log.d(logHedder, "end [true] handleID[$handleID_out]")
                isSuccess = true
                return Pair(true, handleID_out)
            }

            //編集の場合
            if (baseItem == null) {
                return Pair(false, handleID_out)
            }
            handleID_out = handleID
            val originalID = baseItem.handleID
            // This compares by reference, so only the same layer object counts as unchanged.
            val canChanngeLayer = targetLayer !== baseItem.parentLayer                   //移動先のレイヤーが別か確認

            var new_Item: CanvasItemSeekbar? = null
            // If the type or the layer differs, the old item is torn down and a new one is made
            // under the same handleID, so callers keep their handle.
            if (baseItem.type != HandwriteType.Seekbar || canChanngeLayer == true) {        //本来のタイプが違うかレイヤー違い
                // Views are cleared before the item is removed from the list so that none are left
                // behind on screen.
                baseItem.viewClear()    //全Viewの無効化
                removeCanvasItem(baseItem)    //リストから削除

                new_Item = CanvasItemSeekbar(targetLayer, originalID,
                    seekbarOptions = drawingOptions,
                    seekbarPos = HandwritePoint(exportedPoses[0].x, exportedPoses[0].y),
                    seekbarsize = HandwriteSize(exportedPoses[1].x, exportedPoses[1].y),
                    direction = 0.0f,
                    backgroundStyle = backgroundStyle, barStyle = barStyle, cursor = cursorStyle, timeTextStyle = timeTextStyle,
                    options = options)
                if(new_Item.isInitError() == true) {
                    Log.e(logHedder, "CanvasItemSeekbarの生成に失敗しました")
                    return Pair(false, handleID_out)
                }
                addCanvasItem(new_Item, targetLayer)

            } else {
                //本来のタイプも同じ、レイヤーも同じ 情報更新のみ
                val seekbar = baseItem as CanvasItemSeekbar
                seekbar.update(seekbarOptions = drawingOptions,
                     seekbarPos = HandwritePoint(exportedPoses[0].x, exportedPoses[0].y),
                     seekbarSize = HandwriteSize(exportedPoses[1].x, exportedPoses[1].y),
                     direction = 0.0f,
                     backgroundStyle = backgroundStyle, barStyle = barStyle, cursor = cursorStyle, timeTextStyle = timeTextStyle,
                     options = options
                 )
            }
            //再描画
            if(rewriteLayer(baseItem, new_Item) == false) {
                Log.e(logHedder, "再描画に失敗しました")
                return Pair(false, handleID_out)
            }
            Log.d(logHedder, "end [true] handleID[$handleID_out]")
            isSuccess = true
            return Pair(true, handleID_out)

        } catch (e: Exception) {
            Log.e(logHedder, "Exception : " + e.toString())
        } finally {
            // The false end log is written on every path that does not succeed, including early
            // returns and exceptions.
            if (!isSuccess) {
                Log.d(logHedder, "end [false] handleID[$handleID_out]")
            }
        }
        // This is reached only after an exception is caught.
        return Pair(false, handleID_out)
    }

    /**
     * ------------------------------------------------
     * シークバーを更新する
     *
     * @param [currentTime] 現在の時刻[Floatの数字]
     * @param [duration] 動画の総時間[Floatの数字]
     * @param [getTime] 時間(Date)
     */
    fun updateSeekbar(currentTime: Float, duration: Float, getTime: Date): Boolean {
        val logHedder = Common_Utils.createLogHeader(s_ClassName, "updateSeekbar")
        var outputSuccess = false
        try {
            if (m_parentView == null || m_isInit == false) {
                Log.e(logHedder, "Viewが準備されていません")
                return outputSuccess            //保持しているViewがなかったらreturn falseを返す
            }

            // While editing is locked, progress updates return false and leave every seekbar
            // unchanged.
            if(m_lockEditPlayer == true) {
                Log.e(logHedder, "操作ブロック中")
                return outputSuccess       //編集ロック中
            }

            //今回のシークが無視されるかチェック
            if(m_parentVideoPlayer?.isSeekBeforeTime(getTime) == true) {
                return false
            }

            //シークバー取得
            val seekbarList = getImutableCanvasItemList().filter{it.type == HandwriteType.Seekbar}
            //更新
            seekbarList.forEach { (it as CanvasItemSeekbar).updateProgress(currentTime, duration) }

            outputSuccess = true
        } catch (e: Exception) {
            Log.e(logHedder, "Exception : " + e.toString())
        }
        return outputSuccess
    }

    /**
     * ------------------------------------------------
     * Dockシークバーを更新する
     */
    fun dockUpdateSeekbar(parentView: ViewController.CustomRelativeLayout): Boolean {
        val logHedder = Common_Utils.createLogHeader(s_ClassName, "dockUpdateSeekbar")
        var outputSuccess = false

        try {

            if (m_parentView == null || m_isInit == false) {
                Log.e(logHedder, "Viewが準備されていません")
                return outputSuccess
            }

            // Only seekbars in layers attached to the given view are docked; seekbars in other
            // views are left alone.
            m_layerList.forEach {  layer ->
                if(layer.parentView === parentView) {
                    //同一viewのみ
                    val seekbarList = layer.itemList.filter{it.type == HandwriteType.Seekbar}
                    // The cast holds because the list is filtered to type Seekbar first.
                    seekbarList.forEach { (it as CanvasItemSeekbar).dockUpdate(parentView.m_dock) }
                }
            }

            outputSuccess = true

        } catch (e: Exception) {
            Log.e(logHedder, "Exception : " + e.toString())
        }
        return outputSuccess
    }

    /**
     * ------------------------------------------------
     * シークバーが表示されてるか
     */
    fun isSeekbarShow(): Boolean {

        // Viewの準備が出来ていない
        if (m_parentView == null || m_isInit == false) {
            return false
        }

        // This reports whether any seekbar item exists; the visibility of its views is not
        // checked.
        val seekbarList = getImutableCanvasItemList().filter{it.type == HandwriteType.Seekbar}

        if(seekbarList.size > 0) {
            return true
        }

        return false
    }

}
