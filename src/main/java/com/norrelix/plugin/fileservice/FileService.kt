/*
 * Holds the folders and the shared state for the download cache, offline storage and preloading,
 * and turns stored files into URLs or file URIs for the player. The constructor creates the cache
 * and storage folders, and DownloadWorker is given this instance. The download and preload entry
 * points each start their body function on Dispatchers.Default in a new CoroutineScope, returning
 * a Deferred or, for downloadFile, reporting through a completion handler. m_storageActionList is
 * guarded by m_mutexStorageAction and preloadQueueItems by preloadDispachQueueMutex, and the
 * offline and preload functions in OfflineActions.kt take those locks. confirmDownloaded and
 * conversionAccessUrl both look up a time-cut playlist by its exact start and end times.
 */
package com.norrelix.plugin.fileservice

import android.Manifest
import android.content.ContentValues
import android.content.Context
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Build
import android.provider.MediaStore
import android.util.Base64
import android.util.Log
import com.norrelix.plugin.localserver.LocalServer_Content
import com.norrelix.plugin.videoplayer.ApiCallbackInterface
import com.norrelix.plugin.videoplayer.Common_Utils
import com.norrelix.plugin.videoplayer.NativePlayer_DynamicAccess
import com.norrelix.plugin.videoplayer.VideoPlayer
import com.norrelix.plugin.videoplayer.VideoPlayer_Content
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.concurrent.ConcurrentHashMap
import kotlin.coroutines.suspendCoroutine
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex

/**
 * ダウンロード・キャッシュ・オフライン保存のサービス
 * The plugin creates one with its Context; the cache folders lie under the context's cacheDir and
 * the offline storage and camera folders under its filesDir.
 */
class FileService(context: Context) {

