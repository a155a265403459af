package com.norrelix.plugin.videoplayer

import android.media.MediaCodec
import android.media.MediaCodecInfo
import android.media.MediaExtractor
import android.media.MediaFormat
import android.media.MediaMuxer
import android.os.Environment
import android.util.Log

import com.norrelix.plugin.fileservice.DownloadWorker
import com.norrelix.plugin.fileservice.FileService
import com.norrelix.plugin.fileservice.UrlInfo
import com.norrelix.plugin.fileservice.WorkSegment

import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.Collections
import java.util.Timer
import java.util.TimerTask
import kotlin.jvm.internal.Ref

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * movieExport: writes a span of the movie played in targetPlayer (its HLS segments, or the one
 * file it plays) into one MP4 file.
 * Each segment is fetched through FileService, its video samples are copied into the MP4 as they
 * are, and its audio is decoded, resampled to the output format, mixed onto the export timeline
 * and encoded again as AAC. Results go to the callback: progress as Listener1 repeats, then one
 * final success (with the file path) or error.
 *
 * args (checked against VideoPlayer_ArgumentCheck paramMovieExport):
 *  targetPlayer  : id of the player whose movie is exported
 *  targetExport  : output file path; a bare file name is placed in the public Movies folder
 *  startTimecode : start of the span, in seconds of the movie's play time
 *  endTimecode   : end of the span, in seconds of the movie's play time
 *
 * Start: ensureStoragePermission(exporter), which continues to step1. Cancel: cancel() or
 * MovieExporter.cancelAll().
 */
class MovieExporter(val args: Map<String, Any?>, callback: ApiCallbackInterface) {

    companion object {
        val s_ClassName = MovieExporter::class.java.name
        // デバッグログ出力
        var showDebugLog = false

        private fun getHeaderString(funcName: String): String {
            return Common_Utils.createLogHeader(s_ClassName, funcName)
        }

        // 出力音声 (AAC-LC 44.1kHz stereo)
        const val OUT_SAMPLE_RATE = 44100
        const val OUT_CHANNEL_COUNT = 2
        const val OUT_AUDIO_BIT_RATE = 128000
        // 1 AACフレームのサンプル数(チャンネル当たり)
        const val AAC_FRAME_SAMPLES = 1024
        // A decoded block that starts within 10 ms of the previous block's end is joined to it.
        const val MIX_JOIN_TOLERANCE = OUT_SAMPLE_RATE / 100
        // 1セグメント分の音声取得の制限時間
        const val AUDIO_FETCH_TIMEOUT_MS = 30000L
        // 進捗通知間隔
        const val PROGRESS_INTERVAL_MS = 500L
        // Video sample buffer size when the track does not give its own maximum.
        const val DEFAULT_MAX_INPUT_SIZE = 4 * 1024 * 1024

        // 実行中のインスタンス
        private val s_InstanceList = mutableListOf<MovieExporter>()

        /**
         * Cancels every export that has not yet sent its final result. Each one then ends with
         * Canceled on its own callback. Returns false when none was running.
         */
        fun cancelAll(): Boolean {
            val list = synchronized(s_InstanceList) { s_InstanceList.toList() }
            for (item in list) {
                item.cancel()
            }
            return list.isNotEmpty()
        }

        /**
         * Finishes a queue item: filePath is the fetched local file, or null when the fetch
         * failed. The export loop waits for the head item to be finished.
         */
        fun endTargetUrlAction(queueItem: GetTargetUrlQueue, exporter: MovieExporter, filePath: String?) {
            if (showDebugLog) {
                Log.d(getHeaderString("endTargetUrlAction"), "debug print target [${queueItem.targetItem.startTime} - ${queueItem.targetItem.endTime}] filePath [$filePath] cancel [${exporter.isCancel}]")
            }
            queueItem.filePath = filePath
            queueItem.isEnd = true
        }
    }

    /**
     * One segment to fetch, in export order.
     */
    class GetTargetUrlQueue(val targetItem: WorkSegment) {
        @Volatile var filePath: String? = null
        @Volatile var isEnd = false
    }

    /**
     * Reports the progress every PROGRESS_INTERVAL_MS; lastProgress is the last value sent.
     */
    class ProgressTimerTask(private val exporter: MovieExporter) : TimerTask() {
        var lastProgress = -1.0
        override fun run() {
            ProgressReportAction(exporter, this).invoke()
        }
    }

    /**
     * Where the audio of the segment being exported comes from: urlInfo is the segment, offsetUs
     * moves its times onto the export timeline, audioReadErrorString tells why the extractor
     * could not read it (the TS frames are then read instead).
     */
    class AudioRecordingMethodItem(val urlInfo: UrlInfo?, val offsetUs: Long) {
        var audioReadErrorString: String? = null
    }

