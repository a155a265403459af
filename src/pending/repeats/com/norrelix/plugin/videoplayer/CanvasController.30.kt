/*
 * Declares the option holder, which copies its constructor parameters into read-only properties,
 * and a seekbar item's state: geometry, animation scales and timings, selection, duration, time
 * and progress, touch radii and flags, bar and cursor styles, and an animation timer with its
 * task. animationTimer starts as null, while animetionTimerTask is lateinit and must be assigned
 * before it is read.
 */
package com.norrelix.plugin.videoplayer

import android.graphics.PointF
import android.util.Log
import android.util.SizeF
import com.norrelix.plugin.videoplayer.VideoPlayer_Content.TouchActionType
import java.util.Timer
import kotlin.Pair

class CanvasController {
    
    class DrawingOptionInfo(
            layerName : String,
            zPosition : Int,
            touchMargin : Double,
            gestureEventPropagation : Boolean
    ) {
        val layerName = layerName
        val zPosition = zPosition
        val touchMargin = touchMargin
        val gestureEventPropagation = gestureEventPropagation
    }
    
    inner class CanvasItemSeekbar: CanvasItemInterface() {
        
        private val className = CanvasItemRect::class.java.name
        
        // Common
        private lateinit var origin : HandwritePoint
        private lateinit var size : HandwriteSize
        private var rotationAngle = 0f
        private var barAnimationScale = 0f
        private var animationTime = 0.0
        private var maintainTime = 0.0
        private var animationScale = 0f
        lateinit var animetionTimerTask:AnimetionTimerTask
        
        private var isSelected = false
        
        private var duration =  0f
        private var currentTime = 0f
        private var progress = 0f
        private var barTouchRadius = 0f
        private var barIsAnimation = false
        private var cursorTouchRadius = 0f
        private var notExceedbar = false
        private var cursorIsAnimation = false

        // Child data
        lateinit var backgroundBarStyle : BarStyle
        lateinit var foregroundBarStyle : BarStyle
        lateinit var normalCursorStyle : CursorStyle
        lateinit var selectedCursorStyle : CursorStyle
        /**
         * A java.util.Timer runs its tasks on one background thread; this field stays null until a
         * timer is created.
         */
        var animationTimer:Timer? = null
    }

}
