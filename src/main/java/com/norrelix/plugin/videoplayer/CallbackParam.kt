/*
 * Bundles a pending Cordova callback with its API info and optional lookup key.
 */
package com.norrelix.plugin.videoplayer

import org.apache.cordova.CallbackContext

class CallbackParam(_callback: CallbackContext, _apiInfo: VideoPlayer_Content.APIInfo, _key: String? = null) {
    val m_callback = _callback
    val m_apiInfo = _apiInfo
    val m_key = _key
}
