/*
 * Asks the LocalServer plugin, by reflection, whether it is started, so this code has no
 * compile-time dependency on it.
 */
package com.norrelix.plugin.videoplayer

import android.util.Log

//LocalServerプラグインへ動的にアクセスする
class NativePlayer_DynamicAccess {
    companion object {
        //クラス名
        private val myClassName = NativePlayer_DynamicAccess::class.java.name

        //LocalServer使用可能か
        fun isLocalServer(): Boolean {
            var ret = false
            try {
                //動的アクセス
                val cls = Class.forName("com.norrelix.plugin.localserver.LocalServer")
                val method = cls.getMethod("isStart")
                // A missing class or method, a throwing call or a non-Boolean result all land in
                // the catch, which logs and returns false.
                ret = method.invoke(cls) as Boolean
            } catch (e: Exception) {
                //エラー
                Log.w(Common_Utils.createLogHeader(myClassName, "isLocalServer"), e.toString())
            }
            return ret
        }
    }
}
