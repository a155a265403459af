/*
 * Manages downloads of media and playlist files, each described by a UrlInfo. It keeps a registry
 * of UrlInfo entries grouped by URL directory and file type, and a list of SignatureInfo objects
 * that entries share. getUrlInfo looks up or creates these entries. download runs downloadTask on
 * the default dispatcher. downloadTask locks the entry's mutex and uses its status to decide
 * whether to fetch; a fetch is pushed onto an OperationQueueEx, and the task awaits its
 * CompletableDeferred. It then parses playlists, copies files for storage saves, and builds the
 * StreamResult. resetUrlInfo clears the playlist parse flags so that later parsing starts over.
 */
package com.norrelix.plugin.fileservice

import android.util.Log
import com.norrelix.plugin.fileservice.FileService_Content.Companion.isOldFileName
import com.norrelix.plugin.videoplayer.Common_Utils.Companion.checkMovieType_as_FileName
import com.norrelix.plugin.videoplayer.Common_Utils.Companion.createLogHeader
import com.norrelix.plugin.videoplayer.Common_Utils.Companion.getUrlDirectory
import com.norrelix.plugin.videoplayer.Common_Utils.Companion.getUrlFileName
import com.norrelix.plugin.videoplayer.Common_Utils.Companion.urlEncode
import com.norrelix.plugin.videoplayer.VideoPlayer_Content.Companion.useHashSet
import java.net.URL
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.sync.Mutex
import com.norrelix.plugin.videoplayer.Common_Utils
import java.io.File
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.coroutineScope

/**
 * Each instance owns its own registry, signature list and download queue, so entries found through
 * one worker are not visible to another.
 */
class DownloadWorker(_fileService: FileService) {

    companion object {
        /**
         * Fully qualified class name, passed to createLogHeader as the prefix of every log tag in
         * this class.
         */
        val s_ClassName = DownloadWorker::class.java.name
    }

    /**
     * A mutable flag that can be shared. downloadTask checks it before and after taking the
     * UrlInfo lock, and hands it to the UrlInfo before queueing, so setting cancel to true can
     * stop work at several points.
     */
    class CancelToken {

        var cancel = false

        fun isCancel(): Boolean {
            return cancel
        }
    }


