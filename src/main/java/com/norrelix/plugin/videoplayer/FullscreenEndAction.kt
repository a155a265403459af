/*
 * Ends fullscreen playback when invoked as a no-argument function. It stops the lifecycle hooks,
 * the stopwatch and view timing, sends the play state, then removes player events, listeners and
 * the three fullscreen layers. It then returns to portrait, restores the previous layout and
 * sizes, and reports the button, rate and list state through onSuccess. The Ref fields are shared
 * holders, so their values are read when invoke runs, not when the object is built. A failed
 * restore or resize reports onError and returns early.
 */
package com.norrelix.plugin.videoplayer

import android.util.Log
import android.widget.TextView
import kotlin.jvm.internal.Ref

/**
 * フルスクリーン終了処理
 */
class FullscreenEndAction(
  private val isFinish: Ref.BooleanRef,
  private val fullscreenPlayState: Ref.ObjectRef<TargetController.FullscreenPlayState>,
  private val controller: TargetController,
  private val headerString: String,
  private val callbackInterface: ApiCallbackInterface,
  private val beforeAspect: Int?,
  private val playPauseButton: CustomImageButton,
  private val slowButton: CustomImageButton,
  private val nowLivePlay: Ref.BooleanRef,
  private val stopwatchStartButton: CustomImageButton,
  private val stopwatchTextH: TextView,
  private val stopwatchTextM: TextView,
  private val stopwatchTextS: TextView,
  private val stopwatchTextMS: TextView,
  private val isSendPlayState: Boolean
) : () -> Unit {
  /**
   * Written through the shared holder so other code holding the same Ref sees that fullscreen is
   * ending.
   */
  override fun invoke() {
    // onStart/Stop終了
    isFinish.element = true
    // remove start/stop handlers
    Lifecycle_Util.removeActivityStartedHandler("fullscreen_Lifecycle")
    // Both removals use the same key string, which has to match the key the handlers were
    // registered under.
    Lifecycle_Util.removeActivityStoppedHandler("fullscreen_Lifecycle")
    // ストップウォッチ終了
    TargetController.setFullscreenStopwatchOff(
        stopwatchStartButton,
        fullscreenPlayState,
        stopwatchTextH,
        stopwatchTextM,
        stopwatchTextS,
        stopwatchTextMS
    )
    // 再生状態の計測停止
    fullscreenPlayState.element.viewStop()
    // 再生位置を送信
    TargetController.setFullscreenSendPlayState(
        isSendPlayState,
        fullscreenPlayState,
        callbackInterface,
        controller,
        controller.m_fullscreenTargetIndex
    )
    // イベント削除
    controller.m_videoPlayer.removeAllPlayerEvent()
    // 自動再生をオフに変更
    controller.m_videoPlayer.m_player?.m_parameter?.autoPlay = false
    // イベントリスナーを解除
    Common_Utils.setBackPressEvent(null)
    // Passing null clears the back-press and window-focus handlers so they no longer act once
    // fullscreen has ended.
    Common_Utils.setWindowFocusChangedEvent(null)
    // フルスクリーン用キャンバス削除
    controller.m_viewController.removeLayer(
        VideoPlayer_Content.CANVASLAYER_FULLSCREEN_NAME,
        true
    )
    controller.m_viewController.removeLayer(
        VideoPlayer_Content.CANVASLAYER_FULLSCREEN_HEADER_NAME,
        true
    )
    controller.m_viewController.removeLayer(
        VideoPlayer_Content.CANVASLAYER_FULLSCREEN_SEEKBAR_NAME,
        true
    )
    // 画面回転
    Common_Utils.changeOrientation(Common_Utils.OrientationType.PORTRAIT, controller.m_activity)
    // ナビゲーションバーを表示する
    Common_Utils.showNavigationBar(controller.m_activity)
    // キャンバスレイアウトを復帰
    if (!controller.m_viewController.restoreLayout()) {
      // On failure this returns before setFullscreenEndFunc(null) and onSuccess, so the end
      // function stays set and the caller only gets onError with the Internal code.
      Log.e(headerString, "m_viewController.restoreLayout error")
      callbackInterface.onError(
          VideoPlayer_Content.ErrorCode.Internal,
          callbackInterface.apiInfo.japanese + " に失敗しました"
      )
      return
    }
    // 表示
    controller.m_viewController.show()
    // レイヤー復活
    controller.m_canvasController.showAllLayer()
    // 動画のサイズを変更
    if (!controller.m_videoPlayer.resize(beforeAspect)) {
      // beforeAspect may be null and is passed through unchanged; a failure here ends with onError
      // after the layout has already been restored and shown.
      Log.e(headerString, "m_videoPlayer.resize error")
      callbackInterface.onError(
          VideoPlayer_Content.ErrorCode.Internal,
          callbackInterface.apiInfo.japanese + " に失敗しました"
      )
      return
    }
    // キャンバスサイズを変更
    if (!controller.m_canvasController.resize()) {
      // Same early return, but the video has already been resized while the canvas keeps its old
      // size, and no success callback follows.
      Log.e(headerString, "m_canvasController.resize error")
      callbackInterface.onError(
          VideoPlayer_Content.ErrorCode.Internal,
          callbackInterface.apiInfo.japanese + " に失敗しました"
      )
      return
    }
    // 早送り再生状態を取得
    val playRateSync = controller.m_videoPlayer.getPlayRateSync()
    // Fast play counts only when the sync flag is true and the rate exceeds 1.1: a rate of 2.0
    // gives true, while 1.0 or exactly 1.1 gives false.
    val isFastPlay = playRateSync.first && playRateSync.second > 1.1
    // フルスクリーン終了処理をクリア
    controller.setFullscreenEndFunc(null)
    // 動画情報を取得
    val fullscreenList = controller.getFullscreenList(
        controller.m_fullscreenTargetIndex,
        "pitchId"
    )
    // 成功コールバックを呼出
    callbackInterface.onSuccess(
        VideoPlayer_Content.ErrorCode.Success,
        "success",
        SendInfo(
          RepeatCode.End,
          SendBlock.Normal
        ),
        Common_Utils.AddtionalCallback_String("playStatus", playPauseButton.isSelected.toString()),
        Common_Utils.AddtionalCallback_String("slowPlayStatus", slowButton.isSelected.toString()),
        Common_Utils.AddtionalCallback_String("fastPlayStatus", isFastPlay.toString()),
        Common_Utils.AddtionalCallback_String("livePlayStatus", nowLivePlay.element.toString()),
        Common_Utils.AddtionalCallback_String("listIndex", controller.m_fullscreenTargetIndex.toString()),
        Common_Utils.AddtionalCallback_String("pitchId", fullscreenList ?: ""),
        Common_Utils.AddtionalCallback_String("angleMode", "one"),
        Common_Utils.AddtionalCallback_List("anglePreset", controller.anglePresetListParam)
    )
  }
}
