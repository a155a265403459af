package com.norrelix.plugin.videoplayer

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.PointF
import android.graphics.Rect
import android.graphics.RectF
import android.util.Log
import android.util.SizeF

class CanvasController {

    enum class BarType { Rect, Image }
    enum class ResizingMode { Tile, Stretch }

    inner class CanvasItemSeekbar : CanvasItemInterface() {

        private val className =  CanvasItemRect::class.java.name

        inner class BarStyle(
                var type: com.norrelix.plugin.videoplayer.CanvasController.BarType,
                var width: Float,
                var dash: Map<String, Any>?,
                var lineColor: Map<String, Any>,
                var fillColor: Map<String, Any>,
                var cornerRadius: Float,
                var lineCap: Paint.Cap,
                var imagePath: String?,
                var resizingMode: com.norrelix.plugin.videoplayer.CanvasController.ResizingMode,
                var tileSize: SizeF?,
                var padding: PaddingF,
                ) {

            lateinit var paint: Paint
            lateinit var fillPaint: Paint

            lateinit var barOffset: PointF
            lateinit var barSize: SizeF
            lateinit var barRect: RectF
            var bitmap: Bitmap? = null

            /**
             * Only keys present in the style override the current values. One exception is
             * lineCap, which is always reset and falls back to SQUARE when the key is absent. Type
             * and resizingMode names that match no enum entry are ignored. Values with the wrong
             * runtime type throw ClassCastException.
             */
            fun inputStyleSet(style: Map<String, Any>?) {
                if (style == null) return
                style["type"]?.let { _type ->
                    for (type in com.norrelix.plugin.videoplayer.CanvasController.BarType.values()) {
                        if (type.name == _type as String) {
                            this.type = type
                            break
                        }
                    }
                }
                style["lineWidth"]?.let { _width ->
                    this.width = normalizeValue(_width as Float)
                }
                style["lineDash"]?.let { _dash ->
                    this.dash = normalizeDash(_dash as Map<String, Any>)
                }
                style["cornerRadius"]?.let { _cornerRadius ->
                    this.cornerRadius = normalizeValue(_cornerRadius as Float)
                }
                this.lineCap = checkLineCap(style["lineCap"] as String?, Paint.Cap.SQUARE)
                style["lineColor"]?.let { _lineColor ->
                    this.lineColor = _lineColor as Map<String, Any>
                }
                style["fillColor"]?.let { _fillColor ->
                    this.fillColor = _fillColor as Map<String, Any>
                }
                style["imagePath"]?.let { _imagePath ->
                    this.imagePath = _imagePath as String
                }
                style["resizingMode"]?.let { _resizingMode ->
                    for (resizingMode in com.norrelix.plugin.videoplayer.CanvasController.ResizingMode.values()) {
                        if (resizingMode.name == _resizingMode as String) {
                            this.resizingMode = resizingMode
                            break
                        }
                    }
                }
                style["tileSize"]?.let { _tileSize ->
                    _tileSize as Map<String, Any>
                    // A tileSize map is expected to contain both width and height as Float values.
                    this.tileSize = SizeF(normalizeValue(_tileSize["width"] as Float), normalizeValue(_tileSize["height"] as Float))
                }
                style["padding"]?.let { _padding ->
                    _padding as Map<String, Any>
                    this.padding = PaddingF(left = normalizeValue(_padding["left"] as Float), top = normalizeValue(_padding["top"] as Float), right = normalizeValue(_padding["right"] as Float), bottom = normalizeValue(_padding["bottom"] as Float))
                }
            }

            /**
             * Builds the paints, the bar geometry and the optional bitmap. It returns false at the
             * first failure, which can leave later fields uninitialised.
             */
            fun setup(): Boolean {
                val logHeader = Common_Utils.createLogHeader(className, "BarStyle.setup")

                // paintの作成
                val (result, paint) = createPaint(width, lineColor, dash, lineCap = lineCap, parentLayer = parentLayer)
                if (!result) {
                    Log.e(logHeader, "Paintの生成に失敗しました")
                    return false
                }
                this.paint = paint!!

                // fillPaintの作成
                val (fillResult, fillPaint) = createFillPaint(fillColor, parentLayer = parentLayer)
                if (!fillResult) {
                    Log.e(logHeader, "fillPaintの生成に失敗しました")
                    return false
                }
                this.fillPaint = fillPaint!!

                barOffset = PointF(this.padding.left, this.padding.top)
                // The bar is the item's size minus padding on all four sides; e.g. a width of 100
                // with left 5 and right 5 gives 90.
                barSize = SizeF(size.width - this.padding.right - barOffset.x, size.height - this.padding.bottom - barOffset.y)
                barRect = RectF(
                        origin.x + barOffset.x,
                        origin.y + barOffset.y,
                        origin.x + barOffset.x + barSize.width,
                        origin.y + barOffset.y + barSize.height
                )

                // The bitmap is only loaded when imagePath is set, and a failed load aborts setup.
                imagePath?.also { imagePath ->
                    val (result, bitmap) = getDrawableBitmap(imagePath)
                    if (!result) {
                        Log.e(logHeader, "bitmap生成に失敗しました")
                        return false
                    }
                    this.bitmap = bitmap
                }

                return true
            }

            /**
             * Draws the bar into canvas coordinates via parentLayer scaling. With isProgress, only
             * progress percent of the bar width is drawn; e.g. barSize.width 200 and progress 25
             * draw 50 units. Requires setup() to have succeeded, because barSize and barRect are
             * lateinit.
             */
            fun print(canvas: Canvas, isProgress: Boolean) {

                /** 進捗バーの長さに関する処理 */
                val width = if (isProgress) barSize.width * progress / 100F else barSize.width

                /** アニメーション拡大率に関する処理 */
                val animationScale = if (barIsAnimation) { animationScale } else { 1F }
                val barAnimationScale = if (barIsAnimation) { barAnimationScale } else { 1F }
                // The extra height factor grows with both scales; e.g. barAnimationScale 1.5 and
                // animationScale 0.5 give 0.25, so the bar becomes 25% taller. With no animation
                // both are 1 and the factor is 0.
                val additionalHeight = (barAnimationScale - 1F) * animationScale
                // Half of the extra height, so the bar grows equally above and below its centre;
                // e.g. a height of 20 with a factor of 0.25 gives 2.5 on each side.
                val additionalHeightSub = (barRect.height() * (1 + additionalHeight) - barRect.height()) / 2F

                if (this.type == BarType.Rect) {
                    var barRect = RectF(
                            parentLayer.scalingValueX(barRect.left),
                            parentLayer.scalingValueY(barRect.top - additionalHeightSub),
                            parentLayer.scalingValueX(barRect.left + width),
                            parentLayer.scalingValueY(barRect.bottom + additionalHeightSub)
                    )
                    // The fill is drawn before the outline so the outline stays visible on top of
                    // it.
                    canvas.drawRoundRect(barRect,parentLayer.scalingValue(cornerRadius), parentLayer.scalingValue(cornerRadius), fillPaint)
                    canvas.drawRoundRect(barRect,parentLayer.scalingValue(cornerRadius), parentLayer.scalingValue(cornerRadius), paint)
                } else if (this.type == BarType.Image) {
                    bitmap?.also { image ->
                        if (this.resizingMode == ResizingMode.Stretch) {
                            /**
                             * Stretchモード
                             * バーの高さに関係なく画像をストレッチする
                             */
                            val imageWidth = if (isProgress) { image.width * progress / 100F } else { image.width.toFloat() }
                            // The destination uses the progress width, while the source is cut to
                            // the same percentage of the image. This makes the image reveal from
                            // the left instead of squeezing the whole picture into a shorter bar.
                            val stretchedRect = RectF(
                                    parentLayer.scalingValueX(barRect.left),
                                    parentLayer.scalingValueY(barRect.top - additionalHeightSub),
                                    parentLayer.scalingValueX(barRect.left + width),
                                    parentLayer.scalingValueY(barRect.bottom + additionalHeightSub)
                            )
                            canvas.drawBitmap(
                                    image,
                                    Rect(0, 0, (imageWidth).toInt(), image.height),
                                    stretchedRect,
                                    Paint()
                            )
                        } else if (this.resizingMode == ResizingMode.Tile) {
                            // By default a tile is the bitmap's pixel size, stretched vertically
                            // by the animation factor. A tileSize of exactly 0 by 0 also falls
                            // back to this default.
                            var tileSize = SizeF(image.width.toFloat(), image.height.toFloat() * (1 + additionalHeight))
                            this.tileSize?.also { tileSize_ ->
                                if (!(tileSize_.width == 0F && tileSize_.height == 0F)) {
                                    tileSize = SizeF(
                                            parentLayer.scalingValue(tileSize_.width),
                                            parentLayer.scalingValue(tileSize_.height) * (1 + additionalHeight)
                                    )
                                }
                            }

                            val drawnRect = RectF(
                                    parentLayer.scalingValueX(barRect.left),
                                    parentLayer.scalingValueY(barRect.top - additionalHeightSub),
                                    parentLayer.scalingValueX(barRect.left + width),
                                    parentLayer.scalingValueY(barRect.bottom + additionalHeightSub)
                            )

                            // A zero or negative tile size would make the loops below never
                            // advance, so nothing is drawn instead.
                            if (tileSize.width <= 0 || tileSize.height <= 0) return

                            // タイルの描画
                            var y = drawnRect.top
                            while (y < drawnRect.bottom) {

                                var height = tileSize.height
                                // The last row is clipped to the bar's bottom edge. The source
                                // height below shrinks by the same ratio, so the image is cropped
                                // rather than squashed.
                                if (drawnRect.bottom < y + tileSize.height) {
                                    height = drawnRect.bottom - y
                                }

                                val trimmedImageHeight = height / tileSize.height * image.height

                                var x = drawnRect.left
                                // An empty or negative drawn width, such as at 0% progress, skips
                                // this loop entirely.
                                while (x < drawnRect.right) {

                                    var width = tileSize.width
                                    if (drawnRect.right < x + tileSize.width) {
                                        width = drawnRect.right - x
                                    }

                                    // For example, a tile 40 wide with 10 units left at the right
                                    // edge takes the leftmost quarter of the image's width.
                                    val trimmedImageWidth = width / tileSize.width * image.width

                                    canvas.drawBitmap(
                                        image,
                                        Rect(0, 0, trimmedImageWidth.toInt(), trimmedImageHeight.toInt()),
                                        RectF(x, y, x + width, y + height),
                                        Paint()
                                    )
                                    // Steps advance by the full tile size even after a clipped
                                    // tile; this ends the loop because the next position is at or
                                    // past the edge.
                                    x += tileSize.width
                                }
                                y += tileSize.height
                            }

                        }
                    }
                }
            }

            /** スケーリング */
            fun scaling(scale: Float): Boolean {
                val logHeader = Common_Utils.createLogHeader(className, "scaling")

                dash?.let {
                    dash = dashScaling(it, scale)
                }

                width *= scale

                cornerRadius *= scale

                val (result, paint) = createPaint(width, lineColor, dash, lineCap = lineCap, parentLayer = parentLayer)
                if (!result) {
                    Log.e(logHeader, "Paintの生成に失敗しました")
                    return false
                }
                this.paint = paint!!

                tileSize?.also {
                    tileSize = SizeF(it.width * scale, it.height * scale)
                }

                // The offset and size are scaled directly, not recomputed from padding; padding
                // itself keeps its old values.
                barOffset = PointF(barOffset.x * scale, barOffset.y * scale)
                barSize = SizeF(barSize.width * scale, barSize.height * scale)
                // The bar rectangle is rebuilt from the unscaled origin plus the scaled offset.
                barRect = RectF(
                        origin.x + barOffset.x,
                        origin.y + barOffset.y,
                        origin.x + barOffset.x + barSize.width,
                        origin.y + barOffset.y + barSize.height
                )

                return true
            }
        }
    }

}