    /**
     * this DownloadParameter holds the download settings.
     * after clause :
     *      If startTime is minus, startTime is changed to 0.0
     *      If endTime is minus, endTime is changed to 0.0
     *
     */
    class DownloadParameter (
            _url: String? = null,
            _signature: SignatureInfo? = null,
            urlInfo: UrlInfo,
            startTime: Double = 0.0,
            endTime: Double = 0.0,
            _isStorageSave: Boolean = false,
            _play_list_id: String? = null,
            _cancelToken: CancelToken? = null,
            isOffline: Boolean = false,
            reload: Boolean = false,
            _min : Long? = null,
            _max : Long? = null,
            priority: OperationItem.Priority = OperationItem.Priority.Normal,
            _needStream : Boolean = false,
            _streamErrorHandler : (() -> Unit)? = null
            )
    {
        /**
         * The download target is read from m_urlInfo, not from this string; downloadTask never
         * reads m_url.
         */
        var m_url: String? = _url
        var m_signature: SignatureInfo? = _signature
        var m_urlInfo: UrlInfo = urlInfo
        var m_startTime : Double = startTime
        var m_endTime : Double = endTime
        var m_isStorageSave: Boolean = _isStorageSave
        var m_play_list_id: String? = _play_list_id
        /**
         * Shared by reference. clone() passes the same token, so cancelling it cancels the
         * original and every clone.
         */
        val m_cancelToken: CancelToken? = _cancelToken
        var m_isOffline: Boolean = isOffline
        var m_reload: Boolean = reload
        /**
         * m_min and m_max are bounds passed to downloadCache and OperationItem. If either is
         * non-null, isRange() is true. That stops TS files from being forced into blocking
         * download and sends the stream path to downloadCache.
         */
        val m_min : Long? = _min
        val m_max : Long? = _max
        val m_priority: OperationItem.Priority = priority
        /**
         * When false, downloadTask returns Success with no stream once the file is ready. When
         * true, it returns a pipe, a time-cut stream or a cached range.
         */
        val m_needStream : Boolean = _needStream
        /**
         * Passed unchanged to downloadCache and the queued OperationItem, and called there on
         * stream errors.
         */
        val m_streamErrorHandler : (() -> Unit)? = _streamErrorHandler

        init
        {
            // Negative times are clamped, so -2.5 becomes 0.0. downloadTask reparses an already
            // finished playlist only when a time is above 0.0 (or a stream is needed), so clamped
            // values count as no time range.
            if ( m_startTime < 0.0)
            {
                m_startTime = 0.0
            }
            if ( m_endTime < 0.0)
            {
                m_endTime = 0.0
            }
        }

        /**
         *
         *
         * @return If m_min or m_max is present, true, else false.
         */
        fun isRange() : Boolean
        {
            // An open range also counts. For example, m_min = 0 with m_max = null returns true.
            return (m_min != null || m_max != null)
        }

        fun isCancel() : Boolean
        {
            // A parameter with no token can never be cancelled.
            return if (m_cancelToken != null) { m_cancelToken.isCancel() } else { false }
        }

        fun clone() : DownloadParameter
        {
            // Shallow copy: the UrlInfo, signature, token and handler are shared with the
            // original. The times were already clamped, so init leaves them unchanged.
            return DownloadParameter(m_url, m_signature, m_urlInfo,
                    m_startTime, m_endTime, m_isStorageSave,
                    m_play_list_id, m_cancelToken, m_isOffline,
                    m_reload, m_min, m_max, m_priority, m_needStream, m_streamErrorHandler
                    )
        }

    }

    class PlaylistParseCollection (
                _startLineNum : Int,
                _endLineNum : Int,
                _changeLineNum : Int,
                _changeLineString : String,
                _baseUrl : String,
                _fullUrl : String,
                _time : Double,
                _programDateTime : String?,
                _tagType : UrlInfo.PlayListTagType,
                _fileType : UrlInfo.FileType
            )
    {
        /**
         * Only the start and end line numbers are var. All other fields are fixed at construction.
         */
        var m_startLineNum : Int = _startLineNum
        var m_EndLineNum : Int = _endLineNum
        val m_changeLineNum : Int = _changeLineNum
        val m_changeLineString : String = _changeLineString
        val m_defaultUrl : String = _baseUrl
        val m_fullUrl : String = _fullUrl
        val m_time : Double = _time
        val m_programDateTime : String? = _programDateTime
        val m_tagType : UrlInfo.PlayListTagType = _tagType
        val m_fileType : UrlInfo.FileType = _fileType
    }

    /**
     * Keyed by the directory that getUrlDirectory returns. Each UrlInfoSearchItem holds, per file
     * type, either a map keyed by file name (m_mapUrlInfo2, used when useHashSet is set) or a list
     * kept sorted by fileName so it can be binary-searched (m_mapUrlInfo, used otherwise).
     */
    var m_listSearchItem: ConcurrentHashMap<String, UrlInfoSearchItem> = ConcurrentHashMap()
    var m_listSignature: MutableList<SignatureInfo> = mutableListOf()
    /**
     * downloadTask pushes one OperationItem per actual fetch and then awaits the item's deferred.
     * The queue must complete that deferred, or the task never resumes.
     */
    var m_queue = OperationQueueEx("DownloadQueue", 3)
    /**
     * Supplies the storage and cache directories, the check for an already saved file, and the
     * test for whether a path is in the cache directory.
     */
    var m_parentFileService =_fileService

    val m_mutexUrlInfo = Mutex()

