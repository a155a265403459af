/*
 * Time callback that runs only while the start button is selected. It records the timestamp on the
 * shared play state and shows the time elapsed since the controller's stopwatch start time in the
 * four text views.
 */
package com.norrelix.plugin.videoplayer

import android.widget.TextView
import com.norrelix.plugin.videoplayer.TargetController.Companion.updateViewStopWatchTime
import kotlin.jvm.internal.Ref

/** ストップウォッチの経過時間表示を更新（開始ボタン未選択時は何もしない） */
internal class StopwatchTimeUpdate(
    private val stopwatchStartButton: CustomImageButton,
    private val controller: TargetController,
    private val fullscreenPlayState: Ref.ObjectRef<TargetController.FullscreenPlayState>,
    private val stopwatchTextH: TextView,
    private val stopwatchTextM: TextView,
    private val stopwatchTextS: TextView,
    private val stopwatchTextMS: TextView,
) : (Double) -> Unit {
    override fun invoke(timeStamp: Double) {
        // Skipping while unselected leaves both the shown time and the last recorded time
        // unchanged.
        if (!stopwatchStartButton.isSelected) {
            return
        }
        // Elapsed is in the same unit as timeStamp; e.g. 12.5 - 10.0 gives 2.5.
        val elapsed = timeStamp - controller.m_fullscreenStopWatchStartTime
        fullscreenPlayState.element.stopwatchUpdateLastTime(timeStamp)
        updateViewStopWatchTime(
            stopwatchTextH,
            stopwatchTextM,
            stopwatchTextS,
            stopwatchTextMS,
            elapsed,
        )
    }
}
