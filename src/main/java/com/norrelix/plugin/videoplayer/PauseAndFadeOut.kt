/*
 * Button handler that pauses playback through pauseAction, then passes the five fullscreen buttons
 * and both fade flags to setFullscreenFadeoutOn. The pressed button itself is ignored. The flags
 * are Ref holders, so the fade state is shared with other handlers built from the same refs.
 */
package com.norrelix.plugin.videoplayer

import com.norrelix.plugin.videoplayer.TargetController.Companion.pauseAction
import com.norrelix.plugin.videoplayer.TargetController.Companion.setFullscreenFadeoutOn as fadeoutOn
import kotlin.jvm.internal.Ref

/** 一時停止して操作ボタン・ヘッダをフェードアウト */
internal class PauseAndFadeOut(
    private val playPauseButton: CustomImageButton,
    private val controller: TargetController,
    private val stopwatchButton: CustomImageButton,
    private val prevFrameButton: CustomImageButton,
    private val nextFrameButton: CustomImageButton,
    private val nextVideoButton: CustomImageButton,
    private val prevVideoButton: CustomImageButton,
    private val isButtonDisplayFadeout: Ref.BooleanRef,
    private val isHeaderDisplayFadeout: Ref.BooleanRef,
) : (CustomImageButton) -> Unit {
    override fun invoke(btn: CustomImageButton) {
        // The pause runs before the fade-out starts.
        pauseAction(playPauseButton, controller)
        fadeoutOn(
            stopwatchButton,
            prevFrameButton,
            nextFrameButton,
            nextVideoButton,
            prevVideoButton,
            isButtonDisplayFadeout,
            controller,
            isHeaderDisplayFadeout,
        )
    }
}
