/*
 * Button handler that shows or hides the stopwatch board according to the pressed button's
 * selected state. Showing the board turns the fullscreen fade-out off. Hiding it makes the board
 * invisible, turns the fade-out back on for the five control buttons and the header, and shuts the
 * stopwatch off through setFullscreenStopwatchOff with the start button, the shared play state and
 * the four time text views. The fade flags and play state are Ref holders shared with the other
 * fullscreen handlers.
 */
package com.norrelix.plugin.videoplayer

import android.view.View
import android.widget.RelativeLayout
import android.widget.TextView
import com.norrelix.plugin.videoplayer.TargetController.Companion.setFullscreenFadeoutOff as fadeoutOff
import com.norrelix.plugin.videoplayer.TargetController.Companion.setFullscreenFadeoutOn as fadeoutOn
import com.norrelix.plugin.videoplayer.TargetController.Companion.setFullscreenStopwatchOff as stopwatchOff
import kotlin.jvm.internal.Ref

/** ストップウォッチボード表示とフェード・ボタン状態を一括切替 */
internal class StopwatchBoardToggle(
    private val stopwatchBoardLayout: RelativeLayout,
    private val isButtonDisplayFadeout: Ref.BooleanRef,
    private val controller: TargetController,
    private val isHeaderDisplayFadeout: Ref.BooleanRef,
    private val stopwatchButton: CustomImageButton,
    private val prevFrameButton: CustomImageButton,
    private val nextFrameButton: CustomImageButton,
    private val nextVideoButton: CustomImageButton,
    private val prevVideoButton: CustomImageButton,
    private val stopwatchStartButton: CustomImageButton,
    private val fullscreenPlayState: Ref.ObjectRef<TargetController.FullscreenPlayState>,
    private val stopwatchTextH: TextView,
    private val stopwatchTextM: TextView,
    private val stopwatchTextS: TextView,
    private val stopwatchTextMS: TextView,
) : (CustomImageButton) -> Unit {
    override fun invoke(btn: CustomImageButton) {
        if (btn.isSelected) {
            stopwatchBoardLayout.visibility = View.VISIBLE
            fadeoutOff(isButtonDisplayFadeout, controller, isHeaderDisplayFadeout)
        }
        else {
            // INVISIBLE keeps the board's layout space, unlike GONE.
            stopwatchBoardLayout.visibility = View.INVISIBLE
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
            // The stopwatch is shut off only on hide, after the fade-out is set; showing the board
            // again does not restart it here.
            stopwatchOff(
                stopwatchStartButton,
                fullscreenPlayState,
                stopwatchTextH,
                stopwatchTextM,
                stopwatchTextS,
                stopwatchTextMS,
            )
        }
    }
}
