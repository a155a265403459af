package com.norrelix.plugin.videoplayer

import android.util.Log

/**
 * Method 'getCurrentTime'
 * in charge of 'VideoPlayer' part about 'getCurrentTime' function
 * @param noLog for suppressing log
 * @param player 'VideoPlayer'
 * @param isAbsolute boolean for get the time based on movie render timeline or workspace timeline
 * @return Pair<Boolean, Double>
 * first : 'true' for success, 'false' for fail
 * second : returns current playback time from video player
 */
internal fun getCurrentTimeBody(noLog: Boolean, player: VideoPlayer, isAbsolute:Boolean): Pair<Boolean, Double>{
    var result = false
    var currentTime:Double = 0.0
    val logHeader = Common_Utils.createLogHeader(VideoPlayer.s_ClassName, "getCurrentTime")

    if(!noLog) Log.d(logHeader, "start - [" + Thread.currentThread().name + "]" )
    try {
        // With no underlying player the block is skipped, so the result stays (false, 0.0) and no
        // exception is raised.
        player.m_player?.let {
            val timePair = it.getCurrentTime(isAbsolute)
            result = timePair.first
            currentTime = timePair.second
        }
    }
    catch (e:Exception) {
        // Any failure from the player reports fail even if the first value was already set before
        // the throw.
        result = false
        Log.e(logHeader, "Exception : $e")
    }
    finally {
        // The end log runs on both success and exception, and is still suppressed by noLog.
        if(!noLog) Log.d(logHeader, "end $result")
    }
    return (Pair(result, currentTime))
}
