package com.norrelix.plugin.videoplayer

import android.graphics.Color
import android.graphics.ComposePathEffect
import android.graphics.CornerPathEffect
import android.graphics.DashPathEffect
import android.graphics.Paint
import android.graphics.Typeface
import android.util.Log
import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.withLock

class CanvasController {

    companion object {
        private val s_ClassName = CanvasController::class.java.name
    }

    // レイヤー削除
    fun removeLayer(
        name: String,
        isOwner: Boolean,
    ): Pair<Boolean, List<String>?> {

        val logHeader = Common_Utils.createLogHeader(s_ClassName, "removeLayer")
        Log.d(logHeader, "start - [" + Thread.currentThread().name + "]")

        var isSuccess = false
        try {
            if((m_parentView == null)||(m_isInit == false)) {
                Log.e(logHeader, "Viewが準備されていません")
                return Pair(false, null)
            }

            // Only an owner may remove the names in CANVASLAYER_NOT_USE_NAMES. Everyone else gets
            // (false, null) before any lookup happens.
            if((isOwner == false)&&
                (VideoPlayer_Content.CANVASLAYER_NOT_USE_NAMES.contains(name) == true)) {
                Log.e(logHeader, "${name}は削除禁止です")
                return Pair(false, null)
            }

            val layer = m_layerList.firstOrNull { it.name == name }
            if(layer == null) {
                Log.e(logHeader, "レイヤーが存在しません")
                return Pair(false, null)
            }

            // The layer is closed before it is removed from m_layerList. If close reports failure,
            // the layer stays listed and the call returns (false, null).
            val result = layer.close()
            if(result.first == false) {
                Log.e(logHeader, "レイヤーが削除に失敗しました")
                return Pair(false, null)
            }

            try {
                m_layerList.remove(layer)
            } catch (e: Exception) {
                Log.e(logHeader, "Exception : $e")
                // The layer is already closed at this point, so close's second value is still
                // handed back even though the removal failed.
                return Pair(false, result.second)
            }

            isSuccess = true
            return Pair(true, result.second)
        } catch (e: Exception) {
            Log.e(logHeader, "Exception : $e")
            return Pair(false, null)
        } finally {
            Log.d(logHeader, "end [" + isSuccess + "]")
        }
    }

    // 終了処理
    fun close(): Boolean {

        val logHeader = Common_Utils.createLogHeader(s_ClassName, "close")
        Log.d(logHeader, "start - [" + Thread.currentThread().name + "]")

        var isSuccess = false
        try {
            // レイヤー削除
            m_layerList.forEach { it.close() }
            m_layerList.clear()
            isSuccess = true
        } catch (e: Exception) {
            Log.e(logHeader, "Exception : $e")
            return false
        } finally {
            Log.d(logHeader, "end [" + isSuccess + "]")
        }
        return true
    }

    // リサイズ
    fun resize(): Boolean {
        val logHeader = Common_Utils.createLogHeader(s_ClassName, "resize")
        Log.d(logHeader, "start - [" + Thread.currentThread().name + "]")

        var isSuccess = false
        try {
            // Unlike removeLayer, this checks only m_parentView and not m_isInit.
            if(m_parentView == null) {
                Log.e(logHeader, "parentViewが準備されていません")
                return false
            }
            m_layerList.forEach { it.resize() }
            isSuccess = true
        } catch (e: Exception) {
            Log.e(logHeader, "Exception : $e")
            return false
        } finally {
            Log.d(logHeader, "end [" + isSuccess + "]")
        }
        return true
    }

    // 動画プレイヤー編集
    fun lockEditPlayer() {
        m_lockEditPlayer = true
    }
    fun unlockEditPlayer() {
        m_lockEditPlayer = false
    }

    // 描画オプション情報
    class DrawingOptionInfo(
        val layerName: String,
        val zPosition: Int,
        val touchMargin: Double,
        val gestureEventPropagation: Boolean,
        )