    /**
     * Turns 16 bit PCM of inSampleRate / inChannelCount into outSampleRate / outChannelCount by
     * linear interpolation. Consecutive buffers are treated as one stream, so no sample is lost or
     * repeated at buffer borders; a pts gap starts a new stream.
     */
    class AudioResamplingWorker(
        private val inSampleRate: Int,
        private val inChannelCount: Int,
        private val outSampleRate: Int,
        private val outChannelCount: Int
    ) {
        class ResamplingFrame(val value: ByteBuffer, val pts: Long)

        // Last input frame of the previous buffer (in output channels); position -1 of the next buffer
        private var prevFrame: ShortArray? = null
        // Position of the next output sample, in input frames from the start of the next buffer
        private var nextPos = 0.0
        // pts a buffer that follows the previous one without a gap starts at
        private var expectedPts = Long.MIN_VALUE

        fun isPassThrough(): Boolean {
            return inSampleRate == outSampleRate && inChannelCount == outChannelCount
        }

        fun audioResampling(buf: ByteBuffer, pts: Long): List<ResamplingFrame> {
            val src = buf.duplicate().order(ByteOrder.nativeOrder()).asShortBuffer()
            val inFrames = src.remaining() / inChannelCount
            if (inFrames <= 0) {
                return listOf()
            }
            if (expectedPts == Long.MIN_VALUE || Math.abs(pts - expectedPts) > 1000000L / outSampleRate + 1) {
                prevFrame = null
                nextPos = 0.0
            }
            expectedPts = pts + inFrames * 1000000L / inSampleRate

            val frames = Array(inFrames) { i -> mapChannels(src, i) }
            val step = inSampleRate.toDouble() / outSampleRate
            val firstPos = nextPos
            val outSamples = ShortArray(((inFrames - firstPos) / step + 2).toInt() * outChannelCount)
            var outCount = 0
            var pos = firstPos
            while (pos <= inFrames - 1) {
                val i = Math.floor(pos).toInt()
                val f = pos - i
                val a = if (i < 0) prevFrame ?: frames[0] else frames[i]
                val b = if (i + 1 < inFrames) frames[i + 1] else a
                for (c in 0 until outChannelCount) {
                    outSamples[outCount * outChannelCount + c] = (a[c] + (b[c] - a[c]) * f).toInt().toShort()
                }
                outCount++
                pos += step
            }
            nextPos = pos - inFrames
            prevFrame = frames[inFrames - 1]
            if (outCount <= 0) {
                return listOf()
            }
            val value = ByteBuffer.allocate(outCount * outChannelCount * 2).order(ByteOrder.nativeOrder())
            value.asShortBuffer().put(outSamples, 0, outCount * outChannelCount)
            val outPts = pts + Math.round(firstPos * 1000000.0 / inSampleRate)
            return listOf(ResamplingFrame(value, outPts))
        }

        // Mono is copied to every channel; more channels are averaged down.
        private fun mapChannels(src: java.nio.ShortBuffer, index: Int): ShortArray {
            val base = index * inChannelCount
            val ret = ShortArray(outChannelCount)
            for (c in 0 until outChannelCount) {
                if (inChannelCount <= outChannelCount) {
                    ret[c] = src.get(base + c % inChannelCount)
                } else {
                    var sum = 0
                    var count = 0
                    var j = c
                    while (j < inChannelCount) {
                        sum += src.get(base + j)
                        count++
                        j += outChannelCount
                    }
                    ret[c] = (sum / count).toShort()
                }
            }
            return ret
        }
    }

    // Set to null by the first final result, so later sends do nothing.
    @Volatile var callbackItem: ApiCallbackInterface? = callback
    @Volatile var isCancel = false
        private set

    // 進捗
    var progressTimer: Timer? = null
    @Volatile var nowExportMovieCurrentTime = 0.0
    @Volatile var exportMovieDuration = 0.0

    // 取得対象セグメントのキュー
    val getTargetUrlQueue = mutableListOf<GetTargetUrlQueue>()
    val getTargetUrlQueueMutex = Mutex()

    // 音声
    @Volatile var isAudioDecodeEnd = false
    @Volatile var isAudioDecodeRun = false
    @Volatile var isAudioEncodeEnd = false
    @Volatile var audioExtractor: MediaExtractor? = null
    @Volatile var audioTargetUrl: String = ""
    @Volatile var nowAudioRecordingMethodItem = AudioRecordingMethodItem(null, 0L)
    @Volatile var audioResamplingWorker = AudioResamplingWorker(OUT_SAMPLE_RATE, OUT_CHANNEL_COUNT, OUT_SAMPLE_RATE, OUT_CHANNEL_COUNT)
    // Decoded PCM (export timeline pts), waiting for the encoder
    val audioFrameInfoList: MutableList<AudioFrameInfo> = Collections.synchronizedList(mutableListOf<AudioFrameInfo>())

    private var audioFormat: MediaFormat? = null
    private var audioDecoder: MediaCodec? = null
    private var audioEncoder: MediaCodec? = null
    private var audioEncoderJob: Job? = null
    // Per segment: cut-off of the decoded audio and start of the wanted part (segment times, us)
    private val audioEndTime = Ref.LongRef()
    private val audioOverTime = Ref.BooleanRef()
    private var audioSeekTimeUs = 0L
    // Export timeline sample index up to which the audio is complete, and whether all of it is
    @Volatile private var audioReadyIndex = 0L
    @Volatile private var isAudioAllReady = false

