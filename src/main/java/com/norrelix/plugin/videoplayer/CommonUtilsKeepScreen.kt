/*
 * Top-level wrapper forwarding to Common_Utils.changeKeepScreenThreadWork, without any main-thread
 * dispatch.
 */
package com.norrelix.plugin.videoplayer

import android.view.Window

fun changeKeepScreenWork(isOn: Boolean, id: String, window: Window) {
    return Common_Utils.changeKeepScreenThreadWork(isOn, id, window)
}
