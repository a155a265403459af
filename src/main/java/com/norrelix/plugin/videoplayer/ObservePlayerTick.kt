/*
 * Called on each observation tick: while playing, it forecasts the position one timer period
 * ahead, stops at the end time if that forecast reaches it, and passes the previous, current and
 * forecast times to the parent; the task keeps the last seen time between ticks.
 */
package com.norrelix.plugin.videoplayer

internal fun ExoPlayerController.observePlayerTick(task: ExoPlayerController.PlayerObservationTimerTask) {
    exoPlayer?.let {
        val isPlaying = it.isPlaying
        val currentPosition = it.currentPosition
        val currentTime = currentPosition / 1000.0

        if (isPlaying) {
            // On the first tick there is no earlier time, so the previous time equals the current
            // one.
            val afterTime = if (task.beforeNull) {
                currentTime
            } else {
                task.beforeTime
            }

            // Example: a position of 2000 ms, a period of 100 and a speed of 2.0 give a forecast
            // of (2000 + 200) / 1000 = 2.2 s.
            val speedSize = it.playbackParameters.speed

            // 다음 디코딩 완료된 시간
            // period : PlayerObservationTimerTask의 주기
            val afterCurrentTime: Double =
                (currentPosition + (task.period * speedSize)) / 1000.0

            // 종료시간 유무 확인
            // 종료시간에 도달했다면 멈춤
            if (isEndTimeLimit()) {
                if (getMovieEndTime() <= afterCurrentTime) {
                    pause(VideoPlayer_Content.PauseCauseType.ReachEnd.action)
                    exoPlayer!!.seekTo((getMovieEndTime() * 1000.0).toLong())
                }
            }


            task.beforeNull = false
            task.beforeTime = currentTime

            m_parentVideoPlayer.checkPlayerEvent(
                afterTime - m_parameter.parseStartTime,
                currentTime - m_parameter.parseStartTime,
                afterCurrentTime - m_parameter.parseStartTime,
                speedSize.toDouble()
            )
        } else {
            task.beforeTime = currentTime
            task.beforeNull = false
        }

        m_parentVideoPlayer.sendPlayerTimeCallback(
            changeCurrentTime(
                currentPosition,
                true
            )
        )
    }
}
