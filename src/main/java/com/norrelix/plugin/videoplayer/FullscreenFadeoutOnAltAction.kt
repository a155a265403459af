package com.norrelix.plugin.videoplayer

import kotlin.jvm.internal.Ref

/**
 * Same steps as FullscreenFadeoutOnAction: the play button is put in its pause state, then fadeout
 * is turned on for the same buttons and flags. The pressed button is not used.
 */
class FullscreenFadeoutOnAltAction (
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
