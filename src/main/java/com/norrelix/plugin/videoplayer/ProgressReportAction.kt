/*
 * Runs on a timer and sends export progress to the callback item as a repeating listener event,
 * but only when the value has changed. Once no callback item is left, it cancels and clears the
 * exporter's progress timer.
 */
package com.norrelix.plugin.videoplayer

class ProgressReportAction(
    private val exporter: MovieExporter,
    private val task: MovieExporter.ProgressTimerTask,
) : () -> Unit {

    override fun invoke() {
        val viewItemCopy = exporter.callbackItem
        if(viewItemCopy != null) {
            // Scaled to 0.98 so the reported progress stays below 1 while exporting
            val progress = (exporter.nowExportMovieCurrentTime / exporter.exportMovieDuration) * 0.98

            // Repeated values are skipped: a current time of 5 with a duration of 10 gives 0.49,
            // which is sent only the first time.
            if(task.lastProgress != progress) {
                task.lastProgress = progress

                viewItemCopy.onSuccess(
                    VideoPlayer_Content.ErrorCode.Success,
                    "callListener",
                    SendInfo(RepeatCode.Repeat, SendBlock.Listener1),
                    Common_Utils.AddtionalCallback_String("progress", progress.toString())
                )
            }

        } else {
            exporter.progressTimer?.cancel()
            exporter.progressTimer = null
        }
    }
}
