package com.norrelix.plugin.videoplayer

import android.util.Log

/**
 * Method 'getMovieDuration'
 * in charge of 'VideoPlayer' part about 'getMovieDuration' function
 * @param noLog for suppressing log
 * @param player 'VideoPlayer'
 * @return Pair<Boolean, Double>
 * first : 'true' for success to get movie duration, 'false' for fail to get movie duration
 * second : get movie duration
 */
internal fun getMovieDurationBody(noLog: Boolean, player: VideoPlayer): Pair<Boolean, Double>{
    var result = false
    var movieDuration:Double = 0.0
    val logHeader = Common_Utils.createLogHeader(VideoPlayer.s_ClassName, "getMovieDuration")

    if(!noLog) Log.d(logHeader, "start - [" + Thread.currentThread().name + "]" )
    try {
        // When m_player is null the block is skipped and the caller gets (false, 0.0).
        player.m_player?.let {
            // noLog is passed down so the inner call also keeps quiet when logging is suppressed.
            val durationPair = it.getMovieDuration(noLog = noLog)
            result = durationPair.first
            movieDuration = durationPair.second
        }

    }
    catch (e:Exception) {
        // An exception always reports fail, and the duration keeps whatever value was assigned
        // before the throw.
        result = false
        Log.e(logHeader, "Exception : $e")
    }
    finally {
        if(!noLog) Log.d(logHeader, "end $result")
    }
    return (Pair(result, movieDuration))
}
