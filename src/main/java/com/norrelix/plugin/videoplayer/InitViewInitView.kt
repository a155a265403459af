/*
 * Rebuilds the player's views for a TargetController inside a suspend call. It waits for the
 * previous close to finish, creates the main view, attaches the video player and canvas to its
 * main reactive view and initialises both. It then adds the default drawing layer and runs the
 * layer requests that were queued under this id. Each failing step logs, reports Internal through
 * the callback's onError and returns false, so only a full pass returns true.
 */
package com.norrelix.plugin.videoplayer

import android.util.Log
import kotlin.jvm.internal.Ref

// 非同期処理実行
internal suspend fun TargetController.initViewInitView(
    _self: TargetController,
    callbackInterfaceTmp: ApiCallbackInterface,
    optionsTemp: Map<String, Any>?,
    xTemp: Double,
    yTemp: Double,
    wTemp: Double,
    hTemp: Double,
    x: Double,
    y: Double,
    w: Double,
    h: Double,
    result: Ref.BooleanRef
): Boolean {
    val tag = Common_Utils.createLogHeader(TargetController.s_ClassName, "initView_in_initView")
    Log.d(tag, "start - [${Thread.currentThread().name}]")
    try {
        // 閉じる処理の完了を待つ
        val closeResult = _self.close(true).await()
        // close(true) is awaited first so the old view is torn down before a new one is created;
        // if it reports false, nothing new is built.
        if (!closeResult) {
            Log.e(tag, "close error")
            callbackInterfaceTmp.onError(
                VideoPlayer_Content.ErrorCode.Internal,
                callbackInterfaceTmp.apiInfo.japanese + " に失敗しました"
            )
            return false
        }

        // startHidden is false when the options are null or lack the key; a non-Boolean value
        // throws and ends in the catch block.
        val startHidden = optionsTemp?.get("startHidden") as Boolean? ?: false
        // WebView生成
        val viewCreateResult = _self.m_viewController.createView(
            xTemp,
            yTemp,
            wTemp,
            hTemp,
            optionsTemp?.get("zPosition") as Int?,
            optionsTemp?.get("captureImageWidth") as Double?,
            false,
            optionsTemp?.get("backgroundColor") as? Map<String, Any>,
            startHidden
        )
        // createView receives the xTemp, yTemp, wTemp and hTemp frame, while the player and canvas
        // below are initialised with x, y, w and h.
        if (!viewCreateResult) {
            Log.e(tag, "m_viewController.createView error")
            callbackInterfaceTmp.onError(
                VideoPlayer_Content.ErrorCode.Internal,
                callbackInterfaceTmp.apiInfo.japanese + " に失敗しました"
            )
            return false
        }
        // WebViewのアンタッチ判定となるWebView領域を設定する
        optionsTemp?.get("webView_hitCheckArea")?.let {
            // The hit-check area is set only when the key is present, and its value must be a List
            // or the cast throws.
            ViewController.setWebViewHitCheckArea(
                _self.m_view,
                it as List<Any>
            )
        }
        // startHiddenがfalseの場合は、ビューを表示する
        if (!startHidden) {
            // The view is shown here only when startHidden is false, matching the flag passed to
            // createView.
            _self.m_viewController.show()
        }

        // 動画プレイヤーの親ビューを設定
        _self.m_videoPlayer.parentView = _self.m_viewController.mainReactiveView
        // キャンバスの親ビューを設定
        _self.m_canvasController.setParentView(_self.m_viewController.mainReactiveView)
        // 動画プレイヤーのビュー初期化
        if (!_self.m_videoPlayer.initView(x, y, w, h)) {
            // Both parents are set to mainReactiveView before their initView calls, so the player
            // and canvas are built inside the new view.
            Log.e(tag, "m_videoPlayer.initView error")
            callbackInterfaceTmp.onError(
                VideoPlayer_Content.ErrorCode.Internal,
                callbackInterfaceTmp.apiInfo.japanese + " に失敗しました"
            )
            return false
        }
        // キャンバスのビュー初期化
        if (!_self.m_canvasController.initView(x, y, w, h)) {
            Log.e(tag, "m_canvasController.initView error")
            callbackInterfaceTmp.onError(
                VideoPlayer_Content.ErrorCode.Internal,
                callbackInterfaceTmp.apiInfo.japanese + " に失敗しました"
            )
            return false
        }
        // 動画プレイヤーの設定
        _self.m_canvasController.setVideoPlayer(_self.m_videoPlayer)
        // 書き込み描画用キャンバス追加
        _self.m_viewController.setCanvasController(_self.m_canvasController)

        // The default canvas layer is added after setCanvasController, and its result is not
        // checked.
        _self.m_viewController.initLayer(
            VideoPlayer_Content.CANVASLAYER_DEFAULT_NAME,
            VideoPlayer_Content.CANVASLAYER_DEFAULT_OPTION,
            false
        ) // 書き込み用キャンバスを追加
        // 画面構築待ちをしていたinitLayerの実行
        TargetController.extractAndRemoveScheduleLaunchLayer(_self.m_id).forEach {
            // Queued requests for m_id are taken out of the schedule, so each runs once. A failed
            // layer only reaches its own callback and does not make this call return false.
            val callbackIView = _self.m_viewController.initLayer(
                it.layerName,
                it.params["options"] as? Map<String, Any>,
                false
            )
            // レイヤ生成結果をコールバック
            if (callbackIView) {
                it.callback.onSuccess(
                    VideoPlayer_Content.ErrorCode.Success,
                    ""
                )
            } else {
                it.callback.onError(
                    VideoPlayer_Content.ErrorCode.Internal,
                    "予約レイヤ生成失敗"
                )
            }
        }

        // 全コンポーネントのサイズを再計算
        _self.resizeAll()
    } catch (e: Exception) {
        // An exception is reported to the caller through onError; it is logged and returns false.
        Log.e(tag, "Exception : $e")
        // Any exception from the steps above, including a failed option cast, ends here with the
        // same Internal error.
        callbackInterfaceTmp.onError(
            VideoPlayer_Content.ErrorCode.Internal,
            callbackInterfaceTmp.apiInfo.japanese + " に失敗しました"
        )
        return false
    } finally {
        // result.element is only read for this log, and the return value carries the outcome.
        Log.d(tag, "end [${result.element}]")
    }
    return true
}
