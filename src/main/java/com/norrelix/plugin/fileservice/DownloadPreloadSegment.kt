/*
 * Picks the segment children of a segmented playlist whose time span overlaps the preload window
 * in dlParam, then downloads them all at once. Child durations are summed in playlist order to
 * give each child a start and end offset, and those offsets are tested against m_startTime and
 * m_endTime. Each hit gets its own cloned parameter with the window cleared and is handed to
 * m_downloadWorker.download. The result is true only if every download reports Success, or if no
 * segment falls in the window.
 */
package com.norrelix.plugin.fileservice

import android.util.Log
import com.norrelix.plugin.fileservice.DownloadWorker.DownloadParameter
import com.norrelix.plugin.videoplayer.Common_Utils
import com.norrelix.plugin.videoplayer.VideoPlayer_Content
import kotlinx.coroutines.awaitAll

/**
 * @fun descript
 *        プリロードに含まれるSegmentをダウンロード
 * @param dlParam
 *          url        :
 *          signature  :
 * @return
 *          true       ダウンロードに成功
 *          false      ダウンロードに失敗
 */
internal suspend fun FileService.downloadPreloadSegmentBody(dlParam: DownloadParameter): Boolean {
    val methodName = "downloadPreloadSegment"
    val logHeader = Common_Utils.createLogHeader(FileService.s_ClassName, methodName)
    Log.d(logHeader, "start - [${Thread.currentThread().name}]")
    var ret = false

    try {

        Log.d(logHeader, "target path [${dlParam.m_urlInfo.m_url}]")

        // --------------------------------
        // SegmentedPlaylistでなければfalseを返す
        // --------------------------------
        val segmentedPlaylist = dlParam.m_urlInfo.segmentedPlaylist ?: return false

        // --------------------------------
        // PreLoad範囲のファイルリストを取得
        // --------------------------------
        var movietime = 0.0
        // Hits are collected in playlist order; movietime holds the current child's start offset.
        val urls = arrayListOf<UrlInfo>()

        // Both branches use the same test and differ only in which child collection is walked, so
        // the order of that collection sets each child's offsets.
        if(VideoPlayer_Content.useHashSet) {
            for ((url, childUrlInfo) in segmentedPlaylist.m_childPlayList2) {

                val nextTotalTime = movietime + childUrlInfo.m_movietime
                var isHit = false
                // A child hits when its start or end offset falls inside [m_startTime, m_endTime],
                // or when it holds m_startTime (a window inside one child); an m_endTime of 0.0
                // means no upper bound. Example: start 10, end 20, child spanning 8 to 12 hits
                // because its end 12 is in range.
                if ( (dlParam.m_startTime <= movietime && (movietime <= dlParam.m_endTime || dlParam.m_endTime == 0.0)) || (dlParam.m_startTime <= nextTotalTime && (nextTotalTime <= dlParam.m_endTime || dlParam.m_endTime == 0.0 )) || (movietime <= dlParam.m_startTime && dlParam.m_startTime <= nextTotalTime) ) {
                    isHit = true
                }

                if (isHit) {
                    if (childUrlInfo.m_fileType.isSegment()){
                        urls.add(childUrlInfo)
                    }
                }

                // The offset advances for every child, hit or not, and for non-segment children
                // too, so later offsets stay correct.
                movietime = nextTotalTime
            }
        }else{
            for (childUrlInfo in segmentedPlaylist.m_childPlayList) {

                val nextTotalTime = movietime + childUrlInfo.m_movietime
                var isHit = false
                if ( (dlParam.m_startTime <= movietime && (movietime <= dlParam.m_endTime || dlParam.m_endTime == 0.0)) || (dlParam.m_startTime <= nextTotalTime && (nextTotalTime <= dlParam.m_endTime || dlParam.m_endTime == 0.0 )) || (movietime <= dlParam.m_startTime && dlParam.m_startTime <= nextTotalTime) ) {
                    isHit = true
                }

                if (isHit) {
                    if (childUrlInfo.m_fileType.isSegment()){
                        urls.add(childUrlInfo)
                    }
                }

                movietime = nextTotalTime
            }
        }

        // 対象なければtrue
        if(urls.size <= 0){
            // A window that covers no segment counts as a successful preload.
            ret = true
            return true // なければ正常終了とする
        }

        // --------------------------------
        // chunkに対する処理
        // --------------------------------
        // ファイルをダウンロードする
        val subDownloadParam = dlParam
        val deffereds = urls.map { url ->
            val param = subDownloadParam.clone()
            param.m_urlInfo = url
            // The window is cleared because the range was already applied when choosing children.
            param.m_startTime = 0.0
            param.m_endTime = 0.0
            m_downloadWorker.download(param)
        }

        // The map starts every download before anything is awaited, so they run concurrently; if
        // any deferred throws, awaitAll rethrows and the catch turns it into false.
        val results = deffereds.awaitAll()

        // ダウンロードの成否をチェックする
        for (result in results) {
            // The first result that is not Success ends the call with false, and ret stays false
            // for the log.
            if (result.state != UrlInfo.Response.Success) {
                return false
            }
        }

        ret = true
        return true
    } catch (e: Exception) {
        Log.e(logHeader, "Exception : ${e}")
    } finally {
        Log.d(logHeader, "end return [${ret}]")
    }
    return false
}
