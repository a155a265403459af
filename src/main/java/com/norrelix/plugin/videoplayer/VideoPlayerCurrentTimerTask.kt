package com.norrelix.plugin.videoplayer

/**
 * Method 'notifyCurrentTime'
 * Gets the current time and notifies the registered listener when it has changed
 * @param controller 'ExoPlayerController'
 * @param task 'getCurrentTimerTask'
 * @param player 'VideoPlayer'
 */
internal fun notifyCurrentTime(
    controller: ExoPlayerController,
    task: VideoPlayer.getCurrentTimerTask,
    player: VideoPlayer)
{

    val getCurrentTimeResult = controller.getCurrentTime()
    // The listener fires only on success and only when the time differs from the last sent value,
    // so repeated ticks at the same position send nothing.
    if(getCurrentTimeResult.first && getCurrentTimeResult.second != task.m_beforeTime ) {
        // Stored before the callback, so the value sent is the new time.
        task.m_beforeTime = getCurrentTimeResult.second
        task.m_currentTimeListenerCallback
            .onSuccess(
                VideoPlayer_Content.ErrorCode.Success,
                "callListener",
                SendInfo(RepeatCode.Repeat, SendBlock.Listener1),
                Common_Utils.AddtionalCallback_String("target", player.m_id),
                Common_Utils.AddtionalCallback_String("currentTime", task.m_beforeTime.toString())

                )
    }

}
