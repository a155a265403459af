package com.norrelix.plugin.videoplayer

internal fun ExoPlayerController.applyVideoSize() {
    m_parentVideoPlayer.parentView?.also {
        // The flag is set only when a parent view exists.
        m_isTextureViewPrepare = true
        // 현재 Video Size에 맞춰서 Texture Size 설정
        setAspectSize()
        // Texture 활성
        showVideoView()
    }
}
