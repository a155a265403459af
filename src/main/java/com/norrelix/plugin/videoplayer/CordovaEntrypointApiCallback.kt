/*
 * Handles the fullscreen player's video-initialization result. Success does nothing, while an
 * error logs under the given header tag and shows a retry popup through the controller.
 */
package com.norrelix.plugin.videoplayer

import android.util.Log

//フルスクリーンプレイヤーの動画初期化結果を受け取るコールバック
class CordovaEntrypointApiCallback(private val headerString : String?, private val controller : TargetController) : ApiCallbackInterface {
    override val apiInfo: VideoPlayer_Content.APIInfo = VideoPlayer_Content.APIInfo.FullscreenPlayer
    override val target: String? = null
    override val keyword: String? = null

    override fun onSuccess(errorCode: VideoPlayer_Content.ErrorCode, detail : String, sendInfo : SendInfo, vararg values: Common_Utils.AddtionalCallback){
    }

    override fun onError(errorCode: VideoPlayer_Content.ErrorCode, detail : String, repeat: RepeatCode, vararg values: Common_Utils.AddtionalCallback) {
        Log.e(headerString, "動画初期化失敗 onError")
        // The popup goes through the controller given at construction; the error code, detail,
        // repeat code and extra values are all ignored.
        TargetController.showPopup(controller, "Failed to initialize the player. Please try again later.")
    }
}
