/*
 * Declares enums for the bar kind, the cursor shape and image resizing, plus a seekbar item's
 * state: geometry, background, bar and cursor styles with touch radii, animation flags, scales and
 * timings, time text style, four relative edge values, and duration, current time, progress and
 * seek state. Numbers start at zero and flags at false. origin, size and the style properties are
 * lateinit and must be set before they are read.
 */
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
        /**
         * Public, unlike most of the seekbar's flags, so outside code can switch it.
         */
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
        /**
         * Public, while the bar's barAnimationScale stays private.
         */
        var animationScale: Float = 0f

        //time font
        lateinit var timeTextStyle: TimeTextStyle

        /**
         * The four relative edge values start at zero and are private, so only the seekbar's own
         * code sets them.
         */
        private var relativeL = 0f
        private var relativeR = 0f
        private var relativeT = 0f
        private var relativeB = 0f

        /**
         * duration, currentTime and progress are Floats starting at 0, and no ratio between them
         * is enforced here.
         */
        private var duration: Float = 0f
        private var currentTime: Float = 0f
        private var progress = 0f
        private var isSeeked: Boolean = false
        /**
         * A Double starting at 0.0, unlike the Float progress fields.
         */
        private var seekBeforeRate: Double = 0.0
        private var isSelected: Boolean = false
    }
}
