package com.norrelix.plugin.videoplayer

import android.content.Intent

/**
 * Pairs a request code with the handler that receives that request code, the result code and the
 * optional returned Intent, in the order of Activity.onActivityResult.
 */
class ActivityResultCallbackInfo(val requestCode: Int, val completionHandler: (requestCode: Int, resultCode: Int, data: Intent?) -> Unit) {

}
