/*
 * Orders custom layouts by ascending z for WebView touch handling; a null argument throws
 * NullPointerException.
 */
package com.norrelix.plugin.videoplayer

// WebView 터치 처리용 Z-Index 비교
class WebViewTouchZComparator: Comparator<ViewController.CustomRelativeLayout>{
    override fun compare(
        o1: ViewController.CustomRelativeLayout?,
        o2: ViewController.CustomRelativeLayout?
    ): Int {
        return  compareValues(o1!!.z, o2!!.z)
    }
}