    // 描画オプション取得
    private fun getDrawingOptions(
        options: Map<String, Any?>?,
        canvasItem: CanvasItemInterface?): DrawingOptionInfo {

        var layerName = VideoPlayer_Content.CANVASLAYER_DEFAULT_NAME
        var zPosition = 0
        var touchMargin = 0.0
        var gestureEventPropagation = true

        // 既定値があるなら初期値をそこから引き継ぐ
        if (canvasItem != null) {
            layerName = canvasItem.parentLayer.name
            zPosition = canvasItem.zPostion
            touchMargin = canvasItem.touchMargin
            gestureEventPropagation = canvasItem.gestureEventPropagation
        }

        /**
         * Values from options override the defaults and those taken from canvasItem. A key that is
         * present with the wrong type throws ClassCastException, for example an Int passed for
         * touchMargin. A key mapped to null keeps the earlier value.
         */
        options?.let {
            it["layerName"]?.let { layerName = it as String }
            it["zPosition"]?.let { zPosition = it as Int }
            it["touchMargin"]?.let { touchMargin = it as Double }
            it["gestureEventPropagation"]?.let { gestureEventPropagation = it as Boolean }
        }

        /**
         * zPosition is clamped into [DRAWING_ZPOSITION_MIN, DRAWING_ZPOSITION_MAX] whichever
         * source it came from.
         */
        if(zPosition < VideoPlayer_Content.DRAWING_ZPOSITION_MIN) {
            zPosition = VideoPlayer_Content.DRAWING_ZPOSITION_MIN
        }
        if(zPosition > VideoPlayer_Content.DRAWING_ZPOSITION_MAX) {
            zPosition = VideoPlayer_Content.DRAWING_ZPOSITION_MAX
        }

        return DrawingOptionInfo(
            layerName = layerName,
            zPosition = zPosition,
            touchMargin = touchMargin,
            gestureEventPropagation = gestureEventPropagation,
        )
    }

    // キャンバスレイヤー取得
    private fun getTargetLayer(
        layerName: String?,
    ): CanvasLayer? {
        // Elvis binds tighter than ==, so a null layerName is matched against the default layer
        // name. If several layers share a name, the first one in list order wins.
        return m_layerList.firstOrNull { it.name ==  layerName ?: VideoPlayer_Content.CANVASLAYER_DEFAULT_NAME }
    }

    // キャンバスアイテム制御関数
    private fun addCanvasItem(
        addItem: CanvasItemInterface,
        layer: CanvasLayer?
    ) {
        // The item is added to the controller list and to its layer under one lock, so readers
        // holding the lock never see it in only one of them. A null layer records the item in the
        // controller list only.
        m_lockCanvasItemList.withLock {
            m_canvasItemList.add(addItem)
            layer?.addItem(addItem)
        }
    }
    private fun removeCanvasItem(removeItem: CanvasItemInterface) {
        m_lockCanvasItemList.withLock {
            m_canvasItemList.remove(removeItem)
            // Every layer is asked to remove the item, because the item list alone does not record
            // which layer holds it.
            m_layerList.forEach { it.removeItem(removeItem) }
        }
    }
    private fun removeAllCanvasItem() {
        m_lockCanvasItemList.withLock {
            m_canvasItemList.clear()
            // Each layer's itemList is cleared directly, without going through removeItem.
            m_layerList.forEach { it.itemList.clear() }
        }
    }
    private fun getImutableCanvasItemList(): List<CanvasItemInterface> {
        m_lockCanvasItemList.withLock {
            // Returns a copy taken under the lock, so callers can iterate it while other threads
            // add or remove items.
            return m_canvasItemList.toList()
        }
    }

    /**
     * Converts a value to pixels through Common_Utils and then passes it through normalizeValue.
     */
    private fun pixelConvertValue(value: Float): Float {
        return normalizeValue(Common_Utils.convertToPixel(value).toFloat())
    }

