/*
 * Handler for the stopwatch start button. Selecting it calls resetStopWatchTime with the
 * controller, the shared play state, the button and the four time text views. Deselecting it stops
 * the stopwatch on the current FullscreenPlayState.
 */
package com.norrelix.plugin.videoplayer

import android.widget.TextView
import com.norrelix.plugin.videoplayer.TargetController.Companion.resetStopWatchTime
import kotlin.jvm.internal.Ref

/** ストップウォッチ開始ボタン：選択時は計測をリセット、解除時は停止 */
internal class StopwatchStartToggle(
    private val fullscreenPlayState: Ref.ObjectRef<TargetController.FullscreenPlayState>,
    private val controller: TargetController,
    private val stopwatchStartButton: CustomImageButton,
    private val stopwatchTextH: TextView,
    private val stopwatchTextM: TextView,
    private val stopwatchTextS: TextView,
    private val stopwatchTextMS: TextView,
) : (CustomImageButton) -> Unit {
    override fun invoke(btn: CustomImageButton) {
        if (btn.isSelected) {
            resetStopWatchTime(
                controller,
                fullscreenPlayState,
                stopwatchStartButton,
                stopwatchTextH,
                stopwatchTextM,
                stopwatchTextS,
                stopwatchTextMS,
            )
        }
        else {
            // The element is read at press time, so the play state held in the Ref now is the one
            // stopped.
            fullscreenPlayState.element.stopwatchStop()
        }
    }
}
