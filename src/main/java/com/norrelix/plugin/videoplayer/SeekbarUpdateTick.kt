/*
 * Performs one seekbar refresh. It skips while the view start is pending, while no video is
 * playing or while a seek holds the player. Otherwise it pushes the relative position and the
 * duration to the canvas with a timestamp. A failed read or a negative duration silently skips
 * this tick.
 */
package com.norrelix.plugin.videoplayer

internal suspend fun TargetController.seekbarUpdateTick() {
    if (isViewStartWait()) {
        // View開始待ち中
        return;
    }
    // Playerに動画が再生されているかチェック
    if (!m_videoPlayer.isStart()) {
        // 動画再生中ではないため、何もせずに抜ける
        return;
    }
    // Playerがシークバーによってロックされているかチェック
    if (m_videoPlayer.isSeek()) {
        // Playerがシークバーによってロック中
        return;
    }

    // 更新日時を取得
    val updateDate = Common_Utils.getDateNow()
    // 動画の現在の再生位置を取得
    val (bRet, currentTime) = m_videoPlayer.getCurrentTime(isAbsolute = false, noLog = true).await()
    if (!bRet) {
        // 再生位置の取得に失敗したため、何もせずに抜ける
        return;
    }

    // 動画の総再生時間を取得
    val (ret, duration) = m_videoPlayer.getMovieDuration(noLog = true).await()
    if (!ret) {
        // 再生時間の取得に失敗したため、何もせずに抜ける
        return;
    }
    // A duration of exactly 0.0 passes this check and is forwarded.
    if (duration < 0.0) {
        // 再生時間が不正なため、何もせずに抜ける
        return;
    }

    // Canvasにシークバー更新指示
    m_canvasController.updateSeekbar(
        currentTime = currentTime.toFloat(),
        duration = duration.toFloat(),
        getTime = updateDate
    )
}
