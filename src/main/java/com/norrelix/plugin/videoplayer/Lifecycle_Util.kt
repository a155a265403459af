/*
 * Holds one shared lifecycle callbacks object and two string-keyed maps of handlers, which
 * MyActivityLifecycleCallbacks runs on every activity start and stop. Handlers run only after
 * setLifecycleCallback has registered that object, and stop running after removeLifecycleCallback.
 */
package com.norrelix.plugin.videoplayer

import android.app.Activity

class Lifecycle_Util {
    companion object {
        //クラス名
        val s_ClassName = Common_Utils::class.java.name

        /**
         * A single shared instance, so removeLifecycleCallback unregisters the very object that
         * setLifecycleCallback registered.
         */
        val s_ActivityLifecycleCallbacks = MyActivityLifecycleCallbacks()

        val s_ActivityStarted_handlers = mutableMapOf<String, ()->Unit>()

        val s_ActivityStopped_handlers = mutableMapOf<String, ()->Unit>()


        fun setLifecycleCallback(activity: Activity) {
            //ライフサイクルコールバック設定
            activity.application.registerActivityLifecycleCallbacks(s_ActivityLifecycleCallbacks)
        }
        fun removeLifecycleCallback(activity: Activity) {
            //ライフサイクルコールバック解除
            activity.application.unregisterActivityLifecycleCallbacks(s_ActivityLifecycleCallbacks)
        }

        //onActivityStartedコールバックハンドラー追加
        fun addActivityStartedHandler(key: String, handler: ()->Unit) {
            // Adding with a key already in the map replaces its earlier handler.
            s_ActivityStarted_handlers[key] = handler
        }
        //onActivityStartedコールバックハンドラー削除
        fun removeActivityStartedHandler(key: String) {
            s_ActivityStarted_handlers.remove(key)
        }
        //onActivityStartedコールバックハンドラー起動
        fun runActivityStartedHandler() {
            // Runs every handler in insertion order, since mutableMapOf yields a LinkedHashMap;
            // the key is not used.
            for ((key, handler) in s_ActivityStarted_handlers) {
                handler.invoke()
            }
        }

        //onActivityStoppedコールバックハンドラー追加
        fun addActivityStoppedHandler(key: String, handler: ()->Unit) {
            s_ActivityStopped_handlers[key] = handler
        }
        //onActivityStoppedコールバックハンドラー削除
        fun removeActivityStoppedHandler(key: String) {
            s_ActivityStopped_handlers.remove(key)
        }
        //onActivityStoppedコールバックハンドラー起動
        fun runActivityStoppedHandler() {
            for ((key, handler) in s_ActivityStopped_handlers) {
                handler.invoke()
            }
        }
    }
}
