/*
 * Adapts a two-argument completion callback into a coroutine continuation by resuming it with the
 * error code and file path as a Pair.
 */
package com.norrelix.plugin.fileservice

import com.norrelix.plugin.videoplayer.VideoPlayer_Content
import kotlin.coroutines.Continuation
import kotlin.coroutines.resume

/**
 * Resumes the continuation with the error code and the file path
 */
internal class GetOfflineInfoWithFilePathResumer(
    private val continuation: Continuation<Pair<VideoPlayer_Content.ErrorCode, String?>>
) : ((VideoPlayer_Content.ErrorCode, String?) -> Unit) {
    /**
     * A continuation can be resumed only once, so each instance must be invoked only once.
     */
    override fun invoke(errorCode: VideoPlayer_Content.ErrorCode, filePath: String?) {
        continuation.resume(
            Pair(
            errorCode,
            filePath
        )
        )
    }

}
