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
        var animationTimer:Timer? = null
        
        override fun scaling(scale : Float) : Boolean {
            val LOG_HEADER = Common_Utils?.createLogHeader(className, "scaling")
            Log.d(LOG_HEADER, "start - [${Thread.currentThread().name}]")
            try {
                val center = getCenterPos_withSize(origin, size)
                // Origin is scaled about the item's centre, so the centre stays fixed while the
                // size grows or shrinks by the same factor.
                origin.x = (origin.x - center.x) * scale + center.x
                origin.y = (origin.y - center.y) * scale + center.y
                size.width *= scale
                size.height *= scale
                
                // Each child style is scaled in turn; the first failure returns false and leaves
                // later styles unscaled while origin and size are already changed.
                if(!backgroundStyle.scaling(scale)) Log.d(LOG_HEADER, "end [false]").also { return false }
                if(!backgroundBarStyle.scaling(scale)) Log.d(LOG_HEADER, "end [false]").also { return false }
                if(!foregroundBarStyle.scaling(scale)) Log.d(LOG_HEADER, "end [false]").also { return false }
                if(!normalCursorStyle.scaling(scale)) Log.d(LOG_HEADER, "end [false]").also { return false }
                if(!selectedCursorStyle.scaling(scale)) Log.d(LOG_HEADER, "end [false]").also { return false }
                if(!timeTextStyle.scaling(scale)) Log.d(LOG_HEADER, "end [false]").also { return false }
                
                // Touch radii are scaled with the item so hit areas keep their proportion to the
                // drawn bar and cursor.
                barTouchRadius *= scale
                cursorTouchRadius *= scale

                updateRelativePosition()
            } catch (e: Exception) {
                Log.e(LOG_HEADER, "Exception : $e")
                Log.d(LOG_HEADER, "end [false]").also { return false }
            } catch (e: Throwable) {
                Log.d(LOG_HEADER, "end [false]")
                throw e
            }
            Log.d(LOG_HEADER, "end [true]")
            return true
        }
        
        override fun move(to : Map<String, Any>) : Boolean {
            val LOG_HEADER = Common_Utils?.createLogHeader(className, "move")
            Log.d(LOG_HEADER, "start - [${Thread.currentThread().name}]")
            try {
                // The new origin is computed from the target point with the current size and
                // rotation, and the bar styles are set up again to follow it.
                origin = moveVec(HandwritePoint(to["x"] as Float, to["y"] as Float), origin, size, rotationAngle)

                if(!backgroundBarStyle.setup()) Log.d(LOG_HEADER, "end [false]").also { return false }
                if(!foregroundBarStyle.setup()) Log.d(LOG_HEADER, "end [false]").also { return false }

                updateRelativePosition()
            } catch (e: Exception) {
                Log.e(LOG_HEADER, "Exception : $e")
                Log.d(LOG_HEADER, "end [false]").also { return false }
            } catch (e: Throwable) {
                Log.d(LOG_HEADER, "end [false]")
                throw e
            }
            Log.d(LOG_HEADER, "end [true]")
            return true
        }
        
        override fun rotate(angle : Float) : Boolean {
            val LOG_HEADER = Common_Utils?.createLogHeader(className, "rotate")
            Log.d(LOG_HEADER, "start - [${Thread.currentThread().name}]")
            try {
                // The angle is kept within -360 to 360 by the remainder; a negative sum stays
                // negative.
                this.rotationAngle = (this.rotationAngle + angle) % 360
            } catch (e: Exception) {
                Log.e(LOG_HEADER, "Exception : $e")
                Log.d(LOG_HEADER, "end [false]").also { return false }
            } catch (e: Throwable) {
                Log.d(LOG_HEADER, "end [false]")
                throw e
            }
            Log.d(LOG_HEADER, "end [true]")
            return true
        }

        /**
         * Each style group is only read when its map is given, and setup runs after each group; a
         * failed setup returns at once, skipping the remaining groups and the final position
         * update.
         */
        fun update(_drawingOptions : DrawingOptionInfo, _origin : HandwritePoint, _size : HandwriteSize, _rotationAngle : Float, _backgroundStyle : Map<String, Any>?, _barStyle : Map<String, Any>?, _cursorStyle : Map<String, Any>?, _timeTextStyle : Map<String, Any>?, _options : Map<String, Any>?) {
            updateDrawingOption(_drawingOptions)
            
            origin = _origin
            size = _size
            rotationAngle = _rotationAngle
            
            _options?.let {
                // Options are cast directly; a value of another type throws ClassCastException
                // from this method.
                if (it["animationTime"] != null) animationTime = it["animationTime"] as Double
                if (it["maintainTime"] != null) maintainTime = it["maintainTime"] as Double
            }

            backgroundStyle.inputStyleSet(_backgroundStyle)
            if(!backgroundStyle.setup()) return
            
            _barStyle?.let {
                if (it["background"] != null) backgroundBarStyle.inputStyleSet(it["background"] as Map<String, Any>)
                if (it["foreground"] != null) foregroundBarStyle.inputStyleSet(it["foreground"] as Map<String, Any>)
                if (it["touchRadius"] != null) barTouchRadius = it["touchRadius"] as Float
                if (it["isAnimation"] != null) barIsAnimation = it["isAnimation"] as Boolean
                if (it["animationScale"] != null) barAnimationScale = it["animationScale"] as Float
            }
            if(!backgroundBarStyle.setup()) return
            if(!foregroundBarStyle.setup()) return
            
            _cursorStyle?.let {
                if (it["normal"] != null) normalCursorStyle.inputStyleSet(it["normal"] as Map<String, Any>)
                if (it["selected"] != null) selectedCursorStyle.inputStyleSet(it["selected"] as Map<String, Any>)
                if (it["touchRadius"] != null) cursorTouchRadius = it["touchRadius"] as Float
                if (it["notExceedBar"] != null) notExceedbar = it["notExceedBar"] as Boolean
                if (it["isAnimation"] != null) cursorIsAnimation = it["isAnimation"] as Boolean
            }
            if(!normalCursorStyle.setup()) return
            if(!selectedCursorStyle.setup()) return
            
            // With either animation enabled, the animation scale starts at 0; otherwise it is
            // fixed at 1.
            if (cursorIsAnimation || barIsAnimation) animationScale = 0f
            else animationScale = 1f
            
            _timeTextStyle?.let {
                timeTextStyle.inputStyleSet(it)
            }
            if(!timeTextStyle.setup()) return
            
            updateRelativePosition()
        }
        
        override fun contains(x: Float, y: Float, touchActionType: TouchActionType): Pair<Boolean, ContainsResult?> {
            // The touch point is rotated back by -rotationAngle about the scaled centre so the
            // later tests can work in the item's unrotated frame.
            var p = PointF(x, y)
            if (rotationAngle != 0f) {
                val center: HandwritePoint = getCenterPos_withSize(origin, size)
                val center_scale = PointF(parentLayer.scalingValue(center.x),
                    parentLayer.scalingValue(center.y))
                val r_p: HandwritePoint = rotateVec(HandwritePoint(
                    x - center_scale.x,
                    y - center_scale.y),
                    -rotationAngle)
                p = PointF(
                    r_p.x + center_scale.x,
                    r_p.y + center_scale.y)
            }
            val origin_scale = PointF(
                parentLayer.scalingValue(origin.x),
                parentLayer.scalingValue(origin.y)
            )
            val size_scale = SizeF(
                parentLayer.scalingValue(size.width),
                parentLayer.scalingValue(size.height)
            )
            val p0 = PointF(p.x - origin_scale.x, p.y - origin_scale.y)
            // A touch counts inside the item only when its offset from the scaled origin is
            // non-negative and below the scaled size, truncated to whole pixels, so the right and
            // bottom edges are excluded.
            var result: Boolean = (!(p0.x < 0 || p0.y < 0 || p0.x >= size_scale.width.toInt() || p0.y >= size_scale.height.toInt()))
            
            // The cursor centre is placed along the foreground bar at progress percent of its
            // width, vertically at half the bar height, in unscaled item coordinates before
            // scalingValue is applied.
            val cursorPos: PointF = PointF(origin.x + foregroundBarStyle.barOffset.x + foregroundBarStyle.barSize.width * progress / 100, origin.y + foregroundBarStyle.barOffset.y + foregroundBarStyle.barSize.height/2)
            val cursorPos_scale = PointF(parentLayer.scalingValue(cursorPos.x), parentLayer.scalingValue(cursorPos.y))
            // The cursor hit test uses the larger of the x and y offsets, so the touch area is a
            // square of half-width cursorTouchRadius around the cursor centre, not a circle.
            var cursorDistance :Float = Math.abs(p.x - cursorPos_scale.x)
            var comp = Math.abs(p.y - cursorPos_scale.y)
            if (cursorDistance < comp) cursorDistance = comp
            if (cursorDistance < parentLayer.scalingValue(cursorTouchRadius)) {
                result = true
                
                if (touchActionType == TouchActionType.Began) {
                    isSelected = true
                    rewriteLayer(this)
                }
            }
            else {
                // A touch on the bar away from the cursor only seeks when it begins a gesture and
                // the seekbar is not already selected, so a drag that started on the cursor does
                // not jump here.
                if (!isSelected && touchActionType == TouchActionType.Began) {
                    
                    val origin_Bar = PointF(
                        parentLayer.scalingValue(origin.x + foregroundBarStyle.barOffset.x),
                        parentLayer.scalingValue(origin.y + foregroundBarStyle.barOffset.y)
                    )
                    val size_Bar = SizeF(
                        parentLayer.scalingValue(foregroundBarStyle.barSize.width),
                        parentLayer.scalingValue(foregroundBarStyle.barSize.height)
                    )
                    var p_Bar = PointF(p.x - origin_Bar.x, p.y - origin_Bar.y)
                    // The bar hit area spans touchRadius vertically from the bar's centre line and
                    // extends touchRadius/2 past each horizontal end. For example, with a scaled
                    // radius of 20 and width 200, x from -10 to 210 (exclusive) is accepted.
                    var onBar = (Math.abs(size_Bar.height/2 - p_Bar.y) <= parentLayer.scalingValue(barTouchRadius) && !(p_Bar.x <= -parentLayer.scalingValue(barTouchRadius)/2) && !(p_Bar.x - size_Bar.width >= parentLayer.scalingValue(barTouchRadius)/2))
                    
                    if (onBar) {
                        result = true
                        isSelected = true
                        // A zero duration leaves progress untouched, so no seek happens when there
                        // is no length to map onto.
                        if (duration != 0f && !m_lockEditPlayer) {
                            // お好みのシーク値
                            var toProgress: Float = p_Bar.x / size_Bar.width * 100
                            if (toProgress < 0) toProgress = 0f
                            if (toProgress > 100) toProgress = 100f
                            // 同じprogressは呼び出さない
                            if (toProgress != progress) {
                                progress = toProgress
                                progressToSeek()
                                rewriteLayer(this)
                            }
                        }
                    }
                }
                // Outside both the cursor and the bar, a miss is reported here even if the point
                // is inside the item rectangle.
                if (!result) return Pair(false, null)
            }
            
            return Pair(true, ContainsResult(
                p0,
                type.name,
                parentLayer.name,
                handleID,
                touchEvent,
                gestureEventPropagation
            ))
        }

        /**
         * Both values are relative to the start of the time range.
         */
        val timeRangeCurrentTime: Double get() = currentTime - m_timeRange_Start
        val timeRangeDuration: Double get() {
            // The local duration shadows the property and is only used when no end limit is set.
            val duration = duration - m_timeRange_Start
            return if (m_timeRange_IsEndTimeLimit) m_timeRange_End - m_timeRange_Start else duration
        }
        
        /**
         * Cancelling and clearing the timer lets resetAnimationTimer create a fresh one next time.
         */
        fun allAnimetionTimerOff() {
            animationTimer?.let {
                it.cancel()
                animationTimer = null
            }
        }

        fun resetAnimationTimer() {
            // Only cursor animation drives the timer; bar animation alone never starts it.
            if (!cursorIsAnimation) return
            if (animationTimer == null) {
                animationTimer = Timer()
                animetionTimerTask = AnimetionTimerTask()
                // The task runs at once and then every 50 ms; when the timer already exists only
                // the task's state is reset, so a second timer is never scheduled.
                animationTimer?.schedule(animetionTimerTask, 0, 50)
            } else animetionTimerTask.resetTimerState()
        }
    }

}
