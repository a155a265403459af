/*
 * Switches the player held by this VideoPlayer to a new movie and returns whether the switch was
 * accepted. It checks that m_player and m_fileService exist, swaps a recorded item's URL for a
 * local file URI, and registers URL info with the file service. For non-live states it awaits a
 * preload check and converts the access URL with start and end times. It then stops the player,
 * writes the new parameters and calls the player's changeMovie. Failures call
 * callbackInterface.onError and return false; success stores state in m_targetUrlInfo,
 * m_play_list_id and m_changeMovieCallbackInterface.
 */
package com.norrelix.plugin.videoplayer

import android.util.Log

import com.norrelix.plugin.fileservice.SignatureInfo
import com.norrelix.plugin.videoplayer.TargetController.StartUpStatus
import com.norrelix.plugin.videoplayer.VideoPlayer.MovieState
import com.norrelix.plugin.videoplayer.VideoPlayer.MovieStateSimple
import com.norrelix.plugin.videoplayer.VideoPlayer_Content.ErrorCode

/**
 * Returns true only after targetPlayer.changeMovie() succeeds. Each failure path calls onError
 * once before returning false, except the cancel check after preload, which returns false without
 * calling it.
 */
internal suspend fun VideoPlayer.changeMovieCore(
    url: String,
    isRecordingItem: Boolean,
    callbackInterface: ApiCallbackInterface,
    movieState: VideoPlayer.MovieState,
    signature: SignatureInfo?,
    isOldType: Boolean,
    starttime: Double,
    endtime: Double,
    cancelFlag: ChangeMovieCancelFlag,
    play_list_id: String?,
    isAutoCheck: Boolean,
    defaultVolume: Double?,
    defaultCurrentTime: Double?,
    timeout: Double?,
    isBackgroundPlayEnable: Boolean?,
): Boolean{
    val funcName = "changeMovie"
    val TAG = Common_Utils.createLogHeader(VideoPlayer.s_ClassName, funcName)
    Log.d(TAG, "start - [" + Thread.currentThread().name + "] url[" + url +"]")
    var flag = false

    try {
        // The loop body runs exactly once, and every exit from it is a return.
        do {
            // Reading the field into a local lets the null check smart-cast it, and the same
            // instance is used across the suspending calls below.
            val targetPlayer = m_player
            if(targetPlayer == null) {
                callbackInterface.onError(
                    ErrorCode.Internal,
                    "プレーヤが存在しません"
                )
                return flag
            }
            val targetFileService = m_fileService
            if (targetFileService == null) {
                callbackInterface.onError(
                    ErrorCode.Internal,
                    "fileServiceの取得失敗"
                )
                return flag
            }

            var changeMovieUrl = url
            if(isRecordingItem) {
                targetPlayer.showIndicator()
                // A PermissionError result is reported as PermissionError, and any other
                // non-Success code as DownloadError; on success fileUri replaces the caller's url.
                val (errCode, fileUri) = targetFileService.getOfflineInfo_withFilePath_Suspend(url)
                if (errCode == ErrorCode.PermissionError) {
                    callbackInterface.onError(
                        ErrorCode.PermissionError,
                        callbackInterface.apiInfo.japanese + " に失敗しました"
                    )
                    return flag
                } else if (errCode != ErrorCode.Success) {
                    callbackInterface.onError(
                        ErrorCode.DownloadError,
                        "事前読み込み失敗"
                    )
                    return flag
                }
                if (fileUri == null) {
                    callbackInterface.onError(
                        ErrorCode.Internal,
                        "fileUri取得失敗"
                    )
                    return flag
                }
                changeMovieUrl = fileUri
            }

            // Taken from the caller's movieState rather than the resolved one, so an AutoCheck
            // request is never treated as offline during URL conversion.
            val isOffline = movieState == MovieState.Offline

            // Registered with the possibly replaced local URI, so recorded items are tracked by
            // their file path, not the original url.
            val targetUrlInfo = targetFileService.addUrlInfo(
                changeMovieUrl, signature, isOldType
            )
            if (targetUrlInfo == null) {
                Log.e(TAG, "targetUrlInfo in null")
                setStartUpError()
                callbackInterface.onError(
                    ErrorCode.Internal,
                    "" + callbackInterface.apiInfo.japanese + " に失敗しました"
                )
                return flag
            }

            // Live skips preloadCheck entirely. Otherwise a successful check turns AutoCheck into
            // Live_LocalCache when the URL info is a live playlist, or into Normal when it is not;
            // every other state is kept as given.
            val trueMovieState: MovieState =
                if (movieState != MovieState.Live) {
                    // flag carries the preload result from here on; later failures still return false
                    flag =
                        targetFileService.preloadCheck(
                            targetUrlInfo,
                            movieState, starttime, endtime, m_id
                        ).await()
                    // Cancellation is checked only after the preload finishes, and a cancelled
                    // call neither reports an error nor sets the start-up error.
                    if (cancelFlag.isCancel) {
                        Log.d(TAG, "skip changeMovie")
                        return false
                    }
                    when (flag) {
                        true -> if (movieState == MovieState.AutoCheck) {
                            if (targetUrlInfo.isLivePlaylist()) MovieState.Live_LocalCache else MovieState.Normal
                        } else {
                            movieState
                        }
                        false -> {
                            Log.e(TAG, "preloadCheck error")
                            setStartUpError()
                            // Without reachability the failure is reported as NetworkError,
                            // otherwise as DownloadError.
                            if (!Common_Utils.isReachabil()) {
                                callbackInterface.onError(
                                    ErrorCode.NetworkError,
                                    "" + callbackInterface.apiInfo.japanese + " に失敗しました"
                                )
                            } else {
                                callbackInterface.onError(
                                    ErrorCode.DownloadError,
                                    "" + callbackInterface.apiInfo.japanese + " に失敗しました"
                                )
                            }
                            return false
                        }
                    }
                } else {
                    movieState
                }
            var targetUri = changeMovieUrl
            var parseStartTime = starttime
            var parseEndTime = endtime

            // Only a simple Live state skips conversion, keeping changeMovieUrl and the caller's
            // start and end times.
            val trueMovieStateSimple =
                Common_Utils.changeMovieStateSimple(trueMovieState)
            if (trueMovieStateSimple !=
                MovieStateSimple.Live
            ) {
                // The result is null either when m_fileService has become null or when conversion
                // fails, and both cases are reported the same way.
                val conversionResult =
                    m_fileService?.conversionAccessUrl(
                        targetUrlInfo,
                        starttime,
                        endtime,
                        isOffline,
                        trueMovieStateSimple == MovieStateSimple.Live_LocalCache
                    )
                if (conversionResult == null) {
                    Log.e(TAG, "error : URL変換に失敗しました")
                    setStartUpError()
                    callbackInterface.onError(
                        ErrorCode.Internal,
                        "URL変換に失敗しました"
                    )
                    return false
                }
                Log.d(TAG, "start player url[" + conversionResult.newUrl + "]")

                targetUri = conversionResult.newUrl
                parseStartTime = conversionResult.parseStartTime
                parseEndTime = conversionResult.parseEndTime
            }
            // These fields change only after every check has passed, right before the running
            // playback is stopped.
            m_recheckFramerate = true
            m_targetUrlInfo = targetUrlInfo
            m_play_list_id = play_list_id
            targetPlayer.playStoped("change movie")
            // startTime and endTime keep the caller's values, while the parse times hold the
            // converted ones. Volume, timeout and background play are written only when non-null,
            // so earlier values survive; defaultCurrentTime is always overwritten, even with null.
            targetPlayer.m_parameter.let{ parameter ->
                parameter.startTime = starttime
                parameter.endTime = endtime
                parameter.parseStartTime = parseStartTime
                parameter.parseEndTime = parseEndTime
                parameter.signature = targetUrlInfo.m_signature
                parameter.uri = targetUri
                parameter.movieState = trueMovieStateSimple
                parameter.isLive = trueMovieStateSimple == MovieStateSimple.Live
                parameter.isAutoCheck = isAutoCheck
                if (defaultVolume != null) {
                    parameter.defaultVolume = defaultVolume
                }
                parameter.defaultCurrentTime = defaultCurrentTime
                if (timeout != null) {
                    parameter.timeout = timeout
                }
                if(isBackgroundPlayEnable != null) {
                    parameter.isBackgroundPlayEnable = isBackgroundPlayEnable
                }
            }
            // By this point the old playback has already stopped and the parameters have been
            // replaced, so a false result leaves the player with the new settings but not started.
            val changeMovieResult = targetPlayer.changeMovie()
            if(!changeMovieResult) {
                callbackInterface.onError(
                    ErrorCode.Internal,
                    "プレーヤが未起動"
                )
                return false
            }
            // The callback is kept on the VideoPlayer beyond this call, together with the booting
            // status.
            targetPlayer.m_startUpStatus =
                StartUpStatus.booting
            m_changeMovieCallbackInterface = callbackInterface
            flag = true
        } while (false)
        return flag
    } catch (e: Exception) {
        Log.e(TAG, "Exception : $e")
        setStartUpError()
        callbackInterface.onError(
            ErrorCode.Exception,
            "Exception : $e"
        )
        flag = false
        return flag
    } finally {
        // Logs the value of flag at exit, whichever path returned.
        Log.d(TAG, "end [" + flag + "]")
    }
}