    // パレット生成
    // 線単位描画時に利用する
    internal fun createPaint(
        width: Float?,
        color: Map<String, Any?>?,
        dash: Map<String, Any?>?,
        cornerRadius: Float? = null,
        lineCap: Paint.Cap = Paint.Cap.ROUND,
        isAntiAlias: Boolean = true,
        targetLayer: CanvasLayer,
    ): Pair<Boolean, Paint> {
        // The Paint is created before the try so that a failure can still return it, paired with
        // false, with whatever fields were set before the exception.
        val paint = Paint()

        val logHeader = Common_Utils.createLogHeader(s_ClassName, "createPaint")
        Log.d(logHeader, "start - [" + Thread.currentThread().name + "]")

        var isSuccess = false
        try {
            paint.apply {
                style = Paint.Style.STROKE // 描画スタイル
                strokeJoin = Paint.Join.MITER // 線の結合部の形
                strokeCap = lineCap
                width?.let {
                    strokeWidth = targetLayer.scalingValue(it)
                }
                color?.let {
                    // Color channels are Floats in 0..1 scaled to 0..255 and truncated, so 0.5
                    // gives 127. If a channel key is missing or is not a Float, the cast throws
                    // and the catch returns (false, paint).
                    this.color = Color.argb(
                        (it["alpha"] as Float * 255f).toInt(),
                        (it["red"] as Float * 255f).toInt(),
                        (it["green"] as Float * 255f).toInt(),
                        (it["blue"] as Float * 255f).toInt()
                    )
                }

                var dashEffect: DashPathEffect? = null
                // Dashing needs both pattern and phase. An empty pattern leaves the stroke solid.
                // Every interval and the phase are scaled by the layer, the same as the width.
                if((dash != null)&&(dash["pattern"] != null)&&(dash["phase"] != null)) {
                    val pattern = dash["pattern"] as List<Float>
                    if(pattern.isNotEmpty()) {
                        val list = mutableListOf<Float>()
                        pattern.forEach { list.add(targetLayer.scalingValue(it)) }
                        dashEffect = DashPathEffect(list.toFloatArray(), targetLayer.scalingValue(dash["phase"] as Float))
                    }
                }

                var cornerPathEffect: CornerPathEffect? = null
                cornerRadius?.let {
                    cornerPathEffect = CornerPathEffect(targetLayer.scalingValue(it))
                }

                if((dashEffect != null)&&(cornerPathEffect != null)) {
                    // ComposePathEffect applies the inner corner effect first and then dashes the
                    // rounded path.
                    pathEffect = ComposePathEffect(dashEffect, cornerPathEffect)
                } else if(dashEffect != null) {
                    pathEffect = dashEffect
                } else if(cornerPathEffect != null) {
                    pathEffect = cornerPathEffect
                }

                this.isAntiAlias = isAntiAlias // 滑らかにする
            }
            isSuccess = true
        } catch (e: Exception) {
            Log.e(logHeader, "Exception : $e")
            return Pair(false, paint)
        } finally {
            Log.d(logHeader, "end [" + isSuccess + "]")
        }
        return Pair(true, paint)
    }

    // typeface 生成
    private fun createTypeface(
        familyName: String? = null,
        bold: Boolean,
    ): Typeface {
        // Sans-serif is the fallback, both when no family is given and when an unknown name has no
        // matching asset font.
        var font: Typeface = Typeface.create(Typeface.SANS_SERIF, Typeface.NORMAL)

        if(familyName != null) {
            when(familyName.lowercase()) {
                "serif" -> {
                    font = Typeface.create(Typeface.SERIF, Typeface.NORMAL)
                }
                "sans_serif" -> {
                    font = Typeface.create(Typeface.SANS_SERIF, Typeface.NORMAL)
                }
                "monospace" -> {
                    font = Typeface.create(Typeface.MONOSPACE, Typeface.NORMAL)
                }
                "default" -> {
                    font = Typeface.create(Typeface.DEFAULT, Typeface.NORMAL)
                }
                else -> {
                    // Names other than the four built-ins are looked up lowercased, so the lookup
                    // ignores case.
                    val assetFont = Common_Utils.getFont(familyName.lowercase())
                    if(assetFont != null) {
                        font = assetFont
                    } else {
                        Log.d(Common_Utils.createLogHeader(s_ClassName, "createTypeFace"), "不正なフォント名 [$familyName]")
                    }
                }
            }
        }

        // Bold is applied last, so it works on built-in and asset fonts alike.
        if(bold) {
            font = Typeface.create(font, Typeface.BOLD)
        }
        return font
    }

