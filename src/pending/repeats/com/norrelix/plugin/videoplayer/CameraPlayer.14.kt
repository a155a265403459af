/*
 * A timer task that ends recording: each time the timer fires, run passes the call to
 * stopRecording over to the main thread.
 */
package com.norrelix.plugin.videoplayer

import com.norrelix.plugin.rtmpstream.rtmp.net.ossrs.rtmp.ConnectCheckerRtmp
import java.util.TimerTask
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async

class CameraPlayer : ConnectCheckerRtmp {

    //録画終了の監視
    inner class recordingEndObservationTimerTask : TimerTask() {
        override fun run() {
            // TimerTask.run executes on the Timer's own background thread, so stopRecording is
            // launched in a Dispatchers.Main coroutine rather than called directly.
            CoroutineScope(Dispatchers.Main).async {
                stopRecording()
            }
        }
    }


}
