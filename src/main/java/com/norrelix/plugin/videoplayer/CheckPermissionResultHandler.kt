/*
 * Permission-result callback that resumes a waiting coroutine with true only when grantResults has
 * a first entry equal to PERMISSION_GRANTED, otherwise false; requestCode is ignored and it must
 * be invoked only once.
 */
package com.norrelix.plugin.videoplayer

import android.content.pm.PackageManager
import kotlin.coroutines.Continuation
import kotlin.coroutines.resume

class CheckPermissionResultHandler(
    private val continuation: Continuation<Boolean>
    ): Function2<Int, IntArray?, Unit> {
    override fun invoke(requestCode: Int, grantResults: IntArray?) {
        grantResults?.let { grant ->
            if (grant.isNotEmpty() && grant[0] == PackageManager.PERMISSION_GRANTED) {
                // 許諾された
                continuation.resume(true)
            } else {
                // 許諾されなかった
                continuation.resume(false)
            }
        } ?: run {
            // 許諾されなかった
            continuation.resume(false)
        }
    }
}
