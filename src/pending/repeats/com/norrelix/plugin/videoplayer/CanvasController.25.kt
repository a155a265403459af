/*
 * Rebuilds a text item's bitmap state on the main thread. createCanvasEntryBitmap, removeBlank,
 * createCanvasItemBitmap and postProcessComposition each return a Pair whose first value reports
 * success. pointResetState becomes Reset if building or trimming fails, and Done only when the
 * last two steps both succeed.
 */
package com.norrelix.plugin.videoplayer

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.PointF
import android.graphics.Rect
import android.graphics.RectF
import android.text.TextWatcher
import android.util.Log
import android.util.SizeF
import android.widget.TextView
import java.util.concurrent.locks.ReentrantLock
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async

class CanvasController(private val m_activity: Activity) {

    enum class PointResetState { Reset, Make, Done }

    /**
     * The init block copies each constructor argument into a read-only property, so the values
     * can't change after construction.
     */
    class DrawingOptionInfo(layerName: String, zPosition: Int, touchMargin: Double, gestureEventPropagation: Boolean) {
        val layerName: String
        val zPosition: Int
        val touchMargin: Double
        val gestureEventPropagation: Boolean

        init {
            this.layerName = layerName
            this.zPosition = zPosition
            this.touchMargin = touchMargin
            this.gestureEventPropagation = gestureEventPropagation
        }
    }

    inner class CanvasItemText: CanvasItemInterface {
        fun remakeContainsParam() {
            // The work is launched asynchronously, so the state fields change after
            // remakeContainsParam has already returned.
            CoroutineScope(Dispatchers.Main).async {
                val parentLayer: CanvasLayer = getParentLayer()
                // When text is null, nothing is built and pointResetState keeps its earlier value.
                text?.let {
                    val bmpAttr: HashMap<String, Any> = HashMap()
                    // The anchor is the text's centre in stage units, found by dividing half the
                    // pixel size by the stage scale; for example, origin (100, 50), text_size
                    // 200×80 and scale 2 give (150, 70).
                    val point = HandwritePoint(		origin.x + ((text_size.width / 2) / getParentLayer().getParentView().m_stageScale.toFloat() ),
                                                    origin.y + ((text_size.height / 2) / getParentLayer().getParentView().m_stageScale.toFloat() ))
                    bmpAttr["text"] = it
                    bmpAttr["size"] = text_size
                    bmpAttr["fontColor"] = fontColor
                    bmpAttr["paintText"] = paint
                    val atr = createCanvasEntryBitmap(bmpAttr, parentLayer)
                    if (!atr.first) {
                        pointResetState = PointResetState.Reset
                    } else {
                        start(atr.second)
                        // hc_bitmap must be non-null here, or the !! throws inside the coroutine.
                        val r = removeBlank(hc_bitmap!!)
                        if (!r.first) {
                            pointResetState = PointResetState.Reset
                        } else {
                            // The untrimmed bitmap's pixel memory is freed before the reference is
                            // replaced by the bitmap from removeBlank's result map.
                            hc_bitmap!!.recycle()
                            hc_bitmap = r!!.second!!.get("bitmap") as Bitmap
                            startShift = PointF(	r!!.second!!["shift_x"] as Float,
                                                    r!!.second!!["shift_y"] as Float	)
                            hc_startPoint = PointF(	r!!.second!!["start_x"] as Float,
                                                    r!!.second!!["start_y"] as Float	)
                            val created = createCanvasItemBitmap( point,
                                                                text_size,
                                                                rotationAngle,
                                                                hc_bitmap,
                                                                null,
                                                                getParentLayer() ).first
                            // The composition point is the origin moved back by the trim shift;
                            // for example, origin (100, 50) with startShift (4, 6) gives (96, 44).
                            // If either step fails, pointResetState stays as it was.
                            if (created &&  postProcessComposition( hc_bitmap!!,
                                                                    startShift,
                                                                    parentLayer,
                                                                    PointF(	origin.x - startShift.x,
                                                                            origin.y - startShift.y	) ).first ) {
                                offset = startShift
                                bmpSize = SizeF(hc_bitmap!!.width.toFloat(), hc_bitmap!!.height.toFloat())
                                pointResetState = PointResetState.Done
                            }
                        }
                    }
                }
            }
        }
    }
}
