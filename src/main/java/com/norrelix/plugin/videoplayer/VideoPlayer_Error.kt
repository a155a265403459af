package com.norrelix.plugin.videoplayer

/**
 * An error code together with a detail message for the response (empty when there is none).
 */
data class VideoPlayer_Error(val errorCode: VideoPlayer_Content.ErrorCode, val msg: String = "")
