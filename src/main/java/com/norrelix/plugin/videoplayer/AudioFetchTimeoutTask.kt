/*
 * Timer task that reports an audio fetch timeout error to the exporter.
 */
package com.norrelix.plugin.videoplayer

class AudioFetchTimeoutTask(
    private val exporter: MovieExporter,
) : java.util.TimerTask() {

    override fun run() {
        exporter.sendError(VideoPlayer_Content.ErrorCode.TimeoutError, "音声取得タイムアウト", true)
    }
}
