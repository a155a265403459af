/*
 * Maps the player's current position to a program date-time through the target UrlInfo and returns
 * an error code paired with the result. The error stays Internal unless a step sets a more
 * specific code. Setting noLog turns off the start and end logs but not the exception log.
 */
package com.norrelix.plugin.videoplayer

import android.util.Log

import com.norrelix.plugin.fileservice.UrlInfo

suspend fun VideoPlayer.getCurrentProgramDateTimeBody(
        noLog: Boolean,
        options: Map<String, Any?>?
    ):Pair<VideoPlayer_Error, UrlInfo.GetProgramDataTimeResult>
{
    var error:VideoPlayer_Error = VideoPlayer_Error(VideoPlayer_Content.ErrorCode.Internal)
    var ret:UrlInfo.GetProgramDataTimeResult = UrlInfo.GetProgramDataTimeResult()

    val logName = Common_Utils.createLogHeader(VideoPlayer.s_ClassName, "getCurrentProgramDateTime")

    if(!noLog) {
        Log.d(logName, "start - [${Thread.currentThread().getName()}]")
    }

    try {
        val player = m_player
        if (player == null) {
            return Pair(error, ret)
        }

        // A missing player or URL info gives Internal with an empty result.
        val urlInfo = m_targetUrlInfo ?: return Pair(error, ret)

        if(!urlInfo.containtProgramDataTime()) {
            error = VideoPlayer_Error(VideoPlayer_Content.ErrorCode.NotAvailable)
            return Pair(error, ret)
        }

        val playerTime = player.getCurrentTime(true)
        // If the player cannot report its time, the error stays Internal and ret stays empty.
        if(playerTime.first == true) {
            ret = urlInfo.getProgramDataTime(playerTime.second, options)
            // Success needs both a status other than NotGet and a non-null time.
            if(ret.status != UrlInfo.GetProgramDataTimeResult.Status.NotGet
                && ret.time != null) {
                error = VideoPlayer_Error(VideoPlayer_Content.ErrorCode.Success)
            } else {
                error = VideoPlayer_Error(VideoPlayer_Content.ErrorCode.Internal, "タイムゾーン文字列の変換に失敗")
            }
        }

    } catch(e: Exception) {
        error = VideoPlayer_Error(VideoPlayer_Content.ErrorCode.Exception, "$e")
        Log.e(logName, "Exception : ${error.msg}")
    } finally {
        if(!noLog) {
            Log.d(logName, "end $error")
        }
    }
    return Pair(error, ret)
}
