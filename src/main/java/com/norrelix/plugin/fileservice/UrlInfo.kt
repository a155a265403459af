package com.norrelix.plugin.fileservice

import android.util.Log
import com.norrelix.plugin.pictiming.AnalysisMpeg2ts
import com.norrelix.plugin.pictiming.FrameInfo
import com.norrelix.plugin.videoplayer.Common_Utils
import java.io.ByteArrayInputStream
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.io.PipedInputStream
import java.io.PipedOutputStream
import java.net.HttpURLConnection
import java.net.URL
import java.nio.ByteBuffer
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.withContext

/**
 * One media URL known to the download service: a playlist (master or media, VOD or live), a
 * segment or an MP4. It holds the file the URL is downloaded into (cache or storage folder), the
 * download status and the lock callers take around it, the children and time-cut copies of a
 * parsed playlist, the signature its requests carry, and the frames the TS analysis found.
 */
class UrlInfo(_url: URL, _signature: SignatureInfo?, _isOldType: Boolean)
{
    companion object
    {
        val s_ClassName = UrlInfo::class.java.name

        // The pipe buffer holds this much of a stream the reader has not taken yet.
        const val PIPE_SIZE = 1024 * 1024
        // Chunk size of each network read; the pipe is fed one chunk at a time.
        internal const val READ_SIZE = 1024 * 64
    }

    enum class Response { Success, Failure }

    enum class FileType
    {
        PlayList, Segment, MP4;

        // An MP4 is downloaded and served like a segment.
        fun isSegment(): Boolean
        {
            return this == Segment || this == MP4
        }
    }

    enum class PlayListType { Unknown, MasterPlaylist, MediaPlaylist }

    /**
     * The tag a playlist entry came from: a variant stream (EXT-X-STREAM-INF and its URI line), a
     * rendition (the URI attribute of EXT-X-MEDIA) or a media segment (EXTINF and its URI line).
     */
    enum class PlayListTagType { StreamInf, Media, ExtInf }

    enum class Status { Idle, Wait, Downloading, Finish, Failure }

    /**
     * NoCheck: not analysed since the last download. Analysis: running. Nothing: no pic_timing
     * clock found (or not a TS file). Exist: frameInfoList holds the frames with their wallclock.
     */
    enum class AnalysisMpeg2TsState { NoCheck, Analysis, Nothing, Exist }

    enum class checkConnectionAndDoRefreshTokenResult { runRefresh, error, other }

    /**
     * The program date-time at a playback position, in ms since the epoch. EstimatedValue comes
     * from EXT-X-PROGRAM-DATE-TIME plus the elapsed segment time; PicTiming from the clock the
     * segment's H.264 pic_timing carries.
     */
    class GetProgramDataTimeResult(var status: Status = Status.NotGet, var time: Long? = null)
    {
        enum class Status { NotGet, EstimatedValue, PicTiming }
    }

    /**
     * A copy of a parsed playlist whose entries point at the local server, cut to the segments
     * that overlap [m_starttime, m_endtime] (0.0 = no bound). m_playlistStartTime and
     * m_playlistEndTime are where the kept segments start and end in the whole playlist.
     */
    class TimeCutPlaylist(
        val m_filePath: String,
        val m_starttime: Double,
        val m_endtime: Double,
        val m_playlistStartTime: Double,
        val m_playlistEndTime: Double,
        val m_isOffline: Boolean
    )

    val m_url: String = _url.toString()
    var m_signature: SignatureInfo? = _signature
    val m_isOldType: Boolean = _isOldType
    val m_Directory: String = Common_Utils.getUrlDirectory(_url)
    // File name part of the URL, without the query.
    val m_FileName: String = Common_Utils.getUrlFileName(m_url)
    // Name of the file in the cache or storage folder, also the key the download worker and the
    // local server look it up by: the encoded URL, or the plain name for old-type names.
    val m_SaveFileName: String =
        if (FileService_Content.isOldFileName || _isOldType) m_FileName else Common_Utils.urlEncode(m_url)
    val fileName: String get() = m_SaveFileName
    val m_fileType: FileType = Common_Utils.checkMovieType_as_FileName(m_FileName)

