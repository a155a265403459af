/*
 * Redraws a layer's image view on each timer tick: invalidate on the main looper thread,
 * postInvalidate from any other thread.
 */
package com.norrelix.plugin.videoplayer

import java.util.TimerTask

class CanvasLayerAnimationTimerTask(private val controller: CanvasController, private val layer: CanvasController.CanvasLayer): TimerTask() {
    override fun run() {
        if (Thread.currentThread() == controller.m_context.mainLooper.thread) {
            layer.imageView.invalidate()
        } else {
            layer.imageView.postInvalidate()
        }
    }
}
