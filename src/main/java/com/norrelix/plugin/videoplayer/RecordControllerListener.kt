/*
 * Logs each record controller status change under the tag onStatusChange; a null status is logged
 * as "null".
 */
package com.norrelix.plugin.videoplayer

import android.util.Log
import com.norrelix.plugin.rtmpstream.rtplibrary.util.RecordController

internal class RecordControllerListener : RecordController.Listener {
    override fun onStatusChange(status: RecordController.Status?) {
        Log.d("onStatusChange", status.toString())
    }
}
