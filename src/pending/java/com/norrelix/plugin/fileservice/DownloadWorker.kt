package com.norrelix.plugin.fileservice

import android.util.Log
import com.norrelix.plugin.videoplayer.Common_Utils
import java.io.File
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.coroutineScope

internal class DownloadWorker(val m_parentFileService: FileService) {

    suspend fun download(dlParam: DownloadParameter): StreamResult = coroutineScope {
        val functionName = "dw_download"
        var result = StreamResult(UrlInfo.Response.Failure)
        val logHeader = Common_Utils.createLogHeader(s_ClassName, functionName)
        val threadName = Thread.currentThread().name
        var urlInfo: UrlInfo
        val logURL = dlParam.m_urlInfo.m_url
        Log.d(logHeader,"start - [" + threadName + "] url [" + logURL + "]")
        try {
            urlInfo = dlParam.m_urlInfo
            Log.d(logHeader,"target url [" + urlInfo.m_url + "]")
            var downloadBlock = false
            var download = false
            var removeFile = false
            //********************************************************************************
//	check cancel
            //********************************************************************************
            if(dlParam.isCancel()){
                Log.d(logHeader,"cancel [" + urlInfo.m_url + "]")
                result
            } else {
                //********************************************************************************
//	Memory Download
//		1) storage save, playlist
//		2) hls, ts(no range)
//********************************************************************************
                if (dlParam.m_isStorageSave || urlInfo.m_fileType == UrlInfo.FileType.PlayList || Common_Utils.isHLS(urlInfo.m_FileName)) {
                    // Storage saves, playlists and HLS files are read as a whole, so they must
                    // wait for the complete download instead of streaming from a partial cache.
                    downloadBlock = true
                }
                if (Common_Utils.isTS(urlInfo.m_FileName)) {
                    // A TS request without a byte range needs the whole file; a ranged TS request
                    // can still stream from the partial cache.
                    if (!dlParam.isRange()) {
                        downloadBlock = true
                    }
                }
//********************************************************************************
//	non lock
//********************************************************************************
                if ((urlInfo.m_status == UrlInfo.Status.Downloading || urlInfo.m_status == UrlInfo.Status.Wait)
                    && dlParam.m_needStream && !downloadBlock) {
                    // Another worker already owns this download, so the stream is served from the
                    // cache it is filling without taking the mutex. This path is never taken for
                    // block downloads, which need the whole file.
                    Log.d(logHeader,"skip download non lock [" + urlInfo.m_url + "]")
                    result = urlInfo.downloadCache(
                        dlParam.m_min,
                        dlParam.m_max,
                        dlParam.m_streamErrorHandler
                    ).await()
                } else {
                    // From here the status is read and changed under the url's mutex. Each branch
                    // below unlocks it before the next await, so other callers are not held for
                    // the length of a download.
                    urlInfo.lockMutex()
                    when (urlInfo.m_status) {
                        UrlInfo.Status.Idle, UrlInfo.Status.Failure -> {
                            Log.d(logHeader,"idle download [" + urlInfo.m_url + "]")
                            // Idle and Failure both start a fresh download; an earlier failure is
                            // retried here rather than returned.
                            download = true
                        }

                        UrlInfo.Status.Downloading, UrlInfo.Status.Wait -> {
                            Log.d(logHeader,"waiting download [" + urlInfo.m_url + "]")
                            // waiting for the current download
                            if (urlInfo.waitDownloading() == UrlInfo.Response.Failure) {
                                Log.e(logHeader, "error downloadwork")
                                download = true
                            }
                        }

                        UrlInfo.Status.Finish -> {
                            // Check that the file exists
                            if (!urlInfo.isFileExist()) {
                                Log.d(logHeader,"missing file [" + urlInfo.m_url + "]")
                                urlInfo.setStatus(UrlInfo.Status.Failure)
                                // A missing file is removed first only when a reload was
                                // requested; otherwise an existing copy found later in the service
                                // can be reused.
                                removeFile = dlParam.m_reload
                                download = true
                            } else {
                                if (dlParam.m_reload) {
                                    // Only a reload whose time check passes starts a new download,
                                    // and the old file is then removed; a reload that is not yet
                                    // due keeps the finished file.
                                    if (urlInfo.reloadTimeCheck() == true) {
                                        Log.d(logHeader,"reload file [" + urlInfo.m_url + "]")
                                        download = true
                                        removeFile = true
                                        urlInfo.setStatus(UrlInfo.Status.Idle)
                                    } else {
                                        Log.d(logHeader,"no reload file [" + urlInfo.m_url + "]")
                                    }
                                } else if (!urlInfo.isFileExist()) {
                                    Log.d(logHeader,"missing file [" + urlInfo.m_url + "]")
                                    urlInfo.setStatus(UrlInfo.Status.Failure)
                                    download = true
                                } else {
                                    Log.d(logHeader,"finished download [" + urlInfo.m_url + "]")
                                }
                            }
                        }
                    }

                    //********************************************************************************
//	check cancel
                    //********************************************************************************
                    if (dlParam.isCancel()) {
                        // The mutex was taken above and must be released on every early return, or
                        // later callers for this url would block on it.
                        urlInfo.unlockMutex()
                        Log.d(logHeader,"cancel [" + urlInfo.m_url + "]")
                        return@coroutineScope result
                    }

                    //********************************************************************************
//	Storage Save
//********************************************************************************
                    var storagePath = ""
                    // Saved files go under the storage dir, in a subfolder named by the playlist
                    // id when there is one, else directly in the storage dir.
                    if (dlParam.m_isStorageSave) {
                        var subfolder = ""
                        dlParam.m_play_list_id?.let {
                            subfolder = it
                        }
                        val storageFolder =
                            File(m_parentFileService.m_storageDir, subfolder)
                        storagePath = storageFolder.path
                        Common_Utils.createDir(storagePath)
                        // A storage save needs a full copy, so a partial cache forces a fresh
                        // download into the storage folder.
                        if (urlInfo.isFullCache() == false) {
                            urlInfo.setStatus(UrlInfo.Status.Idle)
                            download = true
                            removeFile = true
                        }
                    }

                    var downloadResult: StreamResult? = null
                    if (download) {
                        // the file is already saved, no download needed
                        var existFile = false
                        // Check that the file already exists
                        if (!removeFile) {
                            // A file already present in the service is adopted instead of
                            // downloading again, unless the old file is being replaced.
                            val saveFilePath = m_parentFileService.fileExists(urlInfo.fileName)
                            if (saveFilePath != null) {
                                urlInfo.setStatus(UrlInfo.Status.Downloading, saveFilePath)
                                urlInfo.setExistFile()
                                // The mutex is released before the buffer load and TS analysis, so
                                // that slow work does not block other callers.
                                urlInfo.unlockMutex()
                                Log.d(logHeader,"check after - [" + threadName + "] url [" + logURL + "]")
                                Log.d(logHeader,"check download finish - exist file [" + saveFilePath + "] [" + threadName + "] url [" + logURL + "]")

                                //********************************************************************************
//	To ByteBuffer
//********************************************************************************
                                if (FileService_Content.isUseBuffer) {
                                    urlInfo.fileToByteBuffer()
                                }

                                //********************************************************************************
                                // MPEG TS Analysis
//********************************************************************************
                                if (urlInfo.m_fileType != UrlInfo.FileType.PlayList) {
                                    urlInfo.setStatus(UrlInfo.Status.Finish)
                                    urlInfo.analysisMpeg2Ts()
                                }
                                existFile = true
                            }
                        }

                        if (!existFile) {
                            // In offline mode there is no network to fall back on, so a missing
                            // file ends the request with the failure result.
                            if (dlParam.m_isOffline) {
                                Log.e(logHeader, "error \u30aa\u30d5\u30e9\u30a4\u30f3\u30e2\u30fc\u30c9\u3067\u30d5\u30a1\u30a4\u30eb\u304c\u5b58\u5728\u3057\u306a\u3044")
                                urlInfo.unlockMutex()
                                return@coroutineScope result
                            }
                            if (!dlParam.m_isStorageSave) {
                                urlInfo.setStatus(
                                    UrlInfo.Status.Wait,
                                    File(m_parentFileService.m_cacheDir, urlInfo.fileName).path
                                )
                            } else {
                                val oldFilePath = urlInfo.m_filePath
                                urlInfo.setStatus(UrlInfo.Status.Wait, File(storagePath, urlInfo.fileName).path)
                                // When moving to storage, a previous copy left in the cache dir is
                                // deleted so the file does not exist twice; files outside the
                                // cache dir are kept.
                                if (oldFilePath != null && m_parentFileService.isCacheDirPath(oldFilePath)) {
                                    Log.d(logHeader,"delete old file [" + oldFilePath + "]")
                                    FileService.deleteFile(oldFilePath)
                                }
                            }
                            // The status is Wait with its target path before the unlock, so
                            // concurrent callers take the Downloading/Wait path and wait on this
                            // download rather than starting their own.
                            urlInfo.unlockMutex()
                            Log.d(logHeader,"check after - [" + threadName + "] url [" + logURL + "]")
                            urlInfo.setCancelToken(dlParam.m_cancelToken)
                            Log.d(logHeader,"download queue start Download [" + urlInfo.fileName + "]")
                            val deferred = CompletableDeferred<StreamResult>()
                            // The queue runs the download and completes the deferred; the result
                            // may carry a pipe stream when data was streamed while downloading.
                            m_queue.push(
                                OperationItem(
                                    urlInfo,
                                    deferred,
                                    dlParam.m_priority,
                                    dlParam.m_needStream,
                                    dlParam.m_streamErrorHandler,
                                    downloadBlock,
                                    dlParam.m_min,
                                    dlParam.m_max
                                )
                            )
                            val queueResult = deferred.await()
                            downloadResult = queueResult
                            Log.d(logHeader,"check download finish - [" + threadName + "] url [" + logURL + "]")
                            Log.d(logHeader,"download queue finish Download [" + queueResult.state + " / " + (if (queueResult.stream != null) "pipe" else "not pipe") + urlInfo.fileName + "]")
                            // Any non-success queue result returns the Failure result set at the
                            // start.
                            if (queueResult.state != UrlInfo.Response.Success) {
                                return@coroutineScope result
                            }
                        }

                        //********************************************************************************
// m3u8 Analysis
//********************************************************************************
                        if (urlInfo.m_fileType == UrlInfo.FileType.PlayList) {
                            val parsePlaylist = parsePlaylist(
                                urlInfo,
                                dlParam.m_startTime,
                                dlParam.m_endTime,
                                dlParam.m_isOffline,
                                removeFile
                            )
                            val ret = parsePlaylist.await()
                            if (!ret) {
                                Log.e(logHeader, "error parsePlaylist")
                                return@coroutineScope result
                            } else {
                                urlInfo.setStatus(UrlInfo.Status.Finish)
                            }
                        }
                    } else {
                        // No download was needed; the mutex is released before any further work.
                        urlInfo.unlockMutex()
                        // playlist with a time range
                        if (urlInfo.m_fileType == UrlInfo.FileType.PlayList
                            && (dlParam.m_startTime > 0.0 || dlParam.m_endTime > 0.0)) {
                            val parsePlaylist = parsePlaylist(
                                urlInfo,
                                dlParam.m_startTime,
                                dlParam.m_endTime,
                                false,
                                false
                            )
                            val ret = parsePlaylist.await()
                            if (!ret) {
                                Log.e(logHeader, "error parsePlaylist")
                                return@coroutineScope result
                            }
                        }
                    }
                    //********************************************************************************
//	file duplicate
//********************************************************************************
                    if (dlParam.m_isStorageSave) {
                        val fileDuplicatePath = File(storagePath, urlInfo.fileName).path
                        val ret = urlInfo.duplicateFile(fileDuplicatePath)
                        if (!ret) {
                            Log.e(logHeader, "error duplicateFile")
                            return@coroutineScope result
                        }
                    }
//********************************************************************************
// return data
//********************************************************************************
                    if (dlParam.m_needStream) {
                        val pipeStream = downloadResult?.stream
                        // A pipe from the queued download is returned first, so the caller reads
                        // the data as it arrives.
                        if (pipeStream != null) {
                            result = StreamResult(
                                UrlInfo.Response.Success,
                                pipeStream,
                                urlInfo.m_contentLength
                            )
                        } else if (!dlParam.isRange() && urlInfo.isFullCache() || downloadBlock) {
                            val stream = urlInfo.getStream(dlParam.m_startTime, dlParam.m_endTime)
                            val streamData = stream.first
                            if (streamData != null) {
                                result = StreamResult(
                                    UrlInfo.Response.Success,
                                    streamData,
                                    stream.second
                                )
                            } else {
                                result = StreamResult(UrlInfo.Response.Failure)
                            }
                        } else {
                            result = urlInfo.downloadCache(
                                dlParam.m_min,
                                dlParam.m_max,
                                dlParam.m_streamErrorHandler
                            ).await()
                        }
                    } else {
                        // Callers that need no stream only get Success once the file is in place.
                        result = StreamResult(UrlInfo.Response.Success)
                    }
                }
            }
        } catch (e: Exception) {
            Log.e(logHeader, "Exception - [" + threadName + "] url [" + logURL + "]: " + e)
        } finally {
            Log.d(logHeader,"end - [" + threadName + "] url [" + logURL + "]: [" + result.state + "]")
        }
        result;
    }
}