    @Volatile var m_status: Status = Status.Idle
    @Volatile var m_filePath: String? = null
    @Volatile var m_contentLength: Long = 0L
    @Volatile var m_refreshToken_Retry = false
    @Volatile var m_isFullCache = false
    private var m_byteBuffer: ByteBuffer? = null
    private var m_cancelToken: DownloadWorker.CancelToken? = null
    private val m_mutex = Mutex()
    /**
     * This deferred starts completed with Failure, so waitDownloading() before any round returns
     * Failure at once.
     */
    private var m_waitDeferred = CompletableDeferred(Response.Failure)

    // ---- playlist ----
    var m_PlaylistType: PlayListType = PlayListType.Unknown
    @Volatile var m_parsePlaylist = false
    var m_lastChilePlaylistCount = 0
    // Children in playlist order; both are replaced as a whole on every parse.
    @Volatile var m_childPlayList: MutableList<UrlInfo> = mutableListOf()
    @Volatile var m_childPlayList2: MutableMap<String, UrlInfo> = linkedMapOf()
    @Volatile var m_timeCutPlaylistList: MutableList<TimeCutPlaylist> = mutableListOf()
    // Segment: its EXTINF duration. Playlist: the sum of its segments. Seconds.
    var m_movietime: Double = 0.0
    // Segment: its EXT-X-PROGRAM-DATE-TIME, ms since the epoch.
    var m_programDateTime: Long? = null
    var m_isLive = false
    // Seen live (no EXT-X-ENDLIST) at some parse, also after the list has ended.
    var m_wasLive = false
    var m_targetDuration: Double = 0.0
    var m_framerate: Double? = null
    var m_playlistLines: List<String> = listOf()
    var m_parseCollections: List<DownloadWorker.PlaylistParseCollection> = listOf()
    val m_parseMutex = Mutex()
    // Reload interval of a live playlist is measured from here (ms).
    @Volatile var m_reloadBaseTime = 0L

    // ---- TS analysis ----
    @Volatile var analysisMpeg2TsState = AnalysisMpeg2TsState.NoCheck
    @Volatile var frameInfoList: List<FrameInfo> = listOf()

    /**
     * This is a new File object on each call, and it is null until a path is set.
     */
    val fileControl: File? get() = m_filePath?.let { File(it) }

    // ================================================================================
    //  status and lock
    // ================================================================================

    suspend fun lockMutex()
    {
        m_mutex.lock()
    }

    fun unlockMutex()
    {
        m_mutex.unlock()
    }

    /**
     * Sets the status and, when given, the file the URL is (to be) stored in. Wait and
     * Downloading start a new round that waitDownloading() callers wait on; Finish ends it with
     * Success, Failure and Idle with Failure. Does not take the mutex: the download ends its round
     * while callers of waitDownloading() hold it.
     */
    @Synchronized
    fun setStatus(status: Status, path: String? = null)
    {
        if (path != null)
        {
            m_filePath = path
        }
        when (status)
        {
            Status.Wait, Status.Downloading ->
            {
                // A new round starts only when the last one has ended. A Downloading after Wait
                // keeps the round its waiters already hold.
                if (m_waitDeferred.isCompleted)
                {
                    m_waitDeferred = CompletableDeferred()
                }
                // Wait means a new file is coming, so the in-memory copy and the analysis of the
                // old file are dropped.
                if (status == Status.Wait)
                {
                    m_isFullCache = false
                    m_byteBuffer = null
                    analysisMpeg2TsState = AnalysisMpeg2TsState.NoCheck
                    frameInfoList = listOf()
                }
            }
            // complete() does nothing on a finished deferred, so a later Finish or Failure cannot
            // change the result waiters already got.
            Status.Finish -> m_waitDeferred.complete(Response.Success)
            Status.Idle, Status.Failure -> m_waitDeferred.complete(Response.Failure)
        }
        m_status = status
    }

