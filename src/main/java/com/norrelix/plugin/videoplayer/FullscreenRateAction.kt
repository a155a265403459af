/*
 * Button handler that applies the pause action, switches to a slow rate derived from the shared
 * frame rate, and turns fade-out off.
 */
package com.norrelix.plugin.videoplayer

import kotlin.jvm.internal.Ref

class FullscreenRateAction (
  private val videoFrameRate: Ref.DoubleRef,
  private val controller: TargetController,
  private val playPauseButton: CustomImageButton,
  private val isButtonDisplayFadeout: Ref.BooleanRef,
  private val isHeaderDisplayFadeout: Ref.BooleanRef
) : (CustomImageButton) -> Unit {
  override fun invoke(button: CustomImageButton) {
    // 再生ボタン (一時停止)に変更
    TargetController.setFullscreenPauseAction(
      playPauseButton,
      controller
    )
    // フレームレートに応じたスロー再生状態に変更
    val rate = 1000.0 / videoFrameRate.element / 100.0
    // The rate equals 10 divided by the frame rate read at tap time: 30 fps gives about 0.33.
    controller.m_videoPlayer.changeRatePlayer(
      rate,
      false,
      true
    )
    // フェードアウトOFF
    TargetController.setFullscreenFadeoutOff(isButtonDisplayFadeout, controller, isHeaderDisplayFadeout)
  }
}
