package com.norrelix.plugin.videoplayer

import android.util.Log
import android.view.View
import com.norrelix.plugin.rtmpstream.rtplibrary.rtmp.RtmpCamera2

/**
 * RTMP接続リトライと、必要に応じリトライ時のインディケータ表示
 *
 * @param isRetryStart リトライ開始のフラグ
 * @param headerString ログヘッダ。実行状態を示す
 * @param rtmpCamera2 リトライを制御する RtmpCamera2 クラス
 *
 */
internal suspend fun CameraPlayer.retryRtmpAttempt(isRetryStart: Boolean, headerString: String, rtmpCamera2: RtmpCamera2): Boolean {

    // リトライ開始時は待機時画面を表示する
    if (isRetryStart) {
        m_indicatorMask?.visibility = View.VISIBLE
        m_indicator?.visibility = View.VISIBLE
    }
    // リトライ開始ログ
    Log.w(headerString, "RTMP接続リトライ ${m_RTMPRetryCount}回目")

    // リトライ回数を10回に設定して再接続
    rtmpCamera2.setReTries(10)
    // Retries with a 1000 value after the retry limit is set to 10; the result is passed back to
    // the caller.
    return rtmpCamera2.reTry(1000, "retry")
}
