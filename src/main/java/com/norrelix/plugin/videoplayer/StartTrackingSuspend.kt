/*
 * Tears down the controller's tracking controller, optionally closing the duplicate player first,
 * and returns false on every path. Methods are looked up by reflection on the object's runtime
 * class. If a method named suspend exists it is invoked, then close is required, and finally the
 * controller's reference is cleared. Exceptions are logged and swallowed, while other throwables
 * are rethrown.
 */
package com.norrelix.plugin.videoplayer

import android.util.Log
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async

suspend fun startTrackingSuspend(controller: TargetController, isPlayerStop: Boolean): Boolean {
    val header = Common_Utils.createLogHeader(TargetController.s_ClassName, "startTrackingSuspend")
    Log.d(header, "start - [${Thread.currentThread().name}]")
    try {
        if (isPlayerStop) {
            // This coroutine is not awaited, so the teardown below may run before the player
            // closes.
            CoroutineScope(Dispatchers.Main).async {
                closeDuplicatePlayer(controller)
            }
        }

        val trackingControllerObj = controller.m_trackingController ?: run {
            Log.d(header, "end [false]")
            return false
        }

        // Call suspend() if available
        val suspendMethod = trackingControllerObj.javaClass.methods.firstOrNull { it.name == "suspend" }
        suspendMethod?.let { it.invokeSuspend(trackingControllerObj) }

        // Call close()
        val closeMethod = trackingControllerObj.javaClass.getMethod("close")
        closeMethod.invoke(trackingControllerObj)

        controller.m_trackingController = null
        Log.d(header, "end [false]")
        return false
    } catch (e: Exception) {
        Log.e(header, "Exception : $e")
        Log.d(header, "end [false]")
        return false
    } catch (e: Throwable) {
        Log.d(header, "end [false]")
        throw e
    }
}
