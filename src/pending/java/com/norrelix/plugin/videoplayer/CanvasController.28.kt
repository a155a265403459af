package com.norrelix.plugin.videoplayer

import android.content.Context
import android.graphics.Canvas
import android.graphics.PointF
import android.view.MotionEvent
import android.view.inputmethod.InputMethodManager
import androidx.appcompat.widget.AppCompatEditText
import java.util.Timer

class CanvasController(val parentView: VideoPlayer_View, var cID: String) {

    enum class PointResetState {
        Reset,
        Make,
        Done
    }

    class DrawingOptionInfo(
            val layerName: String,
            val zPosition: Int,
            val touchMargin: Double,
            val gestureEventPropagation: Boolean
    )

    inner class CanvasItemTextBox : CanvasItemInterface {

        var rotationAngle: Float

        inner class CustomEditText(context: Context) : androidx.appcompat.widget.AppCompatEditText(context) {

            private var m_ActivePointerId :Int = -1
            var isTouchBegan = false
            var m_lastTouchPointX = 0.0f
            var m_lastTouchPointY = 0.0f
            var updateFlag = false

            init {
                init()
            }

            private fun init() {
                setOnFocusChangeListener { _, hasFocus ->
                    // フォーカスが外されたときの処理
                    if (!hasFocus) {
                        val imm = context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
                        imm.hideSoftInputFromWindow(windowToken, InputMethodManager.HIDE_NOT_ALWAYS)
                    }
                }
            }

            override fun onDraw(canvas: Canvas) {
                super.onDraw(canvas)
            }

            private fun changeTouchPoint(point: PointF): PointF {
                // タッチ座標を移動・回転・拡大したCanvas上の座標系に変換する
                val parent = parentLayer.parentView
                val scale = parent.m_stageScale
                val viewPos = parent.rawPos
                // Raw screen coordinates are shifted by the view's raw position, then multiplied
                // by m_stageScale, so the result is in stage units. Example: raw x 300, rawPos.x
                // 100, scale 2.0 gives stage x 400.
                val resultPos = PointF(((point.x - viewPos.x) * scale).toFloat(), ((point.y - viewPos.y) * scale).toFloat())
                val viewAngle = parent.rotationAngle
                // The un-rotation runs only for a non-zero angle, so the common unrotated case
                // skips the trigonometry.
                if (viewAngle != 0f) {
                    val (stageW, stageH) = parent.stageSize
                    val viewCenter = PointF(stageW / 2f, stageH / 2f)
                    // The rotation pivots on the stage centre, so the point is first made relative
                    // to it and moved back after rotating.
                    val beforeCenter = HandwritePoint(resultPos.x - viewCenter.x, resultPos.y - viewCenter.y)
                    // The angle is negated to undo the view's rotation. A point drawn at a rotated
                    // position maps back to unrotated stage coordinates.
                    val afterRot = rotateVec(beforeCenter, -viewAngle)
                    resultPos.x = afterRot.x + viewCenter.x
                    resultPos.y = afterRot.y + viewCenter.y
                }
                return resultPos
            }

            private fun changeTouchPoint_old(point: PointF): PointF {
                // タッチ座標を移動・回転・拡大したCanvas上の座標系に変換する
                val parent = parentLayer.parentView
                val resultPos = PointF(point.x, point.y)
                val center = PointF(parentLayer.scalingValue(size.width) / 2f,
                    parentLayer.scalingValue(size.height) / 2f)
                val beforeCenter = HandwritePoint(resultPos.x - center.x, resultPos.y - center.y)
                val afterRot = rotateVec(beforeCenter, rotationAngle)
                resultPos.x = afterRot.x + center.x +
                        parentLayer.scalingValue(origin.x).toFloat()
                resultPos.y = afterRot.y + center.y +
                        parentLayer.scalingValue(origin.y).toFloat()
                resultPos.x = (resultPos.x * parent.m_viewScale - parent.m_viewX).toFloat()
                resultPos.y = (resultPos.y * parent.m_viewScale - parent.m_viewY).toFloat()
                return resultPos
            }

            override fun onTouchEvent(e: MotionEvent): Boolean {
                val parent = parentLayer.parentView
                when(e.actionMasked) {
                    //　最初のタッチ
                    // Tap : Action Down
                    MotionEvent.ACTION_DOWN -> {
                        // A new gesture is claimed only when no pointer is tracked or this is the
                        // only finger, so a stale id cannot block the next single touch.
                        if (m_ActivePointerId == -1 || e.pointerCount == 1) {
                            m_ActivePointerId = e.getPointerId(0)
                            // rawX and rawY are screen coordinates for pointer index 0. They are
                            // used instead of x and y so the mapping above can ignore this view's
                            // own offset.
                            m_lastTouchPointX = e.rawX
                            m_lastTouchPointY = e.rawY
                            val changePoint = changeTouchPoint(PointF(m_lastTouchPointX, m_lastTouchPointY))
                            parent.sendTouchCallback(changePoint.x, changePoint.y, VideoPlayer_Content.APIInfo.AddTouchBeganEventListener)
                        }
                    }
                    //　タッチを離す
                    // Tap : Action Up
                    MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                        // Up and cancel both end the tracked touch. A cancelled gesture still
                        // sends an end callback, and the id is cleared so the next down starts
                        // fresh.
                        val pointerIndex = e.findPointerIndex(m_ActivePointerId)
                        when (pointerIndex) {
                            // 該当ポインタなし
                            -1 -> return true
                            // Only index 0 reports an end, because rawX and rawY describe pointer
                            // index 0 only.
                            0 -> {
                                val rawX = e.rawX
                                val rawY = e.rawY
                                val changePoint = changeTouchPoint(PointF(rawX, rawY))
                                parent.sendTouchCallback(changePoint.x, changePoint.y, VideoPlayer_Content.APIInfo.AddTouchEndEventListener)
                                m_ActivePointerId = -1
                            }
                            // アクティブID処理した直後にもう一回タッチはこのイベントは出ないはず
                            else -> return true
                        }
                    }
                    //　本座標から離れたポインタを除外
                    // Tap : Action Pointer Up
                    MotionEvent.ACTION_POINTER_UP -> {
                        val pointerIndex = e.findPointerIndex(m_ActivePointerId)
                        when (pointerIndex) {
                            // 該当ポインタなし
                            -1 -> return true
                            else -> {
                                // The end callback fires only when the lifted finger is the
                                // tracked one. Lifting any other finger leaves tracking unchanged.
                                if (e.actionIndex == pointerIndex) {
                                    // rawX and rawY here still read pointer index 0, even when the
                                    // tracked pointer sits at another index.
                                    val rawX = e.rawX
                                    val rawY = e.rawY
                                    val changePoint = changeTouchPoint(PointF(rawX, rawY))
                                    parent.sendTouchCallback(changePoint.x, changePoint.y, VideoPlayer_Content.APIInfo.AddTouchEndEventListener)
                                    m_ActivePointerId = -1
                                }
                            }
                        }
                    }
                    //　本座標が動いたら処理する
                    // Tap : Action Move
                    MotionEvent.ACTION_MOVE -> {
                        val pointerIndex = e.findPointerIndex(m_ActivePointerId)
                        when (pointerIndex) {
                            -1 -> return true
                            // Moves are reported only while the tracked pointer is at index 0, for
                            // the same rawX and rawY reason as on up.
                            0 -> {}
                            // アクティブID処理した直後にもう一回タッチはこのイベントは出ないはず
                            else -> return true
                        }
                        val curX = e.rawX
                        val curY = e.rawY
                        m_lastTouchPointX = curX
                        m_lastTouchPointY = curY
                        val changePoint = changeTouchPoint(PointF(m_lastTouchPointX, m_lastTouchPointY))
                        parent.sendTouchCallback(changePoint.x, changePoint.y, VideoPlayer_Content.APIInfo.AddTouchMoveEventListener)
                        // Dragging is forwarded only when the box is not editable, so text editing
                        // keeps the gesture to itself.
                        if (!editable) {
                            parent.actionDrag(e, changePoint.x, changePoint.y)
                        }
                    }
                }
                // Every event type reaches the pinch and tap handling when not editable, so
                // multi-finger gestures are seen whatever the branch above did.
                if (!editable) {
                    parent.sendPinchCallback(e) // ドラッグ以外での使用をするためをするためピンチ
                    parent.actionTapAndScale(e)
                }
                // The result of the text view's own handling is returned, so caret placement and
                // selection keep working after the callbacks above.
                return super.onTouchEvent(e)
            }
        }
    }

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

    enum class TimerAnimationState {
        start,
        wait,
        end
    }

    /**
     * A seekbar item on a layer. Its style objects are lateinit and are set by initBlock during
     * construction.
     */
    inner class CanvasItemSeekbar(
            _parentLayer: CanvasLayer, _handleID: Long, _drawingOptions: DrawingOptionInfo,
            _origin: HandwritePoint, _size: HandwriteSize, _rotationAngle: Float,
            _backgroundStyle: Map<String, Any>?, _barStyle: Map<String, Any>?,
            _cursorStyle: Map<String, Any>?, _timeTextStyle: Map<String, Any>?,
            _options: Map<String, Any>?
    ) : CanvasItemInterface(HandwriteType.Seekbar, _parentLayer, _handleID, true, null, _drawingOptions) {

        private var animationTimer: Timer? = null
        lateinit var backgroundBarStyle: BarStyle
        lateinit var backgroundStyle: BackgroundStyle
        var barIsAnimation = false
        var barTouchRadius = 0f
        var currentTime = 0f
        var cursorIsAnimation = false
        var cursorTouchRadius = 0f
        var duration = 0f
        lateinit var foregroundBarStyle: BarStyle
        var isSeeked = false
        var isSelected = false
        lateinit var normalCursorStyle: CursorStyle
        var notExceedbar = false
        var progress = 0f
        var relativeB = 0f
        var relativeL = 0f
        var relativeR = 0f
        var relativeT = 0f
        var seekBeforeRate = 0.0
        lateinit var selectedCursorStyle: CursorStyle
        lateinit var timeTextStyle: TimeTextStyle
        /**
         * This takes the name of CanvasItemRect, not of this class.
         */
        private val className = CanvasItemRect::class.java.name

        var origin: HandwritePoint = _origin
        var size: HandwriteSize = _size
        var rotationAngle: Float = _rotationAngle
        /**
         * The bar is drawn this many times larger while animating. animationTime and maintainTime
         * are durations, which are presumably in seconds.
         */
        var barAnimationScale: Float = 1.667f
        var animationTime: Double = 0.2
        var maintainTime: Double = 3.0
        var animationScale: Float = 1.0f
        var pointResetState: PointResetState = PointResetState.Reset
        var isInitError = false

        init {
            // The relative position is computed before initBlock runs, so style setup can read it.
            updateRelativePosition()
            // スタイル設定に失敗した場合はエラー状態として保持する
            if (!initBlock(_options, this, _backgroundStyle, this@CanvasController, _barStyle, _cursorStyle, _timeTextStyle)) {
                // A failed style setup does not throw. The item is kept and flagged instead, so
                // callers must check isInitError before using the lateinit styles, which may still
                // be unset.
                isInitError = true
            }
        }

        /**
         * This is initialised after the init block, by declaration order. Code that initBlock runs
         * during construction must not use it yet.
         */
        private var animetionTimerTask: AnimetionTimerTask = AnimetionTimerTask()
    }
}
