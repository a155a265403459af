package com.norrelix.plugin.videoplayer

import androidx.media3.common.util.UnstableApi
import androidx.media3.exoplayer.upstream.DefaultLoadErrorHandlingPolicy

/**
 * Load error policy of the player. Until setWorkRetryCount is called the default retry counts
 * apply; once the player is ready, ExoPlayerController.setReady raises the count so loads keep
 * being retried while playing.
 */
@UnstableApi
class CustomPolicy : DefaultLoadErrorHandlingPolicy() {
    private var m_workRetryCount: Int? = null

    fun setWorkRetryCount(count: Int) {
        m_workRetryCount = count
    }

    override fun getMinimumLoadableRetryCount(dataType: Int): Int {
        // Once set, the same count applies to every data type; before that, the default count for
        // the type applies.
        return m_workRetryCount ?: super.getMinimumLoadableRetryCount(dataType)
    }
}