    // Mixer (used by the encoder loop only)
    private val mixAudioList = mutableListOf<MixAudio>()
    private var mixLastEndIndex = -1L
    private var mixRenderedIndex = 0L
    private var mixReadyIndex = 0L

    // 出力
    private val muxerLock = Any()
    private var muxer: MediaMuxer? = null
    private var isMuxerStarted = false
    private var videoTrackIndex = -1
    private var audioTrackIndex = -1
    private var isVideoTrackChecked = false
    private val pendingVideoSamples = mutableListOf<WriteSampleDataItem>()
    private val pendingAudioSamples = mutableListOf<WriteSampleDataItem>()

    // Export span on the movie's play time (us); the start moves back to the first sync frame
    private var exportStartUs = 0L
    private var exportEndUs = 0L

    init {
        synchronized(s_InstanceList) {
            s_InstanceList.add(this)
        }
    }

    // キャンセル
    fun cancel() {
        Log.d(getHeaderString("cancel"), "cancel - [${args["targetExport"]}]")
        isCancel = true
    }

    // コールバック送信処理
    /**
     * Sends the error once. isStopAudio also ends the audio decode and encode loops, for errors
     * raised while they run.
     */
    fun sendError(errorCode: VideoPlayer_Content.ErrorCode, detail: String, isStopAudio: Boolean = false) {
        if (isStopAudio) {
            isAudioDecodeEnd = true
            isAudioEncodeEnd = true
        }
        val callback = takeCallbackItem() ?: return
        Log.e(getHeaderString("sendError"), "movie export error [${errorCode}] [${detail}]")
        callback.onError(errorCode, detail)
    }

    private fun sendSuccess(filePath: String) {
        val callback = takeCallbackItem() ?: return
        Log.d(getHeaderString("sendSuccess"), "movie export success [${filePath}]")
        callback.onSuccess(
            VideoPlayer_Content.ErrorCode.Success,
            "",
            SendInfo(RepeatCode.End, SendBlock.Normal),
            Common_Utils.AddtionalCallback_String("filePath", filePath)
        )
    }

    private fun takeCallbackItem(): ApiCallbackInterface? {
        val callback = synchronized(this) {
            val item = callbackItem
            callbackItem = null
            item
        }
        synchronized(s_InstanceList) {
            s_InstanceList.remove(this)
        }
        return callback
    }

    // The export has ended: cancelled, or a final result was sent.
    private fun isStop(): Boolean {
        return isCancel || callbackItem == null
    }

    // 出力処理開始 (ストレージ権限取得後)
    fun step1() {
        Log.d(getHeaderString("step1"), "start - [${args["targetExport"]}] [${Thread.currentThread().name}]")
        CoroutineScope(Dispatchers.Default).launch {
            exportMovie()
        }
    }

