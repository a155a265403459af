package com.norrelix.plugin.videoplayer

import android.content.Intent

/**
 * Pairs a request code with the handler that receives the result code, that request code and the
 * optional returned Intent.
 */
class ActivityResultCallbackInfo(val requestCode: Int, val completionHandler: (result: Int, requestCode: Int, data: Intent?) -> Unit) {

}