    /**
     * Waits until the running download round ends: Success when it finished, else Failure.
     */
    suspend fun waitDownloading(): Response
    {
        // The deferred is read under the lock and awaited outside it, so setStatus() is never
        // blocked by a waiter.
        val deferred = synchronized(this) { m_waitDeferred }
        return deferred.await()
    }

    fun setCancelToken(cancelToken: DownloadWorker.CancelToken?)
    {
        m_cancelToken = cancelToken
    }

    fun isFileExist(): Boolean
    {
        return fileControl?.exists() == true
    }

    fun isFullCache(): Boolean
    {
        // m_isFullCache can still be true after the file was deleted, so the file is checked as
        // well.
        return m_isFullCache && isFileExist()
    }

    /**
     * Adopts the complete file already present at m_filePath (found in the cache or storage) as
     * this URL's download.
     */
    fun setExistFile()
    {
        val file = fileControl ?: return
        m_contentLength = file.length()
        m_isFullCache = true
        // A new file must be parsed before it is cut.
        m_parsePlaylist = false
        m_reloadBaseTime = System.currentTimeMillis()
    }

    /**
     * A reload of a live playlist is due once half its target duration (at least one second) has
     * passed since it was last fetched. Anything that is not a live playlist never needs one.
     */
    fun reloadTimeCheck(): Boolean
    {
        if (m_fileType != FileType.PlayList || !isLivePlaylist())
        {
            return false
        }
        // For a master playlist, the target duration comes from the segmented child but the base
        // time is this object's.
        val targetDuration = segmentedPlaylist?.m_targetDuration ?: 0.0
        // A target duration of 6 gives 3000 ms; 0, 1 or 2 give the 1000 ms floor.
        val interval = maxOf((targetDuration * 1000.0 / 2.0).toLong(), 1000L)
        return System.currentTimeMillis() - m_reloadBaseTime >= interval
    }

    /**
     * Restarts the reload interval of this (master) playlist and of its child playlists.
     */
    fun mastarPlaylistReloadTimerReset()
    {
        val now = System.currentTimeMillis()
        m_reloadBaseTime = now
        for (child in m_childPlayList)
        {
            if (child.m_fileType == FileType.PlayList)
            {
                child.m_reloadBaseTime = now
            }
        }
    }

    /**
     * Keeps the whole file in memory; getStream and the TS analysis then read from there.
     */
    fun fileToByteBuffer(): Boolean
    {
        val logHeader = Common_Utils.createLogHeader(s_ClassName, "fileToByteBuffer")
        try
        {
            val file = fileControl ?: return false
            m_byteBuffer = ByteBuffer.wrap(file.readBytes())
            return true
        }
        catch (e: Exception)
        {
            Log.e(logHeader, "Exception : $e")
            m_byteBuffer = null
            return false
        }
    }

    /**
     * Copies the file to path (a storage folder). A file already at path is kept as it is.
     */
    fun duplicateFile(path: String): Boolean
    {
        val logHeader = Common_Utils.createLogHeader(s_ClassName, "duplicateFile")
        try
        {
            val source = fileControl ?: return false
            val target = File(path)
            // copyTo with overwrite deletes the target first, which here would be the source
            // itself.
            if (source.canonicalPath == target.canonicalPath)
            {
                return target.exists()
            }
            // A different file already at path is replaced.
            source.copyTo(target, true)
            return true
        }
        catch (e: Exception)
        {
            Log.e(logHeader, "Exception : $e [$path]")
            return false
        }
    }

