/*
 * Delivers Cordova plugin results to JavaScript synchronously by reaching private Cordova
 * internals through reflection. The CallbackContext extension settles the finished state under a
 * lock, reads the private webView field and hands the result to the CordovaWebViewImpl extension.
 * That extension builds a NativeToJsMessageQueue JsMessage, encodes it on the UI thread and
 * evaluates the script in the engine. The queue extension instead adds the JsMessage to the
 * private queue and notifies the active bridge mode.
 */
package org.apache.cordova

import android.util.Log
import java.util.LinkedList

fun CallbackContext.sendPluginResultSync(pluginResult: PluginResult) {
    synchronized(this) {
        // Once finished, later results are dropped, so nothing reaches the callback after a result
        // that does not keep it.
        if (finished) {
            return
        } else {
            finished = !pluginResult.keepCallback
        }
    }

    // The webView field is private, so it is read by reflection and cast to CordovaWebViewImpl.
    val cls = javaClass
    val webView = cls.getDeclaredField("webView").let {
        it.isAccessible = true
        it.get(this) as CordovaWebViewImpl
    }
    webView.sendPluginResultSync(pluginResult, callbackId)
}

fun CordovaWebViewImpl.sendPluginResultSync(pluginResult: PluginResult, callbackId: String) {
    // A NO_RESULT that keeps the callback has nothing to deliver and no callback to clear, so it
    // is skipped.
    if (pluginResult.status == PluginResult.Status.NO_RESULT.ordinal && pluginResult.keepCallback) {
        return
    }

    val clz = Class.forName("org.apache.cordova.NativeToJsMessageQueue\$JsMessage")
    val ctor = clz.getDeclaredConstructor(PluginResult::class.java, String::class.java)
    val jsMessageObject = ctor.newInstance(pluginResult, callbackId)
    val encodedLength = clz.getDeclaredMethod("calculateEncodedLength")
    val encodeAsJsMessageMethod = clz.getDeclaredMethod("encodeAsJsMessage", StringBuilder::class.java)

    javaClass.getDeclaredField("cordova").also { it.isAccessible=true }.let { field ->
        field.get(this)
    }.let { it as CordovaInterface }.let { cordova->
        cordova.activity.runOnUiThread {
            // The encoded length sizes the builder; for example, a length of 200 gives a capacity
            // of 250.
            val curLen = encodedLength.invoke(jsMessageObject) as Int
            val sb = StringBuilder(curLen + 50) // Add extra room for wrapper code.
            encodeAsJsMessageMethod.invoke(jsMessageObject, sb)
            // An empty encoding produces no script, so nothing is evaluated.
            if (sb.isNotEmpty()) {
                val js = sb.toString()
                engine.evaluateJavascript(js, null)
            }
        }
    }

}

fun NativeToJsMessageQueue.addPluginResultSync(result: PluginResult, callbackId: String?){
    if (callbackId == null) {
        return
    }
    // Don't send anything if there is no result and there is no need to
    // clear the callbacks.
    val noResult: Boolean = result.status == PluginResult.Status.NO_RESULT.ordinal
    val keepCallback: Boolean = result.keepCallback
    if (noResult && keepCallback) {
        return
    }

    try {
        val jsMessageClass = Class.forName("org.apache.cordova.NativeToJsMessageQueue\$JsMessage")
        val jsMessageCtor =
            jsMessageClass.getDeclaredConstructor(PluginResult::class.java, String::class.java)
        val jsMessage = jsMessageCtor.newInstance(result, callbackId)

        synchronized(this) {
            // A null activeBridgeMode returns from the whole function inside the lock, so the
            // message already built is never queued.
            val activeBridgeMode = javaClass.getDeclaredField("activeBridgeMode").also {
                it.isAccessible = true
            }.get(this) as NativeToJsMessageQueue.BridgeMode? ?: return // If no mode is active, we can do nothing.

            val queue = javaClass.getDeclaredField("queue").also {
                it.isAccessible = true
            }.get(this) as LinkedList<Any>
            // Adding the message and notifying the mode happen under this queue's monitor.
            queue.add(jsMessage)
            activeBridgeMode.onNativeToJsMessageAvailable(this)
        }

    }catch (ex:Exception){
        // Any reflection failure, such as a missing field or constructor, is only logged, and the
        // result is not delivered.
        Log.e("addPluginResultSync", ex.toString())
    }

}
