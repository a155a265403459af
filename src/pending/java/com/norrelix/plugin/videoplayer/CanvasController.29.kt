package com.norrelix.plugin.videoplayer

import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.PointF
import android.util.Log
import android.util.SizeF
import kotlin.math.abs
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async

class CanvasController {

    // ----------------------------------- Canvas Content Interface ---------------------------------

    private var m_parentVideoPlayer: VideoPlayer? = null

    enum class BarType {
        Rect,
        Image
    }

    enum class CursorType {
        Circle,
        Polygon,
        Image
    }

    enum class ResizingMode {
        Tile,
        Stretch
    }

    // --------------------------------------- Special Class ----------------------------------------

    inner class CanvasItemSeekbar : CanvasItemInterface() {
        private val className = CanvasItemRect::class.java.name

        private lateinit var origin: HandwritePoint
        private lateinit var size: HandwriteSize
        private var rotationAngle = 0f
        lateinit var backgroundStyle : BackgroundStyle

        //progress bar
        lateinit var backgroundBarStyle : BarStyle
        lateinit var foregroundBarStyle : BarStyle
        private var barTouchRadius: Float = 0f
        var notExceedbar: Boolean = false

        //cursor
        lateinit var normalCursorStyle: CursorStyle
        lateinit var selectedCursorStyle: CursorStyle
        private var cursorTouchRadius: Float = 0f

        private var barIsAnimation = false
        private var barAnimationScale: Float = 0f

        private var cursorIsAnimation = false
        private var animationTime: Double = 0.0
        private var maintainTime: Double = 0.0
        var animationScale: Float = 0f

        //time font
        lateinit var timeTextStyle: TimeTextStyle

        private var relativeL = 0f
        private var relativeR = 0f
        private var relativeT = 0f
        private var relativeB = 0f

        private var duration: Float = 0f
        private var currentTime: Float = 0f
        private var progress = 0f
        private var isSeeked: Boolean = false
        private var seekBeforeRate: Double = 0.0
        private var isSelected: Boolean = false

        private fun initBlock(options: Map<String, Any>?,
                              backgroundOptions: Map<String, Any>?,
                              controller: CanvasController,
                              barOptions: Map<String, Any>?,
                              cursorOptions: Map<String, Any>?,
                              timeTextOptions: Map<String, Any>?): Boolean {
            if(options != null) {
                if(options["animationTime"] != null) {
                    // These casts throw if the option is present but is not a Double.
                    animationTime = options["animationTime"] as Double
                }
                if(options["maintainTime"] != null) {
                    maintainTime = options["maintainTime"] as Double
                }
            }

            //background panel
            backgroundStyle = BackgroundStyle(BarType.Rect,
                                              0f, null,
                                              mapOf("red" to 0f,
                                                    "green" to 0f,
                                                    "blue" to 0f,
                                                    "alpha" to 0f),
                                              mapOf("red" to 0f,
                                                    "green" to 0f,
                                                    "blue" to 0f,
                                                    "alpha" to 0.5f),
                                              0f,
                                              Paint.Cap.SQUARE,
                                              null,
                                              ResizingMode.Stretch, null)
            // Options are applied before setup(), so setup() sees the final values. A failed
            // setup() aborts initialisation.
            backgroundStyle.inputStyleSet(backgroundOptions)
            if(!backgroundStyle.setup()) return false

            // The bar is centred vertically with a 20-unit side inset. For example, with a height
            // of 50 and a converted 10 of 10, the top and bottom padding are each (50 - 10) / 2 =
            // 20.
            val barPadding: PaddingF = PaddingF(controller.pixelConvertValue(  20f),
                                                (size.height - controller.pixelConvertValue(10f)) / 2f,
                                                controller.pixelConvertValue(  20f),
                                                (size.height - controller.pixelConvertValue(10f)) / 2f)
            //background bar
            backgroundBarStyle = BarStyle(BarType.Rect,
                                          0.1f,
                                          null,
                                          mapOf("red" to 0.3f,
                                                "green" to 0.3f,
                                                "blue" to 0.3f,
                                                "alpha" to 1.0f),
                                          mapOf("red" to 0.5f,
                                                "green" to 0.5f,
                                                "blue" to 0.5f,
                                                "alpha" to 1.0f),
                                          controller.pixelConvertValue(5f),
                                          Paint.Cap.SQUARE,
                                          null,
                                          ResizingMode.Stretch, null,
                                          barPadding)
            //foreground(progress) bar
            foregroundBarStyle = BarStyle(BarType.Rect,
                                          0f,
                                          null,
                                          mapOf("red" to 0f,
                                                "green" to 0f,
                                                "blue" to 0f,
                                                "alpha" to 0f),
                                          mapOf("red" to 0.53f,
                                                "green" to 0.64f,
                                                "blue" to 0.9f,
                                                "alpha" to 1.0f),
                                          controller.pixelConvertValue(5f),
                                          Paint.Cap.SQUARE,
                                          null,
                                          ResizingMode.Stretch, null,
                                          barPadding)
            barTouchRadius = controller.pixelConvertValue(20f)
            val setupTouchRadius: Boolean
            if(barOptions != null) {
                if(barOptions["background"] != null) {
                    backgroundBarStyle.inputStyleSet(barOptions["background"] as Map<String, Any>)
                }
                if(barOptions["foreground"] != null) {
                    foregroundBarStyle.inputStyleSet(barOptions["foreground"] as Map<String, Any>)
                }
                setupTouchRadius = if(barOptions["touchRadius"] != null) {
                    // The touch radius option must be supplied as a Float. Any other numeric type
                    // fails the cast.
                    barTouchRadius = barOptions["touchRadius"] as Float
                    true
                } else  false

                if(barOptions["isAnimation"] != null) {
                    barIsAnimation = barOptions["isAnimation"] as Boolean
                }
                if(barOptions["animationScale"] != null) {
                    barAnimationScale = barOptions["animationScale"] as Float
                }
            } else setupTouchRadius = false
            if(!backgroundBarStyle.setup()) return false
            if(!foregroundBarStyle.setup()) return false
            // Without an explicit touchRadius, the hit band is half the bar height plus a
            // converted 20. For example, a bar height of 10 gives 5 + 20 = 25. This runs after
            // setup() so that barSize is already computed.
            if(!setupTouchRadius) barTouchRadius = foregroundBarStyle.barSize.height / 2 + controller.pixelConvertValue(20f)

            //cursor
            normalCursorStyle = CursorStyle(CursorType.Circle,
                                            0.1f,
                                            null,
                                            mapOf("red" to 0f,
                                                  "green" to 0f,
                                                  "blue" to 0f,
                                                  "alpha" to 0f),
                                            mapOf("red" to 0.53f,
                                                  "green" to 0.64f,
                                                  "blue" to 0.9f,
                                                  "alpha" to 1.0f),
                                            0f,
                                            Paint.Cap.ROUND,
                                            null, null,
                                            controller.pixelConvertValue(20f),
                                            null)
            if(cursorOptions != null) {
                if(cursorOptions["normal"] != null) {
                    normalCursorStyle.inputStyleSet(cursorOptions["normal"] as Map<String, Any>)
                }
            }
            // The selected cursor starts as a copy of the normal style after the normal options
            // have been applied. The "selected" options then only need to list what differs.
            selectedCursorStyle = CursorStyle(normalCursorStyle.type,
                                              normalCursorStyle.width,
                                              normalCursorStyle.dash,
                                              normalCursorStyle.lineColor,
                                              normalCursorStyle.fillColor,
                                              normalCursorStyle.cornerRadius,
                                              normalCursorStyle.lineCap,
                                              normalCursorStyle.imagePath,
                                              normalCursorStyle.imageSize,
                                              normalCursorStyle.radius,
                                              normalCursorStyle.points)
            val setupTouchRadius_cusor: Boolean
            if(cursorOptions != null) {
                if(cursorOptions["selected"] != null) {
                    selectedCursorStyle.inputStyleSet(cursorOptions["selected"] as Map<String, Any>)
                }
                setupTouchRadius_cusor = if(cursorOptions["touchRadius"] != null) {
                    cursorTouchRadius = cursorOptions["touchRadius"] as Float
                    true
                } else  false

                if(cursorOptions["notExceedBar"] != null) {
                    notExceedbar = cursorOptions["notExceedBar"] as Boolean
                }

                if(cursorOptions["isAnimation"] != null) {
                    cursorIsAnimation = cursorOptions["isAnimation"] as Boolean
                }
            } else setupTouchRadius_cusor = false

            // When either animation is enabled, the scale starts at 0 so it can grow. Otherwise
            // the cursor and bar are drawn at full size from the start.
            if(cursorIsAnimation || barIsAnimation) animationScale = 0f
            else animationScale = 1f

            if(!normalCursorStyle.setup()) return false
            if(!selectedCursorStyle.setup()) return false
            // Without an explicit touchRadius, the cursor hit radius is the drawn radius plus a
            // converted 5. This runs after setup() so that printRadius is already known.
            if(!setupTouchRadius_cusor) cursorTouchRadius = normalCursorStyle.printRadius + controller.pixelConvertValue(5f)

            //time text
            val textLT = PointF(size.width / 5,
                                size.height - controller.pixelConvertValue(16f))
            // The template parts are separated by '&'. Tokens such as currentTime-min name time
            // fields, and the others are literal text such as ":" and " / ".
            timeTextStyle = TimeTextStyle("currentTime-min&:&currentTime-sec&.&currentTime-millsec& / &duration-min&:&duration-sec",
                                          false, textLT,
                                          mapOf("red" to 1f,
                                                "green" to 1f,
                                                "blue" to 1f,
                                                "alpha" to 1f),
                                          null,
                                          controller.pixelConvertValue(14f),
                                          false, false)
            if(timeTextOptions != null) {
                timeTextStyle.inputStyleSet(timeTextOptions)
            }
            // Initialisation succeeds only when every style has set up successfully. The first
            // failure returns false.
            if(!timeTextStyle.setup()) return false

            return true
        }

        fun updateRelativePosition() {
            val layoutSize: SizeD = parentLayer.parentView.layoutSize
            val widthScale = parentLayer.descalingValue(layoutSize.width.toFloat())
            val heightScale = parentLayer.descalingValue(layoutSize.height.toFloat())

            // The right and bottom values are stored relative to the current layout size. This
            // lets dockUpdate add the new layout size back and keep the same distance to the far
            // edge.
            relativeL = origin.x
            relativeR = origin.x + size.width - widthScale
            relativeT = origin.y
            relativeB = origin.y + size.height - heightScale
        }
        fun dockUpdate(dock: ViewController.DockState) {
            val layoutSize: SizeD = parentLayer.parentView.layoutSize
            val widthScale = parentLayer.descalingValue(layoutSize.width.toFloat())
            val heightScale = parentLayer.descalingValue(layoutSize.height.toFloat())

            var left = origin.x
            var right = origin.x + size.width
            var top = origin.y
            var bottom = origin.y + size.height
            // Docking to both sides keeps both edge distances, so the item stretches. Docking to
            // one side keeps that edge and the current width or height.
            if(dock.left && dock.right)  {
                left = relativeL
                right = relativeR + widthScale
            } else if(dock.left) {
                left =  relativeL
                right = left + size.width
            } else if(dock.right) {
                right = relativeR + widthScale
                left = right - size.width
            }
            if(dock.top && dock.bottom) {
                top = relativeT
                bottom = relativeB + heightScale
            } else if(dock.top)  {
                top = relativeT
                bottom = top + size.height
            } else if(dock.bottom) {
                bottom = relativeB + heightScale
                top = bottom - size.height
            }

            origin = HandwritePoint(left, top)
            size = HandwriteSize(right - left, bottom - top)
            // The bar geometry depends on the item size, so both bars are set up again after
            // docking changes it.
            backgroundBarStyle.setup()
            foregroundBarStyle.setup()
        }

        fun updateProgress(_currentTime: Float, _duration: Float) {
            var change = false
            if(duration != _duration || currentTime != _currentTime) change = true
            currentTime = _currentTime
            duration = _duration

            // While the player is seeking, progress is not recomputed from playback time. The
            // layer is redrawn only when the time values changed.
            if(m_parentVideoPlayer != null && m_parentVideoPlayer!!.isSeek) {
                if(change) rewriteLayer(this)
                return
            }

            // While the user drags the cursor, playback updates must not move it away from the
            // finger.
            if(!isSelected) {
                var nextProgress = ((timeRangeCurrentTime / timeRangeDuration) * 100f).toFloat()
                // Progress is kept in the 0 to 100 range.
                if(nextProgress < 0f) nextProgress = 0f
                if(nextProgress > 100f) nextProgress = 100f
                if(nextProgress != progress) {
                    progress = nextProgress
                    rewriteLayer(this)
                    return
                }
            }

            // Even when the progress is unchanged, a new time value still needs a redraw for the
            // time text.
            if(change) rewriteLayer(this)
        }

        fun resetProgress() {
            isSelected = false
            currentTime = 0f
            duration = 0f
            progress = 0f
            // Resetting also clears the selection, so a drag in progress is dropped and the layer
            // shows zero.
            rewriteLayer(this)
        }

        fun progressToSeek() {
            var startSeek = false
            // Only the first call of a seek session marks the session as started and clears the
            // stored rate.
            if(!isSeeked) {
                isSeeked = true
                startSeek = true
                seekBeforeRate = 0.0
            }
            m_parentVideoPlayer?.let { videoForPlay ->
                CoroutineScope(Dispatchers.Main).async {
                    progressToSeekRoutine(startSeek,
                                          videoForPlay,
                                          this@CanvasItemSeekbar,
                                          this@CanvasController)
                }
            }
        }

        fun seekAfterPlay() {
            m_parentVideoPlayer?.let {
                // The rate is restored only when a nonzero rate was recorded during this seek
                // session. After that, the session ends.
                if(isSeeked && seekBeforeRate != 0.0) {
                    isSeeked = false
                    it.changeRatePlayer(seekBeforeRate, false, true)
                }
            }
        }

        fun touchAction(x: Float,
                        y: Float,
                        touchActionType: VideoPlayer_Content.TouchActionType) = run {
            // Touches are ignored when there is no duration to map onto or when editing is locked.
            if(duration == 0f || m_lockEditPlayer) return@run

            if(isSelected) {
                // End finishes a drag and resumes playback. Move updates the progress. Any other
                // action type leaves the state untouched.
                if(touchActionType == VideoPlayer_Content.TouchActionType.End) {
                    seekAfterPlay()
                    isSelected = false
                } else if(touchActionType == VideoPlayer_Content.TouchActionType.Move) {
                    var nextProgress = touchActionProgressPos(this@CanvasItemSeekbar,
                                                              this@CanvasController,
                                                              x, y, x, y).second
                    if(nextProgress < 0f) nextProgress = 0f
                    if(nextProgress > 100f) nextProgress = 100f
                    if(nextProgress != progress) {
                        progress = nextProgress
                        // A seek is issued only when the dragged position actually changes the
                        // progress.
                        progressToSeek()

                    } else return@run
                } else return@run
                rewriteLayer(this)
            }
        }

        private fun touchActionProgressPos(controlSeekbar: CanvasItemSeekbar,
                                           controller: CanvasController,
                                           movePointX: Float,
                                           movePointY: Float,
                                           headX: Float,
                                           headY: Float): Pair<Boolean, Float> {
            var touchPoint: PointF = PointF(headX, headY)
            // The touch point is rotated back by the item's angle around its centre, which brings
            // it into the bar's unrotated frame.
            if(rotationAngle != 0f) {
                val centerV = controller.getCenterPos_withSize(origin, size)
                val centerPos = PointF(parentLayer.scalingValue(centerV.x),
                                       parentLayer.scalingValue(centerV.y))
                val centerVector = HandwritePoint(movePointX - centerPos.x, movePointY - centerPos.y)
                val rotatedVector = controller.rotateVec(centerVector,
                                                         -rotationAngle)
                touchPoint = PointF(rotatedVector.x + centerPos.x,
                                    rotatedVector.y + centerPos.y)
            }

            val barLeftTop: PointF = PointF(parentLayer.scalingValue(origin.x + foregroundBarStyle.barOffset.x),
                                            parentLayer.scalingValue(origin.y + foregroundBarStyle.barOffset.y))
            val barSizeF: SizeF = SizeF(parentLayer.scalingValue(foregroundBarStyle.barSize.width),
                                        parentLayer.scalingValue(foregroundBarStyle.barSize.height))

            val touchOffsetPos = PointF(touchPoint.x - barLeftTop.x,
                                        touchPoint.y - barLeftTop.y)
            // This is the vertical distance from the bar's centre line. The bar counts as touched
            // when that distance is within the touch radius.
            val deviationY = abs((barSizeF.height / 2) - touchOffsetPos.y)
            val touchRadius = parentLayer.scalingValue(controlSeekbar.barTouchRadius)
            var selectBar: Boolean = if(deviationY <= touchRadius) true
                                     else false

            // outside the bar ends by more than half the touch radius
            if (touchOffsetPos.x <= -touchRadius / 2) selectBar = false
            // Touches farther than half the touch radius beyond either end of the bar do not
            // select it.
            if (touchOffsetPos.x - barSizeF.width >= touchRadius / 2) selectBar = false

            // This value is not clamped. For example, an offset of 150 on a bar 100 wide gives
            // 150, and an offset of -10 gives -10. Callers clamp it to 0 to 100.
            val percentage = (100 * (touchOffsetPos.x / barSizeF.width))
            return Pair(selectBar, percentage)
        }

        override fun print(canvas: Canvas): Boolean {
            var result = false
            try {
                val centerV = getCenterPos_withSize(origin, size)
                canvas.save()
                // The whole seekbar is rotated about its own centre, so every part shares the same
                // angle.
                canvas.rotate(rotationAngle,
                              parentLayer.scalingValueX(centerV.x),
                              parentLayer.scalingValueY(centerV.y))

                backgroundStyle.print(canvas)
                backgroundBarStyle.print(canvas, false)
                foregroundBarStyle.print(canvas, true)
                // The selected style is drawn only while a drag is in progress.
                if(isSelected) selectedCursorStyle.print(canvas)
                else normalCursorStyle.print(canvas)
                timeTextStyle.print(canvas)

                canvas.restore()
                result = true
            } catch(e: Exception) {
                Log.e(Common_Utils.createLogHeader(className ,"print[" + Thread.currentThread().name + "]"),
                      "Exception : " + e)
            }
            return result
        }
    }
}
