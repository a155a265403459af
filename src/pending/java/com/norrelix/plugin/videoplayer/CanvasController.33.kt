package com.norrelix.plugin.videoplayer

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Path
import android.graphics.PointF
import android.graphics.Rect
import android.graphics.RectF
import android.util.Log
import android.util.SizeF

class CanvasController {

    enum class CursorType {
        Circle,
        Polygon,
        Image
    }

    ////////////////////////////////////////////////////
    // プログレスバーのつまみ
    inner class CanvasItemSeekbar : CanvasItemInterface() {
        private val className: String = CanvasItemRect::class.java.name

        // 大きさと位置
        private lateinit var size: HandwriteSize

        var animationScale: Float = 0.0f

        // スタイル
        inner class CursorStyle {
            var type: CursorType
            var width: Float
            var dash: Map<String, Any>?
            var lineColor: Map<String, Any>
            var fillColor: Map<String, Any>
            var cornerRadius: Float
            var lineCap: Paint.Cap

            var imagePath: String?
            var imageSize: SizeF?
        
            var radius: Float
            var points: List<PointF>?

            lateinit var paint: Paint
            lateinit var fillPaint: Paint
            var bitmap: Bitmap?

            constructor(
                _type: CursorType,
                _width: Float,
                _dash: Map<String, Any>?,
                _lineColor: Map<String, Any>,
                _fillColor: Map<String, Any>,
                _cornerRadius: Float,
                _lineCap: Paint.Cap,
                _imagePath: String?,
                _imageSize: SizeF?,
                _radius: Float,
                _points: List<PointF>?
            ) {
                this.type = _type
                this.width = _width
                this.dash = _dash
                this.lineColor = _lineColor
                this.fillColor = _fillColor
                this.cornerRadius = _cornerRadius
                this.lineCap = _lineCap
                this.imagePath = _imagePath
                this.imageSize = _imageSize
                this.radius = _radius
                this.points = _points
                this.bitmap = null
            }

            fun inputStyleSet(style: Map<String, Any>?) {
                if (style == null) {
                    return
                }

                style["type"]?.let {
                    for (cursorType in CursorType.values()) {
                        // A name that matches no CursorType leaves the type unchanged. A value
                        // that is not a String throws on the cast.
                        if (cursorType.name == it as String) {
                            this.type = cursorType
                            break
                        }
                    }
                }
                style["lineWidth"]?.let {
                    // Numeric values must arrive as Float. Any other boxed number type throws on
                    // the cast.
                    this.width = normalizeValue(it as Float)
                }
                style["lineDash"]?.let {
                    this.dash = normalizeDash(it as Map<String, Any>)
                }
                style["cornerRadius"]?.let {
                    this.cornerRadius = normalizeValue(it as Float)
                }
                // Unlike the other keys, a missing lineCap resets the cap to ROUND instead of
                // keeping the previous value.
                this.lineCap = checkLineCap(style["lineCap"] as String?, Paint.Cap.ROUND)
                style["lineColor"]?.let {
                    this.lineColor = it as Map<String, Any>
                }
                style["fillColor"]?.let {
                    this.fillColor = it as Map<String, Any>
                }
                style["imagePath"]?.let {
                    this.imagePath = it as String
                }
                style["imageSize"]?.let {
                    this.imageSize = SizeF(
                        normalizeValue((it as Map<String, Any>)["width"] as Float),
                        normalizeValue(it["height"] as Float)
                    )
                }
                style["radius"]?.let {
                    this.radius = normalizeValue(it as Float)
                }
                style["points"]?.let {
                    // Each map must hold Float "x" and "y" values. The list replaces any previous
                    // points.
                    this.points = (it as List<Map<String, Any>>).map {
                        PointF(normalizeValue(it["x"] as Float), normalizeValue(it["y"] as Float))
                    }
                }
            }

            /**
             * Returns false at the first failure. A paint stored before that failure remains
             * assigned.
             */
            fun setup(): Boolean {
                val logHeader = Common_Utils.createLogHeader(className, "CursorStyle.setup")

                lateinit var paint: Paint
                lateinit var fillPaint: Paint
                // パスのペイント情報生成
                run {
                    var success: Boolean
                    run {
                        // The stroke paint depends on width, dash and lineCap, so inputStyleSet
                        // must run before this.
                        val pair = createPaint(width, lineColor, dash, null, lineCap, false, parentLayer)
                        success = pair.first
                        paint = pair.second
                    }
                    if (success.not()) {
                        Log.e(logHeader, "Paintの生成に失敗しました")
                        return false
                    }
                    this.paint = paint

                    run {
                        val pair = createFillPaint(fillColor, null, false, parentLayer)
                        success = pair.first
                        fillPaint = pair.second
                    }
                    if (success.not()) {
                        Log.e(logHeader, "fillPaintの生成に失敗しました")
                        return false
                    }
                    this.fillPaint = fillPaint
                }

                // bitmap生成
                this.imagePath?.let {
                    var success: Boolean
                    var bitmap: Bitmap
                    run {
                        val pair = getDrawableBitmap(it)
                        success = pair.first
                        bitmap = pair.second
                    }
                    if (success.not()) {
                        Log.e(logHeader, "bitmap生成に失敗しました")
                        return false
                    } else {
                        this.bitmap = bitmap
                    }
                }
                return true
            }

            /**
             * Circle, Polygon without points and Image without a bitmap all return the configured
             * radius.
             */
            fun getPrintRadius(): Float {
                var radius = this.radius
                if (type == CursorType.Circle) {
                } else {
                    if (type == CursorType.Polygon) {
                        this.points?.let { points ->
                            radius = Float.MIN_VALUE
                            for (i in 0..(points.size - 1)) {
                                // This is the distance from the cursor center to a vertex, and the
                                // largest one is kept.
                                val length = Math.sqrt((points[i].x * points[i].x + points[i].y * points[i].y).toDouble()).toFloat()
                                if (length > radius) {
                                    radius = length
                                }
                            }
                        }
                    } else {
                        if (type == CursorType.Image) {
                            this.bitmap?.let { bitmap ->
                                var size = SizeF(bitmap.width.toFloat(), bitmap.height.toFloat())
                                this.imageSize?.let {
                                    // An imageSize of 0 by 0 means the bitmap's own pixel size is
                                    // used.
                                    if (it.width != 0.0f || it.height != 0.0f) {
                                        size = SizeF(it.width, it.height)
                                    }
                                }
                                // This is half of the diagonal, so the circle around the center
                                // covers every corner. Example: a 30 by 40 image gives 25.
                                radius = Math.sqrt((size.width * size.width + size.height * size.height).toDouble()).toFloat() / 2.0f
                            }
                        }
                    }
                }
                return radius
            }

            /**
             * The cursor center sits at progress percent along the bar. Example: bar width 200 and
             * progress 25 put it 50 right of the bar start, vertically centered on the bar.
             */
            fun print(canvas: Canvas) {
                // progressの位置
                val printCenter = PointF(
                        origin.x + foregroundBarStyle.barOffset.x + foregroundBarStyle.barSize.width * progress / 100.0f,
                        origin.y + foregroundBarStyle.barOffset.y + foregroundBarStyle.barSize.height / 2.0f
                    )
                val barLeft = origin.x + foregroundBarStyle.barOffset.x
                val barRight = origin.x + foregroundBarStyle.barOffset.x + foregroundBarStyle.barSize.width
                
                // バーの範囲外にカーソルが表示されないようにするためのオフセット
                var notExceedBarOffsetX = 0.0f

                // アニメーション再生ありの時の大きさ
                if (animationScale <= 0.0f && cursorIsAnimation) {
                    // While the cursor is animated, nothing is drawn until the scale is above
                    // zero.
                    return
                }
                // This shadows the property. A non-animated cursor always draws at scale 1.
                val animationScale = if (cursorIsAnimation) this@CanvasItemSeekbar.animationScale else 1.0f
                
                when(type) {
                    CursorType.Circle -> {
                        // 表示領域に収めるようにオフセットを加算（左右両方にはみ出す場合は加算しない）
                        if (notExceedbar) {
                            // The clamp is measured with the full radius, not the animated one, so
                            // the cursor sits against the bar end as if at full size. Example:
                            // barLeft 0, barRight 100, center x 2, radius 10 gives a left edge of
                            // -8 and an offset of +8.
                            val leftOffsetX = if (printCenter.x - radius < barLeft) barLeft - (printCenter.x - radius) else 0.0f
                            if (printCenter.x + radius > barRight) {
                                // If both edges overflow, the offset stays 0 and the cursor is
                                // drawn centered.
                                if (leftOffsetX == 0.0f) {
                                    notExceedBarOffsetX = barRight - (printCenter.x + radius)
                                }
                            } else {
                                notExceedBarOffsetX = leftOffsetX
                            }
                        }

                        val rect = RectF(
                            parentLayer.scalingValueX(printCenter.x - radius * animationScale + notExceedBarOffsetX),
                            parentLayer.scalingValueY(printCenter.y - radius * animationScale),
                            parentLayer.scalingValueX(printCenter.x + radius * animationScale + notExceedBarOffsetX),
                            parentLayer.scalingValueY(printCenter.y + radius * animationScale)
                        )
                        // The fill is drawn first, so the outline stays on top of it.
                        canvas.drawOval(rect, fillPaint)
                        canvas.drawOval(rect, paint)
                    }
                    CursorType.Polygon -> {
                        points?.let { points ->
                            val path = Path()
                            // 表示領域に収めるようにオフセットを加算（左右両方にはみ出す場合は加算しない）
                            if (notExceedbar) {
                                // Points are offsets from printCenter. If any point overflows on
                                // one side and another on the opposite side, the offset is reset
                                // to 0 and no shift is applied.
                                var exceededLeft = false
                                var exceededRight = false
                                for (point in points) {
                                    if (point.x + printCenter.x < barLeft) {
                                        if (exceededRight) {
                                            notExceedBarOffsetX = 0.0f
                                            break
                                        }
                                        // The offset comes from the last point found past barLeft,
                                        // not from the farthest one.
                                        notExceedBarOffsetX = barLeft - (point.x + printCenter.x)
                                        exceededLeft = true
                                    } else if (point.x + printCenter.x > barRight) {
                                        if (exceededLeft) {
                                            notExceedBarOffsetX = 0.0f
                                            break
                                        }
                                        // The offset comes from the last point found past
                                        // barRight, not from the farthest one.
                                        notExceedBarOffsetX = barRight - (point.x + printCenter.x)
                                        exceededRight = true
                                    }
                                }
                            }

                            // Each point is scaled by animationScale around printCenter before
                            // conversion to canvas coordinates.
                            path.moveTo(
                                parentLayer.scalingValueX(points[0].x * animationScale + printCenter.x + notExceedBarOffsetX),
                                parentLayer.scalingValueY(points[0].y * animationScale + printCenter.y)
                            )
                            // With a single point this loop is empty, and the path holds only the
                            // start point.
                            for (i in 1..(points.size - 1)) {
                                path.lineTo(
                                    parentLayer.scalingValueX(points[i].x * animationScale + printCenter.x + notExceedBarOffsetX),
                                    parentLayer.scalingValueY(points[i].y * animationScale + printCenter.y)
                                )
                            }
                            path.close()
                            // The fill is drawn first, so the outline stays on top of it.
                            canvas.drawPath(path, fillPaint)
                            canvas.drawPath(path, paint)
                        }
                    }
                    CursorType.Image -> {
                        bitmap?.let { bitmap ->
                            val source = Rect(0, 0, bitmap.getWidth(), bitmap.getHeight())
                            var size = SizeF(source.width().toFloat(), source.height().toFloat())
                            // 画像をそのままではなく、サイズ変更して描画
                            this.imageSize?.let {
                                // An imageSize of 0 by 0 means the bitmap's own pixel size is
                                // used.
                                if (it.width != 0.0f || it.height != 0.0f) {
                                    size = SizeF(parentLayer.scalingValue(it.width), parentLayer.scalingValue(it.height))
                                }
                            }

                            // 表示領域に収めるようにオフセットを加算（左右両方にはみ出す場合は加算しない）
                            if (notExceedbar) {
                                // Same clamp as the circle, but using half of the drawn image
                                // width.
                                val leftOffsetX = if (printCenter.x - size.width / 2.0f < barLeft) barLeft - (printCenter.x - size.width / 2.0f) else 0.0f
                                if (printCenter.x + size.width / 2.0f > barRight) {
                                    if (leftOffsetX == 0.0f) {
                                        notExceedBarOffsetX = barRight - (printCenter.x + size.width / 2.0f)
                                    }
                                } else {
                                    notExceedBarOffsetX = leftOffsetX
                                }
                            }

                            canvas.drawBitmap(
                                bitmap,
                                source,
                                RectF(
                                    parentLayer.scalingValueX(printCenter.x - size.width / 2.0f * animationScale + notExceedBarOffsetX),
                                    parentLayer.scalingValueY(printCenter.y - size.height / 2.0f * animationScale),
                                    parentLayer.scalingValueX(printCenter.x + size.width / 2.0f * animationScale + notExceedBarOffsetX),
                                    parentLayer.scalingValueY(printCenter.y + size.height / 2.0f * animationScale)
                                ),
                                Paint()
                            )
                        }
                    }
                }
            }


            // 乗算する数値を入れると比率変更してくれる
            fun scaling(scale: Float): Boolean {
                val logHeader = Common_Utils.createLogHeader(className, "scaling")
                
                // ダッシュ
                this.dash?.let {
                    // The dash is scaled first, so the rebuilt paint below uses the new intervals.
                    this.dash = dashScaling(it, scale)
                }
                // ライン
                this.width = this.width * scale
                this.cornerRadius = this.cornerRadius * scale

                lateinit var paint: Paint
                // パスのペイント情報生成
                run {
                    var success: Boolean
                    run {
                        // Only the stroke paint is rebuilt here. fillPaint is left unchanged.
                        val pair = createPaint(width, lineColor, dash, null, lineCap, false, parentLayer)
                        success = pair.first
                        paint = pair.second
                    }
                    if (success.not()) {
                        Log.e(logHeader, "Paintの生成に失敗しました")
                        // On failure, width, cornerRadius and dash are already scaled, but radius,
                        // imageSize and points are not.
                        return false
                    }
                    this.paint = paint
                }

                // 半径
                this.radius = this.radius * scale
                // イメージサイズ
                this.imageSize?.let {
                    this.imageSize = SizeF(it.width * scale, it.height * scale)
                }
                // ポリゴンのポイント
                this.points?.let {
                    // A new list is built instead of editing the existing PointF objects in place.
                    var newPoints = ArrayList<PointF>()
                    for (point in it) {
                        newPoints.add(PointF(point.x * scale, point.y * scale))
                    }
                    this.points = newPoints
                }

                return true
            }

        }
        ////////////////////////////////////////////////////

    }
}
