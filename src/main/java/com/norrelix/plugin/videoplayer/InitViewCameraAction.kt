/*
 * Builds the camera view for initView: it closes any current session, then creates and shows the
 * host view, then attaches and initializes the camera player and the canvas on its main view, and
 * finally adds the default canvas layer and resizes everything. invoke wraps these steps so any
 * thrown exception becomes false. Each failed step reports an Internal error through
 * callbackInterface before returning false. xTemp/yTemp/wTemp/hTemp size the host view, while
 * x/y/w/h size the camera player and canvas inside it.
 */
package com.norrelix.plugin.videoplayer

import android.util.Log
import kotlin.jvm.internal.Ref

/**
 * カメラ用 initView の処理（ビュー作成・カメラ／キャンバスの初期化）。
 */
internal class InitViewCameraAction(
    private val controller: TargetController,
    private val callbackInterface: ApiCallbackInterface,
    private val xTemp: Double,
    private val yTemp: Double,
    private val wTemp: Double,
    private val hTemp: Double,
    private val optionsTemp: Map<String, Any>?,
    private val x: Double,
    private val y: Double,
    private val w: Double,
    private val h: Double,
    private val result: Ref.BooleanRef,
) {
    /** @return 初期化に成功したら true */
    suspend operator fun invoke(): Boolean {
        val funcName = "initView_in_initView"
        val logHeader = Common_Utils.createLogHeader(TargetController.s_ClassName, funcName)
        Log.d(logHeader, "start - [" + Thread.currentThread().name + "]")

        // Exceptions from any step are logged and turned into false, with no onError sent for
        // them. This includes a failed cast of an option value.
        return try {
            initViewSteps(logHeader)
        }
        catch (e: Exception) {
            Log.e(logHeader, "Exception : $e")
            false
        }
        finally {
            // Logs result.element as it stands when the call ends, whether it returned or threw.
            Log.d(logHeader, "end [" + result.element + "]")
        }
    }

    private suspend fun initViewSteps(logHeader: String): Boolean {
        // The previous session is closed and awaited before anything is created; a false result
        // stops the whole init.
        if (!controller.close(true).await()) {
            Log.e(logHeader, "close error")
            callbackInterface.onError(
                VideoPlayer_Content.ErrorCode.Internal,
                callbackInterface.apiInfo.japanese + " に失敗しました",
            )
            return false
        }

        // A missing options map or key gives null, but a value of another type (e.g. zPosition
        // stored as 2.0) throws and ends in invoke's catch.
        val zPosition = optionsTemp?.get("zPosition") as Int?
        val captureImageWidth = optionsTemp?.get("captureImageWidth") as Double?

        if (!controller.m_viewController.createView(xTemp, yTemp, wTemp, hTemp, zPosition, captureImageWidth)) {
            Log.e(logHeader, "m_viewController.createView error")
            callbackInterface.onError(
                VideoPlayer_Content.ErrorCode.Internal,
                callbackInterface.apiInfo.japanese + " に失敗しました",
            )
            return false
        }
        // The hit-check area is applied only when the options include a webView_hitCheckArea list.
        val optionsCopy = optionsTemp
        if (optionsCopy != null) {
            (optionsCopy["webView_hitCheckArea"] as List<Any>?)?.let { hitCheckArea ->
                ViewController.setWebViewHitCheckArea(
                    controller.m_view,
                    hitCheckArea,
                )
            }
        }
        // The view is shown and the start-view lock released before the camera and canvas are
        // initialized. A later failure therefore returns false with the view already shown and the
        // lock already released.
        controller.m_viewController.show()
        controller.m_startViewWaitLock.unlock()

        // Both children get mainReactiveView as their parent before their own initView calls run.
        controller.m_cameraPlayer.setParentView(controller.m_viewController.mainReactiveView)
        controller.m_canvasController.setParentView(controller.m_viewController.mainReactiveView)

        if (!controller.m_cameraPlayer.initView(callbackInterface, x, y, w, h, optionsTemp).await()) {
            Log.e(logHeader, "m_videoPlayer.initView error")
            callbackInterface.onError(
                VideoPlayer_Content.ErrorCode.Internal,
                callbackInterface.apiInfo.japanese + " に失敗しました",
            )
            return false
        }

        if (!controller.m_canvasController.initView(x, y, w, h)) {
            Log.e(logHeader, "m_canvasController.initView error")
            callbackInterface.onError(
                VideoPlayer_Content.ErrorCode.Internal,
                callbackInterface.apiInfo.japanese + " に失敗しました",
            )
            return false
        }
        controller.m_canvasController.setVideoPlayer(controller.m_videoPlayer)

        // The canvas controller is handed to the view controller before initLayer adds the default
        // canvas layer.
        controller.m_viewController.setCanvasController(controller.m_canvasController)
        controller.m_viewController.initLayer(
            VideoPlayer_Content.CANVASLAYER_DEFAULT_NAME,
            VideoPlayer_Content.CANVASLAYER_DEFAULT_OPTION,
            false,
        )

        // resizeAll runs last, once every part exists.
        controller.resizeAll()
        return true
    }
}
