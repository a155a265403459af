/*
 * Prepares the wrapped player to open a URL. It works out the address to play, copies the start
 * and end window and any given settings into the player's parameter object, calls createPlayer,
 * and marks the player as booting. Live sources use their URL as is, while other states go through
 * the file service, which can rewrite the URL and the parsed start and end times. The callback
 * interface is stored only after createPlayer returns, and the result is true only when a player
 * exists and nothing threw.
 */
package com.norrelix.plugin.videoplayer

import android.util.Log

import com.norrelix.plugin.fileservice.UrlInfo

suspend fun VideoPlayer.createPlayerBody(
        urlInfo: UrlInfo,
        starttime: Double,
        endtime: Double,
        movieState: VideoPlayer.MovieStateSimple,
        isOffline: Boolean,
        play_list_id: String?,
        isAutoCheck: Boolean,
        defaultVolume: Double?,
        defaultCurrentTime: Double?,
        aspect: String?,
        timeout: Double?,
        alpha: Float?,
        isBackgroundPlayEnable: Boolean?,
        callbackInterface: ApiCallbackInterface
    ):Boolean
{
    var ret = false
    val logName = Common_Utils.createLogHeader(VideoPlayer.s_ClassName, "createPlayer")
    Log.d(logName, "start - [${Thread.currentThread().getName()}] url[${urlInfo.m_url}]")

    try {
        var uri:String? = null
        var parseStartTime:Double = starttime
        var parseEndTime:Double = endtime

        // Live streams skip conversion, so parseStartTime and parseEndTime keep the caller's
        // starttime and endtime.
        if(movieState == VideoPlayer.MovieStateSimple.Live) {
            uri = urlInfo.getUrl()
        } else {
            val info = m_fileService?.conversionAccessUrl(
                    urlInfo,
                    starttime,
                    endtime,
                    isOffline,
                    movieState == VideoPlayer.MovieStateSimple.Live_LocalCache)

            // A null result, including when m_fileService is null, returns false before any field
            // is changed, and the finally block still logs the end.
            if(info == null) {
                Log.e(Common_Utils.createLogHeader(VideoPlayer.s_ClassName, "createPlayer"), "error : URL変換に失敗しました")
                return ret
            }

            Log.d(Common_Utils.createLogHeader(VideoPlayer.s_ClassName, "createPlayer"), "start player url[${info.newUrl}]")

            uri = info.newUrl
            parseStartTime = info.parseStartTime
            parseEndTime = info.parseEndTime
        }

        // These three fields are set even when m_player is null, although the method then returns
        // false.
        m_recheckFramerate = true

        m_targetUrlInfo = urlInfo

        m_play_list_id = play_list_id

        val player = m_player
        if(player != null) {
            player.m_parameter.startTime = starttime
            player.m_parameter.endTime = endtime
            player.m_parameter.parseStartTime = parseStartTime
            player.m_parameter.parseEndTime = parseEndTime

            player.m_parameter.signature = urlInfo.m_signature

            player.m_parameter.uri = uri

            player.m_parameter.movieState = movieState

            player.m_parameter.isLive = if(movieState == VideoPlayer.MovieStateSimple.Live) true else false

            player.m_parameter.isAutoCheck = isAutoCheck

            // The nullable options overwrite the parameter only when they are given, so earlier
            // values stay; defaultCurrentTime is always assigned, null included.
            if(defaultVolume != null) {
                player.m_parameter.defaultVolume = defaultVolume
            }

            player.m_parameter.defaultCurrentTime = defaultCurrentTime

            if(aspect != null) {
                // Only "resizeaspect", in any letter case, sets aspect to 0, and other strings
                // leave it unchanged.
                when(aspect.lowercase()) {
                    "resizeaspect" -> {player.m_parameter.aspect = 0}
                    else -> {}
                }
            }

            if(timeout != null) {
                player.m_parameter.timeout = timeout
            }

            if(alpha != null) {
                player.m_parameter.defaultAlpha = alpha
            }

            if(isBackgroundPlayEnable != null) {
                player.m_parameter.isBackgroundPlayEnable = isBackgroundPlayEnable
            }

            player.createPlayer()

            player.m_startUpStatus = TargetController.StartUpStatus.booting

            m_initCallbackInterface = callbackInterface

            ret = true
        }
    } catch(e: Exception) {
        Log.e(logName, "Exception : $e")
    } finally {
        Log.d(logName, "end [${ret}]")
    }

    return ret
}