    /**
     * The whole content to answer a request with, and its length. A playlist gives its
     * local-server copy for [start, end] (made by parsePlaylistTask), anything else its file.
     */
    fun getStream(start: Double, end: Double): Pair<InputStream?, Long?>
    {
        val logHeader = Common_Utils.createLogHeader(s_ClassName, "getStream")
        try
        {
            if (m_fileType == FileType.PlayList)
            {
                // The offline flag is not compared; the most recently written cut for the range is
                // served.
                val timeCut = m_timeCutPlaylistList.lastOrNull { it.m_starttime == start && it.m_endtime == end }
                if (timeCut == null)
                {
                    Log.e(logHeader, "error : no playlist for [$start - $end] [$m_url]")
                    return Pair(null, null)
                }
                val file = File(timeCut.m_filePath)
                return Pair(FileInputStream(file), file.length())
            }
            val buffer = m_byteBuffer
            if (buffer != null)
            {
                // Only up to limit is served, the length of the file that was read.
                return Pair(ByteArrayInputStream(buffer.array(), 0, buffer.limit()), buffer.limit().toLong())
            }
            val file = fileControl ?: return Pair(null, null)
            return Pair(FileInputStream(file), file.length())
        }
        catch (e: Exception)
        {
            Log.e(logHeader, "Exception : $e [$m_url]")
            return Pair(null, null)
        }
    }

    // ================================================================================
    //  network
    // ================================================================================

    /**
     * The URL to request: the signature's (an S3 presigned URL) or the URL itself.
     */
    fun getUrl(): String
    {
        return m_signature?.getUrl(m_url)?.url ?: m_url
    }

    /**
     * Success (2xx) gives other. 401/403 with a signature that can refresh gives runRefresh after
     * a successful refresh, once per round (m_refreshToken_Retry; cleared after a success by the
     * caller, or here with an error), so the caller reconnects. Anything else gives error.
     */
    fun checkConnectionAndDoRefreshToken(connection: HttpURLConnection): checkConnectionAndDoRefreshTokenResult
    {
        val logHeader = Common_Utils.createLogHeader(s_ClassName, "checkConnectionAndDoRefreshToken")
        val code = connection.responseCode
        if (code in 200..299)
        {
            return checkConnectionAndDoRefreshTokenResult.other
        }
        Log.e(logHeader, "error : response code [$code] [$m_url]")
        val signature = m_signature
        // A refresh is tried only once until m_refreshToken_Retry is cleared, so a server that
        // keeps refusing ends in error.
        if ((code == HttpURLConnection.HTTP_FORBIDDEN || code == HttpURLConnection.HTTP_UNAUTHORIZED)
            && !m_refreshToken_Retry && signature != null && signature.isRefreshTokenTry())
        {
            m_refreshToken_Retry = true
            // The refused connection is released before the refresh.
            connection.disconnect()
            if (signature.refreshToken())
            {
                return checkConnectionAndDoRefreshTokenResult.runRefresh
            }
        }
        // Clearing the flag here lets the next round try a refresh again.
        m_refreshToken_Retry = false
        connection.disconnect()
        return checkConnectionAndDoRefreshTokenResult.error
    }

    /**
     * Opens a request for the URL with the signature's query string and cookie, refreshing the
     * token once if the server refuses it. Returns null on failure.
     */
    private fun openConnection(method: String): HttpURLConnection?
    {
        while (true)
        {
            val signature = m_signature
            // A HEAD request takes the signature's head URL when it gives one, else the plain URL.
            val baseUrl = if (method == "HEAD") (signature?.getHeadUrl(m_url)?.url ?: m_url) else getUrl()
            // The signature code is appended to the URL exactly as it is.
            val connection = URL(baseUrl + (signature?.getSignatureCode() ?: "")).openConnection() as HttpURLConnection
            connection.allowUserInteraction = false
            connection.instanceFollowRedirects = true
            connection.requestMethod = method
            val cookieCode = signature?.cookieCode ?: ""
            if (cookieCode.isNotEmpty())
            {
                connection.setRequestProperty("Cookie", cookieCode)
            }
            if (m_fileType == FileType.PlayList)
            {
                // A reload of a live playlist must not be answered from a cache along the way.
                connection.addRequestProperty("Cache-Control", "no-cache")
                connection.addRequestProperty("Pragma", "no-cache")
            }
            connection.connect()
            when (checkConnectionAndDoRefreshToken(connection))
            {
                // The loop ends: after one refresh, a second refusal finds m_refreshToken_Retry
                // set and returns error.
                checkConnectionAndDoRefreshTokenResult.runRefresh -> continue
                checkConnectionAndDoRefreshTokenResult.error -> return null
                else ->
                {
                    m_refreshToken_Retry = false
                    return connection
                }
            }
        }
    }

