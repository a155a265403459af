/*
 * Suspends recording and waits for the result. The session is rebuilt with type None only if the
 * suspend succeeded and m_useCamera is set.
 */
package com.norrelix.plugin.videoplayer

/**
 * 録画監視
 * 録画の中断に成功した場合カメラの再セッションを行う
 */
internal suspend fun CameraPlayer.recordingEndObservation() {
    val suspendRecording = suspendRecording(false, true)
    val result = suspendRecording.await()
    if (result.isSuspendSuccess) {
        if (m_useCamera) {
            reSession(CameraPlayer.ReSessionType.None)
        }
    }
}
