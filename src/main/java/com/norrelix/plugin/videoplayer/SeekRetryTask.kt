/*
 * A timer task that retries a seek on the main dispatcher until the current media item is
 * seekable, giving up after ten runs; on success it sets the seek flag, and when m_isReverse is
 * Work it also resets the reverse position and start time.
 */
package com.norrelix.plugin.videoplayer

import android.util.Log
import java.util.Timer
import java.util.TimerTask
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async

class SeekRetryTask(
    private val controller: ExoPlayerController,
    private val timer: Timer,
    private val time: Long
) : TimerTask() {
    var count = 0
    val maxCount = 10

    override fun run() {
        CoroutineScope(Dispatchers.Main).async {
            var success = false

            controller.exoPlayer?.also {
                if (it.isCurrentMediaItemSeekable) {
                    controller.m_isSeek = true
                    it.seekTo(time)

                    if (controller.m_isReverse == ExoPlayerController.ControlState.Work) {
                        controller.m_reversePlayCurrentTime = time / 1000.0
                        controller.m_reversePlayStartTime =
                            Common_Utils.getDateNow()
                    }

                    success = true
                } else {
                    Log.d("seekcheck", "isCurrentWindowSeekable false retry ${count}")
                }
            }

            // count is pre-incremented, so the timer is cancelled by the tenth run at the latest,
            // or as soon as a seek succeeds.
            if (maxCount <= ++count || success) {
                timer.cancel()
                controller.m_seekRetrytimer = null
            }
        }
    }
}