    /**
     * Downloads the URL into m_filePath (set with setStatus(Wait, path) before queueing) and
     * completes info.response. A stream request that does not need the whole file
     * (needStream, not isFileResponse) is answered as soon as the server replies, with a pipe that
     * carries bytes [min, max] of the file while it is written. A playlist stays Downloading: the
     * worker sets Finish once it is parsed. A segment is set Finish and its TS analysis starts.
     */
    suspend fun download(info: DownloadInfo): Unit = withContext(Dispatchers.IO)
    {
        val logHeader = Common_Utils.createLogHeader(s_ClassName, "download")
        Log.d(logHeader, "start - [${Thread.currentThread().name}] url[$m_url]")
        val path = m_filePath
        var pipeOut: PipedOutputStream? = null
        var isSuccess = false
        try
        {
            if (path == null)
            {
                throw IOException("file path is null")
            }
            // Keeps the round started by Wait, so its waiters are released when this download
            // ends.
            setStatus(Status.Downloading)
            val connection = openConnection("GET") ?: throw IOException("connection error")
            // contentLengthLong is -1 when the server gives no length; then no early stream is
            // offered, and the bytes read become the length.
            m_contentLength = connection.contentLengthLong
            m_isFullCache = false

            val pipeStart = info.min ?: 0L
            var pipeEnd = m_contentLength
            // With a 5000-byte file, max 999 gives pipeEnd 1000; a max past the end keeps 5000.
            if (info.max != null && info.max + 1 < pipeEnd)
            {
                // max is the inclusive end of the requested range.
                pipeEnd = info.max + 1
            }
            if (info.needStream && !info.isFileResponse && m_contentLength >= 0 && pipeStart < pipeEnd)
            {
                val pipeIn = RangePipedInputStream(pipeStart, PIPE_SIZE)
                pipeOut = PipedOutputStream(pipeIn)
                // The request is answered before any data arrives. Writes to the pipe block while
                // its buffer is full, so the download keeps pace with the reader.
                info.response.complete(StreamResult(Response.Success, pipeIn, m_contentLength))
            }

            var total = 0L
            val data = ByteArray(READ_SIZE)
            connection.inputStream.use { input ->
                FileOutputStream(path).use { output ->
                    while (true)
                    {
                        if (m_cancelToken?.isCancel() == true)
                        {
                            throw IOException("cancel")
                        }
                        val read = input.read(data)
                        if (read == -1)
                        {
                            break
                        }
                        output.write(data, 0, read)
                        output.flush()
                        val out = pipeOut
                        if (out != null)
                        {
                            // The part of this chunk that lies in [pipeStart, pipeEnd).
                            val from = maxOf(pipeStart, total)
                            val to = minOf(pipeEnd, total + read)
                            try
                            {
                                if (from < to)
                                {
                                    out.write(data, (from - total).toInt(), (to - from).toInt())
                                    out.flush()
                                }
                                // The pipe is closed after the last requested byte, so the reader
                                // sees end of stream while the file goes on downloading.
                                if (total + read >= pipeEnd)
                                {
                                    out.close()
                                    pipeOut = null
                                }
                            }
                            catch (e: IOException)
                            {
                                // The reader went away; the file download goes on.
                                Log.w(logHeader, "Piped Exception : $e")
                                pipeOut = null
                            }
                        }
                        total += read
                    }
                }
            }
            if (m_contentLength < 0)
            {
                m_contentLength = total
            }
            // A short or long body fails the download, and its file is deleted below.
            if (total != m_contentLength)
            {
                throw IOException("size error [$total / $m_contentLength]")
            }
            m_isFullCache = true
            m_parsePlaylist = false
            m_reloadBaseTime = System.currentTimeMillis()
            if (FileService_Content.isUseBuffer)
            {
                fileToByteBuffer()
            }
            // A playlist stays Downloading; its waiters are released only once it is parsed.
            if (m_fileType != FileType.PlayList)
            {
                setStatus(Status.Finish)
                analysisMpeg2Ts()
            }
            isSuccess = true
            // This does nothing when the stream was already handed out.
            info.response.complete(StreamResult(Response.Success))
        }
        catch (e: Exception)
        {
            Log.e(logHeader, "Exception : $e [$m_url]")
            if (path != null)
            {
                File(path).delete()
            }
            setStatus(Status.Failure)
            if (!info.response.complete(StreamResult(Response.Failure)))
            {
                // The stream was already handed out.
                info.streamErrorHandler?.invoke()
            }
        }
        finally
        {
            try
            {
                // The pipe is closed on every path, so a reader never waits for bytes that will
                // not come.
                pipeOut?.close()
            }
            catch (e: IOException)
            {
            }
            Log.d(logHeader, "end [$isSuccess] url[$m_url]")
        }
    }

