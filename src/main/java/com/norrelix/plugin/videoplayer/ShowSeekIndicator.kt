package com.norrelix.plugin.videoplayer

import android.view.View

// Seek indicator 표시 함수
internal suspend fun ExoPlayerController.showSeekIndicator() {
    m_mutexIsSeek.lock()
    // Seek 중에는 Indicator UI표시
    if (m_isSeek) {
        m_indicator?.visibility = View.VISIBLE
    }
    m_mutexIsSeek.unlock()
}
