package com.norrelix.plugin.videoplayer

import android.util.Log
import com.norrelix.plugin.fileservice.FileService
import java.io.File
import java.util.Date

private const val s_RecordingDataName = "RecordingData"

/**
 * 録画情報取得
 * The recordings startRecording / startRTMPStreaming saved in the app folder
 * (FileService.cameraFolder): path, file name, size in bytes and the time of the last write.
 */
fun getRecordingInfo(fileService: FileService): List<Map<String, Any>> {
    val logHeader = Common_Utils.createLogHeader(s_RecordingDataName, "getRecordingInfo")
    Log.d(logHeader, "start - [${Thread.currentThread().name}]")
    // A missing or unreadable folder makes listFiles return null, which gives an empty list.
    // Subfolders are left out, and the oldest recording comes first.
    val result = File(fileService.cameraFolder).listFiles()?.filter { it.isFile }?.sortedBy { it.lastModified() }?.map {
        mapOf(
            "filePath" to it.path,
            "fileName" to it.name,
            "size" to it.length(),
            "date" to Common_Utils.DateToString(Date(it.lastModified()))
        )
    } ?: listOf()
    Log.d(logHeader, "end ${result.size}")
    return result
}

/**
 * 録画情報削除
 * Deletes one recording of the app folder; a path outside FileService.cameraFolder is refused.
 */
fun removeRecordingData(fileService: FileService, filePath: String): VideoPlayer_Content.ErrorCode {
    val logHeader = Common_Utils.createLogHeader(s_RecordingDataName, "removeRecordingData")
    Log.d(logHeader, "start - [${Thread.currentThread().name}] filePath[${filePath}]")
    // Both paths are made canonical, so ".." and symbolic links are resolved before the check.
    // Path.startsWith compares whole name elements, so a sibling folder whose name only begins
    // with the folder's name does not pass.
    val base = File(fileService.cameraFolder).canonicalFile.toPath()
    val file = File(filePath).canonicalFile
    val result = when {
        // The folder itself is refused as well, so only a file inside it can be deleted.
        file.toPath() == base || !file.toPath().startsWith(base) -> VideoPlayer_Content.ErrorCode.Argument
        !file.isFile -> VideoPlayer_Content.ErrorCode.ResourceError
        !file.delete() -> VideoPlayer_Content.ErrorCode.Internal
        else -> VideoPlayer_Content.ErrorCode.Success
    }
    Log.d(logHeader, "end ${result}")
    return result
}