    /**
     * UrlInfoに登録されたplaylistの解析状態をリセットする
     *
     */
    fun resetUrlInfo(
    )
    {
        // Only the hash-map collections (m_mapUrlInfo2) are walked here. Entries held in the
        // sorted lists keep their parse state.
        val logHeader = createLogHeader(s_ClassName, "resetUrlInfo")

        Log.d(logHeader, "start - [" + Thread.currentThread().getName() + "]")

        try
        {
            // Covers every directory and file type. Any exception is logged and swallowed, so a
            // partial reset returns normally.
            for (searchItem in m_listSearchItem)
            {
                for (childLists in searchItem.value.m_mapUrlInfo2)
                {

                    for (urlInfo in childLists.value)
                    {
                        urlInfo.value.m_parsePlaylist = false   // parse状態なし
                        urlInfo.value.m_lastChilePlaylistCount = 0  // 子playlist数をリセット
                    }
                }
            }

        }
        catch (throwable: Exception) {
            Log.e(logHeader, "Exception : $throwable")
        } finally {
            Log.d(logHeader, "end")
        }

    }

    /**
     *
     * This use to UrlInfo
     *
     */
    @Synchronized
    fun getUrlInfo(url: String, signature: SignatureInfo?,
                   isInsert: Boolean = true, isSignatureCheck: Boolean = false,
                   isFileName : Boolean = false, isOldType : Boolean = false,
                   noLog : Boolean = false
                   ): UrlInfo? {

        // Resolves a url, or a bare file name when isFileName is set, to its UrlInfo. It
        // optionally attaches a shared signature, and inserts a new entry when none exists and
        // isInsert is true. It is @Synchronized, so the find-then-insert steps cannot interleave
        // between threads on the same worker.
        val logHeader = createLogHeader(s_ClassName, "getUrlInfo")
        if (noLog == false) {

            Log.d(logHeader, "start - [" + Thread.currentThread().getName() + "] - url[" + url + "]")
        }

        var urlInfo: UrlInfo? = null

        try {

            val directory: String
            var FileName: String = url
            var urlList0 = ConcurrentHashMap<String, UrlInfo>()
            var urlList2 = mutableListOf<UrlInfo>()
            var nIndex = 0

            // A bare file name has no directory, so the lookup below scans every directory instead
            // of keying on one.
            if (isFileName)
            {
                directory = ""
            }
            else
            {
                directory = getUrlDirectory(URL(url))

            }
            // With the global isOldFileName or the isOldType argument, the key comes from
            // getUrlFileName(url). Otherwise it comes from urlEncode of the whole url. The same
            // url can therefore be stored under two different keys, depending on the mode.
            if (isOldFileName or isOldType)
            {
                if (isFileName == false)
                {
                    FileName = getUrlFileName(url)
                }
            }
            else
            {
                if (isFileName == false)
                {
                    FileName = urlEncode(url)
                }
            }

            // The type derived from the key selects which per-type collection is searched and
            // which one receives an insertion.
            val fileType = checkMovieType_as_FileName(FileName)
            if (isFileName)
            {
                for (searchItem in m_listSearchItem)
                {
                    // The first directory with a match wins. Later directories are skipped once
                    // urlInfo is set.
                    if (urlInfo == null)
                    {
                        if (useHashSet)
                        {
                            // The !! throws if the search item has no collection for this file
                            // type. The outer catch then logs it and the method returns null.
                            urlList0 = searchItem.value.m_mapUrlInfo2.get(fileType)!!
                            urlInfo = urlList0.get(FileName)
                        }
                        else
                        {
                            urlList2 = searchItem.value.m_mapUrlInfo.get(fileType)!!
                            // The list must be sorted by fileName. binarySearch returns the match
                            // index or -(insertionPoint) - 1.
                            nIndex = urlList2.binarySearch(0, urlList2.size, { a -> compareValues(a.fileName, FileName) })
                            if ( nIndex >= 0)
                            {
                                urlInfo =  urlList2.get(nIndex)
                            }
                            else
                            {
                                // Turns a miss into its insertion point. For example, -3 becomes
                                // 2.
                                nIndex = nIndex.unaryMinus() - 1
                            }
                        }
                    }
                }
                if (urlInfo == null)
                {
                    // A lookup by file name never creates an entry, whatever isInsert says.
                    return null
                }
            }
            else
            {
                var searchItem = this.m_listSearchItem.get(directory)

                // putIfAbsent keeps whichever item got into the map first. If another caller raced
                // in, its item is used and the new one is dropped.
                if (searchItem == null) {
                    searchItem = UrlInfoSearchItem()
                    val temp = this.m_listSearchItem.putIfAbsent(directory, searchItem)
                    searchItem = if (temp == null) {
                        searchItem
                    } else {
                        temp
                    }
                }

                if (useHashSet)
                {
                    urlList0 = searchItem?.m_mapUrlInfo2!!.get(fileType)!!
                    urlInfo = urlList0.get(FileName)
                }
                else
                {
                    urlList2 = searchItem?.m_mapUrlInfo!!.get(fileType)!!
                    nIndex = urlList2.binarySearch(0, urlList2.size, { a -> compareValues(a.fileName, FileName) })
                    if ( nIndex >= 0)
                    {
                        urlInfo =  urlList2.get(nIndex)
                    }
                    else
                    {
                        // Keys ["a","c"] searched for "b" give -2, so nIndex becomes 1, and the
                        // insert below places "b" between them, keeping the list sorted.
                        nIndex = nIndex.unaryMinus() - 1
                    }
                }

            }

            var sigunature: SignatureInfo? = signature

            // Signature handling runs only when isSignatureCheck is set. Otherwise the caller's
            // object is stored as given on new entries, and existing entries are left untouched.
            if (isSignatureCheck) {
                if (urlInfo == null) {

                    if (signature != null) {
                        // Reuses an identical or conforming registered signature. Otherwise it
                        // registers a duplicate, so later entries share one instance.
                        sigunature = this.getSignatureInfo(signature, noLog)
                        if (sigunature == null) {
                            sigunature = signature.duplicate()
                            this.addSignatureInfo(sigunature)
                        }
                    }
                } else {
                    // An existing entry that has no signature gets the shared one. The signature
                    // is then pushed down to its child playlists, if it has any.
                    if (signature != null && urlInfo.m_signature == null) {
                        sigunature = this.getSignatureInfo(signature, noLog)
                        if (sigunature == null) {
                            sigunature = signature.duplicate()
                            this.addSignatureInfo(sigunature)
                        }
                        urlInfo.m_signature = sigunature

                        if (useHashSet)
                        {
                            // The !! throws if the child collection is null. The outer catch then
                            // logs it and the method returns the entry found so far.
                            if (urlInfo.m_childPlayList2?.size!! > 0) {
                                getUrlInfoResetSignature(sigunature, urlInfo)
                            }
                        }
                        else
                        {
                            if (urlInfo.m_childPlayList?.size!! > 0) {
                                getUrlInfoResetSignature(sigunature, urlInfo)
                            }
                        }
                    }
                }
            }


            // Reached only from the directory branch, because a failed file-name lookup already
            // returned. The new UrlInfo goes into the per-type map under its key, or into the list
            // at nIndex.
            if (urlInfo == null && isInsert) {
                urlInfo = UrlInfo(URL(url), sigunature, isOldType)

                if (useHashSet)
                {
                    urlList0?.put(FileName, urlInfo)
                }
                else
                {
                    urlList2?.add(nIndex, urlInfo)
                }

            }

            return urlInfo
        } catch (throwable: Exception) {
            // Covers a malformed url in URL(url) and the !! failures above. The method then
            // returns urlInfo as it stood, usually null.
            Log.e(logHeader, "Exception : $throwable")
        } finally {
            if (noLog == false) {
                Log.d(logHeader, "end [" + url + "]")
            }
        }
        return urlInfo
    }

