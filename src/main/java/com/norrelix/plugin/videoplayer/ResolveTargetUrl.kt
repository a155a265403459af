/*
 * Downloads the segment for a queued target URL through the file service and passes the result to
 * MovieExporter.endTargetUrlAction. On success it passes the local file path; on failure it
 * reports the error and passes null.
 */
package com.norrelix.plugin.videoplayer

import com.norrelix.plugin.fileservice.DownloadWorker
import com.norrelix.plugin.fileservice.FileService
import com.norrelix.plugin.fileservice.OperationItem

suspend fun resolveTargetUrl(queueItem: MovieExporter.GetTargetUrlQueue, fileService: FileService, exporter: MovieExporter) {
    // Suspends until the download finishes; a false result means the segment was not fetched.
    val ret = fileService.downloadSegment(param = DownloadWorker.DownloadParameter(urlInfo = queueItem.targetItem.urlInfo, priority = OperationItem.Priority.Normal)).await()
    if(!ret) {
        exporter.sendError(
            VideoPlayer_Content.ErrorCode.DownloadError,
            "セグメントダウンロードに失敗"
        )
        MovieExporter.endTargetUrlAction(queueItem = queueItem, exporter = exporter, filePath = null)
        return
    }

    val filePath = queueItem.targetItem.urlInfo.m_filePath
    if(filePath == null) {
        exporter.sendError(VideoPlayer_Content.ErrorCode.Internal, "ファイルパス取得失敗")
        // endTargetUrlAction is called on each return path, so the queue item is finished even
        // when the download fails.
        MovieExporter.endTargetUrlAction(queueItem = queueItem, exporter = exporter, filePath = null)
        return
    }

    MovieExporter.endTargetUrlAction(queueItem = queueItem, exporter = exporter, filePath = filePath)
}
