/*
 * When the timer fires, fades a layer's layout to fully transparent on the main dispatcher over
 * fadeoutAnimationTime seconds (1.5 gives 1500 ms), then hides the layer. isAnimateRun is true
 * while the fade runs; a cancelled fade still clears that flag but skips toHidden, leaving the
 * layer at whatever alpha it reached.
 */
package com.norrelix.plugin.videoplayer

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import java.util.TimerTask
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async

class CanvasLayerFadeoutTimerTask(private val layer: CanvasController.CanvasLayer): TimerTask() {
    override fun run() {
        CoroutineScope(Dispatchers.Main).async {
            layer.isAnimateRun = true
            layer.layout.animate()
                .alpha(0.0f)
                .setDuration((layer.fadeoutAnimationTime * 1000).toLong())
                .setListener(object : AnimatorListenerAdapter() {
                    var cancel = false
                    override fun onAnimationCancel(animation: Animator) {
                        cancel = true
                        super.onAnimationCancel(animation)
                    }
                    override fun onAnimationEnd(animation: Animator) {
                        // isAnimateRun is reset on both cancel and normal end.
                        layer.isAnimateRun = false
                        super.onAnimationEnd(animation)
                        // Android calls onAnimationEnd after onAnimationCancel, so the flag set on
                        // cancel is what stops toHidden here.
                        if (cancel) { return }
                        layer.toHidden()
                    }
                })
        }
    }
}