    /**
     * Recursive function to set the SignatureInfo for generating the signature to childPlayList of UrlInfo.
     *
     * @param signature
     * @param urlInfo
     */
    private fun getUrlInfoResetSignature(signature: SignatureInfo?, urlInfo: UrlInfo)
    {

        // Walks the child tree depth-first, giving every descendant the same signature instance. A
        // child with no children of its own still gets the signature; only the recursion is
        // skipped.
        if (useHashSet)
        {
            for (childPlayList in urlInfo!!.m_childPlayList2)
            {
                childPlayList.value.m_signature = signature
                // In hash-set mode a child is only descended into when its m_childPlayList2
                // collection is non-empty.
                if (childPlayList.value.m_childPlayList2.size > 0) {

                    getUrlInfoResetSignature(signature, childPlayList.value)
                }
            }
        }
        else
        {
            // List mode works the same way over m_childPlayList.
            for (childPlayList in urlInfo!!.m_childPlayList)
            {
                childPlayList.m_signature = signature
                if (childPlayList.m_childPlayList.size > 0) {

                    getUrlInfoResetSignature(signature, childPlayList)
                }
            }
        }
    }

    /**
     * This use to SignatureInfo
     * same object, or same Type and conforming.
     *
     * @param signature
     * @return same object or conforming signature of same type
     */
    fun getSignatureInfo(signature: SignatureInfo,
                         noLog : Boolean = false) : SignatureInfo? {
        // Two passes over the registered list. The first looks for the same instance. The second
        // looks for an entry with equal typeName whose checkConform accepts the given signature.
        // The first match in list order is returned.
        val logHeader = createLogHeader(s_ClassName, "getSignatureInfo")
        if (noLog == false) {
            Log.d(logHeader, "start - [" + Thread.currentThread().getName() + "]")
        }

        try {

            // 同じインタンスか
            for (signatureInfo in this.m_listSignature) {
                if (signature === signatureInfo) {
                    return signatureInfo
                }
            }

            val signatureItem = signature.typeName
            // 同じタイプで適合するもの
            for (signatureInfo in this.m_listSignature) {
                if (signatureItem == signatureInfo.typeName) {
                    if (signatureInfo.checkConform(signature)) {
                        return signatureInfo
                    }
                }
            }
        } catch (throwable: Exception) {
            // An exception makes the result null. getUrlInfo reads that as not found and registers
            // a duplicate.
            Log.e(logHeader, "Exception : $throwable")
            return null
        } finally {
            if (noLog == false) {
                Log.d(logHeader, "end")
            }
        }
        return null
    }

