/*
 * Checks before playback whether content has to be fetched and, if so, starts a download at Fast
 * priority. Live movies return true at once. Otherwise the player's current url is recorded, and a
 * download starts when confirmDownloaded reports the time range missing, or when a live playlist
 * in AutoCheck or Live_LocalCache mode needs a reload. Playlist downloads are awaited and their
 * result is returned, while segment downloads are only started. Exceptions yield false, and other
 * throwables are rethrown.
 */
package com.norrelix.plugin.fileservice

import android.util.Log
import com.norrelix.plugin.videoplayer.Common_Utils
import com.norrelix.plugin.videoplayer.VideoPlayer

/**
 * Downloads the target files in advance unless they are already available
 */
internal suspend fun FileService.preloadCheckBody(
    urlInfo: UrlInfo,
    movieState: VideoPlayer.MovieState,
    playerID: String?,
    starttime : Double,
    endtime : Double
): Boolean {

    val headerString = Common_Utils.createLogHeader(FileService.s_ClassName, "preloadCheck")

    Log.d(headerString, "start - [${Thread.currentThread().name}] url[${urlInfo.m_url}]")

    try {
        // This stays true unless a playlist download is awaited, so a skipped or segment-only
        // download reports success.
        var result: Boolean = true

        // LiveVideoの場合は処理をスキップ
        if (movieState == VideoPlayer.MovieState.Live) {
            Log.d(headerString, "end [${result}]")
            return result
        }

        if (playerID != null) {
            setNowPlayUrlInfo(playerID, urlInfo)
        }
        val isOffline : Boolean = movieState == VideoPlayer.MovieState.Offline

        if (!confirmDownloaded(urlInfo, starttime, endtime) ||
            (((movieState == VideoPlayer.MovieState.AutoCheck) || (movieState == VideoPlayer.MovieState.Live_LocalCache)) && urlInfo.isLivePlaylist())) {
            // 対象のファイルがまだダウンロードされていないもの、Live再生の場合は削除されているものは取得する
            val downloadParameter = DownloadWorker.DownloadParameter(
                urlInfo = urlInfo,
                startTime = starttime,
                endTime = endtime,
                isOffline = isOffline,
                reload = (((movieState == VideoPlayer.MovieState.AutoCheck) || (movieState == VideoPlayer.MovieState.Live_LocalCache)) && urlInfo.isLivePlaylist()),
                priority = OperationItem.Priority.Fast)
            if (urlInfo.m_fileType == UrlInfo.FileType.PlayList) {
                result = downloadAllPlaylist(downloadParameter).await()
            } else {
                // The segment download is not awaited, so its outcome does not change the result.
                downloadSegment(downloadParameter)
            }
        }

        Log.d(headerString, "end [${result}]")
        return result

    } catch (e: Exception) {
        Log.e(headerString, "Exception : ${e}")
        Log.d(headerString, "end [${false}]")
        return false
    } catch (e: Throwable) {
        Log.d(headerString, "end [${false}]")
        throw e
    }
}
