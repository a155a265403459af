/*
 * Bundles a UrlInfo with its Priority and run State. The remaining constructor arguments are
 * packed into a DownloadInfo, which OperationQueueEx hands to download.
 */
package com.norrelix.plugin.fileservice

import kotlinx.coroutines.CompletableDeferred

/**
 * 队列中单个对象
 */
class OperationItem(
    val m_item: UrlInfo,
    response: CompletableDeferred<StreamResult>,
    val m_priority: Priority,
    needStream: Boolean,
    streamErrorHandler: (() -> Unit)?,
    isFileResponse: Boolean,
    min: Long?,
    max: Long?,
) {
    val m_downloadInfo = DownloadInfo(
        response = response,
        isFileResponse = isFileResponse,
        needStream = needStream,
        streamErrorHandler = streamErrorHandler,
        min = min,
        max = max
    )
    /**
     * Stays Idle until a queue picks it; queues choose only Idle items as next.
     */
    var m_state = State.Idle

    enum class State {
        Idle, Run
    }

    // lower rawValue runs first
    enum class Priority(val rawValue: Int) {
        Fast(0),

        Normal(1),

        Slow(2)
    }
}