    /**
     * @param signature
     */
    fun addSignatureInfo(signature: SignatureInfo) {
        // There is no duplicate check. getUrlInfo calls this only after getSignatureInfo found no
        // match.
        this.m_listSignature.add(signature)
    }

    /**
     * for Kotlin Coroutine
     * download file
     *
     * @param dlParam
     * @return async
     */
    fun download(dlParam: DownloadParameter): Deferred<StreamResult> {
        // Each call creates a fresh CoroutineScope with no parent job, so cancelling the caller's
        // coroutine does not cancel the download. Stopping it takes the CancelToken. downloadTask
        // catches its own exceptions, so the Deferred normally completes with a StreamResult
        // rather than an exception.
        return CoroutineScope(Dispatchers.Default).async {
            downloadTask(dlParam)
        }
    }

    private suspend fun downloadTask(dlParam: DownloadParameter): StreamResult = coroutineScope {
        val functionName = "dw_download"
        // Starts as Failure. Every early return and every caught exception yields this value
        // unless a later step has replaced it.
        var result = StreamResult(UrlInfo.Response.Failure)
        val logHeader = Common_Utils.createLogHeader(s_ClassName, functionName)
        val threadName = Thread.currentThread().name
        var urlInfo: UrlInfo
        // Tracks whether this task currently holds the UrlInfo mutex, so the catch block unlocks
        // only a lock that is actually held.
        var mutexHeld = false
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
                    downloadBlock = true
                }
                if (Common_Utils.isTS(urlInfo.m_FileName)) {
                    if (!dlParam.isRange()) {
                        downloadBlock = true
                    }
                }
//********************************************************************************
//	non lock
//********************************************************************************
                if ((urlInfo.m_status == UrlInfo.Status.Downloading || urlInfo.m_status == UrlInfo.Status.Wait)
                    && dlParam.m_needStream && !downloadBlock) {
                    Log.d(logHeader,"skip download non lock [" + urlInfo.m_url + "]")
                    result = urlInfo.downloadCache(
                        dlParam.m_min,
                        dlParam.m_max,
                        dlParam.m_streamErrorHandler
                    ).await()
                } else {
                    // From here on, the status is checked and updated under the entry's mutex.
                    // Each exit path below must unlock it.
                    urlInfo.lockMutex()
                    mutexHeld = true
                    when (urlInfo.m_status) {
                        // Idle or Failure: start a fresh fetch. Downloading or Wait: wait for the
                        // running fetch and start a new one only if it failed. Finish: fetch again
                        // only if the file is gone or a timed reload is due.
                        UrlInfo.Status.Idle, UrlInfo.Status.Failure -> {
                            Log.d(logHeader,"idle download [" + urlInfo.m_url + "]")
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
                                // A vanished file is fetched again. It is removed first only when
                                // the caller asked for a reload.
                                removeFile = dlParam.m_reload
                                download = true
                            } else {
                                if (dlParam.m_reload) {
                                    // reloadTimeCheck decides whether the reload interval has
                                    // passed. If not, the finished file is used as it is.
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
                        urlInfo.unlockMutex()
                        mutexHeld = false
                        Log.d(logHeader,"cancel [" + urlInfo.m_url + "]")
                        return@coroutineScope result
                    }

                    //********************************************************************************
//	Storage Save
//********************************************************************************
                    var storagePath = ""
                    // Files are saved under the storage directory, in a subfolder named by the
                    // playlist id when one is given, or in the storage root otherwise.
                    if (dlParam.m_isStorageSave) {
                        var subfolder = ""
                        dlParam.m_play_list_id?.let {
                            subfolder = it
                        }
                        val storageFolder =
                            File(m_parentFileService.m_storageDir, subfolder)
                        storagePath = storageFolder.path
                        Common_Utils.createDir(storagePath)
                        // An entry that is not fully cached is fetched fresh into storage, and any
                        // existing file is not reused.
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
                            val saveFilePath = m_parentFileService.fileExists(urlInfo.fileName)
                            if (saveFilePath != null) {
                                urlInfo.setStatus(UrlInfo.Status.Downloading, saveFilePath)
                                urlInfo.setExistFile()
                                urlInfo.unlockMutex()
                                mutexHeld = false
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
                                    // Non-playlist files are marked Finish here. A playlist stays
                                    // Downloading until the m3u8 parse below sets Finish.
                                    urlInfo.setStatus(UrlInfo.Status.Finish)
                                    urlInfo.analysisMpeg2Ts()
                                }
                                existFile = true
                            }
                        }

                        if (!existFile) {
                            // An offline request cannot fetch, so a missing file ends in Failure
                            // while the lock is released.
                            if (dlParam.m_isOffline) {
                                Log.e(logHeader, "error \u30aa\u30d5\u30e9\u30a4\u30f3\u30e2\u30fc\u30c9\u3067\u30d5\u30a1\u30a4\u30eb\u304c\u5b58\u5728\u3057\u306a\u3044")
                                urlInfo.unlockMutex()
                                mutexHeld = false
                                return@coroutineScope result
                            }
                            // The destination is the cache directory for normal downloads, or the
                            // storage path for saves. In the save case, a previous copy in the
                            // cache directory is deleted.
                            if (!dlParam.m_isStorageSave) {
                                urlInfo.setStatus(
                                    UrlInfo.Status.Wait,
                                    File(m_parentFileService.m_cacheDir, urlInfo.fileName).path
                                )
                            } else {
                                val oldFilePath = urlInfo.m_filePath
                                urlInfo.setStatus(UrlInfo.Status.Wait, File(storagePath, urlInfo.fileName).path)
                                if (oldFilePath != null && m_parentFileService.isCacheDirPath(oldFilePath)) {
                                    Log.d(logHeader,"delete old file [" + oldFilePath + "]")
                                    FileService.deleteFile(oldFilePath)
                                }
                            }
                            // The lock is released before queueing, so other tasks see Wait and
                            // either read non-locked or wait in waitDownloading.
                            urlInfo.unlockMutex()
                            mutexHeld = false
                            Log.d(logHeader,"check after - [" + threadName + "] url [" + logURL + "]")
                            urlInfo.setCancelToken(dlParam.m_cancelToken)
                            Log.d(logHeader,"download queue start Download [" + urlInfo.fileName + "]")
                            val deferred = CompletableDeferred<StreamResult>()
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
                            // Any state other than Success from the queue returns Failure, and the
                            // playlist parse and file copy are skipped.
                            if (queueResult.state != UrlInfo.Response.Success) {
                                return@coroutineScope result
                            }
                        }

                        //********************************************************************************
// m3u8 Analysis
//********************************************************************************
                        if (urlInfo.m_fileType == UrlInfo.FileType.PlayList) {
                            // Passes removeFile as the reload flag, so a playlist that was fetched
                            // again is parsed as reloaded.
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
                        // No fetch was needed, so the lock is released at once.
                        urlInfo.unlockMutex()
                        mutexHeld = false
                        // playlist with a time range, or served without one (getStream needs its 0/0 copy)
                        if (urlInfo.m_fileType == UrlInfo.FileType.PlayList
                            && (dlParam.m_startTime > 0.0 || dlParam.m_endTime > 0.0 || dlParam.m_needStream)) {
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
                        // Copies the file into the storage folder. If the copy fails, the result
                        // is Failure even though the download succeeded.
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
                        result = StreamResult(UrlInfo.Response.Success)
                    }
                }
            }
        } catch (e: Exception) {
            // dlParam.m_urlInfo is the same object as urlInfo, which may not be assigned yet in
            // this block, so the lock is released through the parameter.
            if (mutexHeld) {
                dlParam.m_urlInfo.unlockMutex()
            }
            Log.e(logHeader, "Exception - [" + threadName + "] url [" + logURL + "]: " + e)
        } finally {
            Log.d(logHeader,"end - [" + threadName + "] url [" + logURL + "]: [" + result.state + "]")
        }
        // The value of the coroutineScope block, and so of the Deferred from download.
        result;
    }

    /**
     * プレイリストの解析を行う。
     *
     * @param urlInfo
     * @param starttime
     * @param endtime
     * @param isOffline
     * @param isReload
     * @return 解析結果
     */
    fun parsePlaylist(
        urlInfo: UrlInfo,
        starttime: Double = 0.0,
        endtime: Double = 0.0,
        isOffline: Boolean,
        isReload: Boolean
    ): Deferred<Boolean> {

        // Like download, this runs in its own parentless scope. parsePlaylistTask takes isReload
        // before the two times, unlike this method's parameter order.
        return CoroutineScope(Dispatchers.Default).async {
            parsePlaylistTask(urlInfo, this@DownloadWorker, isReload, starttime, endtime, isOffline)
        }
    }

    /**
     * UrlInfoにおけるplaylist内容を出力(Dump)
     *
     */
    fun urlInfoLogWrite() {

        // Dumps only the sorted-list collections (m_mapUrlInfo and m_childPlayList); hash-map
        // entries are not shown.
        Log.d("urlInfoLogWrite", "start - [" + Thread.currentThread().getName() + "]")

        Log.d("urlInfoLogWrite", "this hashCode : " + System.identityHashCode(this))

        for (searchItem in m_listSearchItem) {
            // Printed through System.out rather than Log, so the directory line does not appear
            // under the urlInfoLogWrite tag.
            System.out.print("directory : " + searchItem.key)
            for (childLists in searchItem.value.m_mapUrlInfo) {
                Log.d("urlInfoLogWrite", "  {")
                Log.d("urlInfoLogWrite", "  fileType : " + childLists.key)
                for (urlInfo in childLists.value) {
                    Log.d("urlInfoLogWrite", "    {")
                    Log.d(
                        "urlInfoLogWrite",
                        "               hashCode : " + System.identityHashCode(urlInfo)
                    )
                    Log.d("urlInfoLogWrite", "                    url : " + urlInfo.m_url)
                    Log.d("urlInfoLogWrite", "              directory : " + urlInfo.m_Directory)
                    Log.d("urlInfoLogWrite", "               fileName : " + urlInfo.m_FileName)
                    Log.d("urlInfoLogWrite", "               saveName : " + urlInfo.m_SaveFileName)
                    Log.d("urlInfoLogWrite", "               filePath : " + urlInfo.m_filePath)
                    Log.d("urlInfoLogWrite", "              isOldType : " + urlInfo.m_isOldType)
                    Log.d("urlInfoLogWrite", "              signature : ")
                    // Signature fields are printed only for signatures of the CloudFrontSigunature
                    // type. Other types print just the header line.
                    if (urlInfo.m_signature is CloudFrontSigunature) {
                        val signature = urlInfo.m_signature as CloudFrontSigunature?
                        Log.d("urlInfoLogWrite", "      {")
                        Log.d("urlInfoLogWrite", "      hashCode : " + System.identityHashCode(signature))
                        Log.d("urlInfoLogWrite", "      CloudFront-Signature -- ")
                        Log.d("urlInfoLogWrite", "      value " + signature!!.m_cloudFrontSignature)
                        Log.d("urlInfoLogWrite", "      path " + signature.m_path)
                        Log.d("urlInfoLogWrite", "      CloudFront-Key-Pair-Id")
                        Log.d("urlInfoLogWrite", "      value " + signature.m_cloudFrontKeyPairId)
                        Log.d("urlInfoLogWrite", "      path " + signature.m_path)
                        Log.d("urlInfoLogWrite", "      name CloudFront-Policy")
                        Log.d("urlInfoLogWrite", "      value " + signature.m_cloudFrontPolicy)
                        Log.d("urlInfoLogWrite", "      path " + signature.m_path)
                        Log.d("urlInfoLogWrite", "      }")
                    }
                    Log.d("urlInfoLogWrite", "          childPlayList : ")
                    for (child in urlInfo.m_childPlayList) {
                        Log.d("urlInfoLogWrite", "      {")
                        Log.d("urlInfoLogWrite", "      hashCode : " + System.identityHashCode(child))
                        Log.d("urlInfoLogWrite", "           url : " + child.m_url)
                        Log.d("urlInfoLogWrite", "      }")
                    }

                    // タイムカットでの再生時間帯を書き出し
                    Log.d("urlInfoLogWrite", "    timeCutPlaylistList : ")
                    // Lists each time-cut variant of the playlist, with its file path and the
                    // requested and actual time bounds.
                    for (timeCutPlaylist in urlInfo.m_timeCutPlaylistList) {
                        Log.d("urlInfoLogWrite", "      {")
                        Log.d(
                            "urlInfoLogWrite",
                            "               filePath : " + timeCutPlaylist.m_filePath
                        )
                        Log.d(
                            "urlInfoLogWrite",
                            "              startTime : " + timeCutPlaylist.m_starttime
                        )
                        Log.d(
                            "urlInfoLogWrite",
                            "                endTime : " + timeCutPlaylist.m_endtime
                        )
                        Log.d(
                            "urlInfoLogWrite",
                            "      playlistStartTime : " + timeCutPlaylist.m_playlistStartTime
                        )
                        Log.d(
                            "urlInfoLogWrite",
                            "        playlistEndTime : " + timeCutPlaylist.m_playlistEndTime
                        )
                        Log.d("urlInfoLogWrite", "      }")
                    }
                    Log.d("urlInfoLogWrite", "    }")
                }
                Log.d("urlInfoLogWrite", "  }")
            }
        }
    }
}
