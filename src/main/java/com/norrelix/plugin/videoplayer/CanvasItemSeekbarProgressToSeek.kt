/*
 * Seeks the player to a point given as a percentage of the seekbar's time range. In fast mode it
 * first saves the current play rate (0.0 if the query fails) and pauses playback.
 */
package com.norrelix.plugin.videoplayer

import kotlin.jvm.internal.Ref

//  Seeks to the position given by the progress (percent of the time range)
internal suspend fun CanvasController.CanvasItemSeekbar.progressToSeekRoutine(
    isFast: Boolean,
    videoPlayer: VideoPlayer, seekbar: CanvasController.CanvasItemSeekbar, controller: CanvasController): Boolean {
    // The saved rate in seekBeforeRate lets later code know what rate was in effect before the
    // fast seek began.
    if (isFast) {
        val result = videoPlayer.getPlayRateSync()
        if (result.first) {
            seekbar.seekBeforeRate = result.second
        } else {
            seekbar.seekBeforeRate = 0.0
        }
        videoPlayer.pausePlayer()
    }
    // Progress 50 over a range of duration 20 starting at 10 gives 50*20/100+10 = 20.
    val vDuration = (seekbar.progress * seekbar.timeRangeDuration / 100.0 +
            controller.m_timeRange_Start)
    return videoPlayer.seekPlayer(vDuration, false)
}
