/*
 * Rebuilds playback on an existing player: it attaches a fresh media source for the configured
 * URI, applies wake, noisy-audio and volume settings, prepares, seeks to the default position,
 * starts the timer and applies autoplay.
 */
package com.norrelix.plugin.videoplayer

import android.annotation.SuppressLint
import android.net.Uri
import androidx.media3.common.C
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.source.MediaSource
import androidx.media3.exoplayer.upstream.DefaultBandwidthMeter

@SuppressLint("UnsafeOptInUsageError")
internal fun ExoPlayerController.retryWithPlayer(player: ExoPlayer) {
    val bandwidthMeter = DefaultBandwidthMeter.Builder(m_context).build()

    // set media source
    val uri = Uri.parse(m_parameter.uri)
    val mediaSource: MediaSource = getMediaSource(uri, bandwidthMeter)
    player.setMediaSource(mediaSource)
    player.setWakeMode(C.WAKE_MODE_LOCAL)
    player.setHandleAudioBecomingNoisy(true)
    player.volume = m_parameter.defaultVolume.toFloat()
    player.prepare()
    defalutSeek(player)
    timerStart()
    player.playWhenReady = m_parameter.autoPlay
    // paused mirrors playWhenReady, so it is true exactly when autoplay is off.
    paused = !m_parameter.autoPlay
}
