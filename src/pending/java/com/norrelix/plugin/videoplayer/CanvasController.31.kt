package com.norrelix.plugin.videoplayer

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.RectF
import android.util.Log
import android.util.SizeF

class CanvasController {
    enum class BarType(){
        Rect, Image
    }

    ///リサイズモード
    enum class ResizingMode(){
        Tile,Stretch
    }

    ///イメージシークバー
    inner class CanvasItemSeekbar: CanvasItemInterface() {

        inner class BackgroundStyle{
            //パラメーター
            var type: BarType
            var width: Float
            var dash: Map<String,Any?>?
            var lineColor: Map<String,Any?>
            var fillColor: Map<String,Any?>
            var cornerRadius: Float
            var lineCap: Paint.Cap
            var imagePath: String?
            var resizingMode: ResizingMode
            var tileSize: SizeF?

            //パラメーター以外の情報
            lateinit var paint : Paint
            lateinit var fillPaint : Paint
            var bitmap : Bitmap? = null
            constructor(
                _type: BarType,
                _width: Float,
                _dash: Map<String,Any?>?,
                _lineColor: Map<String,Any?>,
                _fillColor: Map<String,Any?>,
                _cornerRadius: Float,
                _lineCap: Paint.Cap,
                _imagePath: String?,
                _resizingMode: ResizingMode,
                _tileSize: SizeF?,
            ) {
                type = _type
                width = _width
                dash = _dash
                lineColor = _lineColor
                fillColor = _fillColor
                cornerRadius = _cornerRadius
                lineCap = _lineCap
                imagePath = _imagePath
                resizingMode = _resizingMode
                tileSize = _tileSize
            }

            fun inputStyleSet(style: Map<String,Any?>?){
                if(style == null)return

                style["type"]?.let {
                    // Matching is by exact, case-sensitive enum name; an unknown name leaves the
                    // type unchanged.
                    for((enumNumber,value) in BarType.values().withIndex()) {
                        if(value.name == (it as String)) {
                            type = BarType.values()[enumNumber]
                            break
                        }
                    }
                }

                // Number values are cast straight to Float, so a style map must carry Float, not
                // Double or Int.
                style["lineWidth"]?.let { width = normalizeValue(value = it as Float) }

                style["lineDash"]?.let {
                    dash = normalizeDash((it as Map<String,Any?>))
                }

                style["cornerRadius"]?.let { cornerRadius = normalizeValue(value = it as Float) }

                // lineCap is reassigned on every call and falls back to SQUARE when the key is
                // absent, unlike the other keys, which keep their current value.
                lineCap = checkLineCap((style["lineCap"] as String?),Paint.Cap.SQUARE)

                style["lineColor"]?.let { lineColor = (it as Map<String,Any?>) }

                style["fillColor"]?.let { fillColor = (it as Map<String,Any?>) }

                style["imagePath"]?.let { imagePath = (it as String) }

                style["resizingMode"]?.let {
                    for((enumNumber,value) in ResizingMode.values().withIndex()) {
                        if(value.name == (it as String)) {
                            resizingMode = ResizingMode.values()[enumNumber]
                            break
                        }
                    }
                }

                // tileSize needs both width and height keys as Float; the size is replaced as a
                // whole.
                style["tileSize"]?.let {
                    val w = normalizeValue(value = ((it as Map<String,Any>)["width"] as Float))
                    val h = normalizeValue(value = (it["height"] as Float))
                    tileSize = SizeF(w,h)
                }
            }

            /**
             * Builds the paints and loads the bitmap from the current parameters; call it after
             * inputStyleSet and before print. Returns false on the first failure and leaves the
             * remaining fields unchanged.
             */
            fun setup(): Boolean{
                val TAG = Common_Utils.createLogHeader(className, "BackgroundStyle.setup")

                (createPaint(width, lineColor, dash, null, lineCap, false, parentLayer)).let {
                    if (!it.first) {
                        Log.e(TAG, "Paintの生成に失敗しました")
                        return false
                    } else {
                        this.paint = it.second
                    }
                }

                (createFillPaint(fillColor, null,false, parentLayer)).let {
                    if (!it.first) {
                        Log.e(TAG, "fillPaintの生成に失敗しました")
                        return false
                    } else {
                        this.fillPaint = it.second
                    }
                }

                // Copied to a local so the smart cast to non-null holds while the property stays
                // mutable.
                val imagePath = this.imagePath
                if(imagePath != null) {
                    getDrawableBitmap(imagePath).let {
                        if(!it.first){
                            Log.e(TAG,"bitmap生成に失敗しました")
                            return false
                        } else {
                            this.bitmap = it.second
                        }
                    }
                }
                return true
            }

            fun print(canvas: Canvas){
                when(type){
                    BarType.Rect -> {
                        val rect = RectF(parentLayer.scalingValueX(origin.x),
                            parentLayer.scalingValueY(origin.y),
                            parentLayer.scalingValueX((origin.x+size.width)),
                            parentLayer.scalingValueY((origin.y+size.height)))
                        // The fill is drawn before the outline so the outline stays visible on top
                        // of it.
                        canvas.drawRoundRect(rect,
                            parentLayer.scalingValue(cornerRadius),
                            parentLayer.scalingValue(cornerRadius),
                            fillPaint)
                        canvas.drawRoundRect(rect,
                            parentLayer.scalingValue(cornerRadius),
                            parentLayer.scalingValue(cornerRadius),
                            paint)
                    }
                    BarType.Image -> {
                        // Image type draws nothing until setup has loaded a bitmap from imagePath.
                        val bitmap = this.bitmap
                        if(bitmap!=null){
                            val self = this@CanvasItemSeekbar
                            // Stretch draws the whole bitmap once into the scaled bar rectangle,
                            // ignoring tileSize.
                            if(resizingMode == ResizingMode.Stretch){
                                canvas.drawBitmap(
                                    bitmap,
                                    Rect(0,0,bitmap.width,bitmap.height),
                                    RectF(self.parentLayer.scalingValueX(self.origin.x),
                                        self.parentLayer.scalingValueY(self.origin.y),
                                        self.parentLayer.scalingValueX(self.origin.x + self.size.width),
                                        self.parentLayer.scalingValueY(self.origin.y + self.size.height)),
                                    Paint()
                                )
                            } else if(resizingMode == ResizingMode.Tile){
                                ///1.スケール済みのタイルサイズを出す
                                ///2.RectFをイテレータに渡し、描画

                                var scaledTileSize = SizeF(
                                    bitmap.width.toFloat(),
                                    bitmap.height.toFloat()
                                )
                                // A tile size is used when either side is non-zero; with one side
                                // zero, the size-zero check below ends the draw with nothing
                                // painted.
                                if(tileSize!=null&&(tileSize?.width != 0f || tileSize?.height != 0f)) {
                                    tileSize?.let {
                                        scaledTileSize = SizeF(
                                            parentLayer.scalingValue(it.width),
                                            parentLayer.scalingValue(it.height)
                                        )
                                    }
                                }

                                val rect = RectF(
                                    parentLayer.scalingValueX(origin.x),
                                    parentLayer.scalingValueY(origin.y),
                                    parentLayer.scalingValueX((origin.x + size.width)),
                                    parentLayer.scalingValueY((origin.y + size.height))
                                )

                                // Guards the loops below: a zero or negative step would never
                                // advance the position and the loops would not end.
                                if(scaledTileSize.width <=0 ||scaledTileSize.height <= 0) return
                                var tileYPosition = 0f + rect.top
                                var prevY = tileYPosition
                                while(tileYPosition < rect.bottom){
                                    var h = scaledTileSize.height
                                    // The last row is clipped to the bar's bottom edge. Example: a
                                    // bottom at 100, a row starting at 80 and a tile height of 30
                                    // give h = 20.
                                    if(rect.bottom<tileYPosition+h)h = rect.bottom - tileYPosition
                                    val scaleRatio = h/scaledTileSize.height
                                    // The source height shrinks by the same ratio as the clipped
                                    // row, so the bitmap is cut off rather than squashed. Example:
                                    // h = 20 of 30 on a 60 px bitmap reads the top 40 px.
                                    val scaledBmpHeight = bitmap.height * scaleRatio
                                    var tileXPosition = 0f + rect.left
                                    var prevX = tileXPosition
                                    while(tileXPosition < rect.right){
                                        var w = scaledTileSize.width
                                        if(rect.right < tileXPosition+w)w = rect.right - tileXPosition

                                        val scaleRatio2 = w/scaledTileSize.width
                                        // The last column is cropped from the left of the bitmap
                                        // in the same way as the last row.
                                        val scaledBmpWidth = bitmap.width * scaleRatio2
                                        val sect = Rect(0,0,scaledBmpWidth.toInt(),scaledBmpHeight.toInt())
                                        val destRect = RectF(prevX,prevY, prevX + w ,prevY + h)
                                        canvas.drawBitmap(
                                            bitmap,
                                            sect,
                                            destRect,
                                            Paint()
                                        )
                                        // Positions always advance by the full tile size, not the
                                        // clipped w or h, so every tile starts on the same grid.
                                        tileXPosition += scaledTileSize.width
                                        prevX = tileXPosition
                                    }
                                    tileYPosition += scaledTileSize.height
                                    prevY = tileYPosition
                                }
                            }
                        }
                    }
                }
            }

            /**
             * Multiplies the stored sizes in place, so calling it twice applies the scale twice.
             * Only the outline paint is rebuilt here; fillPaint and bitmap are kept as they are.
             */
            fun scaling(scale: Float): Boolean{
                val TAG = Common_Utils.createLogHeader(className, "scaling")

                val d = dash
                d?.let { dash = dashScaling(it,scale) }

                // Width is scaled before createPaint so the new paint uses the scaled stroke
                // width.
                width *= scale
                cornerRadius *= scale

                (createPaint(width, lineColor,dash,null, lineCap,false,parentLayer)).let {
                    if (!it.first) {
                        Log.e(TAG, "Paintの生成に失敗しました")
                        return false
                    } else {
                        this.paint = it.second
                    }
                }

                tileSize?.let {
                    tileSize = SizeF(
                        it.width*scale,
                        it.height*scale
                    )
                }
                return true
            }
        }

        /**
         * This log header name comes from CanvasItemRect, not from this class.
         */
        private val className = CanvasItemRect::class.java.name
    }
}