    private suspend fun exportMovie() {
        val header = getHeaderString("exportMovie")
        var outputFile: File? = null
        var isSuccess = false
        try {
            if (isCancel) {
                sendError(VideoPlayer_Content.ErrorCode.Canceled, "操作キャンセル")
                return
            }
            val targetPlayer = args["targetPlayer"] as? String
            val targetExport = args["targetExport"] as? String
            val startTime = (args["startTimecode"] as? String)?.toDoubleOrNull()
            val endTime = (args["endTimecode"] as? String)?.toDoubleOrNull()
            if (targetPlayer == null || Common_Utils.isNullString(targetExport) || startTime == null || endTime == null
                || startTime < 0.0 || endTime <= startTime) {
                sendError(VideoPlayer_Content.ErrorCode.Argument, "引数が不正です")
                return
            }
            val fileService = Common_Utils.getFileService()
            if (fileService == null) {
                sendError(VideoPlayer_Content.ErrorCode.Internal, "fileService取得失敗")
                return
            }
            val urlInfo = Common_Utils.getTargetController(targetPlayer)?.m_videoPlayer?.m_targetUrlInfo
            if (urlInfo == null) {
                sendError(VideoPlayer_Content.ErrorCode.Internal, "urlInfo取得失敗 [${targetPlayer}]")
                return
            }

            // 対象セグメントを決定
            val segments = makeTargetSegments(fileService, urlInfo, startTime, endTime) ?: return
            if (segments.isEmpty()) {
                sendError(VideoPlayer_Content.ErrorCode.Argument, "出力範囲に動画がありません")
                return
            }
            exportStartUs = (startTime * 1000000.0).toLong()
            exportEndUs = (Math.min(endTime, segments[segments.size - 1].endTime) * 1000000.0).toLong()
            exportMovieDuration = (exportEndUs - exportStartUs) / 1000000.0

            // 出力ファイル
            val file = if (targetExport!!.startsWith("/")) {
                File(targetExport)
            } else {
                File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES), targetExport)
            }
            file.parentFile?.mkdirs()
            outputFile = file
            muxer = MediaMuxer(file.absolutePath, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4)
            // The audio track is added ahead with the encoder's AudioSpecificConfig (AAC LC, 44.1 kHz,
            // 2 channels), so the muxer starts with the video track and no video waits in memory.
            val audioTrackFormat = MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_AAC, OUT_SAMPLE_RATE, OUT_CHANNEL_COUNT)
            audioTrackFormat.setByteBuffer("csd-0", ByteBuffer.wrap(byteArrayOf(0x12, 0x10)))
            audioTrackIndex = muxer!!.addTrack(audioTrackFormat)

            // セグメント取得開始 (FileServiceのキューで順に処理される)
            val queueItems = segments.map { GetTargetUrlQueue(it) }
            getTargetUrlQueueMutex.withLock {
                getTargetUrlQueue.addAll(queueItems)
            }
            for (item in queueItems) {
                CoroutineScope(Dispatchers.Default).launch {
                    resolveTargetUrl(item, fileService, this@MovieExporter)
                }
            }

            progressTimer = Timer().also {
                it.schedule(ProgressTimerTask(this), 0L, PROGRESS_INTERVAL_MS)
            }

            // 先頭から順に書き込み
            val targetQueue = Ref.ObjectRef<GetTargetUrlQueue>()
            targetQueue.element = queueItems[0]
            var isFirst = true
            while (true) {
                val queueItem = targetQueue.element
                while (!queueItem.isEnd && !isStop()) {
                    delay(50)
                }
                if (isCancel) {
                    sendError(VideoPlayer_Content.ErrorCode.Canceled, "操作キャンセル")
                    return
                }
                // A failed fetch has already sent its error.
                val filePath = queueItem.filePath
                if (isStop() || filePath == null) {
                    return
                }
                if (!writeSegment(queueItem.targetItem, filePath, isFirst)) {
                    // Cancelled while writing (an error sent before makes this send nothing)
                    sendError(VideoPlayer_Content.ErrorCode.Canceled, "操作キャンセル")
                    return
                }
                isFirst = false
                removeFinishedTargetUrlQueueItem(this, queueItem, targetQueue)
                // The head stays the same only when the queue ran empty.
                if (targetQueue.element === queueItem) {
                    break
                }
            }

            // 音声の終端まで出力
            isAudioAllReady = true
            while (!isAudioEncodeEnd && !isStop()) {
                delay(50)
            }
            audioEncoderJob?.join()
            if (isCancel) {
                sendError(VideoPlayer_Content.ErrorCode.Canceled, "操作キャンセル")
                return
            }
            if (isStop()) {
                return
            }
            synchronized(muxerLock) {
                if (!isMuxerStarted) {
                    // No sample could be written.
                    throw IllegalStateException("muxer not started")
                }
                muxer?.stop()
                muxer?.release()
                muxer = null
            }
            nowExportMovieCurrentTime = exportMovieDuration
            isSuccess = true
            sendSuccess(file.absolutePath)
        } catch (e: Exception) {
            e.printStackTrace()
            Log.e(header, "Exception : $e")
            sendError(VideoPlayer_Content.ErrorCode.Exception, "$e", true)
        } finally {
            progressTimer?.cancel()
            progressTimer = null
            // Stops the audio loops still running and waits for them before their codecs go.
            isAudioDecodeEnd = true
            isAudioEncodeEnd = true
            var waitCount = 0
            while (isAudioDecodeRun && waitCount < 100) {
                delay(50)
                waitCount++
            }
            audioEncoderJob?.join()
            releaseAudioDecoder()
            releaseAudioExtractor()
            try {
                audioEncoder?.stop()
            } catch (e: Exception) {
            }
            audioEncoder?.release()
            audioEncoder = null
            synchronized(muxerLock) {
                try {
                    if (isMuxerStarted) {
                        muxer?.stop()
                    }
                } catch (e: Exception) {
                }
                muxer?.release()
                muxer = null
                pendingVideoSamples.clear()
                pendingAudioSamples.clear()
            }
            // 失敗時は出力途中のファイルを削除
            if (!isSuccess) {
                outputFile?.delete()
            }
            Log.d(header, "end $isSuccess")
        }
    }

    /**
     * The segments of the played movie that overlap [startTime, endTime], with their play
     * times. A movie that is not a playlist is one segment. Null after an error was sent.
     */
    private suspend fun makeTargetSegments(fileService: FileService, urlInfo: UrlInfo, startTime: Double, endTime: Double): List<WorkSegment>? {
        if (urlInfo.m_fileType != UrlInfo.FileType.PlayList) {
            return listOf(WorkSegment(urlInfo, 0.0, endTime))
        }
        val plRet = fileService.downloadAllPlaylist(DownloadWorker.DownloadParameter(urlInfo = urlInfo)).await()
        if (!plRet) {
            sendError(VideoPlayer_Content.ErrorCode.DownloadError, "プレイリストダウンロードエラー")
            return null
        }
        val playlist = urlInfo.segmentedPlaylist
        if (playlist == null) {
            sendError(VideoPlayer_Content.ErrorCode.Internal, "segmentedPlaylist 取得に失敗")
            return null
        }
        val ret = mutableListOf<WorkSegment>()
        var work = 0.0
        for (item in playlist.m_childPlayList) {
            val seg = WorkSegment(item, work, work + item.m_movietime)
            work = seg.endTime
            if (seg.endTime > startTime && seg.startTime < endTime) {
                ret.add(seg)
            }
        }
        return ret
    }

    /**
     * Writes the video samples of one fetched segment, then decodes its audio into the mixer.
     * False when the export stopped.
     */
    private suspend fun writeSegment(segment: WorkSegment, filePath: String, isFirst: Boolean): Boolean {
        val header = getHeaderString("writeSegment")
        val segmentStartUs = (segment.startTime * 1000000.0).toLong()
        if (showDebugLog) {
            Log.d(header, "debug print segment [${segment.startTime} - ${segment.endTime}] [$filePath]")
        }

        // 映像
        val extractor = MediaExtractor()
        try {
            extractor.setDataSource(filePath)
            var trackIndex = -1
            var format: MediaFormat? = null
            for (i in 0 until extractor.trackCount) {
                val trackFormat = extractor.getTrackFormat(i)
                if (trackFormat.getString(MediaFormat.KEY_MIME)?.startsWith("video/") == true) {
                    trackIndex = i
                    format = trackFormat
                    break
                }
            }
            if (format != null) {
                extractor.selectTrack(trackIndex)
                if (isFirst) {
                    // The export starts at the sync frame at or before the wanted start, so the
                    // first frame decodes.
                    extractor.seekTo(Math.max(0L, exportStartUs - segmentStartUs), MediaExtractor.SEEK_TO_PREVIOUS_SYNC)
                    val syncTime = extractor.sampleTime
                    if (syncTime >= 0) {
                        exportStartUs = segmentStartUs + syncTime
                        exportMovieDuration = (exportEndUs - exportStartUs) / 1000000.0
                    }
                }
                synchronized(muxerLock) {
                    if (videoTrackIndex < 0 && !isMuxerStarted) {
                        videoTrackIndex = muxer!!.addTrack(format)
                    }
                }
            }
            if (isFirst) {
                isVideoTrackChecked = true
                startMuxerIfReady()
            }

            val offsetUs = segmentStartUs - exportStartUs
            val localEndUs = exportEndUs - segmentStartUs
            if (format != null && videoTrackIndex >= 0) {
                val maxInputSize = if (format.containsKey(MediaFormat.KEY_MAX_INPUT_SIZE)) {
                    format.getInteger(MediaFormat.KEY_MAX_INPUT_SIZE)
                } else {
                    DEFAULT_MAX_INPUT_SIZE
                }
                val buffer = ByteBuffer.allocate(maxInputSize)
                while (true) {
                    if (isStop()) {
                        return false
                    }
                    val size = extractor.readSampleData(buffer, 0)
                    if (size < 0) {
                        break
                    }
                    val sampleTime = extractor.sampleTime
                    if (sampleTime > localEndUs) {
                        break
                    }
                    val outPts = sampleTime + offsetUs
                    if (outPts >= 0) {
                        val info = MediaCodec.BufferInfo()
                        val flags = if (extractor.sampleFlags and MediaExtractor.SAMPLE_FLAG_SYNC != 0) MediaCodec.BUFFER_FLAG_KEY_FRAME else 0
                        info.set(0, size, outPts, flags)
                        writeSampleData(true, buffer, info)
                        if (outPts / 1000000.0 > nowExportMovieCurrentTime) {
                            nowExportMovieCurrentTime = outPts / 1000000.0
                        }
                    }
                    extractor.advance()
                }
            }

            // 音声
            if (audioEncoderJob == null) {
                startAudioEncoder()
            }
            audioSeekTimeUs = Math.max(0L, exportStartUs - segmentStartUs)
            audioEndTime.element = localEndUs
            audioOverTime.element = false
            audioFormat = null
            nowAudioRecordingMethodItem = AudioRecordingMethodItem(segment.urlInfo, offsetUs)
            isAudioDecodeEnd = false
            isAudioDecodeRun = true
            val fetchTimer = Timer()
            fetchTimer.schedule(AudioFetchTimeoutTask(this), AUDIO_FETCH_TIMEOUT_MS)
            try {
                AudioExtractorUrlHandler(this).invoke(filePath)
                while (isAudioDecodeRun && !isStop()) {
                    delay(20)
                }
            } finally {
                fetchTimer.cancel()
            }
            if (isStop()) {
                return false
            }
            releaseAudioDecoder()
            releaseAudioExtractor()
            // The audio up to this segment's end is complete; what is missing stays silent.
            val segmentEndUs = Math.min((segment.endTime * 1000000.0).toLong(), exportEndUs) - exportStartUs
            audioReadyIndex = Math.max(audioReadyIndex, usToIndex(segmentEndUs))
            return true
        } finally {
            extractor.release()
        }
    }

    // 音声抽出
    /**
     * Opens url and selects its audio track, placed at the wanted start of the segment. handler
     * gets false when no audio track can be read (the reason goes to audioReadErrorString).
     */
    fun makeAudioExtractor(url: String, handler: (Boolean) -> Unit) {
        val header = getHeaderString("makeAudioExtractor")
        audioTargetUrl = url
        var isSuccess = false
        val extractor = MediaExtractor()
        try {
            extractor.setDataSource(url)
            for (i in 0 until extractor.trackCount) {
                val format = extractor.getTrackFormat(i)
                if (format.getString(MediaFormat.KEY_MIME)?.startsWith("audio/") == true) {
                    extractor.selectTrack(i)
                    extractor.seekTo(audioSeekTimeUs, MediaExtractor.SEEK_TO_PREVIOUS_SYNC)
                    // Past the track's end there is nothing to read, which is not a read error.
                    audioOverTime.element = format.containsKey(MediaFormat.KEY_DURATION)
                            && audioSeekTimeUs >= format.getLong(MediaFormat.KEY_DURATION)
                    audioFormat = format
                    isSuccess = true
                    break
                }
            }
            if (!isSuccess) {
                nowAudioRecordingMethodItem.audioReadErrorString = "audio track not found"
            }
        } catch (e: Exception) {
            Log.e(header, "Exception : $e [$url]")
            nowAudioRecordingMethodItem.audioReadErrorString = "$e"
        }
        if (isSuccess) {
            audioExtractor = extractor
        } else {
            extractor.release()
            audioExtractor = null
        }
        handler(isSuccess)
    }

    /**
     * Decoder for the extractor's audio track; without an extractor, an ADTS AAC decoder for the
     * frames read out of the TS file, which are taken as 44.1 kHz stereo.
     */
    fun makeAudioDecoder() {
        val header = getHeaderString("makeAudioDecoder")
        releaseAudioDecoder()
        try {
            val format = if (audioExtractor != null && audioFormat != null) {
                audioFormat!!
            } else {
                MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_AAC, OUT_SAMPLE_RATE, OUT_CHANNEL_COUNT).also {
                    it.setInteger(MediaFormat.KEY_IS_ADTS, 1)
                }
            }
            val decoder = MediaCodec.createDecoderByType(format.getString(MediaFormat.KEY_MIME)!!)
            decoder.configure(format, null, null, 0)
            decoder.start()
            audioDecoder = decoder
            audioResamplingWorker = AudioResamplingWorker(
                format.getInteger(MediaFormat.KEY_SAMPLE_RATE),
                format.getInteger(MediaFormat.KEY_CHANNEL_COUNT),
                OUT_SAMPLE_RATE,
                OUT_CHANNEL_COUNT
            )
        } catch (e: Exception) {
            Log.e(header, "Exception : $e")
            nowAudioRecordingMethodItem.audioReadErrorString = "$e"
            releaseAudioDecoder()
        }
    }

    /**
     * Starts decoding the audio of nowAudioRecordingMethodItem: from the extractor, or, when it
     * could not be opened or read, from the ADTS frames of the TS segment.
     */
    fun audioDecoderRun() {
        val header = getHeaderString("audioDecoderRun")
        isAudioDecodeRun = true
        val isTs = audioExtractor == null
        if (isTs) {
            // Only a TS segment can be read without the extractor.
            if (nowAudioRecordingMethodItem.urlInfo?.m_fileType == UrlInfo.FileType.MP4) {
                Log.e(header, "audio read error [${nowAudioRecordingMethodItem.audioReadErrorString}]")
                isAudioDecodeEnd = true
                isAudioDecodeRun = false
                return
            }
            makeAudioDecoder()
        }
        val decoder = audioDecoder
        if (decoder == null || isCancel) {
            isAudioDecodeEnd = true
            isAudioDecodeRun = false
            return
        }
        val isResampling = !audioResamplingWorker.isPassThrough()
        CoroutineScope(Dispatchers.Default).launch {
            MovieExporterAudioDecoderRun(isTs, this@MovieExporter, decoder, header, audioEndTime, audioOverTime, isResampling).run()
        }
    }

    /**
     * Queues decoded PCM for the encoder, with its pts moved onto the export timeline.
     */
    fun appendAudioFrameInfo(buf: ByteBuffer, info: MediaCodec.BufferInfo) {
        val src = buf.duplicate()
        val size = Math.min(info.size, src.remaining())
        if (size <= 0) {
            return
        }
        val bytes = ByteArray(size)
        src.get(bytes)
        audioFrameInfoList.add(AudioFrameInfo(bytes, info.presentationTimeUs + nowAudioRecordingMethodItem.offsetUs))
    }

    private fun releaseAudioDecoder() {
        val decoder = audioDecoder ?: return
        audioDecoder = null
        try {
            decoder.stop()
        } catch (e: Exception) {
        }
        decoder.release()
    }

    private fun releaseAudioExtractor() {
        audioExtractor?.release()
        audioExtractor = null
    }

    // 音声エンコード
    private fun startAudioEncoder() {
        val format = MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_AAC, OUT_SAMPLE_RATE, OUT_CHANNEL_COUNT)
        format.setInteger(MediaFormat.KEY_AAC_PROFILE, MediaCodecInfo.CodecProfileLevel.AACObjectLC)
        format.setInteger(MediaFormat.KEY_BIT_RATE, OUT_AUDIO_BIT_RATE)
        format.setInteger(MediaFormat.KEY_MAX_INPUT_SIZE, AAC_FRAME_SAMPLES * OUT_CHANNEL_COUNT * 2)
        val encoder = MediaCodec.createEncoderByType(MediaFormat.MIMETYPE_AUDIO_AAC)
        encoder.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE)
        encoder.start()
        audioEncoder = encoder
        isAudioEncodeEnd = false
        audioEncoderJob = CoroutineScope(Dispatchers.Default).launch {
            audioEncoderRun(encoder)
        }
    }

    /**
     * Mixes the decoded audio onto the export timeline and encodes it, one AAC frame at a time,
     * as far as the audio is complete; gaps are silent. Ends with the export's duration.
     */
    private suspend fun audioEncoderRun(encoder: MediaCodec) {
        val header = getHeaderString("audioEncoderRun")
        var isInputEnd = false
        try {
            while (!isAudioEncodeEnd) {
                if (isCancel) {
                    break
                }
                var isWork = false
                // 復号済みの音声をミキサーへ
                while (true) {
                    val frameInfo = synchronized(audioFrameInfoList) {
                        if (audioFrameInfoList.isEmpty()) null else audioFrameInfoList.removeAt(0)
                    } ?: break
                    addMixAudio(frameInfo)
                    isWork = true
                }

                if (!isInputEnd) {
                    val totalIndex = usToIndex(exportEndUs - exportStartUs)
                    val readyIndex = if (isAudioAllReady) totalIndex else Math.min(totalIndex, Math.max(mixReadyIndex, audioReadyIndex))
                    val frameEnd = Math.min(mixRenderedIndex + AAC_FRAME_SAMPLES, totalIndex)
                    if (isAudioAllReady && mixRenderedIndex >= totalIndex) {
                        val inputIndex = encoder.dequeueInputBuffer(0)
                        if (inputIndex >= 0) {
                            encoder.queueInputBuffer(inputIndex, 0, 0, indexToUs(mixRenderedIndex), MediaCodec.BUFFER_FLAG_END_OF_STREAM)
                            isInputEnd = true
                            isWork = true
                        }
                    } else if (frameEnd > mixRenderedIndex && frameEnd <= readyIndex) {
                        val inputIndex = encoder.dequeueInputBuffer(0)
                        if (inputIndex >= 0) {
                            val pcm = renderMixAudio(mixRenderedIndex, (frameEnd - mixRenderedIndex).toInt())
                            val inputBuffer = encoder.getInputBuffer(inputIndex)!!
                            inputBuffer.clear()
                            inputBuffer.put(pcm)
                            encoder.queueInputBuffer(inputIndex, 0, pcm.size, indexToUs(mixRenderedIndex), 0)
                            mixRenderedIndex = frameEnd
                            isWork = true
                        }
                    }
                }

                var info = MediaCodec.BufferInfo()
                var outputIndex = encoder.dequeueOutputBuffer(info, 0)
                while (outputIndex != MediaCodec.INFO_TRY_AGAIN_LATER) {
                    isWork = true
                    if (outputIndex == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                        synchronized(muxerLock) {
                            if (audioTrackIndex < 0 && !isMuxerStarted) {
                                audioTrackIndex = muxer!!.addTrack(encoder.outputFormat)
                            }
                        }
                        startMuxerIfReady()
                    } else if (outputIndex >= 0) {
                        val output = encoder.getOutputBuffer(outputIndex)
                        if (output != null && info.size > 0 && info.flags and MediaCodec.BUFFER_FLAG_CODEC_CONFIG == 0) {
                            writeSampleData(false, output, info)
                            if (videoTrackIndex < 0 && info.presentationTimeUs / 1000000.0 > nowExportMovieCurrentTime) {
                                nowExportMovieCurrentTime = info.presentationTimeUs / 1000000.0
                            }
                        }
                        encoder.releaseOutputBuffer(outputIndex, false)
                        if (info.flags and MediaCodec.BUFFER_FLAG_END_OF_STREAM != 0) {
                            isAudioEncodeEnd = true
                            break
                        }
                    }
                    info = MediaCodec.BufferInfo()
                    outputIndex = encoder.dequeueOutputBuffer(info, 0)
                }
                if (!isWork) {
                    delay(10)
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
            Log.e(header, "Exception [audio encode]: $e")
            sendError(VideoPlayer_Content.ErrorCode.Exception, "[audio encode Exception]$e", true)
        } finally {
            isAudioEncodeEnd = true
        }
    }

    /**
     * Puts one decoded block on the timeline. A block that starts next to the previous one's end
     * is joined to it, so rounding leaves no one-sample gap or overlap; samples before the export
     * start or already encoded are dropped.
     */
    private fun addMixAudio(frameInfo: AudioFrameInfo) {
        val samples = ShortArray(frameInfo.bytes.size / 2)
        ByteBuffer.wrap(frameInfo.bytes).order(ByteOrder.nativeOrder()).asShortBuffer().get(samples)
        val frameCount = samples.size / OUT_CHANNEL_COUNT
        if (frameCount <= 0) {
            return
        }
        var start = usToIndex(frameInfo.pts)
        if (mixLastEndIndex >= 0 && Math.abs(start - mixLastEndIndex) <= MIX_JOIN_TOLERANCE) {
            start = mixLastEndIndex
        }
        mixLastEndIndex = start + frameCount
        val skip = Math.max(0L, mixRenderedIndex - start).toInt()
        if (skip >= frameCount) {
            return
        }
        val frames = samples.toMutableList().subList(skip * OUT_CHANNEL_COUNT, frameCount * OUT_CHANNEL_COUNT)
        mixAudioList.add(MixAudio((start + skip).toInt(), 1.0, frames))
        mixReadyIndex = Math.max(mixReadyIndex, start + frameCount)
    }

    /**
     * frameCount frames of the timeline from startIndex as 16 bit PCM. Where blocks overlap they
     * are averaged by weight; where none lies the frame is silent.
     */
    private fun renderMixAudio(startIndex: Long, frameCount: Int): ByteArray {
        val sum = DoubleArray(frameCount * OUT_CHANNEL_COUNT)
        val weights = DoubleArray(frameCount)
        val endIndex = startIndex + frameCount
        for (mix in mixAudioList) {
            val mixStart = mix.startIndex.toLong()
            val mixEnd = mixStart + mix.frames.size / OUT_CHANNEL_COUNT
            var index = Math.max(startIndex, mixStart)
            while (index < Math.min(endIndex, mixEnd)) {
                val o = (index - startIndex).toInt()
                val s = (index - mixStart).toInt()
                weights[o] += mix.weight
                for (c in 0 until OUT_CHANNEL_COUNT) {
                    sum[o * OUT_CHANNEL_COUNT + c] += mix.weight * mix.frames[s * OUT_CHANNEL_COUNT + c]
                }
                index++
            }
        }
        mixAudioList.removeAll { it.startIndex.toLong() + it.frames.size / OUT_CHANNEL_COUNT <= endIndex }

        val ret = ByteBuffer.allocate(frameCount * OUT_CHANNEL_COUNT * 2).order(ByteOrder.nativeOrder())
        for (o in 0 until frameCount) {
            for (c in 0 until OUT_CHANNEL_COUNT) {
                var value = if (weights[o] > 0.0) sum[o * OUT_CHANNEL_COUNT + c] / weights[o] else 0.0
                value = Math.max(Short.MIN_VALUE.toDouble(), Math.min(Short.MAX_VALUE.toDouble(), value))
                ret.putShort(value.toInt().toShort())
            }
        }
        return ret.array()
    }

    private fun usToIndex(us: Long): Long {
        return Math.round(us * OUT_SAMPLE_RATE / 1000000.0)
    }

    private fun indexToUs(index: Long): Long {
        return index * 1000000L / OUT_SAMPLE_RATE
    }

    // MP4出力
    /**
     * Starts the muxer once the audio track and the video track (or the knowledge that there is
     * none) are there, and writes the samples that waited for it.
     */
    private fun startMuxerIfReady() {
        synchronized(muxerLock) {
            val target = muxer ?: return
            if (isMuxerStarted || audioTrackIndex < 0 || (videoTrackIndex < 0 && !isVideoTrackChecked)) {
                return
            }
            target.start()
            isMuxerStarted = true
            for (item in pendingVideoSamples) {
                target.writeSampleData(videoTrackIndex, item.buffer, item.info)
            }
            for (item in pendingAudioSamples) {
                target.writeSampleData(audioTrackIndex, item.buffer, item.info)
            }
            pendingVideoSamples.clear()
            pendingAudioSamples.clear()
        }
    }

    /**
     * Writes one sample, or keeps a copy of it until the muxer has started.
     */
    private fun writeSampleData(isVideo: Boolean, buffer: ByteBuffer, info: MediaCodec.BufferInfo) {
        synchronized(muxerLock) {
            val target = muxer ?: return
            val trackIndex = if (isVideo) videoTrackIndex else audioTrackIndex
            if (isMuxerStarted) {
                target.writeSampleData(trackIndex, buffer, info)
                return
            }
            val src = buffer.duplicate()
            src.position(info.offset)
            src.limit(info.offset + info.size)
            val copy = ByteBuffer.allocate(info.size)
            copy.put(src)
            copy.flip()
            val copyInfo = MediaCodec.BufferInfo()
            copyInfo.set(0, info.size, info.presentationTimeUs, info.flags)
            if (isVideo) {
                pendingVideoSamples.add(WriteSampleDataItem(copy, copyInfo))
            } else {
                pendingAudioSamples.add(WriteSampleDataItem(copy, copyInfo))
            }
        }
    }
}
