/*
 * Receives lifecycle events for every activity in the application once Lifecycle_Util registers
 * it, and logs each event. Only start and stop are forwarded, to Lifecycle_Util's handler maps.
 */
package com.norrelix.plugin.videoplayer

import android.app.Activity
import android.app.Application
import android.os.Bundle
import android.util.Log

//ライフサイクルイベント検知
class MyActivityLifecycleCallbacks : Application.ActivityLifecycleCallbacks {
    //クラス名
    private val s_ClassName = MyActivityLifecycleCallbacks::class.java.name

    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {
        Log.d(s_ClassName, "call onActivityCreated")
    }

    override fun onActivityStarted(activity: Activity) {
        Log.d(s_ClassName, "call onActivityStarted")
        // Fires for any activity of the app, so the started handlers also run when other
        // activities start.
        Lifecycle_Util.runActivityStartedHandler()
    }

    override fun onActivityResumed(activity: Activity) {
        Log.d(s_ClassName, "call onActivityResumed")
    }

    override fun onActivityPaused(activity: Activity) {
        Log.d(s_ClassName, "call onActivityPaused")
    }

    override fun onActivityStopped(activity: Activity) {
        Log.d(s_ClassName, "call onActivityStopped")

        // Like start, this runs the stopped handlers for any activity of the app.
        Lifecycle_Util.runActivityStoppedHandler()
    }

    override fun onActivitySaveInstanceState(activity: Activity, bundle: Bundle) {
        Log.d(s_ClassName, "call onActivitySaveInstanceState")
    }

    override fun onActivityDestroyed(activity: Activity) {
        Log.d(s_ClassName, "call onActivityDestroyed")
    }
}
