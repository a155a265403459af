/*
 * Downloads one play-list item into its own folder under the service storage directory and reports
 * the outcome in a StorageResponce. It checks the id, folder containment and URLs, picks a
 * signature, and then fetches either a single mp4 or a playlist followed by its preload segments.
 * Cancellation is rechecked between steps through the shared action info. On success it writes
 * info.txt and records the folder size in megabytes.
 */
package com.norrelix.plugin.fileservice

import android.util.Log
import com.norrelix.plugin.videoplayer.Common_Utils
import com.norrelix.plugin.videoplayer.VideoPlayer_Content
import java.io.BufferedOutputStream
import java.io.DataOutputStream
import java.io.File
import java.io.FileOutputStream
import kotlin.jvm.internal.Ref

suspend fun loadStorageItem(
    item: Map<String, Any?>,
    headerString: String,
    cloudFrontSignature: CloudFrontSigunature,
    self: FileService,
    actionInfo: Ref.ObjectRef<FileService.StorageActionInfo?>,
    error: Ref.ObjectRef<VideoPlayer_Content.ErrorCode?>
): FileService.StorageResponce {
    // Every path returns this object, and result stays false unless the last step is reached, so
    // early returns report failure with whatever id was already set.
    val restulObj = FileService.StorageResponce()
    try {
        val playListId = item["play_list_id"] as String?
        if (playListId == null) {
            Log.e(headerString, "play_list_id指定もれ")
            return restulObj
        }
        // Canonical paths resolve ".." segments, so an id such as "../x" lands outside the base
        // and is rejected, and an id of "." resolves to the base itself and is refused too.
        val storageBaseDir = File(self.m_storageDir, ".").canonicalFile
        val playListDir = File(self.m_storageDir, playListId).canonicalFile
        if (playListDir == storageBaseDir ||
            !playListDir.toPath().startsWith(storageBaseDir.toPath())
        ) {
            Log.e(headerString, "play_list_id不正")
            return restulObj
        }
        restulObj.id = playListId

        val urlCheck = Common_Utils.UrlCheck(
            item["play_list"] as String?,
            item["play_listURL"] as String?,
            item["segmentURL"] as String?
        )
        if (urlCheck.result.not()) {
            Log.e(headerString, "Url判定エラー")
            return restulObj
        }

        val startTime =
            item["timestamp"].toString().toDoubleOrNull() ?: 0.0
        val endTime =
            item["end_timestamp"].toString().toDoubleOrNull()
                ?: 0.0

        // CloudFront signing is the default, and a map-valued externalStorageToken replaces it
        // only when create_toObject returns non-null.
        var signatureInfo: SignatureInfo = cloudFrontSignature
        if (item["externalStorageToken"] is Map<*, *>) {
            val cmap =
                item["externalStorageToken"] as Map<String?, Any?>
            S3Sigunature.create_toObject(cmap)?.also {
                signatureInfo = it
            }
        }

        // ダウンロードするURL情報作成
        val urlInfo = self.addUrlInfo(urlCheck.targetUrl, signatureInfo)
        if (urlInfo == null) {
            Log.e(headerString, "UrlInfo取得失敗")
            return restulObj
        }

        // actionInfo must hold a value here, or !! throws and the catch block records Exception.
        if (actionInfo.element!!.isCancel) {
            Log.e(headerString, "操作キャンセル")
            // Internal is treated as the unset value, so only the first error code is kept and a
            // code set earlier is not overwritten.
            if (error.element == VideoPlayer_Content.ErrorCode.Internal) {
                error.element = VideoPlayer_Content.ErrorCode.Canceled
            }
            return restulObj
        }

        val parm: DownloadWorker.DownloadParameter
        // The cancel token comes from this snapshot, while the later checks reread
        // actionInfo.element.
        val actionSnapShot = actionInfo.element!!
        var loadResult: Boolean
        if (urlCheck.isMp4) {
            // mp4のダウンロード
            parm = DownloadWorker.DownloadParameter(
                null, null, urlInfo, startTime, endTime,
                true, playListId, actionSnapShot.m_cancelToken
            )
            loadResult = self.downloadSegment(parm).await()
        } else {
            // m3u8のダウンロード
            parm = DownloadWorker.DownloadParameter(
                null, null, urlInfo, startTime, endTime,
                true, playListId,
                // キャンセルチェック可能なActionに設定
                actionSnapShot.m_cancelToken,
                reload = urlInfo.isLivePlaylist()
            )
            // For a live playlist, reload is true during this first pass.
            loadResult = self.downloadAllPlaylist(parm).await()

            if (actionInfo.element!!.isCancel) {
                Log.e(headerString, "操作キャンセル")
                if (error.element == VideoPlayer_Content.ErrorCode.Internal) {
                    error.element = VideoPlayer_Content.ErrorCode.Canceled
                }
                return restulObj
            }

            if (loadResult) {
                // セグメントをダウンロード
                val downloadSegment = parm.clone()
                downloadSegment.m_startTime = startTime
                downloadSegment.m_endTime = endTime
                downloadSegment.m_reload = false
                loadResult = self.downloadPreloadSegment(
                    downloadSegment
                ).await()
            }
        }
        // キャンセルチェック
        if (actionInfo.element!!.isCancel) {
            Log.e(headerString, "操作キャンセル")
            if (error.element == VideoPlayer_Content.ErrorCode.Internal) {
                error.element = VideoPlayer_Content.ErrorCode.Canceled
            }
            return restulObj
        }

        if (loadResult) {
            // バージョンと開始終了時間をフォルダ内にテキストとして保存
            val data = "play_list_id:" + playListId +
                    "\nbaseurl:" + urlInfo.m_url +
                    "\nstarttime:" + startTime +
                    "\nendtime:" + endTime +
                    "\nversion:" + FileService_Content.saveStorageVersion
            // info.txt holds key:value lines for the id, base URL, times and storage version, so a
            // timestamp of 12.5 is written as starttime:12.5.
            val saveDataPath = File(self.m_storageDir, playListId).path
            val infofilePath = File(saveDataPath, "info.txt").path
            val fos = DataOutputStream(
                BufferedOutputStream(
                    FileOutputStream(infofilePath)
                )
            )
            fos.write(data.toByteArray())
            fos.close()
        } else {
            Log.e(headerString, "ダウンロード失敗")
            if (error.element == VideoPlayer_Content.ErrorCode.Internal) {
                error.element = VideoPlayer_Content.ErrorCode.DownloadError
            }
            return restulObj
        }

        val fileSize = Common_Utils.getFolderSize(
            File(
                self.m_storageDir, playListId
            ).path
        ).toDouble()
        // The byte count is divided by 1,048,576 and truncated, so 5,500,000 bytes gives 5.
        restulObj.size = (fileSize / (1024 * 1024)).toInt()
        restulObj.result = true
    } catch (ex: Exception) {
        Log.e(headerString, "Exception : $ex")
        if (error.element == VideoPlayer_Content.ErrorCode.Internal) {
            error.element = VideoPlayer_Content.ErrorCode.Exception
        }
        // result is also cleared here, even though it is only set true as the final step.
        restulObj.result = false
    } finally {
        // Runs on every exit, including the early returns inside the try.
        Log.d(headerString, "end $restulObj")
    }
    return restulObj
}
