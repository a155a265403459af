/*
 * Button handler that applies the fullscreen pause action to the play/pause button, then turns
 * fade-out on for the stopwatch, frame-step and video-switch buttons. The two fade-out flags are
 * shared Ref holders, so other code holding them sees the new button and header state.
 */
package com.norrelix.plugin.videoplayer

import kotlin.jvm.internal.Ref

class FullscreenFadeoutOnAction (
  private val playPauseButton: CustomImageButton,
  private val controller: TargetController,
  private val stopwatchButton: CustomImageButton,
  private val prevFrameButton: CustomImageButton,
  private val nextFrameButton: CustomImageButton,
  private val nextVideoButton: CustomImageButton,
  private val prevVideoButton: CustomImageButton,
  private val isButtonDisplayFadeout: Ref.BooleanRef,
  private val isHeaderDisplayFadeout: Ref.BooleanRef
) : (CustomImageButton) -> Unit {
  override fun invoke(button: CustomImageButton){
    // 再生ボタン (一時停止)に変更
    TargetController.setFullscreenPauseAction(
      playPauseButton,
      controller
    )
    // フェードアウトON
    TargetController.setFullscreenFadeoutOn(
      stopwatchButton,
      prevFrameButton,
      nextFrameButton,
      nextVideoButton,
      prevVideoButton,
      isButtonDisplayFadeout,
      controller,
      isHeaderDisplayFadeout
    )
  }
}
