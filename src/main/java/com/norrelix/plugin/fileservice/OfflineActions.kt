package com.norrelix.plugin.fileservice

import android.util.Log
import com.norrelix.plugin.fileservice.FileService.StorageActionInfo
import com.norrelix.plugin.videoplayer.ApiCallbackInterface
import com.norrelix.plugin.videoplayer.Common_Utils
import com.norrelix.plugin.videoplayer.VideoPlayer_Content.ErrorCode
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import kotlinx.coroutines.sync.withLock

/**
 * オフライン保存の情報取得
 * One entry per stored play_list_id whose info.txt exists (written by loadStorageItem after a
 * complete download): its "key:value" lines and the folder size in MB.
 */
internal fun FileService.getInfoOffline(): List<Map<String, Any>> {
    val logHeader = Common_Utils.createLogHeader(FileService.s_ClassName, "getInfoOffline")
    Log.d(logHeader, "start - [${Thread.currentThread().name}]")
    val result = mutableListOf<Map<String, Any>>()
    // listFiles gives null when the storage folder is missing, and then the result is empty.
    File(m_storageDir).listFiles()?.forEach { dir ->
        val infoFile = File(dir, "info.txt")
        // Folders without info.txt, such as unfinished saves, are left out.
        if (dir.isDirectory && infoFile.exists()) {
            val info = mutableMapOf<String, Any>()
            // baseurl holds a URL, so each line is split at its first ':' only.
            for (line in infoFile.readLines()) {
                val index = line.indexOf(':')
                // Lines without ':' or with an empty key are skipped. A repeated key keeps its
                // last value.
                if (index > 0) {
                    info[line.substring(0, index)] = line.substring(index + 1)
                }
            }
            // Whole MB, truncated: 1.9 MB gives 1. This replaces any "size" line from info.txt.
            info["size"] = (Common_Utils.getFolderSize(dir.path) / (1024 * 1024)).toInt()
            result.add(info)
        }
    }
    Log.d(logHeader, "end ${result.size}")
    return result
}

/**
 * 保存・削除操作の検索結果
 * The offlineIDs that saveStorage / removeStorage have handled, each with its current status.
 */
internal suspend fun FileService.searchResultNotification(): List<Map<String, Any>> {
    return m_mutexStorageAction.withLock {
        m_storageActionList.map { mapOf("offlineID" to it.m_offlineInfo, "status" to it.m_status.name) }
    }
}

/**
 * 全てのデバイス保存をキャンセル
 * Returns how many running saves were told to stop; each ends with Canceled on its own callback.
 */
internal suspend fun FileService.cancelDownloadOffline(): Int {
    return m_mutexStorageAction.withLock {
        // Only running saves are counted. cancel() moves each to Cancel under the same lock, so a
        // second call finds none.
        val saving = m_storageActionList.filter { it.m_status == StorageActionInfo.Status.Saveing }
        saving.forEach { it.cancel() }
        saving.size
    }
}

/**
 * offlineIDのデバイス保存をキャンセル
 * False when no save with that offlineID is running.
 */
internal suspend fun FileService.cancelDownloadIdOffline(offlineID: String): Boolean {
    return m_mutexStorageAction.withLock {
        // Only the first running match is cancelled.
        val action = m_storageActionList.firstOrNull {
            it.m_offlineInfo == offlineID && it.m_status == StorageActionInfo.Status.Saveing
        }
        action?.cancel()
        action != null
    }
}

/**
 * ダウンロードキャッシュの削除
 * The offline storage is kept. Playlists are parsed again on their next use.
 */
internal fun FileService.clearCache(): Boolean {
    val logHeader = Common_Utils.createLogHeader(FileService.s_ClassName, "clearCache")
    Log.d(logHeader, "start - [${Thread.currentThread().name}]")
    var result = true
    File(m_cacheDir).listFiles()?.forEach {
        // A failed deletion does not stop the rest, but it makes the result false.
        if (!it.deleteRecursively()) {
            Log.e(logHeader, "削除失敗 [${it.path}]")
            result = false
        }
    }
    // Reset even after a partial failure, so no UrlInfo still refers to the deleted files.
    m_downloadWorker.resetUrlInfo()
    Log.d(logHeader, "end ${result}")
    return result
}

/**
 * ゴミキャッシュ作成
 * Writes a 1MB file that no UrlInfo refers to into the download cache (for checking clearCache)
 * and returns its path.
 */
internal fun FileService.createCacheTrash(): String {
    val datetime = SimpleDateFormat("yyyyMMdd_HHmmssSSS").format(Date())
    val file = File(m_cacheDir, "trash_${datetime}")
    // Recreated in case the cache folder itself was removed.
    File(m_cacheDir).mkdirs()
    file.writeBytes(ByteArray(1024 * 1024))
    return file.path
}

/**
 * プリロード開始
 * Queues every entry of playListInfoArray under one handler and starts as many as preloadLimit
 * allows; the last entry to end answers callbackInterface (PreloadItemLoad.dispatch).
 */
internal suspend fun FileService.preload(playListInfoArray: List<Map<String, Any?>>, signature: List<*>?, callbackInterface: ApiCallbackInterface) {
    val logHeader = Common_Utils.createLogHeader(FileService.s_ClassName, "preload")
    // An empty request is answered at once, since no queued item would ever answer it.
    if (playListInfoArray.isEmpty()) {
        callbackInterface.onSuccess(ErrorCode.Success, "")
        return
    }
    val handler = FileService.PreloadHandler(callbackInterface)
    // Null when the list is null or malformed. Every item of this call shares it.
    val cloudFrontSignature = CloudFrontSigunature.create_toArray(signature)
    preloadDispachQueueMutex.withLock {
        playListInfoArray.forEach { preloadQueueItems.add(FileService.PreloadQueueItem(it, cloudFrontSignature, handler)) }
        // Items still running from earlier calls count too, so the limit holds across calls.
        var runTaskSize = preloadQueueItems.count { it.isRun }
        for (queue in preloadQueueItems) {
            // Items are started in queue order, so earlier waiting items go before this call's
            // items.
            if (runTaskSize >= preloadLimit) {
                break
            }
            if (!queue.isRun) {
                queue.isRun = true
                invokePreloadItemLoad(logHeader, this, queue)
                runTaskSize += 1
            }
        }
    }
}
