/*
 * Runs one queued preload request and then advances the shared preload queue. loadItem reads the
 * request map, picks a signature and URL info, and downloads. For HLS it fetches every playlist,
 * then segments covering six seconds from the start time; for anything else it fetches a single
 * segment. run always ends in dispatch, which works under the service's queue mutex. dispatch
 * removes the item, answers the handler's callback once no queued item shares that handler, and
 * starts waiting items until the running count reaches preloadLimit.
 */
package com.norrelix.plugin.fileservice

import android.util.Log
import com.norrelix.plugin.videoplayer.Common_Utils
import com.norrelix.plugin.videoplayer.VideoPlayer_Content.ErrorCode
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.withLock

internal class PreloadItemLoad (private val queueItem: FileService.PreloadQueueItem, private val headerString: String, private val service: FileService) {
    suspend fun run() {
        var isSuccess = false
        try {
            isSuccess = loadItem()
        } catch (ret: Exception) {
            Log.e(headerString, "Exception : " + ret)
        } finally {
            // Only failure is written to the shared handler, so one failed item makes its whole
            // group report an error. The finally block lets the queue advance even after an
            // exception.
            if(!isSuccess) {
                queueItem.handler.result = false
            }
            dispatch()
        }
    }
    private suspend fun loadItem():Boolean {
        val elm = queueItem.elm
        if (elm["video_m3u8"] == null || elm["time_sec"] == null) {
            Log.e(headerString, "パラメータが不足しています")
            return false
        }
        var videoM3U8 = elm["video_m3u8"].toString()
        // A non-numeric time_sec throws here; run catches it and treats it as a failure. A
        // negative start time is clamped to 0.
        var videoTime = elm["time_sec"].toString().toDouble()
        if (videoTime < 0.0) {
            videoTime = 0.0
        }

        var isPlaylistOf = false
        var isCheckPlaylistType = false
        // isLive takes precedence, and isCheckPlaylistType is read only when isLive is absent.
        if (elm["isLive"] != null) {
            isPlaylistOf = Common_Utils.toBoolean(elm["isLive"].toString())
        } else if (elm["isCheckPlaylistType"] != null) {
            isCheckPlaylistType = Common_Utils.toBoolean(elm["isCheckPlaylistType"].toString())
        }

        var cloudFrontSignature: SignatureInfo? = queueItem.cloudFrontSignature
        // A signature built from the request's own externalStorageToken replaces the queue item's
        // signature, but only when create_toObject returns non-null.
        val externalStorageToken = elm["externalStorageToken"] as? Map<*, *>
        if (externalStorageToken != null) {
            val sigunature = S3Sigunature.create_toObject(externalStorageToken)
            if (sigunature != null) {
                cloudFrontSignature = sigunature
            }
        }

        val urlInfo = service.addUrlInfo(videoM3U8, cloudFrontSignature)
        if (urlInfo == null) {
            Log.e(headerString, "UrlInfo取得失敗")
            return false
        } else if (isCheckPlaylistType) {
            val isTypeLiveOf = urlInfo.isLivePlaylist()
            // The playlist check can turn reload on but never off.
            if (isTypeLiveOf) {
                isPlaylistOf = true
            }
        }

        val param = DownloadWorker.DownloadParameter(urlInfo = urlInfo, reload = isPlaylistOf)
        val isSuccess = if(Common_Utils.isHLS(videoM3U8)) {
            //ダウンロードスケジュールのロード（hlsのみ
            if (service.downloadAllPlaylist(param).await()) {
                // The clone leaves param unchanged; for example, time_sec 30 gives a window of
                // 30.0 to 36.0 with reload off.
                val param1 = param.clone()
                param1.m_startTime = videoTime
                // 開始位置から6秒分を先読み
                param1.m_endTime = videoTime + 6.0
                param1.m_reload = false
                service.downloadPreloadSegment(param1).await()
            }else{
                false
            }
        } else {
            param.m_reload = false
            service.downloadSegment(param).await()
        }
        if(!isSuccess){
            Log.e(headerString, "ダウンロード失敗")
        }
        return isSuccess
    }
    private suspend fun dispatch() {
        service.preloadDispachQueueMutex.withLock {
            service.preloadQueueItems.remove(queueItem)
            //同じ処理を呼び出したプロセスの最後の一つなら呼び出し結果を返す
            if(service.preloadQueueItems.firstOrNull { queue -> queue.handler === queueItem.handler } == null){
                if (queueItem.handler.result) {
                    queueItem.handler.callbackInterface.onSuccess(ErrorCode.Success, "")
                } else {
                    //NWエラーならネットワークエラーとする
                    if (!Common_Utils.isReachabil()) {
                        queueItem.handler.callbackInterface.onError(ErrorCode.NetworkError, "ネットワークアクセスエラー")
                    } else {
                        queueItem.handler.callbackInterface.onError(ErrorCode.Internal, "一部先読み失敗")
                    }
                }
            }

            //実行中の要素数を数える
            var runTaskSize = 0
            for(queue in service.preloadQueueItems){
                if(queue.isRun){
                    runTaskSize += 1
                }
            }
            //処理数の上限以下ならキューに入っている次の要素を実行
            if(runTaskSize < service.preloadLimit){
                // Waiting items start in list order until the free slots are filled.
                for(queue in service.preloadQueueItems){
                    if(!queue.isRun){
                        queue.isRun = true
                        // Items launch asynchronously, so a newly started item's own dispatch
                        // waits for this mutex to be released.
                        invokePreloadItemLoad(headerString, service, queue)
                        runTaskSize += 1
                        //枠が埋まったので終了
                        if(runTaskSize >= service.preloadLimit){
                            break
                        }
                    }
                }
            }
        }
    }
}

//キューの要素を非同期で実行する
internal fun invokePreloadItemLoad(headerString: String, service: FileService, queueItem: FileService.PreloadQueueItem) {
    // Started in its own scope and not awaited: dispatch calls this while holding
    // preloadDispachQueueMutex, and the item's own dispatch takes that mutex again when it ends.
    CoroutineScope(Dispatchers.Default).launch {
        PreloadItemLoad(queueItem, headerString, service).run()
    }
}
