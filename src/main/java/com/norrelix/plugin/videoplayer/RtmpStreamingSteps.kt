/*
 * Prepares RTMP streaming: it clears the dropped-frame counters and sets up the video encoder. It
 * keeps any existing m_ImageReader or creates a YUV_420_888 reader holding up to 4 images. It then
 * returns the result of an RTMP re-session.
 */
package com.norrelix.plugin.videoplayer

import android.graphics.ImageFormat
import android.media.ImageReader
import com.norrelix.plugin.rtmpstream.rtplibrary.rtmp.RtmpCamera2

/**
 * RTMP配信ステップ共通処理
 *
 * @param rtmpCamera2 配信するエンコーダクラス
 *
 */
internal suspend fun CameraPlayer.rtmpStreamingSteps(rtmpCamera2: RtmpCamera2): Boolean {

    rtmpCamera2.resetDroppedVideoFrames()
    rtmpCamera2.resetDroppedAudioFrames()

    // 映像コーデック設定の準備
    setVideoEncoder(rtmpCamera2.videoEncoder)

    // ビットマップデータの転送先のイメージリーダ設定
    m_ImageReader = m_ImageReader ?: ImageReader.newInstance(m_bufferSizeW, m_bufferSizeH, ImageFormat.YUV_420_888, 4)

    // RTMP転送用にセッションを再起動する
    return reSession(CameraPlayer.ReSessionType.RTMP)
}
