/*
 * Searches a segmented playlist for the playback position, in seconds, whose embedded frame
 * timecode matches a requested epoch-millisecond timecode. It can optionally seek the player
 * there, and it reports the outcome through apiCallback. run() first resolves a UrlInfo, either
 * from the controller's player or from the url and signature in movieInfo. It then downloads the
 * playlist and builds cumulative segment time ranges, and turns the target into a first guess
 * relative to the playlist's program data time. The search loop downloads and waits on each
 * segment it lands in, reads the timecode at the guess, and narrows a [minTime, maxTime] window by
 * jumping or bisecting. When a guess stays inside its segment, the loop scans that segment's
 * per-frame wallclocks, moving at most once to a neighbouring segment. Each failure path reports
 * through errorExit and returns at once.
 */
package com.norrelix.plugin.fileservice

import android.util.Log

import com.norrelix.plugin.pictiming.FrameInfo
import com.norrelix.plugin.videoplayer.ApiCallbackInterface
import com.norrelix.plugin.videoplayer.Common_Utils
import com.norrelix.plugin.videoplayer.RepeatCode
import com.norrelix.plugin.videoplayer.SendBlock
import com.norrelix.plugin.videoplayer.SendInfo
import com.norrelix.plugin.videoplayer.TargetController
import com.norrelix.plugin.videoplayer.VideoPlayer_Content

import java.util.Date

import kotlinx.coroutines.delay

/**
 * options is read only in init; targetController decides both where the UrlInfo comes from and
 * whether a seek is possible, and apiCallback receives the single success or error report of
 * run().
 */