    /**
     * Streams bytes [min, max] (max inclusive; null = to the end) from the cache file and, for
     * what the file does not hold yet, from the network (downloadCachePipe). The stream reads
     * as if it started at byte 0: skipping the first min bytes costs nothing, so an HTTP server
     * that skips to the requested range start lands on the first piped byte; the result's size is
     * the whole content length.
     */
    fun downloadCache(min: Long?, max: Long?, streamErrorHandler: (() -> Unit)?): Deferred<StreamResult>
    {
        val pipeResult = CompletableDeferred<StreamResult>()
        // This coroutine has its own scope, so it is not cancelled with the caller.
        CoroutineScope(Dispatchers.IO).launch {
            val headerString = Common_Utils.createLogHeader(s_ClassName, "downloadCache")
            try
            {
                // A download still waiting in the queue has not learnt the length yet.
                if (m_contentLength <= 0 && !isFullCache())
                {
                    val connection = openConnection("HEAD")
                    if (connection == null)
                    {
                        streamErrorHandler?.invoke()
                        pipeResult.complete(StreamResult(Response.Failure))
                        return@launch
                    }
                    m_contentLength = connection.contentLengthLong
                    connection.disconnect()
                }
                val pipeStart = min ?: 0L
                val pipeEnd = Ref.LongRef()
                // The end is exclusive: max 999 gives 1000.
                pipeEnd.element = if (max != null) max + 1 else m_contentLength
                val pipedInputStream = RangePipedInputStream(pipeStart, PIPE_SIZE)
                val cachePipedOutputStream = PipedOutputStream(pipedInputStream)
                downloadCachePipe(
                    headerString,
                    min,
                    max,
                    pipeStart,
                    pipeEnd,
                    Ref.BooleanRef(),
                    Ref.LongRef(),
                    cachePipedOutputStream,
                    pipeResult,
                    pipedInputStream,
                    Ref.LongRef(),
                    streamErrorHandler
                )
            }
            catch (e: Exception)
            {
                Log.e(headerString, "Exception : $e")
                pipeResult.complete(StreamResult(Response.Failure))
            }
        }
        return pipeResult
    }

    // ================================================================================
    //  playlist
    // ================================================================================

    /**
     * The media playlist that lists the segments: this one, or for a master playlist the first
     * child playlist that has them. Null until parsed.
     */
    val segmentedPlaylist: UrlInfo? get()
    {
        return when (m_PlaylistType)
        {
            PlayListType.MediaPlaylist -> this
            // Children are in playlist order, so an EXT-X-MEDIA rendition listed before the first
            // variant is the one chosen.
            PlayListType.MasterPlaylist -> m_childPlayList.firstNotNullOfOrNull {
                if (it !== this && it.m_fileType == FileType.PlayList) it.segmentedPlaylist else null
            }
            else -> null
        }
    }

