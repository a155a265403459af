/*
 * Shuts down the controller's players and, unless onlyPlayerStop is set, also stops the seekbar
 * timer and closes the canvas and view, returning whether every step succeeded. Steps run in a
 * fixed order, and the first failure returns false at once, leaving later parts open. Any
 * exception is logged and also yields false.
 */
package com.norrelix.plugin.videoplayer

import android.util.Log

internal suspend fun TargetController.closeTarget(onlyPlayerStop: Boolean
): Boolean {
    var ret = false
    var bRet: Boolean

    val strFuncTag = Common_Utils.createLogHeader(TargetController.s_ClassName, "close")
    Log.d(strFuncTag, "start - [${Thread.currentThread().name}]")

    try {
        if (!onlyPlayerStop) {
            stopSeekbarTimer()
        }
        if (!m_videoPlayer.close()) {
            Log.e(strFuncTag, "m_videoPlayer.close error");
            return false
        }
        // Suspends until the camera player reports its close result.
        bRet = m_cameraPlayer.close().await()
        if (!bRet) {
            Log.e(strFuncTag, "m_cameraPlayer.close error");
            return false
        }
        if (m_trackingController != null) {
            // トラッキング制御はリフレクション経由でクローズする
            val closeMethod = m_trackingController!!::class.java.getMethod(
                "close"
            )
            closeMethod.invoke(m_trackingController!!)
            // Clearing the reference makes a repeated close skip the tracking step.
            m_trackingController = null
        }
        if (!onlyPlayerStop) {
            if (!m_canvasController.close()) {
                Log.e(strFuncTag, "m_canvasController.close error");
                return false
            }
            if (!m_viewController.close()) {
                Log.e(strFuncTag, "m_viewController.close error");
                return false
            }
        }
        // ret is set only here, so the finally log shows false for every early return.
        ret = true
        return true
    } catch (e: Exception) {
        Log.e(strFuncTag, "Exception : ${e}");
        return false
    } finally {
        Log.d(strFuncTag, "end [${ret}]")
    }
}