class PlaybackTimeFromTimecode( options : Map<String, Any>?
                                ,  targetController: TargetController?
                                ,  movieInfo: Map<String, Any>
                                ,  service: FileService
                                ,  timecode : Long
                                , private val apiCallback : ApiCallbackInterface){

    /**
     *  設定パラメータ
     */
    private var m_timeDeltaThreshold : Long? = Long.MAX_VALUE     // 取得したタイムコードと指定したタイムコードとの差の最大値(ミリ秒)。デフォルトは無制限
    private var m_operateAndSeek : Boolean? =false                // シークまで行うかどうか

    /**
     * Only a value that is already a Long or a Boolean is taken; a boxed Int under
     * timeDeltaThreshold fails the as? Long cast and silently leaves the unlimited default.
     */
    init {
        if(options != null) {
            (options["timeDeltaThreshold"] as? Long)?.let {
                m_timeDeltaThreshold = it
            }
            (options["operateAndSeek"] as? Boolean)?.let {
                m_operateAndSeek = it
            }
        }
    }

    /**
     * When null, movieInfo must supply "url" and "signature" and no seek is ever done; when set,
     * its player's current target UrlInfo is searched.
     */
    private val m_targetController : TargetController? = targetController
    private val m_movieInfo : Map<String, Any> = movieInfo
    private val m_service = service
    private val m_timecode = timecode

    /**
     *  実行
     */
    suspend fun run() {
        val head = "getPlaybackTimeFromTimecode"
        val tag = Common_Utils.createLogHeader(FileService.s_ClassName, head)
        Log.d(tag, "start - [${Thread.currentThread().name}]")

        // Only assigned by the seek step, so it stays false when no seek is requested even though
        // success is reported; it is only used by the log in finally.
        var ret = false
        // Stays Error until some reading improves nearDiff; becomes Approximate on such
        // improvements and Match only when a frame range contains the target.
        var result = FileService.GetCurrentTimeResultType.Error
        var nearDiff = Long.MAX_VALUE   // 指定したタイムコードとの差の最小値
        var setTimecode = 0L            // 検出したタイムコード
        var setPlayBackTime = 0.0       // 指定したタイムコードからの再生時間
        try{

            // PLAYLISTから目的のurlInfoを作成
            val uriInfo : UrlInfo?
            if(m_targetController == null) {
                val url = m_movieInfo["url"] as? String
                if(url == null){
                    errorExit(tag, apiCallback, "url がnull", VideoPlayer_Content.ErrorCode.Argument)
                    return
                }
                // The unchecked cast only proves the value is a List; element types are not
                // verified here.
                val signList = m_movieInfo["signature"] as? List<String>
                if(signList == null){
                    errorExit(tag, apiCallback , "sigunature がnull", VideoPlayer_Content.ErrorCode.Argument)
                    return
                }
                // The signature list is turned into signing data and registered with the service
                // together with the url, yielding the UrlInfo that gets downloaded.
                val signature = CloudFrontSigunature.create_toArray(signList)
                uriInfo = m_service.addUrlInfo(url,signature as SignatureInfo)
            }
            else{
                uriInfo = m_targetController.m_videoPlayer.m_targetUrlInfo
            }
            if(uriInfo == null){
                errorExit(tag, apiCallback, "uriInfo がnull", VideoPlayer_Content.ErrorCode.Internal)
                return
            }

            // プレイリストかどうかの判別
            if(uriInfo.m_fileType != UrlInfo.FileType.PlayList){
                errorExit(tag, apiCallback, "urlがプレイリストではありません ${uriInfo.m_url}", VideoPlayer_Content.ErrorCode.Argument)
                return
            }

            // プレイリストのロード
            var par = DownloadWorker.DownloadParameter(urlInfo = uriInfo, reload = uriInfo.isLivePlaylist())
            val plRet = m_service.downloadAllPlaylist(par).await()
            if(!plRet){
                errorExit(tag, apiCallback, "プレイリストダウンロードエラー", VideoPlayer_Content.ErrorCode.DownloadError)
                return
            }

            // Filled by the playlist download above, so reading it before that await would give no
            // children.
            val playlist = uriInfo.segmentedPlaylist
            if(playlist == null) {
                errorExit(tag, apiCallback, "getSegmentedPlaylist に失敗", VideoPlayer_Content.ErrorCode.Internal)
                return
            }

            // startTimeとendTimeを作成
            var targetSegments = mutableListOf<WorkSegment>()
            var work = 0.0
            for (item in playlist.m_childPlayList) {
                val seg = WorkSegment(item, work, work + item.m_movietime)
                work = seg.endTime
                targetSegments.add(seg)
            }

            // 目標時間を決定
            val getTimecodeWork = uriInfo.getProgramDataTime(0.0, mapOf("picTimingCorrectionFlag" to false))
            if(getTimecodeWork.status == UrlInfo.GetProgramDataTimeResult.Status.NotGet){
                errorExit(tag, apiCallback, "program data timeが存在しません", VideoPlayer_Content.ErrorCode.Internal)
                return
            }
            val startTime = getTimecodeWork.time
            if(startTime == null){
                errorExit(tag, apiCallback, "program data timeがnull", VideoPlayer_Content.ErrorCode.Internal)
                return
            }
            val durationInfo = uriInfo.duration
            // duration is read as a pair of success flag and length; the length is taken before
            // the flag is checked, but it is only used after the check passes.
            val lastPlayPosition = durationInfo.second.toDouble()
            var maxTime = lastPlayPosition  // 探索範囲の上限
            if(!durationInfo.first) {
                errorExit(tag, apiCallback, "動画長の取得失敗がnull", VideoPlayer_Content.ErrorCode.Internal)
                return
            }
            // First guess in seconds: a target 7500 ms after startTime gives 7.5; it is clamped to
            // [0, maxTime] so getTargetSegment can find a segment.
            var nowTime = (m_timecode - startTime).toDouble() / 1000
            if(nowTime < 0.0){
                nowTime = 0.0
            }
            else if(nowTime > maxTime)
            {
                nowTime = maxTime
            }

            var minTime = 0.0                       // 探索範囲の下限
            var isEnd = false
            var isMoveSegment = false               // 隣のセグメントへ移動済みかどうか
            var isBinarySearch = false              // 二分探索中かどうか
            var binarySearchInSegment = false       // 二分探索の結果が対象セグメント内に収まったかどうか

            // Each pass reads the real timecode at nowTime, updates the best candidate and the
            // search window, then either picks a new nowTime and continues or scans frames in the
            // current segment.
            while(!isEnd) {
                // 対象のSegmentを取得して読み込む
                val targetResultWork =getTargetSegment(targetSegments, nowTime)
                if(targetResultWork == null){
                    errorExit(tag, apiCallback, "WorkSegment取得失敗 time [${nowTime}]", VideoPlayer_Content.ErrorCode.Internal)
                    return
                }

                val targetSegment = targetResultWork.item
                // isRead lives on the WorkSegment, so each segment is downloaded and waited on at
                // most once across passes.
                if(!targetSegment.isRead) {
                    par = DownloadWorker.DownloadParameter(urlInfo = targetSegment.urlInfo
                        , startTime = 0.0
                        , endTime = 0.0
                        , priority = OperationItem.Priority.Fast)
                    val res = m_service.downloadSegment(par)
                    val work = res.await()
                    if(!work){
                        errorExit(tag, apiCallback, "セグメントロードに失敗 time [${nowTime}]", VideoPlayer_Content.ErrorCode.Internal)
                        return
                    }

                    // セグメントの解析が終わるまで待つ
                    val loadDate = Common_Utils.getDateNow()
                    // Polls every 100 ms until analysis leaves Analysis or NoCheck; the Nothing
                    // state means the segment carries no timecode and ends the whole search.
                    while(true) {
                        if(targetSegment.urlInfo.analysisMpeg2TsState != UrlInfo.AnalysisMpeg2TsState.Analysis
                            && targetSegment.urlInfo.analysisMpeg2TsState != UrlInfo.AnalysisMpeg2TsState.NoCheck) {
                            if(targetSegment.urlInfo.analysisMpeg2TsState == UrlInfo.AnalysisMpeg2TsState.Nothing) {
                                errorExit(tag, apiCallback, "タイムコードが含まれていない", VideoPlayer_Content.ErrorCode.Internal)
                                return
                            }
                            targetSegment.isRead = true
                            break
                        }
                        val span = Common_Utils.getDateSpan_Millsec(loadDate, Common_Utils.getDateNow()).toInt()
                        // Keeps waiting while under 20000 ms, but a state still at NoCheck is only
                        // tolerated for the first 1000 ms; for example, at 1500 ms NoCheck times
                        // out while Analysis keeps waiting.
                        if(span < 20000 && (span < 1000
                                    || targetSegment.urlInfo.analysisMpeg2TsState != UrlInfo.AnalysisMpeg2TsState.NoCheck)) {
                            delay(100)
                            continue
                        }
                        errorExit(tag, apiCallback, "セグメント解析でタイムアウト", VideoPlayer_Content.ErrorCode.Internal)
                        return
                    }
                }

                // Estimated values are rejected as well as missing ones, because the window
                // narrowing below relies on an actual decoded timecode at nowTime.
                val getTimecode = uriInfo.getProgramDataTime(nowTime, mapOf("beforePictimingAsNextDay" to true))
                if(getTimecode.status == UrlInfo.GetProgramDataTimeResult.Status.NotGet
                    || getTimecode.status == UrlInfo.GetProgramDataTimeResult.Status.EstimatedValue) {
                    errorExit(tag, apiCallback, "program data timeが存在しません time [${nowTime}]", VideoPlayer_Content.ErrorCode.Internal)
                    return
                }
                val picTiming = getTimecode.time
                if(picTiming == null) {
                    errorExit(tag, apiCallback, "pic_timingがnull time [${nowTime}]", VideoPlayer_Content.ErrorCode.Internal)
                    return
                }
                // Positive when the target lies after the reading, negative when before; this sign
                // drives both the window update and the next guess.
                val timeDiff = m_timecode - picTiming
                if(FileService.s_getPlaybackTimeFromTimecodeDebugLog) {
                    Log.d(tag, "debug print target timecode [${Common_Utils.DateToString(Date(m_timecode), "yyyy/MM/dd HH:mm:ss.SSS", true)}] get timecode [${Common_Utils.DateToString(Date(picTiming), "yyyy/MM/dd HH:mm:ss.SSS", true)}] current time [${nowTime}/${lastPlayPosition}]")
                }

                // セグメント先頭のタイムコードから日付部分を抜き出す
                val segmentTimecode = (targetSegment.startTime * 1000.0).toLong() + startTime
                val timeOfDay = segmentTimecode % Common_Utils.UNIXTIME_DATE_VALUE
                val dayTimecode = segmentTimecode - timeOfDay
                val baseHour = (timeOfDay / 3600000).toInt()
                val diff = Math.abs(picTiming - m_timecode)
                if(FileService.s_getPlaybackTimeFromTimecodeDebugLog) {
                    Log.d(tag, "debug print old diff [${nearDiff}] new diff [${diff}(${timeDiff})] update? [${if (diff < nearDiff) "yes" else "no"}]${if (isBinarySearch) " 二分探索" else ""}")
                }
                // Strictly smaller keeps the earliest reading on ties; the recorded position is
                // nowTime itself, refined later by the frame scan.
                if(diff < nearDiff) {
                    setPlayBackTime = nowTime
                    result = FileService.GetCurrentTimeResultType.Approximate
                    nearDiff = diff
                    setTimecode = picTiming
                }
                // A reading later than the target means the target is earlier than nowTime, so the
                // upper bound shrinks; otherwise the lower bound rises.
                if(timeDiff < 0L) {
                    if(nowTime < maxTime) {
                        maxTime = nowTime
                    }
                } else {
                    if(nowTime > minTime) {
                        minTime = nowTime
                    }
                }

                // Next guess jumps by the measured difference at millisecond precision: nowTime
                // 10.0 with timeDiff -2500 gives 7.5.
                nowTime = ((nowTime * 1000.0).toLong() + timeDiff) / 1000.0
                // A jump leaving the current segment is followed on the next pass, unless the
                // search already moved to a neighbour or a bisection landed in this segment, in
                // which case the frame scan runs here.
                if(!(targetSegment.startTime <= nowTime && nowTime <= targetSegment.endTime)) {
                    if(!isMoveSegment && !binarySearchInSegment) {
                        // 対象セグメント外のため探索範囲を絞り込む
                        isBinarySearch = false
                        // A jump that overshoots the window is replaced by its midpoint: with
                        // minTime 4.0, maxTime 10.0, a negative diff and a jump to 3.0, the next
                        // guess is 7.0.
                        if(if (timeDiff < 0L) nowTime < minTime else nowTime > maxTime) {
                            nowTime = (maxTime - minTime) / 2.0 + minTime
                            isBinarySearch = true
                            if(targetSegment.startTime <= nowTime && nowTime <= targetSegment.endTime) {
                                binarySearchInSegment = true
                            }
                        }
                        // continue skips the flag reset at the loop end, so binarySearchInSegment
                        // set here survives into the next pass and lets that pass fall through to
                        // the frame scan.
                        continue
                    }
                }

                // セグメント内のフレームからタイムコードを検索
                if(targetSegment.urlInfo.frameInfoList.size <= 0) {
                    errorExit(tag, apiCallback, "frameInfoList にデータが未格納", VideoPlayer_Content.ErrorCode.Internal)
                    return
                }
                val movieTime = targetSegment.urlInfo.m_movietime
                // Nominal frame length in ms, truncated: 180 frames over 6.0 s gives 33.
                val frameTime = (1.0 / targetSegment.urlInfo.frameInfoList.size * movieTime * 1000.0).toLong()
                val lastFrameIndex = targetSegment.urlInfo.frameInfoList.size - 1
                val frameCount = targetSegment.urlInfo.frameInfoList.size
                var matchIndex = -1
                var index = 0
                var firstFrameTimecode : Long? = null
                var prevFrameTimecode : Long? = null
                var totalFrameTime = 0L
                while(true) {
                    if(index >= frameCount) {
                        index = matchIndex
                        break
                    }
                    val frameInfo : FrameInfo = targetSegment.urlInfo.frameInfoList[index]
                    val frameStartWallclock : Long = frameInfo.wallclock
                    // Frame start as epoch ms: day base plus wallclock, shifted by a whole day
                    // when the wallclock hour has crossed midnight relative to baseHour.
                    val frameStartTimecode = dayTimecode + frameStartWallclock + checkDayMatagi(baseHour, frameStartWallclock) * Common_Utils.UNIXTIME_DATE_VALUE
                    val frameEndTimecode : Long
                    if(index >= lastFrameIndex) {
                        // The last frame ends after the segment time not yet covered by summed
                        // frame lengths, wrapped to one day; the minus 1 makes each range end just
                        // before the next start.
                        val endWallclock = (frameInfo.wallclock + ((movieTime * 1000.0).toLong() - totalFrameTime)) % Common_Utils.UNIXTIME_DATE_VALUE
                        frameEndTimecode = dayTimecode + endWallclock + checkDayMatagi(baseHour, endWallclock) * Common_Utils.UNIXTIME_DATE_VALUE - 1L
                    } else {
                        val nextFrameWallClock : Long = targetSegment.urlInfo.frameInfoList[index + 1].wallclock
                        var nextFrameTimecode = dayTimecode + nextFrameWallClock + checkDayMatagi(baseHour, nextFrameWallClock) * Common_Utils.UNIXTIME_DATE_VALUE
                        // A gap to the next frame that differs from the nominal length by more
                        // than 3 ms is replaced by one nominal frame, so the range stays usable
                        // when wallclocks jump.
                        if(Math.abs(nextFrameTimecode - frameStartTimecode - frameTime) > 3L) {
                            // 次フレームとの間隔がずれている場合は1フレーム分の時間で補正
                            val correctWallclock = (frameInfo.wallclock + frameTime) % Common_Utils.UNIXTIME_DATE_VALUE
                            nextFrameTimecode = dayTimecode + correctWallclock + checkDayMatagi(baseHour, correctWallclock) * Common_Utils.UNIXTIME_DATE_VALUE
                        }
                        totalFrameTime += nextFrameTimecode - frameStartTimecode
                        frameEndTimecode = nextFrameTimecode - 1L
                    }
                    if(FileService.s_getPlaybackTimeFromTimecodeDebugLog) {
                        Log.d(tag, "debug print [" + index + "]  frameStartTimecode [" + Common_Utils.DateToString(Date(frameStartTimecode), "yyyy/MM/dd HH:mm:ss.SSS", true) + "] frameEndTimecode [" + Common_Utils.DateToString(Date(frameEndTimecode), "yyyy/MM/dd HH:mm:ss.SSS", true) + "]")
                    }
                    // The target lies outside this frame's [start, end] range, so this frame can
                    // only become an approximate candidate.
                    if(frameStartTimecode > m_timecode || m_timecode > frameEndTimecode) {
                        val frameDiff = Math.abs(frameStartTimecode - m_timecode)
                        // Uses <=, so among equally distant frames the later one wins; the
                        // position is the frame's share of the segment length, plus 1 ms unless it
                        // is exactly 0.
                        if(frameDiff <= nearDiff) {
                            setPlayBackTime = targetSegment.startTime + index.toDouble() / targetSegment.urlInfo.frameInfoList.size * movieTime
                            if(setPlayBackTime != 0.0) {
                                setPlayBackTime += 0.001
                            }
                            result = FileService.GetCurrentTimeResultType.Approximate
                            setTimecode = frameStartTimecode
                            matchIndex = index
                            nearDiff = frameDiff
                        }
                        // 前のフレームとの間に指定したタイムコードがある
                        if(prevFrameTimecode != null && prevFrameTimecode <= m_timecode && m_timecode <= frameStartTimecode) {
                            index = matchIndex
                            isEnd = true
                            break
                        }
                        // The first frame's timecode decides later whether the neighbour to search
                        // is before or after this segment.
                        if(index == 0) {
                            firstFrameTimecode = frameStartTimecode
                        }
                        prevFrameTimecode = frameStartTimecode
                        index++
                        continue
                    }
                    // フレーム内に一致
                    setPlayBackTime = targetSegment.startTime + index.toDouble() / targetSegment.urlInfo.frameInfoList.size * movieTime + (m_timecode - frameStartTimecode) / 1000.0
                    if(setPlayBackTime != 0.0 && frameStartTimecode == m_timecode) {
                        setPlayBackTime += 0.001
                    }
                    result = FileService.GetCurrentTimeResultType.Match
                    setTimecode = m_timecode
                    isEnd = true
                    break
                }

                if(FileService.s_getPlaybackTimeFromTimecodeDebugLog) {
                    Log.d(tag, "debug print matchIndex [" + index + " / " + targetSegment.urlInfo.frameInfoList.size + "] segmentTime [" + targetSegment.startTime + " / " + lastPlayPosition + "]")
                    Log.d(tag, "debug print result diff useApproximateValue [${if (result == FileService.GetCurrentTimeResultType.Approximate) "true" else "false"}] timecode [${setTimecode}] currentTime [${setPlayBackTime}]")
                }
                // No match inside this segment: unless a neighbour was already tried, move once to
                // the midpoint of the previous or next segment, depending on whether the target
                // precedes the first frame; at either end of the list the search stops.
                if(!isEnd) {
                    val firstTimecode = firstFrameTimecode
                    if(firstTimecode != null && !isMoveSegment) {
                        // 隣のセグメントを探索する
                        if(m_timecode - firstTimecode < 0L) {
                            if(targetResultWork.index <= 0) {
                                isEnd = true
                            } else {
                                nowTime = (targetSegments[targetResultWork.index - 1].startTime + targetSegments[targetResultWork.index - 1].endTime) / 2.0
                                isMoveSegment = true
                            }
                        } else if(targetResultWork.index >= targetSegments.size - 1) {
                            isEnd = true
                        } else {
                            nowTime = (targetSegments[targetResultWork.index + 1].startTime + targetSegments[targetResultWork.index + 1].endTime) / 2.0
                            isMoveSegment = true
                        }
                    } else {
                        isEnd = true
                    }
                }
                // Per-pass flags are cleared here, which only happens on passes that reach the
                // frame scan.
                binarySearchInSegment = false
                isBinarySearch = false
            }

            // Match needs no threshold; an approximate result is rejected with NotAvailable when
            // it is further than timeDeltaThreshold from the target, which by default never
            // happens.
            when(result) {
                FileService.GetCurrentTimeResultType.Error -> {
                    // 近似値もなかったとき
                    errorExit(tag, apiCallback, "タイムコード検出失敗", VideoPlayer_Content.ErrorCode.Internal)
                    return
                }
                FileService.GetCurrentTimeResultType.Approximate -> {
                    val d = Math.abs(setTimecode - m_timecode)
                    if(d > m_timeDeltaThreshold!!){
                        errorExit(tag, apiCallback, "timeDeltaThresholdの範囲外 差分[${d}]", VideoPlayer_Content.ErrorCode.NotAvailable)
                        return
                    }
                }
                else -> {}
            }
            if(FileService.s_getPlaybackTimeFromTimecodeDebugLog) {
                Log.d(tag, "debug print result diff useApproximateValue [${if (result == FileService.GetCurrentTimeResultType.Approximate) "true" else "false"}] timecode [${setTimecode}] currentTime [${setPlayBackTime}]")
            }

            // 指定した再生時間にシークする。
            if(m_operateAndSeek!! && m_targetController != null) {
                val seekRet =
                    m_targetController.m_videoPlayer.seekPlayer_to_MainThread(setPlayBackTime, true)
                ret = seekRet.await()
                if(!ret) {
                    errorExit(tag, apiCallback, "シーク操作に失敗", VideoPlayer_Content.ErrorCode.Internal)
                    return
                }
            }

            val useApproximate : Boolean = result == FileService.GetCurrentTimeResultType.Approximate

            // The success report always carries three string extras: whether the value is
            // approximate, the found timecode in epoch ms, and the playback time in seconds.
            apiCallback.onSuccess(VideoPlayer_Content.ErrorCode.Success, "success", SendInfo(RepeatCode.End
                ,SendBlock.Normal), *arrayOf(Common_Utils.AddtionalCallback_String("useApproximateValue", if (useApproximate) "true" else "false")
            ,Common_Utils.AddtionalCallback_String("timecode", setTimecode.toString())
            ,Common_Utils.AddtionalCallback_String("playbackTime", setPlayBackTime.toString())))
        }
        catch(e: Exception){
            // Any exception is reported with the Exception code, and ret is forced false for the
            // final log.
            e.printStackTrace()
            errorExit(tag, apiCallback, e.toString(), VideoPlayer_Content.ErrorCode.Exception)
            ret = false
        }
        finally {
            Log.d(tag, "end $ret")
        }
    }

    /**
     * Logs and forwards to onError; every caller returns right after, so at most one error report
     * comes from a failing step.
     */
    private fun errorExit(tag: String, aci : ApiCallbackInterface, er : String, code : VideoPlayer_Content.ErrorCode){
        Log.e(tag, "error : $er")
        aci.onError(code, er)
    }

    /**
     * Ranges are half-open except the last, which is closed, so the total duration maps to the
     * final segment: with [0,6), [6,12), [12,16], 6.0 gives index 1 and 16.0 gives index 2.
     * Returns null for out-of-range times or an empty list.
     */
    private fun getTargetSegment(info : MutableList<WorkSegment>, time:Double ): TargetSegmentResult? {
        val lastIndex = info.size - 1
        var index = 0
        for(item in info){
            if(lastIndex == index){
                if (item.startTime <= time && time <= item.endTime) {
                    return TargetSegmentResult(index, item)
                }
            }else{
                if (item.startTime <= time && time < item.endTime) {
                    return TargetSegmentResult(index, item)
                }
            }
            index++
        }
        return null
    }

    // 日跨ぎのチェック
    private fun checkDayMatagi(targetHour: Int, nowTime: Long): Int {
        // Returns the day offset for a wallclock relative to the segment's base hour: base hour 23
        // with a wallclock in hour 0 gives +1, base hour 0 with a wallclock in hour 23 gives -1,
        // and anything else gives 0.
        val nowHour = (nowTime / (1000 * 60 * 60)).toInt()  // 時刻部分を抽出
        if (targetHour < nowHour) {
            // 25時の場合
            if (nowHour > 22 && targetHour < 2) {
                return -1
            }
        } else if (targetHour > nowHour) {
            if (targetHour > 22 && nowHour < 2) {
                return 1
            }
        }
        return 0
    }

}
