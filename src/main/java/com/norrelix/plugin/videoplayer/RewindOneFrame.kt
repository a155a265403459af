/*
 * Button handler that pauses, asks the video player for a negative rate derived from the shared
 * frame rate, then removes the fullscreen fade-out.
 */
package com.norrelix.plugin.videoplayer

import com.norrelix.plugin.videoplayer.TargetController.Companion.pauseAction
import com.norrelix.plugin.videoplayer.TargetController.Companion.setFullscreenFadeoutOff as fadeoutOff
import kotlin.jvm.internal.Ref

/** 一時停止後、1000 / フレームレート / 100 の負のレートで再生し、フェードアウトを解除 */
internal class RewindOneFrame(
    private val videoFrameRate: Ref.DoubleRef,
    private val controller: TargetController,
    private val playPauseButton: CustomImageButton,
    private val isButtonDisplayFadeout: Ref.BooleanRef,
    private val isHeaderDisplayFadeout: Ref.BooleanRef,
) : (CustomImageButton) -> Unit {
    override fun invoke(btn: CustomImageButton) {
        pauseAction(playPauseButton, controller)
        // Example: at 30 fps, 1000 / 30 / 100 ≈ 0.333, so changeRatePlayer gets about -0.333. A
        // frame rate of 0 gives infinity.
        val rate = 1000.0 / videoFrameRate.element / 100.0
        controller.m_videoPlayer.changeRatePlayer(-rate, false, true)
        fadeoutOff(isButtonDisplayFadeout, controller, isHeaderDisplayFadeout)
    }
}
