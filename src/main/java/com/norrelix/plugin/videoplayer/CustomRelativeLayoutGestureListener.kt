/*
 * Handles double taps on a custom layout by jumping to a zoom scale and position preset on the
 * controller, then reports the new state to a registered callback. Camera players are zoomed
 * through scaleSetCamera, and other players set m_viewScale directly. The preset position is
 * written into the layout offsets, and the display update is launched on a background coroutine
 * without being awaited.
 */
package com.norrelix.plugin.videoplayer

import android.util.Log
import android.view.GestureDetector
import android.view.MotionEvent
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async

//#region GestureListener
/*
* 제스쳐 - 더블 탭
* */
class CustomRelativeLayoutGestureListener(private val controller: ViewController, private val layout: ViewController.CustomRelativeLayout):
    GestureDetector.SimpleOnGestureListener() {
    override fun onDoubleTap(e: MotionEvent): Boolean {

        // Without a registered callback the whole zoom is skipped, so a double tap changes nothing
        // until a listener is set.
        val doubleTapCallback = controller.m_doubleTapCallback ?: return super.onDoubleTap(e)

        Log.d("debug", layout.m_viewScale.toString() + "," + controller.m_doubleTap_scale)
        Log.d("debug", layout.m_viewX.toString() + "," + controller.m_doubleTap_pos.x)
        Log.d("debug", layout.m_viewY.toString() + "," + controller.m_doubleTap_pos.y)

        if ( controller.m_parent.m_playerType == TargetController.PlayerType.Camera )
        {
            controller.m_parent.scaleSetCamera(controller.m_doubleTap_scale.toFloat())
        }
        else
        {
            layout.m_viewScale = controller.m_doubleTap_scale
        }

        // The preset position is multiplied by m_stageScale here, and the ZoomDisplay call below
        // multiplies by m_ReverseStageScale to turn it back before passing it to the parent.
        layout.m_viewX = controller.m_doubleTap_pos.x * layout.m_stageScale
        layout.m_viewY = controller.m_doubleTap_pos.y * layout.m_stageScale

        CoroutineScope(Dispatchers.Default).async {
            controller.m_parent.ZoomDisplay(layout.m_viewScale, (mapOf(Pair("x", layout.m_viewX * layout.m_ReverseStageScale), Pair("y", layout.m_viewY * layout.m_ReverseStageScale))))
        }

        // This runs right after launching the coroutine, so the listener can be told the new scale
        // and position before ZoomDisplay has finished.
        doubleTapCallback.onSuccess(
            VideoPlayer_Content.ErrorCode.Success,
            "callListener",
            SendInfo(
                RepeatCode.Repeat,
                SendBlock.Listener1
            ),
            Common_Utils.AddtionalCallback_String("target", controller.m_id),
            Common_Utils.AddtionalCallback_String("scale", layout.m_viewScale.toString()),
            Common_Utils.AddtionalCallback_Object("displayPosition", layout.getDisplayPosition()),
            Common_Utils.AddtionalCallback_String("cameraZoom", controller.m_parent.cameraZoom.toString())
        )

        return super.onDoubleTap(e)
    }

    /**
     * Returning false leaves single taps unconsumed.
     */
    override fun onSingleTapUp(e: MotionEvent): Boolean {
        return false
    }

    override fun onSingleTapConfirmed(e: MotionEvent): Boolean
    {
        return false
    }

}
//#endregion