    fun isLivePlaylist(): Boolean
    {
        return segmentedPlaylist?.m_isLive == true
    }

    // Live at some parse, also once the list has ended (a finished live recording).
    fun wasLivePlaylist(): Boolean
    {
        return segmentedPlaylist?.m_wasLive == true
    }

    /**
     * Whether the length is known, and the total of the segment durations in seconds.
     */
    val duration: Pair<Boolean, Double> get()
    {
        val playlist = segmentedPlaylist ?: return Pair(false, 0.0)
        val children = playlist.m_childPlayList
        // No children means not parsed yet or no segments, and the length counts as unknown.
        if (children.isEmpty())
        {
            return Pair(false, 0.0)
        }
        return Pair(true, children.sumOf { it.m_movietime })
    }

    fun containtProgramDataTime(): Boolean
    {
        return segmentedPlaylist?.m_childPlayList?.any { it.m_programDateTime != null } == true
    }

    /**
     * Frame rate found by the TS analysis of a segment, else the FRAME-RATE of the variant
     * stream; 0.0 when unknown.
     */
    fun getFramerate(): Double
    {
        // A frame rate on this object wins over the children and the variant's FRAME-RATE.
        m_framerate?.let { return it }
        val playlist = segmentedPlaylist ?: return 0.0
        for (child in playlist.m_childPlayList)
        {
            child.m_framerate?.let { return it }
        }
        return playlist.m_framerate ?: 0.0
    }

    /**
     * The program date-time at playback position time (seconds into the segmented playlist).
     * options: picTimingCorrectionFlag (default true) uses the pic_timing clock of the analysed
     * segment when there is one; beforePictimingAsNextDay (default false) dates a clock earlier
     * in the day than the playlist's first program date-time on the next day, else the clock is
     * dated on the day nearest to the estimate.
     */
    fun getProgramDataTime(time: Double, options: Map<String, Any?>?): GetProgramDataTimeResult
    {
        val result = GetProgramDataTimeResult()
        val playlist = segmentedPlaylist ?: return result
        val children = playlist.m_childPlayList
        if (children.isEmpty())
        {
            return result
        }
        val picTimingCorrection = options?.get("picTimingCorrectionFlag") as? Boolean ?: true
        val beforePictimingAsNextDay = options?.get("beforePictimingAsNextDay") as? Boolean ?: false

        // start time of each segment and the segment at time
        val starts = DoubleArray(children.size)
        var targetIndex = -1
        var work = 0.0
        for ((index, child) in children.withIndex())
        {
            starts[index] = work
            work += child.m_movietime
            // Durations 4, 4, 4 and time 5 give starts 0, 4, 8 and segment 1; a time past the end
            // takes the last segment.
            if (targetIndex < 0 && time < work)
            {
                targetIndex = index
            }
        }
        if (targetIndex < 0)
        {
            targetIndex = children.size - 1
        }
        // nearest program date-time at or before the segment, else the first one after it
        var baseIndex = (targetIndex downTo 0).firstOrNull { children[it].m_programDateTime != null }
        if (baseIndex == null)
        {
            baseIndex = (targetIndex + 1 until children.size).firstOrNull { children[it].m_programDateTime != null }
                ?: return result
        }
        // With segment 1 dated D, time 5 gives D + 1000 ms. If only segment 2 is dated D2, it
        // gives D2 - 3000 ms.
        val estimated = children[baseIndex].m_programDateTime!! + ((time - starts[baseIndex]) * 1000.0).toLong()
        result.status = GetProgramDataTimeResult.Status.EstimatedValue
        result.time = estimated

        val target = children[targetIndex]
        val frames = target.frameInfoList
        if (!picTimingCorrection || frames.isEmpty() || target.m_movietime <= 0.0)
        {
            return result
        }
        // The frame is picked by position in the segment. Time 5, start 4, duration 4 and 100
        // frames give frame 25.
        val frameIndex = ((time - starts[targetIndex]) / target.m_movietime * frames.size).toInt().coerceIn(0, frames.size - 1)
        val wallclock = frames[frameIndex].wallclock ?: return result
        val day = Common_Utils.UNIXTIME_DATE_VALUE
        var picTime: Long
        val firstProgramDateTime = children.firstNotNullOfOrNull { it.m_programDateTime }
        if (beforePictimingAsNextDay && firstProgramDateTime != null)
        {
            // wallclock is a time of day; it is put on the day of the first program date-time.
            picTime = firstProgramDateTime - firstProgramDateTime % day + wallclock
            if (wallclock < firstProgramDateTime % day)
            {
                picTime += day
            }
        }
        else
        {
            picTime = estimated - estimated % day + wallclock
            // The clock moves a day when it is more than half a day from the estimate, so a clock
            // just before midnight with an estimate just after lands on the previous day.
            if (picTime - estimated > day / 2)
            {
                picTime -= day
            }
            else if (estimated - picTime > day / 2)
            {
                picTime += day
            }
        }
        result.status = GetProgramDataTimeResult.Status.PicTiming
        result.time = picTime
        return result
    }

