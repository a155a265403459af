package com.norrelix.plugin.videoplayer

import org.apache.cordova.CallbackContext
import org.apache.cordova.CordovaPlugin
import org.apache.cordova.PluginResult
import org.json.JSONArray
import org.json.JSONObject

/**
 * The plugin class Cordova loads (feature "VideoPlayer" in config.xml) and calls with each action.
 */
class VideoPlayer_CordovaEntryPoint : CordovaPlugin() {

    override fun execute(action: String, args: JSONArray, callbackContext: CallbackContext): Boolean {
        val apiInfo = VideoPlayer_Content.APIInfo.values().firstOrNull { it.action == action }
            ?: VideoPlayer_Content.APIInfo.Error
        val response = JSONObject().put("action", action).put("api", apiInfo.name)
            .put("message", "not joined yet")
        callbackContext.sendPluginResult(PluginResult(PluginResult.Status.ERROR, response))
        return true
    }
}
