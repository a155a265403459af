package com.norrelix.plugin.videoplayer

import android.view.MotionEvent
import android.view.View

//#region TouchListener
/**
 * TouchListener를 이용한 터치 및 제스쳐 조작기능 처리
 */
class CustomRelativeLayoutTouchEventListener(private val layout: ViewController.CustomRelativeLayout) : View.OnTouchListener {
    override fun onTouch(v: View, event: MotionEvent?): Boolean {

        // A null event is consumed and ignored.
        if ( event == null ) return true

        return layout.touchEventAction(event)

    }
}
//#endregion
