/*
 * Reports the video frame rate to the parent, and once a pending seek has completed hides the seek
 * indicator under its mutex and clears the seek flag.
 */
package com.norrelix.plugin.videoplayer

import android.annotation.SuppressLint
import android.view.View

@SuppressLint("UnsafeOptInUsageError")
internal suspend fun ExoPlayerController.handlePlayerStateChanged() {
    exoPlayer?.videoFormat?.frameRate?.also { frameRate ->
        m_parentVideoPlayer.updateFramerate(frameRate)
    }

    if (m_isSeek) {
        // Seek 완료 후 Indicator 숨김
        m_mutexIsSeek.lock()
        m_indicator?.visibility = View.INVISIBLE
        m_mutexIsSeek.unlock()
        m_isSeek = false
    }
}