    // フォントパレット生成
    // 文字単位描画時に利用する
    private fun createFontPaint(
        fontColor: Map<String, Any?>,
        fontSize: Float,
        bold: Boolean,
        underline: Boolean,
        isAntiAlias: Boolean = true,
        targetLayer: CanvasLayer,
        familyName: String? = null,
    ): Pair<Boolean, Paint> {
        val paint = Paint()

        val logHeader = Common_Utils.createLogHeader(s_ClassName, "createFontPaint")
        Log.d(logHeader, "start - [" + Thread.currentThread().name + "]")

        var isSuccess = false
        try {
            paint.apply {
                style = Paint.Style.FILL_AND_STROKE // 描画スタイル
                color = Color.argb(
                    (fontColor["alpha"] as Float * 255f).toInt(),
                    (fontColor["red"] as Float * 255f).toInt(),
                    (fontColor["green"] as Float * 255f).toInt(),
                    (fontColor["blue"] as Float * 255f).toInt(),)
                textSize = targetLayer.scalingValue(fontSize)
                typeface = createTypeface(familyName, bold)
                if(underline) {
                    // This assigns the whole flag set rather than OR-ing into it, so any earlier
                    // flags are dropped. isAntiAlias is set after this line so that the anti-alias
                    // flag survives the overwrite; keep that order.
                    flags = Paint.UNDERLINE_TEXT_FLAG
                }
                this.isAntiAlias = isAntiAlias // 滑らかにする
            }
            isSuccess = true
        } catch (e: Exception) {
            Log.e(logHeader, "Exception : $e")
            return Pair(false, paint)
        } finally {
            Log.d(logHeader, "end [" + isSuccess + "]")
        }
        return Pair(true, paint)
    }

    // 塗りつぶしパレット生成
    private fun createFillPaint(
        color: Map<String, Any?>?,
        cornerRadius: Float? = null,
        isAntiAlias: Boolean = true,
        targetLayer: CanvasLayer,
    ): Pair<Boolean, Paint> {

        val paint = Paint()

        val logHeader = Common_Utils.createLogHeader(s_ClassName, "createFillPaint")
        Log.d(logHeader, "start - [" + Thread.currentThread().name + "]")

        var isSuccess = false
        try {
            paint.apply {
                style = Paint.Style.FILL // 描画スタイル
                color?.let {
                    this.color = Color.argb(
                        (it["alpha"] as Float * 255f).toInt(),
                        (it["red"] as Float * 255f).toInt(),
                        (it["green"] as Float * 255f).toInt(),
                        (it["blue"] as Float * 255f).toInt(),)
                }
                cornerRadius?.let {
                    pathEffect = CornerPathEffect(targetLayer.scalingValue(it))
                }
                this.isAntiAlias = isAntiAlias // 滑らかにする
            }
            isSuccess = true
        } catch (e: Exception) {
            Log.e(logHeader, "Exception : $e")
            return Pair(false, paint)
        } finally {
            Log.d(logHeader, "end [" + isSuccess + "]")
        }
        return Pair(true, paint)
    }

    // ハンドルID発行
    private fun getHandleID(): Long {
        // Post-increment returns the current value before advancing it, so the first handle is 0
        // and each handle follows the one before by 1.
        return m_handleID++
    }

    // 初期化
    private var m_isInit = false
    /**
     * This is the next value that getHandleID will return.
     */
    private var m_handleID: Long = 0 // 描画アイテムID下駄
    private var m_parentView: ViewController.CustomRelativeLayout? = null
    private val m_canvasItemList: MutableList<CanvasItemInterface> = mutableListOf()
    private val m_lockCanvasItemList = ReentrantLock()
    private var m_layerList: MutableList<CanvasLayer> = mutableListOf()
    private var m_lockEditPlayer = false
}
