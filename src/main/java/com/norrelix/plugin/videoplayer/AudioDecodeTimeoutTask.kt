/*
 * Timer task that marks audio decoding finished on the exporter, then reports a timeout error.
 */
package com.norrelix.plugin.videoplayer

class AudioDecodeTimeoutTask(
    private val exporter: MovieExporter,
) : java.util.TimerTask() {

    override fun run() {
        exporter.isAudioDecodeEnd = true
        exporter.sendError(VideoPlayer_Content.ErrorCode.TimeoutError, "音声のデコードに失敗", true)
    }
}
