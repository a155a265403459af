/*
 * Downloads one segment through m_downloadWorker and suspends until it finishes, returning true
 * only when the result state is Success. Input that is not a segment is rejected before any
 * download starts. Any exception is logged and turned into false, and the finally block logs the
 * final ret.
 */
package com.norrelix.plugin.fileservice

import android.util.Log
import com.norrelix.plugin.fileservice.DownloadWorker.DownloadParameter
import com.norrelix.plugin.videoplayer.Common_Utils

/**
 * @fun descript
 *        Segmentをダウンロード
 * @param dlParam
 *          url        :
 *          signature  :
 *          fromTime   :
 *          endTime    :
 * @return
 *          true       ダウンロードに成功
 *          false      ダウンロードに失敗
 */
internal suspend fun FileService.downloadSegmentBody(dlParam: DownloadParameter): Boolean {
    val methodName = "downloadSegment"
    val logHeader = Common_Utils.createLogHeader(FileService.s_ClassName, methodName)
    Log.d(logHeader, "start - [${Thread.currentThread().name}]")
    var ret = false

    try {

        // Segmentでなければ利用できない
        if (!dlParam.m_urlInfo.m_fileType.isSegment()) {
            Log.e(logHeader, "not Segment")
            return false
        }

        Log.d(logHeader, "target path [${dlParam.m_urlInfo.m_url}]")

        // --------------------------------
        // ファイルをダウンロードする
        // --------------------------------
        val deffered = m_downloadWorker.download(dlParam)

        // ダウンロードの成否をチェックする
        val result = deffered.await()
        // Any state other than Success falls through to the error log and false, not only an
        // outright failure.
        if (result.state == UrlInfo.Response.Success) {
            ret = true
            return true
        }

        Log.e(logHeader,"ダウンロードに失敗しました")
        return false
    } catch (e: Exception) {
        Log.e(logHeader, "Exception : ${e}")
    } finally {
        Log.d(logHeader, "end return [${ret}]")
    }
    return false
}
