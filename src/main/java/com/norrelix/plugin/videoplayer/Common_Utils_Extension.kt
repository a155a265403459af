/*
 * Holds the Cordova plugin entry point, the CordovaInterface and the queue of pending
 * activity-result callbacks that Common_Utils uses to request permissions and start activities;
 * the two interfaces are null until set.
 */
package com.norrelix.plugin.videoplayer

import org.apache.cordova.CordovaInterface

 /**
  汎用Utility関数群クラス(Extension)
 */
class Common_Utils_Extension {

    companion object {
        /// ExecuterPlugin(=VideoPlayer)のインターフェースクラス
        var pluginParent: VideoPlayer_CordovaEntryPoint? = null
        /// CordovaActivityへのインターフェースクラス(Activityとしての動作全般が可能)
        var cordovaInterface: CordovaInterface? = null
        /// PluginParent側で受け取ったActivityResultを受け取るキュー
        var activityResultCallbackInfo: MutableList<ActivityResultCallbackInfo> = mutableListOf<ActivityResultCallbackInfo>()
    }
}