    companion object {
        /**
         * Used as the class part of every log header, including those written by the FileService
         * extension functions.
         */
        val s_ClassName = FileService::class.java.name

        // getPlaybackTimeFromTimecode の探索過程をログに出す
        var s_getPlaybackTimeFromTimecodeDebugLog = false

        // トークン更新APIとリフレッシュトークン(プラグインが設定する)
        var s_authApi: String? = null
        var s_refreshToken: String? = null

        /**
         * Both getters return the companion's current values as they are, so they give null until
         * the plugin has set them.
         */
        fun getAuthAPi(): String? {
            return s_authApi
        }

        fun getRefreshToken(): String? {
            return s_refreshToken
        }

        // ファイル削除
        fun deleteFile(path: String): Boolean {
            // Stays false when delete throws as well as when it fails, so a missing file, a
            // non-empty directory and an exception all give false.
            var ret = false
            try {
                ret = File(path).delete()
            } catch (e: Exception) {
                Log.e(Common_Utils.createLogHeader(s_ClassName, "deleteFile"), "Exception : ${e}")
            }
            return ret
        }

        /**
         * Base64の画像をギャラリー(MediaStore)に保存する
         * A "data:image/...;base64," prefix is stripped; the bytes are stored as they are, under
         * the MIME type read from their header.
         */
        fun saveImageSavaImageAction(
            base64ImageData: String,
            imageInfo: Map<String, Any?>,
            service: FileService,
            callbackInterface: ApiCallbackInterface,
            headerString: String
        ) {
            Log.d(headerString, "start - [${Thread.currentThread().name}]")
            try {
                // With no comma, indexOf gives -1 and the decode starts at 0, taking the whole
                // string; "data:image/png;base64,AAAA" decodes from just after the comma. An
                // invalid Base64 string throws and is reported as SavePhotoError below.
                val imageBytes = Base64.decode(base64ImageData.substring(base64ImageData.indexOf(",") + 1), Base64.DEFAULT)
                val options = BitmapFactory.Options()
                // Reads only the header: no bitmap is built, but outMimeType is filled in when
                // BitmapFactory recognizes the format.
                options.inJustDecodeBounds = true
                BitmapFactory.decodeByteArray(imageBytes, 0, imageBytes.size, options)
                val mimeType = options.outMimeType
                if (mimeType == null) {
                    Log.e(headerString, "error : 画像データが不正です")
                    callbackInterface.onError(VideoPlayer_Content.ErrorCode.Argument, "画像データが不正です")
                    return
                }
                // The stamp includes milliseconds, so two saves within the same second get
                // different names; the extension is the MIME subtype, e.g. "image/jpeg" gives
                // "jpeg".
                val datetime = SimpleDateFormat("yyyyMMdd_HHmmssSSS").format(Date())
                val fileName = "${service.m_context.packageName}_${datetime}.${mimeType.substringAfter("/")}"
                val contentValues = ContentValues().apply {
                    put(MediaStore.MediaColumns.DISPLAY_NAME, fileName)
                    put(MediaStore.MediaColumns.MIME_TYPE, mimeType)
                }
                val resolver = service.m_context.contentResolver
                // insert and openOutputStream can each return null, and either case is reported as
                // SavePhotoError.
                val item = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, contentValues)
                val outputStream = if (item != null) resolver.openOutputStream(item) else null
                if (item == null || outputStream == null) {
                    Log.e(headerString, "error : 画像の保存先を作成できません")
                    callbackInterface.onError(VideoPlayer_Content.ErrorCode.SavePhotoError, "画像の保存に失敗しました")
                    return
                }
                // use closes the stream even when write throws; the exception then goes to the
                // catch below.
                outputStream.use { it.write(imageBytes) }
                callbackInterface.onSuccess(VideoPlayer_Content.ErrorCode.Success, "")
            } catch (e: Exception) {
                Log.e(headerString, "Exception : ${e}")
                callbackInterface.onError(VideoPlayer_Content.ErrorCode.SavePhotoError, e.toString())
            } finally {
                // Runs on every path, including the early returns above.
                Log.d(headerString, "end")
            }
        }
    }

    // タイムコードから求めた再生時間の精度
    enum class GetCurrentTimeResultType {
        Error,
        Approximate,
        Match
    }

    // ストレージ保存・削除の1件分の結果(size は MB)
    data class StorageResponce(
        var id: String? = null,
        var result: Boolean = false,
        var size: Int = 0
    )

    /**
     * offlineID ごとの保存・削除の状態。m_status is read and changed under m_mutexStorageAction.
     */
    class StorageActionInfo(val m_offlineInfo: String) {
        enum class Status {
            Idle,
            Saveing,
            Removeing,
            Cancel,
            Finish
        }

        /**
         * Every action starts Idle; cancel only changes the status when it is Saveing.
         */
        var m_status: Status = Status.Idle
        // 保存中のダウンロードに渡すキャンセルトークン
        val m_cancelToken = DownloadWorker.CancelToken()

        /**
         * Reads the token, so it stays true after cancel until cancelOff clears it.
         */
        val isCancel: Boolean
            get() = m_cancelToken.isCancel()

        // A running save is cancelled; it keeps the Cancel status until it ends with Finish.
        fun cancel() {
            // The token is set whatever the status, while Idle, Removeing and Finish are left
            // unchanged.
            m_cancelToken.cancel = true
            if (m_status == Status.Saveing) {
                m_status = Status.Cancel
            }
        }

        /**
         * Clears only the token; m_status keeps whatever value it has.
         */
        fun cancelOff() {
            m_cancelToken.cancel = false
        }
    }

    // 同じ呼び出しから積まれたプリロード要素が共有する結果と通知先
    class PreloadHandler(val callbackInterface: ApiCallbackInterface) {
        /**
         * Starts true and is held by reference, so every queue item of the same preload call reads
         * and writes the same value.
         */
        var result: Boolean = true
    }

    // プリロードキューの要素
    class PreloadQueueItem(
        val elm: Map<String, Any?>,
        val cloudFrontSignature: SignatureInfo?,
        val handler: PreloadHandler
    ) {
        /**
         * preload counts the items with isRun set against preloadLimit and starts only items where
         * it is still false.
         */
        var isRun: Boolean = false
    }

    /**
     * Carries the completion handler into the Google Drive copy steps
     * (offlineInfoWithFilePathSteps).
     */
    class GetOfflineInfo_withFilePath_StepInfo(
        val completionHandler: (VideoPlayer_Content.ErrorCode, String?) -> Unit
    )

    // conversionAccessUrl の結果: プレーヤーに渡すURLと、そのURLでの開始・終了位置
    class AccessUrlInfo(
        val newUrl: String,
        val parseStartTime: Double,
        val parseEndTime: Double
    )

    /**
     * Private, yet the companion's saveImageSavaImageAction reads it through the service argument,
     * as it sits in the same class.
     */
    private val m_context: Context = context

    // ダウンロードキャッシュ
    val m_cacheDir: String = File(context.cacheDir, "download").path
    // オフライン保存(play_list_id ごとのフォルダ)
    val m_storageDir: String = File(context.filesDir, "storage").path
    // カメラ録画の保存先と一時置き場
    val cameraFolder: String = File(context.filesDir, "camera").path
    /**
     * The constructor creates only the cache and storage folders; neither camera folder is created
     * here.
     */
    val cameraTempFolder: String = File(context.cacheDir, "cameratemp").path

    val m_downloadWorker = DownloadWorker(this)

    /**
     * Read and changed only while holding m_mutexStorageAction.
     */
    val m_storageActionList: MutableList<StorageActionInfo> = mutableListOf()
    val m_mutexStorageAction = Mutex()

    /**
     * Read and changed only while holding preloadDispachQueueMutex.
     */
    val preloadQueueItems: MutableList<PreloadQueueItem> = mutableListOf()
    val preloadDispachQueueMutex = Mutex()
    // 同時に実行するプリロード数
    var preloadLimit: Int = FileService_Content.MaxQueue

    // プレーヤーごとの再生中のUrlInfo
    private val m_nowPlayUrlInfo = ConcurrentHashMap<String, UrlInfo>()

    /**
     * mkdirs returns false when a folder already exists; the result is not checked.
     */
    init {
        File(m_cacheDir).mkdirs()
        File(m_storageDir).mkdirs()
    }

    /**
     * Each call makes a new scope tied to no lifecycle; an exception thrown in the body surfaces
     * when the caller awaits the Deferred.
     */
    fun downloadAllPlaylist(param: DownloadWorker.DownloadParameter): Deferred<Boolean> {
        return CoroutineScope(Dispatchers.Default).async {
            downloadAllPlaylistBody(param)
        }
    }

    fun downloadSegment(param: DownloadWorker.DownloadParameter): Deferred<Boolean> {
        return CoroutineScope(Dispatchers.Default).async {
            downloadSegmentBody(param)
        }
    }

    fun downloadPreloadSegment(param: DownloadWorker.DownloadParameter): Deferred<Boolean> {
        return CoroutineScope(Dispatchers.Default).async {
            downloadPreloadSegmentBody(param)
        }
    }

    /**
     * ローカルサーバーの要求したファイルを取得する
     * @param position Range の開始バイト
     * @param length Range の終了バイト(含む)
     * The stream reads as if it started at byte 0 and the size is the whole length, as
     * AndroidAsync's sendStream applies the Range itself (UrlInfo.downloadCache).
     */
    fun downloadFile(
        path: String,
        starttime: Double,
        endtime: Double,
        position: Long?,
        length: Long?,
        isOffline: Boolean,
        isReload: Boolean,
        streamErrorHandler: () -> Unit,
        completionHandler: (StreamResult) -> Unit
    ) {
        val headerString = Common_Utils.createLogHeader(s_ClassName, "downloadFile")
        // The holder starts with Failure, so the result defaults to failure unless the body
        // replaces it.
        val res = Ref.ObjectRef<StreamResult>()
        res.element = StreamResult(UrlInfo.Response.Failure)
        // Returns at once; the StreamResult arrives only through completionHandler.
        CoroutineScope(Dispatchers.Default).launch {
            downloadFileBody(headerString, path, starttime, endtime, isOffline, isReload, position, length, streamErrorHandler, res, completionHandler)
        }
    }

    fun preloadCheck(
        urlInfo: UrlInfo,
        movieState: VideoPlayer.MovieState,
        starttime: Double,
        endtime: Double,
        playerID: String?
    ): Deferred<Boolean> {
        // The body takes playerID before the times, unlike this method's own parameter order.
        return CoroutineScope(Dispatchers.Default).async {
            preloadCheckBody(urlInfo, movieState, playerID, starttime, endtime)
        }
    }

    fun setNowPlayUrlInfo(playerID: String, urlInfo: UrlInfo) {
        // A later call for the same playerID replaces the earlier UrlInfo.
        m_nowPlayUrlInfo[playerID] = urlInfo
    }

    /**
     * 対象がダウンロード済みか
     * The file must be finished and on disk; for a playlist also its segmented playlist, cut to
     * the time range when one is given.
     */
    fun confirmDownloaded(urlInfo: UrlInfo, starttime: Double, endtime: Double): Boolean {
        // The status check comes first, so the disk is only checked for finished entries.
        if (urlInfo.m_status != UrlInfo.Status.Finish || !urlInfo.isFileExist()) {
            return false
        }
        if (urlInfo.m_fileType != UrlInfo.FileType.PlayList) {
            return true
        }
        // A playlist that has no segmented playlist yet counts as not downloaded.
        val segmentedPlaylist = urlInfo.segmentedPlaylist ?: return false
        if (segmentedPlaylist.m_status != UrlInfo.Status.Finish || !segmentedPlaylist.isFileExist()) {
            return false
        }
        // With starttime 0 and endtime 0 the segmented playlist is enough; with 10.0 and 30.0 a
        // cut whose times are exactly 10.0 and 30.0 must exist, as the Doubles are compared with
        // ==.
        return (starttime <= 0.0 && endtime <= 0.0) || timeCutPlaylist(urlInfo, starttime, endtime) != null
    }

    // 時間範囲で切り出したプレイリスト
    private fun timeCutPlaylist(urlInfo: UrlInfo, starttime: Double, endtime: Double) =
        urlInfo.segmentedPlaylist?.m_timeCutPlaylistList?.lastOrNull { it.m_starttime == starttime && it.m_endtime == endtime }

    fun addUrlInfo(url: String, signature: SignatureInfo?, isOldType: Boolean = false): UrlInfo? {
        // The signature is checked (isSignatureCheck = true); null comes back when the worker
        // gives no UrlInfo.
        return m_downloadWorker.getUrlInfo(url, signature, isSignatureCheck = true, isOldType = isOldType)
    }

    /**
     * 保存済みファイルのパス(オフライン保存を優先し、次にキャッシュ)
     */
    fun fileExists(fileName: String): String? {
        // A copy in offline storage wins over a cache copy of the same name; if several play list
        // folders hold the name, the first one found is used.
        return Common_Utils.existStorageDir(m_storageDir, fileName).firstOrNull()
            ?: Common_Utils.existDir(m_cacheDir, fileName)
    }

    fun isCacheDirPath(path: String): Boolean {
        // canonicalPath resolves ".." and links, and the added separator keeps a sibling such as
        // "download2", and the cache folder itself, from matching.
        return File(path).canonicalPath.startsWith(File(m_cacheDir).canonicalPath + File.separator)
    }

    /**
     * プレーヤーに渡すURLへ変換する
     * The local server serves the file under its stored name. A playlist with a time range is
     * served cut to whole segments, so the parse times are measured from the cut's start. Without
     * a local server an online movie is played from its own URL.
     */
    fun conversionAccessUrl(
        urlInfo: UrlInfo,
        starttime: Double,
        endtime: Double,
        isOffline: Boolean,
        isLiveLocalCache: Boolean
    ): AccessUrlInfo? {
        val headerString = Common_Utils.createLogHeader(s_ClassName, "conversionAccessUrl")
        Log.d(headerString, "start - [${Thread.currentThread().name}] url[${urlInfo.m_url}]")
        var result: AccessUrlInfo? = null
        try {
            // Without a local server, an offline request fails and an online one plays from
            // urlInfo.getUrl() with its times unchanged.
            val localhostUrl = if (NativePlayer_DynamicAccess.isLocalServer()) Common_Utils.getLocalhostUrl() else null
            if (localhostUrl == null) {
                if (isOffline) {
                    Log.e(headerString, "error : ローカルサーバーが起動していません")
                    return null
                }
                result = AccessUrlInfo(urlInfo.getUrl(), starttime, endtime)
                return result
            }
            var parseStartTime = starttime
            var parseEndTime = endtime
            // Only a playlist with a time range is served as a cut; any other file keeps the times
            // it was given.
            if (urlInfo.m_fileType == UrlInfo.FileType.PlayList && (starttime > 0.0 || endtime > 0.0)) {
                val timeCut = timeCutPlaylist(urlInfo, starttime, endtime)
                if (timeCut == null) {
                    Log.e(headerString, "error : 時間範囲のプレイリストがありません")
                    return null
                }
                // For a cut whose first segment starts at 8.0, a request for 10.0 to 30.0 gives
                // parse times 2.0 and 22.0; an endtime of 0 stays 0.
                parseStartTime = starttime - timeCut.m_playlistStartTime
                parseEndTime = if (endtime > 0.0) endtime - timeCut.m_playlistStartTime else 0.0
            }
            // isoffline comes first: ExoPlayerController.getMediaSource looks for a query part
            // starting with it.
            val query = mutableListOf<String>()
            if (isOffline) {
                query.add("${LocalServer_Content.Query.isoffline}=true")
            }
            if (isLiveLocalCache) {
                query.add("${LocalServer_Content.Query.isReload}=true")
            }
            // The query carries the requested times unshifted, while the returned parse times are
            // the shifted ones.
            if (starttime > 0.0) {
                query.add("${LocalServer_Content.Query.starttime}=${starttime}")
            }
            if (endtime > 0.0) {
                query.add("${LocalServer_Content.Query.endtime}=${endtime}")
            }
            // Gives localhostUrl + fileName, followed by "?" and the parts joined with "&" only
            // when there are any.
            val newUrl = localhostUrl + urlInfo.fileName + (if (query.isEmpty()) "" else "?" + query.joinToString("&"))
            result = AccessUrlInfo(newUrl, parseStartTime, parseEndTime)
        } catch (e: Exception) {
            // Any exception gives null, and the finally block then logs a null URL.
            Log.e(headerString, "Exception : ${e}")
            result = null
        } finally {
            Log.d(headerString, "end [${result?.newUrl}]")
        }
        return result
    }

    /**
     * 録画・選択ファイルのパスを、再生やアップロードに使う file URI にする
     * Google Drive files (content://googleDrive/<name>?contentUrl=<uri>) are first copied into the
     * cache; MediaStore URIs are resolved to their file. Shared storage needs the read permission.
     */
    fun getOfflineInfo_withFilePath(filePath: String, completionHandler: (VideoPlayer_Content.ErrorCode, String?) -> Unit) {
        val headerString = Common_Utils.createLogHeader(s_ClassName, "getOfflineInfo_withFilePath")
        Log.d(headerString, "start - [${Thread.currentThread().name}] filePath[${filePath}]")
        // Every path below reports through this holder, and the handler runs on a
        // Dispatchers.Default thread.
        val stepInfo = GetOfflineInfo_withFilePath_StepInfo(completionHandler)
        CoroutineScope(Dispatchers.Default).launch {
            try {
                if (Common_Utils.isExternalPath(filePath) || Common_Utils.isMediaStorePath(filePath)) {
                    // From API 33 (TIRAMISU) video reads need READ_MEDIA_VIDEO; older versions use
                    // READ_EXTERNAL_STORAGE.
                    val permission = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                        Manifest.permission.READ_MEDIA_VIDEO
                    } else {
                        Manifest.permission.READ_EXTERNAL_STORAGE
                    }
                    if (!Common_Utils.checkPermission(listOf(permission))) {
                        Log.e(headerString, "error : ストレージ利用許可がありません")
                        stepInfo.completionHandler(VideoPlayer_Content.ErrorCode.PermissionError, null)
                        return@launch
                    }
                }
                if (Common_Utils.isGoogleDrivePath(filePath)) {
                    val name = filePath.substringAfter("content://googleDrive/").substringBefore("?contentUrl=")
                    val returnUri = Uri.parse(filePath.substringAfter("?contentUrl="))
                    val isExist = Ref.BooleanRef()
                    val fileUri = Ref.ObjectRef<String>()
                    offlineInfoWithFilePathSteps(m_context, returnUri, File(m_cacheDir, name), isExist, fileUri, stepInfo, headerString)
                    return@launch
                }
                // A MediaStore URI is resolved to its file and a file: URI to its path; anything
                // else is taken as a plain path.
                val path = if (Common_Utils.isMediaStorePath(filePath)) {
                    Common_Utils.getMediaStoreFilePath(Uri.parse(filePath))
                } else if (filePath.startsWith("file:")) {
                    Uri.parse(filePath).path
                } else {
                    filePath
                }
                // Both the MediaStore lookup and Uri.path can give null, which is reported as a
                // missing resource.
                if (path == null || !File(path).exists()) {
                    Log.e(headerString, "error : ファイルが存在しません [${path}]")
                    stepInfo.completionHandler(VideoPlayer_Content.ErrorCode.ResourceError, null)
                    return@launch
                }
                stepInfo.completionHandler(VideoPlayer_Content.ErrorCode.Success, Uri.fromFile(File(path)).toString())
            } catch (e: Exception) {
                Log.e(headerString, "Exception : ${e}")
                stepInfo.completionHandler(VideoPlayer_Content.ErrorCode.Exception, null)
            }
        }
    }

    /**
     * The caller suspends until the handler built from the continuation resumes it with the code
     * and URI that getOfflineInfo_withFilePath reports.
     */
    suspend fun getOfflineInfo_withFilePath_Suspend(filePath: String): Pair<VideoPlayer_Content.ErrorCode, String?> =
        suspendCoroutine { continuation ->
            getOfflineInfo_withFilePath(filePath, GetOfflineInfoWithFilePathResumer(continuation))
        }

    /**
     * 通信速度(byte/秒)からプリロードの同時実行数を決める
     * One preload per MB/s measured, at least one and at most FileService_Content.MaxQueue.
     */
    fun preloadLimitSet(speed: Long) {
        // Integer MB/s, clamped: 3,500,000 B/s gives 3 (if MaxQueue is at least 3) and 500,000 B/s
        // gives 0, raised to 1; the new limit only affects items started later.
        preloadLimit = (speed / (1024 * 1024)).coerceIn(1L, FileService_Content.MaxQueue.toLong()).toInt()
    }
}
