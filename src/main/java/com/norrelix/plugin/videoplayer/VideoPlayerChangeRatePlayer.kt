/*
 * Switches the wrapped player to a new playback rate, treating a negative rate as reverse playback
 * at its absolute speed, and returns true only when no player call threw.
 */
package com.norrelix.plugin.videoplayer

import android.util.Log

suspend fun VideoPlayer.changeRatePlayerBody(
        rate: Double,
        isPlay: Boolean,
        isBase: Boolean
    ):Boolean
{
    var ret = false
    val logName = Common_Utils.createLogHeader(VideoPlayer.s_ClassName, "changeRatePlayer")

    Log.d(logName, "start - [${Thread.currentThread().getName()}] rate[${rate}]")

    try {
        // Example: rate -2.0 cancels pending actions and reverse-plays at 2.0, and isPlay and
        // isBase are ignored on this path.
        if(rate < 0) {
            m_player!!.actionsCancel()
            m_player!!.reversePlay(-rate)
        } else {
            if(isPlay) {
                m_player!!.actionsCancel()
            }

            if(isBase) {
                m_player!!.setBaseRate(rate)
            }

            m_player!!.changeRate(rate, isPlay)
        }
        ret = true
    } catch(e: Exception) {
        Log.e(logName, "Exception : $e")
    } finally {
        Log.d(logName, "end $ret")
    }

    return ret
}