    // ================================================================================
    //  TS analysis
    // ================================================================================

    /**
     * Starts the pic_timing analysis of the downloaded TS file in the background; the state
     * goes Analysis, then Exist with frameInfoList filled, or Nothing.
     */
    fun analysisMpeg2Ts()
    {
        synchronized(this)
        {
            // The state is checked and set under the lock, so only one analysis runs at a time; a
            // call while one runs is ignored.
            if (analysisMpeg2TsState == AnalysisMpeg2TsState.Analysis)
            {
                return
            }
            if (!Common_Utils.isTS(m_FileName))
            {
                analysisMpeg2TsState = AnalysisMpeg2TsState.Nothing
                return
            }
            analysisMpeg2TsState = AnalysisMpeg2TsState.Analysis
        }
        CoroutineScope(Dispatchers.Default).launch {
            val logHeader = Common_Utils.createLogHeader(s_ClassName, "analysisMpeg2Ts")
            var state = AnalysisMpeg2TsState.Nothing
            try
            {
                // The buffer is read once, because setStatus(Wait) may drop it while this runs.
                val bytes = m_byteBuffer?.array() ?: fileControl?.readBytes()
                if (bytes != null)
                {
                    val analysis = AnalysisMpeg2ts(bytes)
                    if (analysis.analysis(false) && analysis.startWallclock != null)
                    {
                        // Only frames with a wallclock are kept, so every entry can be used by
                        // getProgramDataTime().
                        frameInfoList = analysis.frameInfoList.filter { it.wallclock != null }
                        m_framerate = analysis.mFrameRate
                        state = AnalysisMpeg2TsState.Exist
                    }
                }
            }
            catch (e: Exception)
            {
                Log.e(logHeader, "Exception : $e [$m_url]")
            }
            // A failed or empty analysis leaves no frames from an earlier run.
            if (state == AnalysisMpeg2TsState.Nothing)
            {
                frameInfoList = listOf()
            }
            analysisMpeg2TsState = state
        }
    }
}

/**
 * A pipe that carries a stream from byte `skipFree` on: skipping up to skipFree bytes reads
 * nothing, so a reader that first skips to its range start gets the first piped byte.
 */
internal class RangePipedInputStream(private var skipFree: Long, pipeSize: Int) : PipedInputStream(pipeSize)
{
    override fun skip(n: Long): Long
    {
        // With skipFree 100000, skip(100000) returns 100000 without reading. skip(150000) returns
        // 100000 plus what the pipe skips of the other 50000. A negative n skips nothing.
        val free = minOf(maxOf(n, 0L), skipFree)
        skipFree -= free
        return if (n > free) free + super.skip(n - free) else free
    }
}
