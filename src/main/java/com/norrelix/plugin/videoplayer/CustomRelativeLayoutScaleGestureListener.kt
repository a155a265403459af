/*
 * Applies pinch zoom to a custom layout and keeps the point under the fingers fixed. A scale step
 * is ignored when the layout is separated, and does nothing when pinch is disabled on the
 * controller. Camera players pass the adjusted factor to pinchToCamera. Other players update
 * m_viewScale and the scroll offsets, then push them to the parent's ZoomDisplay in the
 * background. Both paths then send the pinch callback.
 */
package com.norrelix.plugin.videoplayer

import android.view.ScaleGestureDetector
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async

 /*
* 제스쳐 - 핀치줌
* */
class CustomRelativeLayoutScaleGestureListener(private val layout: ViewController.CustomRelativeLayout, private val controller: ViewController): ScaleGestureDetector.SimpleOnScaleGestureListener() {
    override fun onScaleBegin(detector: ScaleGestureDetector): Boolean {
        return super.onScaleBegin(detector)
    }

    override fun onScaleEnd(detector: ScaleGestureDetector) {
        super.onScaleEnd(detector)
    }

    override fun onScale(detector: ScaleGestureDetector): Boolean {
        if ( layout.m_isSeparation )
            return true

        if ( controller.m_pinchEnable )
        {
            // Scales the factor's distance from 1 by m_ReverseStageScale/0.55; for example, a
            // factor of 1.1 with m_ReverseStageScale 1.1 gives 1 + 0.1*2 = 1.2.
            val scaleVal = 1.0f + (detector.scaleFactor - 1.0f) * (layout.m_ReverseStageScale.toFloat() / 0.55f)

            if ( controller.m_parent.m_playerType == TargetController.PlayerType.Camera)
            {
                controller.m_parent.pinchToCamera(scaleVal)
            }
            else
            {
                val prev_scale = layout.m_viewScale
                layout.m_viewScale = layout.m_viewScale * scaleVal
                // The offsets below use the clamped scale against prev_scale, so the scroll
                // follows the zoom actually applied.
                if (layout.m_viewScale >= VideoPlayer_Content.MAX_ZOOMIN)
                {
                    layout.m_viewScale = VideoPlayer_Content.MAX_ZOOMIN
                }
                if (layout.m_viewScale <= VideoPlayer_Content.MAX_ZOOMOUT)
                {
                    layout.m_viewScale = VideoPlayer_Content.MAX_ZOOMOUT
                }

                // Adds the focus point to the offset, divides by the old scale, multiplies by the
                // new one, then subtracts the focus again; for example, offset 100, focus 50 and
                // scale 1 to 2 gives 150, then 300, then 250.
                val xScrollVal = layout.m_viewX + detector.focusX
                val yScrollVal = layout.m_viewY + detector.focusY

                val xScrollOriginVal = xScrollVal / prev_scale.toDouble()
                val yScrollOriginVal = yScrollVal / prev_scale.toDouble()

                val xScrollScaleVal = xScrollOriginVal * layout.m_viewScale.toDouble()
                val yScrollScaleVal = yScrollOriginVal * layout.m_viewScale.toDouble()

                val xScrollFinalVal = xScrollScaleVal - detector.focusX
                val yScrollFinalVal = yScrollScaleVal - detector.focusY

                layout.m_viewX = xScrollFinalVal
                layout.m_viewY = yScrollFinalVal

                CoroutineScope(Dispatchers.Default).async {
                    controller.m_parent.ZoomDisplay(layout.m_viewScale, (mapOf(Pair("x", layout.m_viewX * layout.m_ReverseStageScale), Pair("y", layout.m_viewY * layout.m_ReverseStageScale))))
                }
            }

            layout.sendPinchCallback()
        }

        return true
    }


}
