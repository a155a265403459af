/*
 * Works out the total play time, in seconds, of an HLS playlist. It builds signing data from the
 * signature list, registers the URL as a UrlInfo, downloads every playlist level, and then reads
 * the duration stored on that UrlInfo. Each failed step returns (false, 0.0) early, and an
 * exception is logged and also yields (false, 0.0).
 */
package com.norrelix.plugin.fileservice

import android.util.Log
import com.norrelix.plugin.fileservice.DownloadWorker.DownloadParameter
import com.norrelix.plugin.videoplayer.Common_Utils

/**
 * @fun descript
 *        動画の再生時間を取得します。
 * @param
 *        url       : 親プレイリストのURL
 *        signature :
 * @return
 *        Boolean : false - 失敗 | true - 成功
 *        Double  : 動画時間（秒）
 */
suspend fun FileService.getMovieDuration(url: String, signature: List<Map<String, Any>>) : Pair<Boolean, Double> {
    val methodName = "getMovieDuration"
    var isSuccess = false
    var duration = 0.0
    val logHeader = Common_Utils.createLogHeader(FileService.s_ClassName, methodName)
    Log.d(logHeader, "start - [${Thread.currentThread().name}]")
    try {
        // HLSでなければ利用できない
        if (!Common_Utils.isHLS(url)) {
            Log.e(logHeader, "urlがHLSではありません")
            isSuccess = false
            return Pair(false, 0.0)
        }

        // 認証情報のCloudFrontSigunatureを作成する
        val cloudFrontAuthInfo = CloudFrontSigunature.create_toArray(signature)
        if (cloudFrontAuthInfo == null) {
            Log.e(logHeader, "認証情報の作成に失敗しました")
            isSuccess = false
            return Pair(false, 0.0)
        }

        // urlからUrlInfoを取得
        val urlInfo = addUrlInfo(url, cloudFrontAuthInfo as SignatureInfo)
        if (urlInfo == null) {
            Log.e(logHeader,"UrlInfoの作成に失敗しました")
            isSuccess = false
            return Pair(false, 0.0)
        }

        // --------------------------------
        // 上位urlをすべてダウンロード
        // --------------------------------
        val dlParam = DownloadParameter(urlInfo = urlInfo)
        // downloadAllPlaylist returns a deferred, and the duration is read only after this await
        // has reported success.
        isSuccess = this.downloadAllPlaylist(dlParam).await()
        if (!isSuccess) {
            Log.e(logHeader,"ダウンロードに失敗しました")
            isSuccess = false
            return Pair(false, 0.0)
        }

        // 動画時間を取得する
        val (hasDuration, movieDuration) = urlInfo.duration
        // If the download succeeded but no duration is present, isSuccess is already true from the
        // await and duration stays 0.0, so the caller gets (true, 0.0).
        if (hasDuration) {
            isSuccess = true
            duration = movieDuration
        }

    } catch (e: Exception) {
        Log.e(logHeader, "Exception : ${e}")
        isSuccess = false
    } finally {
        Log.d(logHeader, "end [${isSuccess}]")
    }
    return Pair(isSuccess, duration)
}
