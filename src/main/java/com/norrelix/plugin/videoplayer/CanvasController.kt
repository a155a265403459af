package com.norrelix.plugin.videoplayer

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.ComposePathEffect
import android.graphics.CornerPathEffect
import android.graphics.DashPathEffect
import android.graphics.Paint
import android.graphics.Path
import android.graphics.PointF
import android.graphics.Rect
import android.graphics.RectF
import android.graphics.Typeface
import android.text.InputType
import android.text.Layout
import android.text.TextWatcher
import android.util.Base64
import android.util.Log
import android.util.Size
import android.util.SizeF
import android.util.TypedValue
import android.view.Gravity
import android.view.MotionEvent
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.appcompat.widget.AppCompatImageView
import com.linecorp.apng.ApngDrawable
import com.norrelix.plugin.videoplayer.VideoPlayer_Content.TouchActionType
import java.io.ByteArrayInputStream
import java.util.Calendar
import java.util.Date
import java.util.Timer
import java.util.TimerTask
import java.util.concurrent.locks.ReentrantLock
import kotlin.comparisons.compareBy
import kotlin.concurrent.withLock
import kotlin.math.abs
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.hypot
import kotlin.math.sin
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.withContext

/**
 * Holds the layers and canvas items of one canvas; the position and size are set by initView, and
 * layers are added or changed by initLayer.
 * Holds the plugin drawing API. Each call returns (success, handleID), and on most failures the
 * handle ID is 0.
 */
class CanvasController(_id : String, _context : Context, _activity : Activity) {
    enum class RewriteType {
        MainCanvasOnly,
        NotMainCanvasOnly,
        All
    }

    companion object{
        private val s_ClassName : String = CanvasController::class.java.name
    }

    val m_id : String = _id
    val m_context : Context = _context
    private val m_activity : Activity = _activity
    /** CanvasLayer */
    var m_layerList = mutableListOf<CanvasLayer>()
    val m_canvasItemList = mutableListOf<CanvasItemInterface>()
    val m_lockCanvasItemList = ReentrantLock()
    var m_layerHandleID : Long = 0
    /**
     * This is the next value that getHandleID will return.
     */
    var m_handleID : Long = 0 // 描画アイテムID下駄
    private var m_parentVideoPlayer : VideoPlayer? = null
    var m_lockEditPlayer: Boolean = false
    /** 対象ビュー　*/
    private var m_parentView : ViewController.CustomRelativeLayout? = null
    /** 初期化状態 */
    var m_isInit = false
    var m_x = 0.0
    var m_y = 0.0
    var m_w = 0.0
    var m_h = 0.0
    /** 開始時間 */
    var m_timeRange_Start = 0.0
    /** 終了時間の有無*/
    var m_timeRange_IsEndTimeLimit = false
    /** 終了時間 */
    var m_timeRange_End = 0.0
    fun setParentView(parentView: ViewController.CustomRelativeLayout?){
        m_parentView = parentView
    }

    fun initView(x: Double, y: Double, w: Double, h: Double): Boolean {
        val methodName = "initView"
        val logHeader : String = Common_Utils.createLogHeader(s_ClassName, methodName)
        Log.d(logHeader,"start - [" + Thread.currentThread().name + "]")
        var result = false

        try {
            if(m_parentView == null){
                Log.e(logHeader,"parentViewが準備されていません")
                return result
            }
            // Calling again after the first success keeps the existing items but clears the time
            // range and returns every seekbar to its start.
            if (m_isInit) {
                m_x = x
                m_y = y
                m_w = w
                m_h = h
                m_timeRange_Start = 0.0
                m_timeRange_IsEndTimeLimit = false
                m_timeRange_End = 0.0
                // Items are read from the copy returned by getImutableCanvasItemList rather than
                // from m_canvasItemList directly.
                getImutableCanvasItemList().filter { it.type == HandwriteType.Seekbar }.forEach{
                    val seekbar = (it as CanvasItemSeekbar)
                    seekbar.resetProgress()
                }
            }else{
                m_x = x
                m_y = y
                m_w = w
                m_h = h
                m_isInit = true
            }

            result = true
        }catch (e : Exception){
            Log.e(logHeader,"Exception : $e")
        }finally {
            Log.d(logHeader,"end [$result]")
        }
        return result
    }

    fun initLayer(
        name: String,
        options: Map<String, Any?>?,
        update: Boolean,
        parentView: ViewController.CustomRelativeLayout) : Boolean{
        val methodName = "initLayer"
        val logHeader: String = Common_Utils.createLogHeader(s_ClassName, methodName)
        Log.d(logHeader,"start - [" + Thread.currentThread().name + "]")
        var result = false

        try {

            // Layers need initView to have succeeded once, since that is the only place m_isInit
            // becomes true.
            if(m_parentView == null || !m_isInit){
                Log.e(logHeader,"Viewが準備されていません")
                return result
            }


            // An option of the wrong type throws ClassCastException, which the catch below logs
            // and turns into false, before any layer is touched.
            val isFollowDisplay = options?.get("isFollowDisplay") as Boolean?
            val isHidden = options?.get("isHidden") as Boolean?
            val zPosition = options?.get("zPosition") as Int?
            val isFadeout = options?.get("isFadeout") as Boolean?
            val fadeoutAtFirst = options?.get("fadeoutAtFirst") as Boolean?
            val fadeoutTime = options?.get("fadeoutTime") as Double?
            val fadeoutAnimationTime = options?.get("fadeoutAnimationTime") as Double?
            val alpha = options?.get("alpha") as Float?
            val isSeparation = options?.get("isSeparation") as Boolean?
            val separationOrigin = options?.get("separationOrigin") as Map<String, Any>?
            val separationSize = options?.get("separationSize") as Map<String, Any>?
            val hiddenWhenFadeout = options?.get("hiddenWhenFadeout") as Boolean?

            val canvasLayer: CanvasLayer?

            val foundCanvasLayer = m_layerList.find { it.name == name }
            // The four cases follow from update: a missing name with update true fails, and an
            // existing name with update false fails, so names in m_layerList stay unique.
            if (foundCanvasLayer == null) {
                if (update) {
                    Log.e(logHeader,"レイヤーが存在しません")
                    return result
                } else {
                    canvasLayer = CanvasLayer(
                        name,
                        parentView,
                        isFollowDisplay,
                        isHidden,
                        zPosition,
                        isFadeout,
                        fadeoutAtFirst,
                        fadeoutTime,
                        fadeoutAnimationTime,
                        alpha,
                        isSeparation,
                        separationOrigin,
                        separationSize,
                        hiddenWhenFadeout,
                        getLayerHandleID()
                    )
                }

            } else {
                if (update) {
                    canvasLayer = foundCanvasLayer
                } else {
                    Log.e(logHeader,"同じ名称のレイヤーが存在しています")
                    return result
                }
            }

            result = if(update) {
                // Update passes a subset of the options; isSeparation, separationOrigin and
                // separationSize are used only when the layer is created.
                canvasLayer!!.update(parentView,
                    isFollowDisplay,
                    isHidden,
                    zPosition,
                    isFadeout,
                    fadeoutAtFirst,
                    fadeoutTime,
                    fadeoutAnimationTime,
                    alpha,
                    hiddenWhenFadeout)
            } else {
                var result2 = canvasLayer!!.initView()
                // The layer is added even when initView returns false, so a later call with the
                // same name and update false fails as a duplicate.
                m_layerList.add(canvasLayer)
                result2
            }

            // Main canvas layers first, then by z-index
            m_layerList.sortWith(compareBy({ if (it.m_isMainCanvas) { 0 } else { 1 }}, { it.zPosition }))

        }catch (e : Exception){
            Log.e(logHeader,"Exception : $e")
            result = false
        }finally {
            Log.d(logHeader,"end [$result]")
        }
        return result
    }
    fun rewriteLayer(vararg  canvasItems : CanvasItemInterface?): Boolean {
        val methodName = "rewriteLayer"
        val logHeader = Common_Utils.createLogHeader(s_ClassName, methodName)
        var result = true

        data class LayerUpdateInfo(val targetLayer : CanvasLayer, var rewriteType : RewriteType)
        try{
            val itemList = mutableListOf<LayerUpdateInfo>()
            canvasItems.forEach {
                // Null items are skipped; a call with only nulls rewrites nothing and returns
                // true.
                if (it == null){
                    return@forEach
                }
                // Layers are matched by identity (===), so every item sharing one parentLayer
                // object folds into a single entry and that layer is rewritten once.
                var layerInfo = itemList.find { li -> li.targetLayer === it.parentLayer }
                if (layerInfo == null){
                    itemList.add(LayerUpdateInfo(it.parentLayer, if (it.isMainCanvas) RewriteType.MainCanvasOnly else RewriteType.NotMainCanvasOnly))
                }else{
                    val rewriteType = if (it.isMainCanvas) RewriteType.MainCanvasOnly else RewriteType.NotMainCanvasOnly
                    // Once a layer holds both main-canvas and other items it becomes All; a later
                    // item can never narrow it back, since only a mismatch is tested.
                    if (rewriteType != layerInfo.rewriteType ){
                        layerInfo.rewriteType = RewriteType.All
                    }
                }
            }

            itemList.forEach {
                if (!it.targetLayer.rewrite(it.rewriteType)){
                    Log.e(logHeader, "レイヤーの更新に失敗しました")
                    // The first layer whose rewrite fails stops the loop, so layers after it in
                    // itemList are not rewritten during this call.
                    return false
                }
            }
        }catch (e: Exception){
            Log.e(logHeader, "Exception : $e")
            result = false
        }
        return result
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
        return normalizeValue(Common_Utils.convertToPixel(value.toDouble()).toFloat())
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
        layer: CanvasLayer,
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
                    strokeWidth = layer.scalingValue(it)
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
                        pattern.forEach { list.add(layer.scalingValue(it)) }
                        dashEffect = DashPathEffect(list.toFloatArray(), layer.scalingValue(dash["phase"] as Float))
                    }
                }

                var cornerPathEffect: CornerPathEffect? = null
                cornerRadius?.let {
                    cornerPathEffect = CornerPathEffect(layer.scalingValue(it))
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
        layer: CanvasLayer,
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
                textSize = layer.scalingValue(fontSize)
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
    internal fun createFillPaint(
        color: Map<String, Any?>?,
        cornerRadius: Float? = null,
        isAntiAlias: Boolean = true,
        layer: CanvasLayer,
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
                    pathEffect = CornerPathEffect(layer.scalingValue(it))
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

    /**
     * Returns the current counter value and then increments it, so the first handle handed out is
     * 0.
     */
    private fun getLayerHandleID(): Long {
        return m_layerHandleID++
    }

    /**
     * A null value or an unknown name falls back to defaultValue. Matching ignores case, so
     * "ROUND" maps to Paint.Cap.ROUND.
     */
    private fun checkLineCap(value: String?, defaultValue: Paint.Cap): Paint.Cap {
        if(value == null) return defaultValue

        val wValue = value!!.lowercase()
        return when (wValue) {
            "round" -> Paint.Cap.ROUND
            "square" -> Paint.Cap.SQUARE
            "butt" -> Paint.Cap.BUTT
            else -> defaultValue
        }
    }

    /********************************************************************************
     * 描画
     * [引数]
     *  from:始点座標x,y
     *  to:終点座標x,y
     *  style:スタイル
     *  options:オプション情報
     *  handleID:CanvasItemのハンドル(Nullの場合は新規に生成)
     * [返却値]
     *  【成否, ネイティブ側ハンドル】
     ********************************************************************************/
    public fun drawLine(from: Map<String, Any?>, to: Map<String, Any?>, style: Map<String, Any?>,
                        options: Map<String, Any?>? = null, handleID: Long?): Pair<Boolean, Long>{
        val wMethodName = "drawLine"
        val wLogHeader = Common_Utils.createLogHeader(s_ClassName, wMethodName)
        Log.d(wLogHeader, "start - [" + Thread.currentThread().name + "]")

        var wReturn_ret = false
        var wReturn_Handle = 0L

        try{
            // Every early return below gives back false with handle 0, so callers can't tell the
            // failure reason from the result alone.
            if(m_parentView == null || !m_isInit){
                Log.e(wLogHeader, "Viewが準備されていません")
                Log.d(wLogHeader, "end [" + wReturn_ret + "] handleID[" + wReturn_Handle + "]")
                return Pair(wReturn_ret, wReturn_Handle)
            }

            // 再描画対象のCanvasItemを取得する
            var canvasItem: CanvasItemInterface? = null
            if(handleID != null) {
                // When a handleID is given, it must match an existing item; an unknown ID fails
                // and no new item is created for it.
                canvasItem = getImutableCanvasItemList().firstOrNull{it.handleID == handleID}
                if(canvasItem == null){
                    Log.e(wLogHeader, "対象のhandleID[" + handleID + "] が見つかりません")
                    Log.d(wLogHeader, "end [" + wReturn_ret + "] handleID[" + wReturn_Handle + "]")
                    return Pair(wReturn_ret, wReturn_Handle)
                }
            }

            // オプション情報を取得する
            val wDrawingOptions = getDrawingOptions(options, canvasItem)

            // 描画対象Layerを取得
            val wCanvasLayer = getTargetLayer(wDrawingOptions.layerName)
            if(wCanvasLayer == null){
                Log.e(wLogHeader, "レイヤ[" + wDrawingOptions.layerName + "]が存在しません")
                Log.d(wLogHeader, "end [" + wReturn_ret + "] handleID[" + wReturn_Handle + "]")
                return Pair(wReturn_ret, wReturn_Handle)
            }

            // Paint生成
            val wLineWidth = normalizeValue(style["lineWidth"] as Float)
            val wLineDash = normalizeDash(style["lineDash"] as Map<String, Any>?)
            // Round caps are used when lineCap is missing or not recognised.
            val wLineCap = checkLineCap(style["lineCap"] as String?, Paint.Cap.ROUND)
            var (wPaint_ret, wPaint) = createPaint(wLineWidth, style["lineColor"] as Map<String, Any?>?, wLineDash, lineCap = wLineCap, layer = wCanvasLayer)
            if(!wPaint_ret){
                Log.e(wLogHeader, "Paintの生成に失敗しました")
                Log.d(wLogHeader, "end [" + wReturn_ret + "] handleID[" + wReturn_Handle + "]")
                return Pair(wReturn_ret, wReturn_Handle)
            }

            // 描画座標情報を生成
            var wStartPoint = HandwritePoint(normalizeValue(from["x"] as Float), normalizeValue(from["y"] as Float))
            // The two points are built in from→to order and passed as one two-element list;
            // reordering them reverses the line direction, which matters for dash phase and the
            // control-point curve.
            var wEndPoint = HandwritePoint(normalizeValue(to["x"] as Float), normalizeValue(to["y"] as Float))
            val wLinePoints = listOf(wStartPoint, wEndPoint)

            // 制御点情報を生成
            var wControlPoint: HandwritePoint? = null
            // The control point is set only when options carries a controlPoint map holding both x
            // and y; if either is missing or null, the line is drawn straight.
            if(options != null) {
                val wControlPointMap = options["controlPoint"] as Map<String, Any>?
                if (wControlPointMap != null) {
                    val wControlPointX = wControlPointMap["x"] as Float?
                    if (wControlPointX != null) {
                        val wControlPointY = wControlPointMap["y"] as Float?
                        if (wControlPointY != null) {
                            wControlPoint = HandwritePoint(normalizeValue(wControlPointX), normalizeValue(wControlPointY))
                        }
                    }
                }
            }

            var wNewCanvasItem: CanvasItemInterface? = null
            if(handleID != null) {
                if(canvasItem != null) {
                    wReturn_Handle = handleID
                    val wItemHandleID = canvasItem.handleID
                    // A layer change cannot be applied in place, because the item is tied to the
                    // layer it was created on, so a move always recreates the item.
                    var isChangeLayer = (wCanvasLayer != canvasItem.parentLayer)
                    if((canvasItem.type == HandwriteType.Line) && (!isChangeLayer)) {
                        // 直接CanvasItemを変更する
                        (canvasItem as CanvasItemLine).update(wDrawingOptions, wPaint, wLinePoints, wLineWidth, wLineDash, style["lineColor"] as Map<String, Any>, wLineCap, wControlPoint)

                    } else {
                        // CanvasItemを一旦削除し、新しく生成しなおす
                        canvasItem.viewClear()

                        // 旧CanvasItemを削除
                        removeCanvasItem(canvasItem)

                        // 新しく生成する
                        wNewCanvasItem = CanvasItemLine(wCanvasLayer, wItemHandleID, wDrawingOptions, wPaint, wLinePoints, wLineWidth, wLineDash, style["lineColor"] as Map<String, Any>, wLineCap, wControlPoint)

                        // CanvasItem追加
                        addCanvasItem(wNewCanvasItem, wCanvasLayer)
                    }

                    // 再描画
                    if(!rewriteLayer(canvasItem, wNewCanvasItem)){
                        Log.e(wLogHeader, "再描画に失敗しました")
                        Log.d(wLogHeader, "end [" + wReturn_ret + "] handleID[" + wReturn_Handle + "]")
                        return Pair(wReturn_ret, wReturn_Handle)
                    }
                } else {
                    Log.d(wLogHeader, "end [" + wReturn_ret + "] handleID[" + wReturn_Handle + "]")
                    return Pair(wReturn_ret, wReturn_Handle)
                }
            } else {
                // A handle is taken from the counter only for new items; updates keep their
                // handle, so numbers increase and are never reused while this instance lives.
                wReturn_Handle = getHandleID()

                // 新しく生成する
                wNewCanvasItem = CanvasItemLine(wCanvasLayer, wReturn_Handle, wDrawingOptions, wPaint, wLinePoints, wLineWidth, wLineDash, style["lineColor"] as Map<String, Any>, wLineCap, wControlPoint)

                // CanvasItem追加
                addCanvasItem(wNewCanvasItem, wCanvasLayer)

                // 再描画
                wCanvasLayer.update()
            }

            wReturn_ret = true

        } catch (e: Exception){
            Log.e(wLogHeader, "Exception : $e")
        } catch (e: Throwable){
            Log.d(wLogHeader, "end [" + wReturn_ret + "] handleID[" + wReturn_Handle + "]")
            throw e
        }

        Log.d(wLogHeader, "end [" + wReturn_ret + "] handleID[" + wReturn_Handle + "]")
        return Pair(wReturn_ret, wReturn_Handle)
    }

    /**
     * Updates only the fields whose argument is non-null. If both start and isEndTimeLimit are
     * null it returns true without touching any Seekbar item. The end value is stored only when
     * isEndTimeLimit is true, so an end passed alone is ignored.
     */
    fun syncTimeRange(start: Double?, end: Double?, isEndTimeLimit: Boolean?): Boolean {
        val logHeader = Common_Utils.createLogHeader(s_ClassName, "syncTimeRange")
        Log.d(logHeader, "start - [${Thread.currentThread().name}]")
        try {
            var update: Boolean = false
            start?.let {
                update = true
                m_timeRange_Start = start
            }
            isEndTimeLimit?.let {
                update = true
                m_timeRange_IsEndTimeLimit = isEndTimeLimit

                if (isEndTimeLimit) {
                    end?.let {
                        m_timeRange_End = end
                    }
                }
            } ?: run {
                if (update == false) {
                    Log.d(logHeader, "end [true]")
                    return true
                }
            }

            // Only Seekbar items show the time range, so only their layers are redrawn. With none
            // present nothing is redrawn and the call still returns true.
            val timerShapeList = getImutableCanvasItemList().filter {
                it -> it.type == HandwriteType.Seekbar
            }

            if (timerShapeList.isNotEmpty()) {
                rewriteLayer(*timerShapeList.toTypedArray())
            }

        } catch (e: Exception) {
            Log.e(logHeader, "Exception : " + e)
            Log.d(logHeader, "end [false]")
            return false
        } finally {
        }
        Log.d(logHeader, "end [true]")
        return true
    }

    /** 描画クリア */
    fun clearShape(handleID: Long): Pair<Boolean, Long> {
        val logHeader = Common_Utils.createLogHeader(s_ClassName, "clearShape")
        Log.d(logHeader, "start - [${Thread.currentThread().name}] handleID[${handleID}]")
        try {
            if (null !== m_parentView && m_isInit) {
                val target = getImutableCanvasItemList().find {
                    it -> it.handleID == handleID
                }

                target?.let {
                    val ret = target.viewClear()

                    if (false == ret) {
                        Log.e(logHeader, "表示クリアに失敗しました")
                        Log.d(logHeader, "end [false] handleID[${handleID}]")
                        return Pair(false, handleID)
                    }

                    // The item is removed from the list only after viewClear succeeds, so a failed
                    // clear leaves it findable by handleID.
                    removeCanvasItem(target)

                    // Items outside the main canvas are not redrawn here; their clear is already
                    // done by viewClear.
                    if (target.isMainCanvas) {
                        if (false == rewriteLayer(target)) {
                            Log.e(logHeader, "再描画に失敗しました")
                            Log.d(logHeader, "end [false] handleID[${handleID}]")
                            return Pair(false, handleID)
                        }
                    }

                    // Runs after removal, so the layer's check no longer counts the cleared item.
                    target.parentLayer.checkAnimationTimerOff()

                    Log.d(logHeader, "end [true] handleID[${handleID}]")
                    return Pair(true, handleID)

                } ?: let {
                    // 対象アイテム無し
                    Log.e(logHeader, "対象のhandleID[${handleID}] が見つかりません")
                    Log.d(logHeader, "end [false] handleID[${handleID}]")
                    return Pair(false, handleID)
                }

            } else {
                Log.e(logHeader, "Viewが準備されていません")
                Log.d(logHeader, "end [false] handleID[${handleID}]")
                return Pair(false, handleID)
            }

        } catch (e: Exception) {
            Log.e(logHeader, "Exception : " + e)
            Log.d(logHeader, "end [false] handleID[${handleID}]")
            return Pair(false, handleID)
        } finally {
        }
    }

    /** 描画クリアALL */
    fun clearAllShape(): Deferred<Boolean> = CoroutineScope(Dispatchers.Main).async {
        val logHeader = Common_Utils.createLogHeader(s_ClassName, "clearAllShape")
        Log.d(logHeader, "start - [${Thread.currentThread().name}]")
        try {
            if (null !== m_parentView && m_isInit) {
                val list = getImutableCanvasItemList()
                // Stops at the first item that fails to clear. Items cleared before it stay
                // cleared, but no item is removed from the list, so a retry clears them again.
                for (shape in list) {
                    val ret = shape.viewClear()

                    if (false == ret) {
                        Log.e(logHeader, "表示クリアに失敗しました")
                        Log.d(logHeader, "end [false]")
                        return@async false
                    }
                }

                // The list is emptied only after every item cleared, and before the redraw, so
                // layers redraw with no items.
                removeAllCanvasItem()
                if (false == rewriteAllLayer()) {
                    Log.e(logHeader, "再描画に失敗しました")
                    Log.d(logHeader, "end [false]")
                    return@async false
                }
                // Requires m_layerList to have been assigned; while it is uninitialized this
                // throws, and the catch turns that into false.
                m_layerList.forEach {
                    it.animationTimerStop()
                }
            } else {
                Log.e(logHeader, "Viewが準備されていません")
                Log.d(logHeader, "end [false]")
                return@async false
            }

        } catch (e: Exception) {
            Log.e(logHeader, "Exception : " + e)
            Log.d(logHeader, "end [false]")
            return@async false
        } finally {
        }

        Log.d(logHeader, "end [true]")
        return@async true
    }

    /** 描画クリアALL */
    fun clearAllShapeSync(): Boolean {
        val logHeader = Common_Utils.createLogHeader(s_ClassName, "clearAllShape")
        Log.d(logHeader, "start - [${Thread.currentThread().name}]")
        try {
            if (null !== m_parentView && m_isInit) {
                val list = getImutableCanvasItemList()
                for (shape in list) {
                    val ret = shape.viewClear()

                    if (false == ret) {
                        Log.e(logHeader, "表示クリアに失敗しました")
                        Log.d(logHeader, "end [false]")
                        return false
                    }
                }

                removeAllCanvasItem()
                if (false == rewriteAllLayer()) {
                    Log.e(logHeader, "再描画に失敗しました")
                    Log.d(logHeader, "end [false]")
                    return false
                }
                m_layerList.forEach {
                    it.animationTimerStop()
                }
            } else {
                Log.e(logHeader, "Viewが準備されていません")
                Log.d(logHeader, "end [false]")
                return false
            }

        } catch (e: Exception) {
            Log.e(logHeader, "Exception : " + e)
            Log.d(logHeader, "end [false]")
            return false
        } finally {
        }

        Log.d(logHeader, "end [true]")
        return true
    }

    /** get center position */
    private fun getCenterPos(points: List<HandwritePoint>): HandwritePoint {
        var center = HandwritePoint(x = 0.0f, y = 0.0f)

        if (points.size > 0) {
            for (item in points) {
                center.x += item.x
                center.y += item.y
            }

            center.x /= points.size
            center.y /= points.size
        }

        return center
    }

    /** get center position with size */
    private fun getCenterPos_withSize(origin: HandwritePoint, size: HandwriteSize): HandwritePoint {
        // Center of the rectangle whose top-left is origin. Example: origin (10,20) with size 4x6
        // gives (12,23).
        return HandwritePoint(x = origin.x + (size.width / 2), y = origin.y + (size.height / 2))
    }

    /** Dash拡大縮小 */
    fun dashScaling(dash: Map<String, Any?>, scale: Float): MutableMap<String, Any> {
        var ret: MutableMap<String, Any> = mutableMapOf()

        if (null !== dash["pattern"]) {
            var mlist = (dash["pattern"] as List<Float>).toMutableList()

            // An empty pattern stays empty, because lastIndex is -1.
            if (0 <= mlist.lastIndex) {
                for (index in 0..mlist.lastIndex) {
                    mlist[index] *= scale
                }
            }

            ret["pattern"] = mlist.toList()
        }

        if (null !== dash["phase"]) {
            val phase = (dash["phase"] as Float) * scale

            ret["phase"] = phase
        }

        return ret
    }

    /** スケール変更 */
    fun scaleShape(handleID: Long, scale: Float): Pair<Boolean, Long> {
        val logHeader = Common_Utils.createLogHeader(s_ClassName, "scaleShape")
        Log.d(logHeader, "start - [${Thread.currentThread().name}] handleID[${handleID}]")
        try {
            if (null !== m_parentView && m_isInit) {
                val target = getImutableCanvasItemList().find {
                    it -> it.handleID == handleID
                }

                target?.let {
                    // On scaling failure the item keeps whatever state scaling left, and no redraw
                    // is done.
                    val ret = target.scaling(scale)

                    if (false == ret) {
                        Log.e(logHeader, "スケール変更に失敗しました")
                        Log.d(logHeader, "end [false] handleID[${handleID}]")
                        return Pair(false, handleID)
                    }

                    if (target.isMainCanvas) {
                        if (false == rewriteLayer(target)) {
                            Log.e(logHeader, "再描画に失敗しました")
                            Log.d(logHeader, "end [false] handleID[${handleID}]")
                            return Pair(false, handleID)
                        }
                    }

                    Log.d(logHeader, "end [true] handleID[${handleID}]")
                    return Pair(true, handleID)

                } ?: let {
                    // 対象アイテム無し
                    Log.e(logHeader, "対象のhandleID[${handleID}] が見つかりません")
                    Log.d(logHeader, "end [false] handleID[${handleID}]")
                    return Pair(false, handleID)
                }

            } else {
                Log.e(logHeader, "Viewが準備されていません")
                Log.d(logHeader, "end [false] handleID[${handleID}]")
                return Pair(false, handleID)
            }


        } catch (e: Exception) {
            Log.e(logHeader, "Exception : " + e)
            Log.d(logHeader, "end [false] handleID[${handleID}]")
            return Pair(false, handleID)
        } finally {
        }
    }

    /** 移動 */
    fun moveShape(handleID: Long, to: Map<String, Any>): Pair<Boolean, Long> {
        val logHeader = Common_Utils.createLogHeader(s_ClassName, "moveShape")
        Log.d(logHeader, "start - [${Thread.currentThread().name}] handleID[${handleID}]")
        try {
            if (null !== m_parentView && m_isInit) {
                val target = getImutableCanvasItemList().find {
                    it -> it.handleID == handleID
                }

                target?.let {
                    // "x" and "y" must be boxed Floats. A missing key or any other number type
                    // throws, and the catch returns false.
                    val msgX = to["x"] as Float
                    val msgY = to["y"] as Float

                    // 正規化
                    val msgXNorm: Float = normalizeValue(msgX)
                    val msgYNorm: Float = normalizeValue(msgY)

                    // The target receives the normalized coordinates, not the raw values from the
                    // message.
                    val ret = target.move(mapOf("x" to msgXNorm, "y" to msgYNorm))

                    if (false == ret) {
                        Log.e(logHeader, "移動操作に失敗しました")
                        Log.d(logHeader, "end [false] handleID[${handleID}]")
                        return Pair(false, handleID)
                    }

                    if (target.isMainCanvas) {
                        if (false == rewriteLayer(target)) {
                            Log.e(logHeader, "再描画に失敗しました")
                            Log.d(logHeader, "end [false] handleID[${handleID}]")
                            return Pair(false, handleID)
                        }
                    }

                    Log.d(logHeader, "end [true] handleID[${handleID}]")
                    return Pair(true, handleID)

                } ?: let {
                    // 対象アイテム無し
                    Log.e(logHeader, "対象のhandleID[${handleID}] が見つかりません")
                    Log.d(logHeader, "end [false] handleID[${handleID}]")
                    return Pair(false, handleID)
                }

            } else {
                Log.e(logHeader, "Viewが準備されていません")
                Log.d(logHeader, "end [false] handleID[${handleID}]")
                return Pair(false, handleID)
            }


        } catch (e: Exception) {
            Log.e(logHeader, "Exception : " + e)
            Log.d(logHeader, "end [false] handleID[${handleID}]")
            return Pair(false, handleID)
        } finally {
        }
    }

    /** 二次元ベクトル回転 */
    private fun rotateVec(vec: HandwritePoint, angle: Float): HandwritePoint {
        // Converts degrees to radians and rotates counter-clockwise in standard axes; with screen
        // y pointing down this appears clockwise. Example: (1,0) at 90 degrees gives about (0,1).
        val angle_rad: Double = angle * Math.PI / 180.0
        val sin: Double = Math.sin(angle_rad)
        val cos: Double = Math.cos(angle_rad)

        val f1 = (vec.x * cos - vec.y * sin).toFloat()
        val f2 = (vec.y * cos + vec.x * sin).toFloat()

        return HandwritePoint(x = f1, y = f2)
    }

    /** 移動処理のベクトル計算 */
    private fun moveVec(movePos: HandwritePoint, origin: HandwritePoint, size: HandwriteSize, rotationAngle: Float): HandwritePoint {
        /**　矩形中心取得 */
        val rectCenter = PointF(origin.x + (size.width / 2), origin.y + (size.height / 2))

        /**　中心からの差分ベクトル取得 */
        val diffVecOrg = HandwritePoint(x = origin.x - rectCenter.x, y = origin.y - rectCenter.y)

        /**　回転後の座標へのベクトル取得 */
        val rotatePoint = rotateVec(diffVecOrg, rotationAngle)

        /**　差分ベクトル取得（中心からの相対座標） */
        val diffVecMove = PointF(rotatePoint.x - diffVecOrg.x,
                rotatePoint.y - diffVecOrg.y)

        /**　移動量ベクトル取得 */
        val moveVecOrg = PointF(movePos.x - origin.x, movePos.y - origin.y)

        /**　差分ベクトルを除去 */
        val correctFinPos = PointF(moveVecOrg.x - diffVecMove.x,
                moveVecOrg.y - diffVecMove.y)

        /**　移動後の座標 */
        val finPos = HandwritePoint(x = origin.x + correctFinPos.x, y = origin.y + correctFinPos.y)

        return finPos
    }

    enum class LayerType{
        reactive,
        fixed
    }

    enum class HandwriteType(val japanese : String){
        Line("線描画"),
        Rect("矩形描画"),
        Arc("円弧描画"),
        Oval("楕円描画"),
        Polygon("多角形描画"),
        PolygonalLine("折れ線描画"),
        Image("画像描画"),
        Base64Image("Base64画像描画"),
        Text("テキスト描画"),
        TextBox("テキストボックス描画"),
        Seekbar("シークバー描画")
    }

    data class HandwritePoint(var x: Float, var y: Float)

    private fun normalizeDash(dash: Map<String, Any>?): Map<String, Any>?{
        if (dash == null) return null
        return dash
    }

    private fun normalizeValue(value : Float): Float{
        return value
    }

    public fun rotateShape(handleID: Long, rotationAngle: Float): Pair<Boolean, Long>{

        val sb = Common_Utils.createLogHeader(s_ClassName, "rotateShape")
        Log.d(sb, "start - [${Thread.currentThread().name}] handleID[${handleID}]")
        var isSuccess = false
        try{
            // Every operation is refused until a parent view is set and initialisation has
            // completed. In that case the call returns failure along with the handle that was
            // passed in.
            if ((m_parentView == null || m_isInit == false)) {
                Log.e(sb, "Viewが準備されていません")
                return Pair(false, handleID)
            }

            val targetItem = getImutableCanvasItemList().firstOrNull{ it.handleID == handleID }
            if(targetItem == null){
                Log.e(sb, "対象のhandleID[${handleID}] が見つかりません")
                return Pair(false, handleID)
            }
            if(targetItem.rotate(rotationAngle) == false){
                Log.e(sb, "回転操作に失敗しました")
                return Pair(false, handleID)
            }
            // Only main-canvas items trigger a layer redraw after rotation. For other items the
            // rotation is stored, and the call still reports success.
            if(targetItem.isMainCanvas){
                if(rewriteLayer(targetItem) == false){
                    Log.e(sb, "再描画に失敗しました")
                    return Pair(false, handleID)
                }
            }
            isSuccess = true
        }catch(e : Exception){
            Log.e(sb, "Exception : $e")
        }finally {
            Log.d(sb, "end [$isSuccess] handleID[${handleID}]")
        }
        return Pair(isSuccess, handleID)
    }

    public fun setZPosition(handleID: Long, zPotison: Int): Pair<Boolean, Long>{

        val sb = Common_Utils.createLogHeader(s_ClassName, "setZPosition")
        Log.d(sb, "start - [${Thread.currentThread().name}] handleID[${handleID}]")
        var isSuccess = false
        try{
            if ((m_parentView == null || m_isInit== false)) {
                Log.e(sb, "Viewが準備されていません")
                return Pair(false, handleID)
            }

            val targetItem = getImutableCanvasItemList().firstOrNull{ it.handleID == handleID }
            if(targetItem == null){
                Log.e(sb, "対象のhandleID[${handleID}] が見つかりません")
                return Pair(false, handleID)
            }
            // Unlike rotateShape, a z-position change always redraws the item's layer, whatever
            // the value of isMainCanvas.
            targetItem.zPostion = zPotison
            if(rewriteLayer(targetItem) == false){
                Log.e(sb, "再描画に失敗しました")
                return Pair(false, handleID)
            }
            isSuccess = true
        }catch(e : Exception){
            Log.e(sb, "Exception : $e")
        }finally {
            Log.d(sb, "end [$isSuccess] handleID[${handleID}]")
        }
        return Pair(isSuccess, handleID)
    }


    /**
     * Returns the first layer with a matching name, or null if none matches. Duplicate names
     * therefore hide every later layer with that name.
     */
    public fun getLayer(name: String) : CanvasLayer?{
        for(item in m_layerList){
            if(item.name == name){ return item}
        }
        return null
    }
    public fun getAllLayer(targetView: ViewController.CustomRelativeLayout) : MutableList<CanvasLayer>{
        val ref = mutableListOf<CanvasLayer>()
        for(item in m_layerList){
            if(item.parentView == targetView){
                ref.add(item)
            }
        }
        // Sorts by LayerType in enum declaration order, so reactive layers come before fixed ones.
        // sortBy is stable, so layers of the same type keep the order in which they were added.
        ref.sortBy { it.layerType }
        return ref
    }

    private fun rewriteAllLayer():Boolean{
        val sb = Common_Utils.createLogHeader(s_ClassName, "rewriteAllLayer")
        Log.d(sb, "start - [${Thread.currentThread().name}]")
        var isSuccess = false
        try{
            if ((m_parentView == null || m_isInit == false)) {
                Log.e(sb, "Viewが準備されていません")
            }else{
                for (item in m_layerList) {
                    if (item.rewrite(RewriteType.All) == false) {
                        Log.e(sb, "再描画に失敗しました")
                        // Stops at the first layer that fails to redraw. Layers after it are not
                        // redrawn.
                        return false
                    }
                }
                isSuccess = true
            }
        }catch(e : Exception){
            Log.e(sb, "Exception : $e")
        }finally {
            Log.d(sb, "end [$isSuccess]")
        }
        return isSuccess
    }

    public fun hideAllLayer(): Boolean{
        val sb = Common_Utils.createLogHeader(s_ClassName, "hideAllLayer")
        Log.d(sb, "start - [${Thread.currentThread().name}]")
        var isSuccess = false
        try{
            if ((m_parentView == null || m_isInit == false)) {
                Log.e(sb, "Viewが準備されていません")
            }else{
                for (item in m_layerList) {
                    item.layout.visibility = View.INVISIBLE
                }
                isSuccess = true
            }
        }catch(e : Exception){
            Log.e(sb, "Exception : $e")
        }finally {
            Log.d(sb, "end [$isSuccess]")
        }
        return isSuccess
    }

    public fun showAllLayer(): Boolean{
        val sb = Common_Utils.createLogHeader(s_ClassName, "showAllLayer")
        Log.d(sb, "start - [${Thread.currentThread().name}]")
        var isSuccess = false
        try{
            if ((m_parentView == null || m_isInit == false)) {
                Log.e(sb, "Viewが準備されていません")
            }else{
                for (item in m_layerList) {
                    item.layout.visibility = View.VISIBLE
                }
                isSuccess = true
            }
        }catch(e : Exception){
            Log.e(sb, "Exception : $e")
        }finally {
            Log.d(sb, "end [$isSuccess]")
        }
        return isSuccess
    }

    public fun canvasItemHitCheck(bmp: Bitmap, bmpPos: PointF, bmpSize: SizeF, margin: Float): Boolean{
        var ref = false
        // Records a hit only when the pixel's alpha is above zero, so fully transparent pixels
        // never count as a hit. The flag only ever goes from false to true, and every caller stops
        // scanning once it is set.
        fun checkHit(bitmap: Bitmap, x: Int, y: Int){
            if(Color.alpha(bitmap.getPixel(x, y)) > 0){
                ref = true
            }
        }
        // 本座標の確認
        if(bmpPos.x.toInt() >= 0 &&  bmpPos.x.toInt() < bmpSize.width.toInt()) {
            if (bmpPos.y.toInt() >= 0 && bmpPos.y.toInt() < bmpSize.height.toInt()) {
                checkHit(bmp, bmpPos.x.toInt(), bmpPos.y.toInt())
            }
        }
        // マージン付きの確認
        if(ref == false && margin >= 0.1){
            var minX = (bmpPos.x - margin).toInt()
            var maxX = (bmpPos.x + margin).toInt()
            var minY = (bmpPos.y - margin).toInt()
            var maxY = (bmpPos.y + margin).toInt()

            if(minX < 0) minX = 0
            if(maxX >= bmpSize.width.toInt()) maxX = bmpSize.width.toInt() - 1
            if(minY < 0) minY = 0
            if(maxY >= bmpSize.height.toInt()) maxY = bmpSize.height.toInt() - 1

            // 枠確認
            for(iNo in minX..maxX){
                checkHit(bmp, iNo, minY)
                checkHit(bmp, iNo, maxY)
                if(ref == true){ break }
            }
            if(ref == false){
                for(iNo in (minY + 1)..(maxY-1)){
                    checkHit(bmp, minX, iNo)
                    checkHit(bmp, maxX, iNo)
                    if(ref == true){ break }
                }
            }
            // 面の確認
            if(ref == false){
                // Samples the inside of the box every third pixel, starting two pixels in from
                // each edge. For the box 2..8 that means x and y of 4 and 7. A box narrower than
                // five pixels gives an empty range, so no interior pixel is sampled.
                for(iW in (minX+2)..(maxX-2) step 3){
                    for(iH in (minY+2)..(maxY-2) step 3) {
                        checkHit(bmp, iW, iH)
                        if(ref == true){ break }
                    }
                    if(ref == true){ break }
                }
            }
        }
        return ref
    }

    public fun drawingHitCheck(
        touchX: Float,
        touchY: Float,
        touchFollowX: Float,
        touchFollowY: Float,
        touchActionType: VideoPlayer_Content.TouchActionType,
        parentView: ViewController.CustomRelativeLayout
    ) : Pair<Boolean, ContainsResult?> {
        val sb = Common_Utils.createLogHeader(s_ClassName, "drawingHitCheck")
        Log.d(sb, "start - [${Thread.currentThread().name}]")
        val seekbarList = getImutableCanvasItemList().filter { it.type == HandwriteType.Seekbar }
        try{
            if ((m_parentView == null || m_isInit == false)) {
                Log.e(sb, "Viewが準備されていません")
            }else{
                // シークバー確認
                seekbarList.forEach {
                    if((it as CanvasItemSeekbar).parentLayer.parentView == parentView) {
                        it.touchAction(touchX, touchY, touchActionType)
                    }
                }
                // Layers and items are walked from last to first, so the entry added latest wins
                // when shapes overlap. The first hit ends the search and returns that item's
                // result.
                for(index in m_layerList.size - 1 downTo  0){
                    if(m_layerList[index].parentView != parentView){ continue }
                    if(m_layerList[index].hiddenCheck()){ continue }

                    val nowItemList = m_layerList[index].getImutableCanvasItemList()
                    // Fixed layers test the raw touch point, while other layers test the follow
                    // point. This keeps reactive layers hit-tested in the same coordinates they
                    // are drawn in.
                    val touchPint = if(m_layerList[index].layerType == LayerType.fixed){ PointF(touchX, touchY) }else{ PointF(touchFollowX, touchFollowY) }
                    for(index2 in nowItemList.size - 1 downTo 0){
                        val (isHit, result) = nowItemList[index2].contains(touchPint.x, touchPint.y, touchActionType)
                        if(isHit == true){ return Pair(true, result) }
                    }
                }
            }
        }catch(e : Exception){
            Log.e(sb, "Exception : $e")
        }finally {
            // Runs in finally, so the fadeout and seekbar animation timers are reset on every
            // touch, including on a hit, on an exception, or when the view is not ready. The end
            // log always prints false, even when a hit was returned.
            resetFadeoutTimer()
            Log.d(sb, "end [false]")
        }
        return Pair(false, null)
    }

    public fun resetFadeoutTimer(){
        m_layerList.forEach {
            it.resetFadeoutTimer()
        }
        getImutableCanvasItemList().filter { it.type == HandwriteType.Seekbar }.forEach {
            (it as CanvasItemSeekbar).resetAnimationTimer()
        }
    }

    public fun updateTouchEvent(handleID: Long, apiCallbackInterface: ApiCallbackInterface){
        // An unknown handle is ignored without any error.
        getImutableCanvasItemList().firstOrNull{ it.handleID == handleID }?.updateTouchEvent(apiCallbackInterface)
    }

    public fun updateTextChangeEvent(handleID: Long, apiCallbackInterface: ApiCallbackInterface){
        getImutableCanvasItemList().firstOrNull{ it.handleID == handleID }?.let {
            // A handle that does not belong to a TextBox is ignored without any error.
            if(it.type == HandwriteType.TextBox){
                (it as CanvasItemTextBox).updateTextChangeEvent(apiCallbackInterface)
            }
        }
    }

    public fun setVideoPlayer(videoplayer : VideoPlayer){
        m_parentVideoPlayer = videoplayer
    }

    // Information returned upon interaction grasp
    data class ContainsResult(
        val reactivePoint: PointF,
        val type: String,
        val layerName: String,
        val handleID: Long,
        val touchEvent: ApiCallbackInterface?,
        val gestureEventPropagation: Boolean
    )

    data class HandwriteSize(
            var width: Float,
            var height: Float
    )


    /**
     * Reset comes before any build, Make means a build is pending, and Done means the hit-test
     * data fits the current geometry.
     */

    enum class PointResetState{
        Reset,
        Make,
        Done
    }


    // Base type for graspable canvas items; subclasses override the operations
    open class CanvasItemInterface(_type : HandwriteType,_parentLayer : CanvasLayer,_handleID : Long, _isMainCanvas : Boolean ,_touchEvent : ApiCallbackInterface?, _drawingOptions : DrawingOptionInfo) {
        val type = _type
        var handleID = _handleID
        /**
         * These three fields start as copies of the drawing options and are kept in step only
         * through updateDrawingOption.
         */
        var zPostion = _drawingOptions.zPosition
        var touchMargin = _drawingOptions.touchMargin
        var gestureEventPropagation = _drawingOptions.gestureEventPropagation
        var isMainCanvas = _isMainCanvas
        var parentLayer = _parentLayer
        var touchEvent = _touchEvent

        /**
         * Base operations do nothing and report success, so callers treat an unsupported operation
         * on a plain item as handled.
         */
        open fun move(to : Map<String,Any>) : Boolean{
            return true
        }

        open fun rotate(angle : Float) : Boolean{
            return true
        }

        open fun scaling(scale : Float) : Boolean{
            return true
        }

        open fun viewSet() : Boolean{
            return true
        }

        open fun viewClear() : Boolean{
            return true
        }

        open fun print(canvas : Canvas) : Boolean{
            return true
        }

        /**
         * Passing null clears the stored callback.
         */
        open fun updateTouchEvent(_touchEvent : ApiCallbackInterface?){
            touchEvent = _touchEvent
        }

        /**
         * Default reports no hit and no result, so an item that does not override this never
         * captures a touch.
         */
        open fun contains(x: Float, y: Float,touchActionType : VideoPlayer_Content.TouchActionType) : Pair<Boolean, ContainsResult?>{
            return Pair(false, null)
        }


        /**
         * Only the z position, touch margin and propagation flag are refreshed; the layer name in
         * the options is not stored on the item.
         */
        fun updateDrawingOption(drawingOptions : DrawingOptionInfo){
            zPostion = drawingOptions.zPosition
            touchMargin = drawingOptions.touchMargin
            gestureEventPropagation  = drawingOptions.gestureEventPropagation
        }
    }

    inner class CanvasItemLine(
        _parentLayer: CanvasLayer,
        _handleID: Long,
        _drawingOptions: DrawingOptionInfo,
        _paint : Paint,
        _listPoint: List<HandwritePoint>,
        _width: Float,
        _dash: Map<String,Any>?,
        _color: Map<String,Any>,
        _lineCap : Paint.Cap,
        _controlPoint: HandwritePoint? = null
    ) : CanvasItemInterface(HandwriteType.Line, _parentLayer, _handleID, true, null, _drawingOptions){

        // 全体構成点が格納された座標データ
        lateinit var path : Path

        var hc_bitmap : Bitmap? = null

        var hc_startPoint = PointF(0f,0f)


        private val className = CanvasItemLine::class.java.name

        var paint = _paint
        var listPoint = _listPoint
        var width = _width
        var dash = _dash
        var color = _color
        var lineCap = _lineCap
        var controlPoint = _controlPoint
        var pointResetState = PointResetState.Reset
        var offset = PointF(0f,0f)
        var bmpSize = SizeF(0f,0f)
        var startShift = PointF(0f,0f)

        init {
            remakeContainsParam()
        }

        override fun print(canvas: Canvas): Boolean {
            var result = false

            try {

                // The on-screen path is rebuilt on every print from scaled layer coordinates. It
                // replaces the bitmap-space path that remakeContainsParam stored in the same
                // property.
                val path = Path()

                // Only the first two points are used, and fewer than two points throws here. The
                // exception is logged and print returns false.
                path.moveTo(
                    parentLayer.scalingValueX(listPoint[0].x),
                    parentLayer.scalingValueY(listPoint[0].y)
                )
                if (controlPoint != null){
                    path.quadTo(
                        parentLayer.scalingValueX(controlPoint!!.x),
                        parentLayer.scalingValueY(controlPoint!!.y),
                        parentLayer.scalingValueX(listPoint[1].x),
                        parentLayer.scalingValueY(listPoint[1].y)
                    )
                }else{
                    path.lineTo(
                        parentLayer.scalingValueX(listPoint[1].x),
                        parentLayer.scalingValueY(listPoint[1].y)
                    )
                }
                this.path = path

                canvas.drawPath(this.path, paint)

                result = true
            }
            catch (e : Exception){
                Log.e(Common_Utils.createLogHeader(className,"print[${Thread.currentThread().name}]"), "Exception : $e")
            }

            return result
        }

        override fun scaling(scale: Float): Boolean {
            val logHeader = Common_Utils.createLogHeader(className,"scaling")
            Log.d(logHeader,"start - [${Thread.currentThread().name}]")
            var result = false
            try{
                // スケーリング処理

                // 中心座標の取得
                val centerPos = getCenterPos(listPoint)

                // Points are scaled about the centre from getCenterPos, so the centre stays fixed.
                // Example: with centre x 10, scale 2 moves x 15 to 20.
                for (point in listPoint){
                    // 頂点座標を中心座標で拡大処理を行う
                    point.x = centerPos.x + (point.x - centerPos.x) * scale
                    point.y = centerPos.y + (point.y - centerPos.y) * scale
                }

                // 曲線の制御点の処理
                controlPoint?.let {
                    it.x = centerPos.x + (it.x - centerPos.x) * scale
                    it.y = centerPos.y + (it.y - centerPos.y) * scale
                }

                // dashの処理
                dash?.let{
                    // The dash pattern is scaled together with the width so the dashes keep their
                    // proportion to the stroke.
                    dash = dashScaling(it,scale)
                }

                width *= scale

                // paintの再構築
                val ret = createPaint(width,color,dash,null,lineCap,false,parentLayer)
                if (!ret.first){
                    Log.e(logHeader,"Paintの生成に失敗しました")
                    return false
                }
                paint = ret.second!!

                // 描画物の包含領域更新処理
                remakeContainsParam()

                result = true
            }catch (e : Exception){
                Log.e(logHeader,"Exception : $e")
                return false
            }finally {
                Log.d(logHeader,"end [$result]")
            }
            return result
        }

        override fun move(to: Map<String, Any>): Boolean {
            val logHeader = Common_Utils.createLogHeader(className,"move")
            Log.d(logHeader,"start - [${Thread.currentThread().name}]")
            var result = false
            try{


                // The move target is the new position of the first point. Every point and the
                // control point shift by the same delta, and the values must be Float or the cast
                // throws.
                val dx = to["x"] as Float - listPoint[0].x
                val dy = to["y"] as Float - listPoint[0].y
                val deltaPos = HandwritePoint(dx,dy)

                for (point in listPoint){
                    point.x += deltaPos.x
                    point.y += deltaPos.y
                }

                // 曲線の制御点の処理
                controlPoint?.let {
                    it.x += deltaPos.x
                    it.y += deltaPos.y
                }

                // 描画物の包含領域更新処理
                remakeContainsParam()

                result = true
            }catch (e : Exception){
                Log.e(logHeader,"Exception : $e")
                return false
            }finally {
                Log.d(logHeader,"end [$result]")
            }
            return result
        }

        override fun rotate(angle: Float): Boolean {
            val logHeader = Common_Utils.createLogHeader(className,"rotate")
            Log.d(logHeader,"start - [${Thread.currentThread().name}]")
            var result = false
            try{
                // 回転処理

                // 中心座標の取得
                val centerPos = getCenterPos(listPoint)

                for (point in listPoint){
                    // 頂点座標を中心座標で回転処理を行う
                    point.x -= centerPos.x
                    point.y -= centerPos.y
                    val rotatePoint = rotateVec(point,angle)
                    point.x = centerPos.x + rotatePoint.x
                    point.y = centerPos.y + rotatePoint.y
                }

                // 曲線の制御点の処理
                controlPoint?.let {
                    it.x -= centerPos.x
                    it.y -= centerPos.y
                    val rotatePoint = rotateVec(it,angle)
                    it.x = centerPos.x + rotatePoint.x
                    it.y = centerPos.y + rotatePoint.y
                }

                // 描画物の包含領域更新処理
                remakeContainsParam()

                result = true
            }catch (e : Exception){
                Log.e(logHeader,"Exception : $e")
                return false
            }finally {
                Log.d(logHeader,"end [$result]")
            }
            return result
        }

        /**
         * This must run after any change to the points, paint or control point, or contains()
         * keeps testing against the old shape.
         */
        fun remakeContainsParam(){
            pointResetState = PointResetState.Make
            // 当たり判定用のBitMapをメインスレッドで作り直す
            val scope = CoroutineScope(Dispatchers.Main)
            // The bitmap, path, offset and state are written later on the main thread, not before
            // this call returns. pointResetState is set to Make first so contains() ignores the
            // half-built state meanwhile.
            scope.async {
                // Touches come in scaled pixels without the layer's padding (as for the other items).
                val listPoint = listPoint.map { HandwritePoint(parentLayer.scalingValue(it.x), parentLayer.scalingValue(it.y)) }
                var x0 = listPoint[0].x
                var x1 = listPoint[1].x
                var y0 = listPoint[0].y
                var y1 = listPoint[1].y

                // BitMap生成処理
                if(x0 > x1){
                    // x座標を入れ替える
                    x0 = listPoint[1].x
                    x1 = listPoint[0].x
                }
                if(y0 > y1){
                    // y座標を入れ替える
                    y0 = listPoint[1].y
                    y1 = listPoint[0].y
                }

                // The two extra pixels pad the box by one pixel on each side, so a horizontal or
                // vertical line still gives a bitmap at least 2 pixels wide. Example: x from 10.4
                // to 30.9 gives width 20 + 2 = 22 and offset x 9.4.
                val width = (x1 - x0).toInt() + 2
                val height = (y1 - y0).toInt() + 2
                hc_bitmap = Bitmap.createBitmap(width,height, Bitmap.Config.ARGB_8888)
                offset = PointF(x0 - 1,y0 - 1)
                bmpSize = SizeF(width.toFloat() ,height.toFloat())

                // BitMap生成
                val canvas = Canvas(hc_bitmap!!)

                // BitMap用にpointを計算
                hc_startPoint = PointF(listPoint[0].x - offset.x, listPoint[0].y - offset.y)
                // The start point is rounded to the nearest whole pixel. The end point keeps the
                // same delta from it, so the line's length and direction match the item's
                // coordinates.
                startShift = PointF(kotlin.math.floor(hc_startPoint.x + 0.5f), kotlin.math.floor(hc_startPoint.y + 0.5f))

                path = Path()
                path.moveTo(startShift.x, startShift.y)
                if (controlPoint != null){
                    // The curve's control point is built from listPoint[0], not from controlPoint.
                    var cp = PointF(listPoint[0].x - offset.x,listPoint[0].y - offset.y)
                    cp = PointF(kotlin.math.floor(cp.x) + 0.5f, kotlin.math.floor(cp.y) + 0.5f)
                    path.quadTo(cp.x,cp.y,(listPoint[1].x - offset.x), (listPoint[1].y - offset.y))
                }else{
                    path.lineTo(startShift.x + (listPoint[1].x - listPoint[0].x), startShift.y + (listPoint[1].y - listPoint[0].y))
                }

                canvas.drawPath(path, paint)

                pointResetState = PointResetState.Done

            }
        }

        override fun contains(x: Float, y: Float,touchActionType: VideoPlayer_Content.TouchActionType): Pair<Boolean,ContainsResult?> {

            // Hit testing is refused until the coroutine started by remakeContainsParam has
            // rebuilt the bitmap, so a touch that arrives between a transform and the rebuild
            // always misses.
            if (pointResetState != PointResetState.Done) return Pair(false,null)

            val pos = PointF(x,y)
            val shiftPos = PointF(pos.x - offset.x, pos.y - offset.y)

            val scalingTouchMargin = parentLayer.scalingValue(touchMargin.toFloat())

            // The margin widens the bounds test, so a touch up to scalingTouchMargin outside the
            // bitmap still reaches the pixel check. Points further out are rejected without
            // reading the bitmap.
            if (shiftPos.x + scalingTouchMargin < 0 || shiftPos.y + scalingTouchMargin < 0 || (shiftPos.x - scalingTouchMargin).toInt() >= bmpSize.width.toInt() || (shiftPos.y - scalingTouchMargin).toInt() >= bmpSize.height.toInt()){
                return Pair(false,null)
            }

            hc_bitmap?.apply {
                if (canvasItemHitCheck(this, shiftPos, bmpSize, scalingTouchMargin)){

                    // The returned point is relative to hc_startPoint, which is in bitmap space,
                    // not to the line's first point in item space.
                    return Pair(true, ContainsResult(PointF(pos.x - hc_startPoint.x,pos.y - hc_startPoint.y),type.name, parentLayer.name, handleID,touchEvent,gestureEventPropagation))
                }
            }

            return Pair(false,null)
        }

        fun update(
        _drawingOptions: DrawingOptionInfo,
        _paint : Paint,
        _listPoint: List<HandwritePoint>,
        _width: Float,
        _dash: Map<String,Any>?,
        _color: Map<String,Any>,
        _lineCap : Paint.Cap,
        _controlPoint: HandwritePoint? = null) {
            // オプション群を更新する
            updateDrawingOption(_drawingOptions)
            paint = _paint
            // The new list is held as it is, and scaling, move and rotate later change its points
            // in place.
            listPoint = _listPoint
            width = _width
            dash = _dash
            color = _color
            lineCap = _lineCap
            controlPoint = _controlPoint
            remakeContainsParam()
        }
    }

    /**
     * レイヤー情報
     */
    inner class CanvasLayer (
        val name: String,
        _parentView: ViewController.CustomRelativeLayout,
        _isFollowDisplay: Boolean?,
        _isHidden: Boolean?,
        _zPosition: Int?,
        _isFadeout: Boolean?,
        _fadeoutAtFirst: Boolean?,
        _fadeoutTime: Double?,
        _fadeoutAnimationTime: Double?,
        _defaultAlpha: Float?,
        _isSeparation: Boolean?,
        _separationOrigin: Map<String, Any>?,
        _separationSize: Map<String, Any>?,
        _hiddenWhenFadeout: Boolean?,
        _handleID: Long
    ){
        private val className = CanvasLayer::class.java.name
        var parentView: ViewController.CustomRelativeLayout = _parentView
        var animationTimer: Timer? = null
        var fadeoutTimer:Timer? = null
        var isAnimateRun = false
        private var paddingX = 0.0f
        private var paddingY = 0.0f

        var layerType = LayerType.reactive
        var isHidden = false            //非表示
        var zPosition = 0               //Zオーダー
        var isFadeout = false           //フェードアウトするか
        var fadeoutAtFirst = true       //開始時フェードアウトするか
        var fadeoutTime = 3.0           //フェードアウト時間
        var fadeoutAnimationTime = 1.0  //フェードアウトアニメーション時間
        var defaultAlpha = 1.0f         //デフォルトのアルファ値
        var isSeparation = false        //分離するか
        var separationOrigin = mapOf<String, Any>("x" to 0.0, "y" to 0.0)   //分離の原点
        /**
         * The key is spelled "witdh" here, so lookups must use the same spelling unless an
         * overriding map replaces this one.
         */
        var separationSize = mapOf<String, Any>("witdh" to 0.0, "height" to 0.0)  //分離のサイズ
        var hiddenWhenFadeout = false   //フェードアウト時に非表示にするか

        var handleID:Long = _handleID
        var itemList = mutableListOf<CanvasItemInterface>()
        /**
         * The layout and image view are created with the outer activity, so a layer can only be
         * built inside a CanvasController.
         */
        val layout = RelativeLayout(m_activity)         //キャンバス
        val imageView = CustomImageView(m_activity)     //ビットマップ表示
        var subViewItems = mutableListOf<View>()        //キャンバスに紐づくViewリスト
        // A layer on the controller's own view counts as a main canvas layer; initLayer lists
        // those first.
        val m_isMainCanvas: Boolean
            get() = parentView === m_parentView

        init {
            // If this is null the layer stays reactive. Only an explicit false makes it fixed.
            _isFollowDisplay?.let { if(_isFollowDisplay) layerType = LayerType.reactive else layerType =  LayerType.fixed }
            _isHidden?.let { isHidden = _isHidden }
            // The Z order is clamped into the range from DRAWING_ZPOSITION_MIN to
            // DRAWING_ZPOSITION_MAX.
            _zPosition?.let {
                zPosition = _zPosition
                if(zPosition < VideoPlayer_Content.DRAWING_ZPOSITION_MIN)
                {zPosition = VideoPlayer_Content.DRAWING_ZPOSITION_MIN}
                if(zPosition > VideoPlayer_Content.DRAWING_ZPOSITION_MAX)
                {zPosition = VideoPlayer_Content.DRAWING_ZPOSITION_MAX}
            }
            // For each null argument, the default declared above is kept.
            _isFadeout?.let { isFadeout = _isFadeout }
            _fadeoutAtFirst?.let { fadeoutAtFirst = _fadeoutAtFirst }
            _fadeoutTime?.let { fadeoutTime = _fadeoutTime }
            _fadeoutAnimationTime?.let { fadeoutAnimationTime = _fadeoutAnimationTime }
            _defaultAlpha?.let { defaultAlpha = _defaultAlpha }
            _isSeparation?.let { isSeparation = _isSeparation }
            _separationOrigin?.let { separationOrigin = _separationOrigin }
            _separationSize?.let { separationSize = _separationSize }
            _hiddenWhenFadeout?.let { hiddenWhenFadeout = _hiddenWhenFadeout }
        }

        fun initView():Boolean{
            val s = Common_Utils.createLogHeader(className,"initView")
            Log.d(s,"start - [${Thread.currentThread().name}]")
            var result = false
            try {
                if(!m_isInit){
                    Log.e(s, "Viewが準備されていません")
                    return false
                } // if

                setViewSize()
                reflect_defaultAlpha()
                reflect_isHidden()
                reflect_zPosition()
                reflect_Fadeout()

                parentView.addView(layout)
                layout.addView(imageView)
                result = true
            }catch (e:Exception){
                Log.e(s,"Exception : $e")
                return false
            }finally{
                Log.d(s,"end [$result]")
            } // finally
            return true
        } // fun initView

        private fun reflect_isHidden() {
            if(isHidden){
                layout.visibility = View.INVISIBLE
            }else{
                layout.visibility = View.VISIBLE
            } // if
        } // fun reflect_isHidden

        private fun reflect_zPosition() {
            // The z order stays above the canvas base z, with zPosition mapped into a fraction.
            // zPosition 0 gives base+0.1 and zPosition 1000 gives base+0.2. The clamping in update
            // keeps the value inside the drawing range.
            layout.z = VideoPlayer_Content.Layers.Canvas.z + ((zPosition+1000)/10000f)
        } // fun reflect_zPosition

        fun reflect_defaultAlpha(){
            if(!isAnimateRun) layout.alpha = defaultAlpha
        } // fun reflect_defaultAlpha

        private fun reflect_Fadeout() {
            // Any pending fade timer and any running animation are stopped first, so a stale fade
            // cannot fire after the settings change.
            if(fadeoutTimer != null){
                fadeoutTimer?.cancel()
                fadeoutTimer = null
            } // if

            chancelAnimate()

            if(isFadeout){
                if (fadeoutAtFirst){
                    // At startup the layer only goes transparent. isStartUp keeps it from being
                    // marked hidden or made invisible.
                    toHidden(true)
                }else{
                    toShow()
                    setFadeoutTimer()
                } // if
            }else{
                toShow()
            } // if
        } // fun reflect_Fadeout

        fun chancelAnimate(){
            isAnimateRun = false
            this.layout.animate().cancel()
        } // fun chancelAnimate

        fun toHidden(isStartUp:Boolean = false){
            layout.alpha = 0f
            // The layer is made invisible and flagged hidden only when the fade ends, and only if
            // hiddenWhenFadeout is set.
            if(hiddenWhenFadeout && !isStartUp){
                layout.visibility = View.INVISIBLE
                isHidden = true
            } // if
            for(item in subViewItems){
                item.visibility = View.INVISIBLE
            } // for
        } // fun toHidden

        fun toShow(){
            reflect_defaultAlpha()
            for(item in subViewItems){
                item.visibility = View.VISIBLE
            } // for
        } // fun toShow

        private fun setFadeoutTimer() {
            fadeoutTimer = Timer()
            fadeoutTimer?.schedule(
                object : TimerTask() {
                    // 指定時間経過後にフェードアウトさせる
                    override fun run() {
                        // TimerTask runs on the timer's own thread, so the animation is posted to
                        // the view's thread.
                        layout.post {
                            // While this flag is set, reflect_defaultAlpha leaves alpha alone, so
                            // the fade is not reset midway.
                            isAnimateRun = true
                            layout.animate()
                                .alpha(0f)
                                .setDuration((fadeoutAnimationTime * 1000).toLong())
                                .withEndAction {
                                    isAnimateRun = false
                                    toHidden()
                                }
                        }
                    }
                },
                (fadeoutTime * 1000).toLong(),
            )
        } // fun setFadeoutTimer

        /**
         * Called on user activity. It shows the layer again and restarts the countdown only when
         * fading is enabled.
         */
        fun resetFadeoutTimer() {
            if(fadeoutTimer != null){
                fadeoutTimer?.cancel()
                fadeoutTimer = null
            } // if

            chancelAnimate()

            toShow()
            if(isFadeout)setFadeoutTimer()
        } // fun resetFadeoutTimer

        fun hiddenCheck():Boolean{
            // A fully transparent layer counts as hidden even when it is not flagged hidden.
            return isHidden || (layout.alpha <= 0f)
        } // fun hiddenCheck

        /** ステージサイズを計算する **/
        private fun setViewSize(){
            // Reactive layers are enlarged by the expansion padding on every side, so drawing can
            // spill past the stage. Fixed layers just fill the parent.
            val (stageWidth, stageHeight) = parentView.getStageSize()
            val viewScale = parentView.getViewScale()
            if(layerType == LayerType.reactive) {
                val expansionStagePaddingX = parentView.getExpansionStagePaddingX()
                val expansionStagePaddingY = parentView.getExpansionStagePaddingY()
                // Padding is added on both sides. A 1000x500 stage with padding 50x20 gives a
                // 1100x540 layer.
                val width = stageWidth + (expansionStagePaddingX * 2)
                val height = stageHeight + (expansionStagePaddingY * 2)
                val layerLP = RelativeLayout.LayoutParams(
                    width,
                    height
                )
                val baseRectF = parentView.getStageMargin()
                // Each margin is pulled back by the same padding so the stage area inside the
                // enlarged layer stays over the original stage margin.
                val top = baseRectF.top.toInt() - expansionStagePaddingY
                val bottom = baseRectF.bottom.toInt() - expansionStagePaddingY
                val left = baseRectF.left.toInt() - expansionStagePaddingX
                val right = baseRectF.right.toInt() - expansionStagePaddingX

                layerLP.setMargins(
                    left,
                    top,
                    right,
                    bottom
                )
                layout.layoutParams = layerLP
                layout.scaleX = viewScale.toFloat()
                layout.scaleY = viewScale.toFloat()
                // Clipping is off so children drawn in the padding area, or outside the layer,
                // stay visible.
                layout.clipChildren = false
                layout.clipToPadding = false

                val canvasViewLP = RelativeLayout.LayoutParams(width, height)
                canvasViewLP.setMargins( 0, 0, 0, 0)
                imageView.layoutParams = canvasViewLP
            }else if(layerType == LayerType.fixed){
                val layerLP = RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.MATCH_PARENT,
                    RelativeLayout.LayoutParams.MATCH_PARENT
                )
                layout.layoutParams = layerLP
                layout.scaleX = 1f
                layout.scaleY = 1f
                layout.clipChildren = false
                layout.clipToPadding = false

                val canvasViewLP = RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.MATCH_PARENT,
                    RelativeLayout.LayoutParams.MATCH_PARENT
                )
                imageView.layoutParams = canvasViewLP
            } // if
        } // fun setViewSize

        fun getDestRect(
            outputW: Float,
            outputH: Float,
            scale:Float,
            displayPositionX:Float,
            displayPositionY:Float,
        ):RectF{
            val (stageWidth, stageHeight) = parentView.getStageSize()
            // For reactive layers the rectangle is bigger than the output and starts at a negative
            // offset, so the padded area and the display position land outside the output size.
            if(layerType == LayerType.reactive){
                val expansionStagePaddingX = parentView.getExpansionStagePaddingX()
                val expansionStagePaddingY = parentView.getExpansionStagePaddingY()
                val layerWidth = (stageWidth + (expansionStagePaddingX * 2)) * scale
                val layerHeight = (stageHeight + (expansionStagePaddingY * 2)) * scale
                // Half of the extra padded size at this scale. It is the shift needed to bring the
                // stage origin back to the output origin.
                val zoomAddSizeX = (layerWidth - (stageWidth * scale)) / 2
                val zoomAddSizeY = (layerHeight - (stageHeight * scale)) / 2
                val scaleW = (layerWidth / stageWidth)
                val scaleH = (layerHeight / stageHeight)
                // Stage units are turned into output units through the stage-to-output ratio. With
                // stage width 1000, padding 50, scale 1, position 0 and outputW 2000: zoomAddSizeX
                // is 50, b is -100, and the right edge is 1.1*2000-100 = 2100.
                val b = (-zoomAddSizeX + -displayPositionX)/stageWidth * outputW
                val l = (-zoomAddSizeY + -displayPositionY)/stageHeight * outputH

                return RectF(
                    b,
                    l,
                    scaleW * outputW + b,
                    scaleH * outputH + l
                )
            }else if(layerType == LayerType.fixed){
                return RectF(
                    0f,
                    0f,
                    outputW,
                    outputH
                )
            } // if
            // Only reached for a layer type that is neither reactive nor fixed, and gives an empty
            // rectangle.
            return RectF(
                0f,
                0f,
                0f,
                0f
            )
        } // fun getDestRect

        fun update(
            change_parentView: ViewController.CustomRelativeLayout,
            change_isFollowDisplay: Boolean?,
            change_isHidden:Boolean?,
            change_zPosition:Int?,
            change_isFadeout:Boolean?,
            change_fadeoutAtFirst: Boolean?,
            change_fadeoutTime:Double?,
            change_fadeoutAnimationTime:Double?,
            change_defaultAlpha:Float?,
            change_hiddenWhenFadeout:Boolean?
        ):Boolean{
            val s = Common_Utils.createLogHeader(className,"update")
            Log.d(s,"start - [${Thread.currentThread().name}]")
            var result = false
            try {
                if(!m_isInit){
                    Log.e(s, "Viewが準備されていません")
                    return false
                } // if

                var isUpdateLayout = false
                var isInvalidate = false
                if(change_isHidden != null){
                    isHidden = change_isHidden
                    reflect_isHidden()

                    isUpdateLayout = true
                } // if

                if(change_zPosition != null){
                    if(change_zPosition != zPosition){
                        zPosition = change_zPosition
                        // The value is clamped to the drawing range before it is applied, so the z
                        // offset stays bounded.
                        if(zPosition < VideoPlayer_Content.DRAWING_ZPOSITION_MIN){
                            zPosition = VideoPlayer_Content.DRAWING_ZPOSITION_MIN
                        }
                        if(zPosition > VideoPlayer_Content.DRAWING_ZPOSITION_MAX){
                            zPosition = VideoPlayer_Content.DRAWING_ZPOSITION_MAX
                        }
                        reflect_zPosition()
                        isUpdateLayout = true
                    } // if
                } // if

                if(change_isFollowDisplay != null){
                    val change_layerType = if(change_isFollowDisplay) LayerType.reactive else LayerType.fixed
                    if(change_layerType != layerType){
                        layerType = change_layerType
                        setViewSize()
                        isUpdateLayout = true
                    } // if
                } // if

                // The layer can belong to only one parent, so it is removed from the old one,
                // which is then redrawn, before it is added to the new one.
                if(change_parentView != parentView){
                    parentView.removeView(layout)
                    parentView.invalidate()

                    parentView = change_parentView
                    change_parentView.addView(layout)
                    isUpdateLayout = true
                } // if

                // The fade settings are only collected here. They are applied once after all
                // fields are set, so the timer sees the final values.
                if(change_isFadeout != null){
                    isFadeout = change_isFadeout
                    isInvalidate = true
                } // if

                if(change_fadeoutAtFirst != null){
                    fadeoutAtFirst = change_fadeoutAtFirst
                    isInvalidate = true
                } // if

                if(change_fadeoutTime != null){
                    fadeoutTime = change_fadeoutTime
                    isInvalidate = true
                } // if

                if(change_fadeoutAnimationTime != null){
                    fadeoutAnimationTime = change_fadeoutAnimationTime
                    isInvalidate = true
                } // if

                if(change_defaultAlpha != null){
                    defaultAlpha = change_defaultAlpha
                    reflect_defaultAlpha()
                } // if

                if(change_hiddenWhenFadeout != null){
                    hiddenWhenFadeout = change_hiddenWhenFadeout
                } // if

                // This runs after defaultAlpha has been updated, so toShow restores the new alpha.
                if(isInvalidate)reflect_Fadeout()

                if(isUpdateLayout){
                    parentView.invalidate()
                    imageView.invalidate()
                } // if
                result = true
            }catch (e:Exception){
                Log.e(s,"Exception : $e")
                return false
            }finally{
                Log.d(s,"end [$result]")
            } // finally
            return true
        } // fun update

        fun close(): Pair<Boolean, List<String>> {
            val remaindCanvasItemList = mutableListOf<String>()
            val s = Common_Utils.createLogHeader(className,"close")
            Log.d(s,"start - [${Thread.currentThread().name}]")
            var result = false
            try {
                animationTimerStop()
                layout.removeAllViews()
                parentView.removeView(layout)

                // The list is copied before the loop because removing an item changes itemList.
                val list = itemList.toList()
                for(cii in list){
                    removeCanvasItem(cii)
                    // The returned handle IDs are the items that were on this layer when it
                    // closed.
                    remaindCanvasItemList.add(cii.handleID.toString())
                } // for
                result = true
            }catch (e:Exception){
                Log.e(s,"Exception : $e")
                return Pair(false, remaindCanvasItemList)
            }finally{
                Log.d(s,"end [$result]")
            } // finally
            return Pair(true, remaindCanvasItemList)
        } // fun close

        fun resize():Boolean{
            val s = Common_Utils.createLogHeader(className,"resize")
            Log.d(s,"start - [${Thread.currentThread().name}]")
            var result = false
            try {
                if(layerType == LayerType.reactive){
                    val (stageWidth, stageHeight) = parentView.getStageSize()
                    val expansionStagePaddingX = parentView.getExpansionStagePaddingX()
                    val expansionStagePaddingY = parentView.getExpansionStagePaddingY()
                    val layerLP = RelativeLayout.LayoutParams(
                        stageWidth + (expansionStagePaddingX * 2),
                        stageHeight + (expansionStagePaddingY * 2),
                    )

                    val baseRectF = parentView.getStageMargin()
                    // Same offset rule as setViewSize. Fixed layers follow the parent by
                    // MATCH_PARENT and need no resize.
                    layerLP.setMargins(
                        (baseRectF.left-expansionStagePaddingX).toInt(),
                        (baseRectF.top-expansionStagePaddingY).toInt(),
                        (baseRectF.right-expansionStagePaddingX).toInt(),
                        (baseRectF.bottom-expansionStagePaddingY).toInt()
                    )
                    layout.layoutParams = layerLP
                    val viewScale = parentView.getViewScale()
                    layout.scaleX = viewScale.toFloat()
                    layout.scaleY = viewScale.toFloat()
                } //if
                result = true
            }catch (e:Exception){
                Log.e(s,"Exception : $e")
                return false
            }finally{
                Log.d(s,"end [$result]")
            } // finally
            return true
        } // fun resize

        fun addItem(item:CanvasItemInterface) {
            itemList.add(item)
        } // fun addItem

        fun removeItem(item:CanvasItemInterface) {
            itemList.remove(item)
        } // fun removeItem

        /**
         * A snapshot is taken under the lock so drawing does not iterate a list that other threads
         * change.
         */
        fun getImutableCanvasItemList():List<CanvasItemInterface>{
            m_lockCanvasItemList.withLock {
                return itemList.toList()
            } // withLock
        } // fun getImutableCanvasItemList

        fun update(){
            itemSort()
            // invalidate is used only on the main looper thread. Other threads must use
            // postInvalidate.
            if(Thread.currentThread() == m_context.mainLooper.thread){
                imageView.invalidate()
            }else{
                imageView.postInvalidate()
            } // if
        } // fun update

        fun animationTimerStart() {
            // Only one redraw timer runs per layer.
            if(animationTimer != null)return
            animationTimer = Timer()
            animationTimer?.schedule(
                object : TimerTask() {
                    // 一定間隔で再描画する
                    override fun run() {
                        // Ticks that arrive before the controller is ready are skipped.
                        if(!m_isInit)return
                        update()
                    }
                },
                0x21, 0x21
            )
        } // fun animationTimerStart

        fun animationTimerStop(){
            if(animationTimer != null){
                animationTimer?.cancel()
                animationTimer = null
            } // if
        } // fun animationTimerStop

        /**
         * The redraw timer stops only when no item is an apng or spritesheet image. Any such item
         * keeps it running.
         */
        fun checkAnimationTimerOff() {
            for(cii in itemList){
                if(cii.type != HandwriteType.Base64Image)continue
                cii as CanvasItemBase64Image
                if(cii.imageType == Base64ImageType.apng || cii.imageType == Base64ImageType.spritesheet)return
            } // for
            animationTimerStop()
        } // fun checkAnimationTimerOff

        @Synchronized private fun itemSort(){
            // Items are ordered by z position, then non-main before main items, then by
            // handle ID, so the order is stable.
            itemList.sortWith(compareBy<CanvasItemInterface>(
                { it.zPostion },
                { it.isMainCanvas },
                { it.handleID }
            ))
        } // fun itemSort

        fun rewrite(updateType:RewriteType):Boolean{
            val s = Common_Utils.createLogHeader(className,"rewrite")
            try{
                itemSort()

                // Main canvas items are drawn by the image view in onDraw, so a redraw is enough
                // for them.
                if(updateType == RewriteType.All || updateType == RewriteType.MainCanvasOnly){
                    if(Thread.currentThread() == m_context.mainLooper.thread){
                        imageView.invalidate()
                    }else{
                        imageView.postInvalidate()
                    } // if
                } // if

                // Non-main items are separate views. They are cleared and set again on the main
                // thread, because views may only be touched there.
                if(updateType == RewriteType.All || updateType == RewriteType.NotMainCanvasOnly){
                    if(Thread.currentThread() == m_context.mainLooper.thread){
                        for(item in itemList){
                            if(!item.isMainCanvas){
                                item.viewClear()
                                item.viewSet()
                            } // if
                        } // for
                    }else{
                        //その他スレッドの場合は、メインスレッドに実行させてしまう
                        CoroutineScope(Dispatchers.Main).async {
                            for(item in itemList){
                                if(!item.isMainCanvas){
                                    item.viewClear()
                                    item.viewSet()
                                } // if
                            } // for
                        }
                    }
                }
            }catch (e:Exception){
                Log.e(s,"Exception : $e")
                return false
            }
            return true
        } // fun rewrite

        fun addSubViewItems(item: View) {
            subViewItems.add(item)
            // A subview added while the layer is hidden or transparent starts out invisible, to
            // match the layer.
            if(hiddenCheck()){
                item.visibility = View.INVISIBLE
            } // if
        } // fun addSubViewItems

        /**
         * Reactive layers draw with their origin offset by the expansion padding. Fixed layers
         * have no offset.
         */
        fun resetPadding(){
            if(layerType == LayerType.reactive){
                paddingX = parentView.getExpansionStagePaddingX().toFloat()
                paddingY = parentView.getExpansionStagePaddingY().toFloat()
            }else{
                paddingX = 0f
                paddingY = 0f
            } // if
        } // fun resetPadding

        fun scalingValue(value:Float):Float{
            return value * parentView.m_stageScale.toFloat()
        } // fun scalingValue

        /**
         * This is the inverse of scalingValue and does not remove padding.
         */
        fun descalingValue(value:Float):Float{
            return value / parentView.m_stageScale.toFloat()
        } // fun descalingValue

        /**
         * Stage coordinates become layer coordinates. With stage scale 2 and paddingX 50, x=10
         * becomes 70.
         */
        fun scalingValueX(value:Float):Float{
            return (value * parentView.m_stageScale.toFloat()) + paddingX
        } // fun scalingValueX

        fun scalingValueY(value:Float):Float{
            return (value * parentView.m_stageScale.toFloat()) + paddingY
        } // fun scalingValueY

        inner class CustomImageView(context: Context) : androidx.appcompat.widget.AppCompatImageView(context) {
            var m_rewrite = false
            private val className = CustomImageView::class.java.name

            override fun onDraw(canvas: Canvas) {
                val s = Common_Utils.createLogHeader(className, "onDraw")
                // Padding is refreshed on every draw because the layer type or the parent padding
                // may have changed since the last draw.
                resetPadding()
                val list = getImutableCanvasItemList()
                for ((index, cii) in list.withIndex()) {
                    // Only main canvas items are painted onto this view. Other items draw
                    // themselves as views.
                    if (!cii.isMainCanvas) continue
                    // A failed item is logged, and drawing continues with the rest.
                    if (!cii.print(canvas)) Log.e(s, "${cii.type.japanese}に失敗しました")
                    if (index == (list.size - 1)) break
                } // for
            } // fun onDraw

            fun rewrite() {
                invalidate()
            } // fun rewrite

        } // inner class CustomImageView

    } // inner class CanvasLayer

    enum class Base64ImageType{ png, apng, spritesheet }

    //===============================================================
    /**
     * ＜概要＞
     *  要求されたパラメータで矩形のCanvasItemInterfaceを作成・更新する
     *
     * ＜パラメータ＞
     * @param origin              : 矩形の角の点(座標)
     * @param size                : 矩形の高さ、幅
     * @param rotationAngle       : 矩形の回転角度
     * @param style               : 矩形のスタイル
     * @param options             : 矩形のオプション
     * @param handleID            : 対象図形のID
     *
     * ＜返り値＞ handleID                      : 図形のID<br>
     * @return                    : 成功/失敗フラグ<br>
     *   true     : 成功<br>
     *   false    : 失敗<br>
     *
     */
    fun drawRect(origin: Map<String, Any>, size: Map<String, Any>, rotationAngle : Float,
                 style: Map<String, Any>, options: Map<String, Any>?, handleID : Long?) : Pair<Boolean, Long>
    {
        val funcName = "drawRect"
        val s_StageClassName = s_ClassName
        val functionLog = Common_Utils.createLogHeader(s_StageClassName, funcName)
        Log.d(functionLog, "start - [${Thread.currentThread().name}]")

        var handleIDOut = 0L
        try {
            var targetItem : CanvasItemInterface? = null
            // Drawing is refused until a parent view is set and initialization has finished.
            if(m_parentView == null || !m_isInit) {
                Log.e(functionLog, "Viewが準備されていません")
                Log.d(functionLog, "end [false] handleID[$handleIDOut]")
                return Pair(false, handleIDOut)
            }
            else
            {
                // handleIDが設定されていた場合は対象図形が存在するかをチェック
                if(handleID != null)
                {
                    // An existing shape is looked up in a snapshot of the item list, so changes
                    // made to the list later do not affect this search.
                    val itemList = getImutableCanvasItemList()
                    targetItem = itemList.find { it.handleID == handleID }
                    if(targetItem == null)
                    {
                        Log.e(functionLog, "対象のhandleID[$handleID] が見つかりません")
                        Log.d(functionLog, "end [false] handleID[$handleIDOut]")
                        return Pair(false, handleIDOut)
                    }
                }
            }

            //Optionsに指定された値を取得
            val drawingOption = getDrawingOptions(options, targetItem)

            //対象レイヤーが存在するかをチェック
            val targetLayer = getTargetLayer(drawingOption.layerName)
            if(targetLayer == null)
            {
                Log.e(functionLog, "レイヤー[${drawingOption.layerName}]が存在しません")
                Log.d(functionLog, "end [false] handleID[0]")
                // Failures found before a new handle is issued always report handle ID 0.
                return Pair(false, 0)
            }


            //StyleをPaintに変換
            val lineWidth = normalizeValue(style["lineWidth"] as Float)
            // lineDash and lineColor are read as nullable here, but the constructor calls below
            // cast lineColor and fillColor as non-null. A missing color therefore throws and is
            // handled by the catch block.
            val lineDash  = normalizeDash(style["lineDash"] as Map<String, Any>?)
            val lineRound = normalizeValue(style["cornerRadius"] as Float)
            val lineCap = checkLineCap((style["lineCap"] as String?), Paint.Cap.SQUARE)
            // The stroke default cap is SQUARE when style gives no valid lineCap.
            val (isSuccessPaint, paint) = createPaint(lineWidth, style["lineColor"] as Map<String, Any>?, lineDash, null, lineCap, false, targetLayer)
            if(!isSuccessPaint)
            {
                Log.e(functionLog, "Paintの生成に失敗しました")
                Log.d(functionLog, "end [false] handleID[0]")
                return Pair(false, 0)
            }
            val (isSuccessFillPaint, fillPaint) = createFillPaint(style["fillColor"] as Map<String, Any>?, null, false, targetLayer)
            if(!isSuccessFillPaint)
            {
                Log.e(functionLog, "fillPaintの生成に失敗しました")
                Log.d(functionLog, "end [false] handleID[0]")
                return Pair(false, 0)
            }
            //Mapから座標、サイズを取得
            val mapCoord = listOf(HandwritePoint(normalizeValue(origin["x"] as Float), normalizeValue(origin["y"] as Float)),
                HandwritePoint(normalizeValue(size["width"] as Float), normalizeValue(size["height"] as Float)))
            // A negative width moves the origin left by that amount and makes the width positive,
            // so the stored rectangle always has a non-negative size. For example, x=100 and
            // width=-30 become x=70 and width=30.
            if(mapCoord[1].x< 0) {
                mapCoord[0].x += mapCoord[1].x
                mapCoord[1].x = -mapCoord[1].x
            }
            // Height follows the same rule as width: y=50 and height=-20 become y=30 and
            // height=20.
            if(mapCoord[1].y< 0) {
                mapCoord[0].y += mapCoord[1].y
                mapCoord[1].y = -mapCoord[1].y
            }

            // 描画対象がない場合は新規インスタンスを作成し、今あるなら更新
            if(handleID == null)
            {
                // 新規追加の場合
                // 矩形描画を作成
                handleIDOut = getHandleID()
                val coordOrigin = HandwritePoint( mapCoord[0].x, mapCoord[0].y)
                val coordSize = HandwriteSize( mapCoord[1].x, mapCoord[1].y)
                val targetElement = CanvasItemRect(
                    targetLayer,
                    handleIDOut,
                    drawingOption,
                    coordOrigin,
                    coordSize,
                    rotationAngle,
                    paint,
                    fillPaint,
                    lineWidth,
                    lineDash,
                    (style["lineColor"] as Map<String, Any>),
                    (style["fillColor"] as Map<String, Any>),
                    lineRound,
                    lineCap
                )
                addCanvasItem(targetElement, targetLayer)
                // A new item has to be drawn on its layer explicitly. Updates are redrawn through
                // rewriteLayer instead.
                targetLayer.update()
            }
            else
            {
                // handleID is non-null on this branch, so the lookup above has already either
                // found the item or returned. This check also lets targetItem be used as non-null
                // below.
                if(targetItem == null)
                {
                    Log.d(functionLog, "end [false] handleID[0]")
                    return Pair(false, 0)
                }
                // 既存図形を更新する場合
                handleIDOut = handleID
                val setHandleID = targetItem.handleID
                val coordOrigin = HandwritePoint( mapCoord[0].x, mapCoord[0].y)
                val coordSize = HandwriteSize( mapCoord[1].x, mapCoord[1].y)

                //レイヤーが変わっているか、図形の種別が変わっているか確認
                //変更がある場合は新しく再作成する
                val isSameLayer = (targetLayer === targetItem.parentLayer)
                val isSameDrawType = (targetItem.type == HandwriteType.Rect)

                var newTargetElement: CanvasItemRect? = null
                if(isSameLayer && isSameDrawType)
                {
                    // Both the layer and the type match here, so the item is updated in place and
                    // its handle ID and list position are kept.
                    val targetElement = targetItem as CanvasItemRect
                    targetElement.update(
                        drawingOption,
                        coordOrigin,
                        coordSize,
                        rotationAngle,
                        paint,
                        fillPaint,
                        lineWidth,
                        lineDash,
                        style["lineColor"] as Map<String, Any>,
                        style["fillColor"] as Map<String, Any>,
                        lineRound,
                        lineCap
                    )
                }
                else
                {
                    // The old item is cleared from its view and removed from the list before its
                    // replacement is added, so the same handle ID never appears on two items at
                    // once.
                    targetItem.viewClear()
                    removeCanvasItem(targetItem)
                    // インスタンス再生成
                    newTargetElement = CanvasItemRect(
                        targetLayer,
                        setHandleID,
                        drawingOption,
                        coordOrigin,
                        coordSize,
                        rotationAngle,
                        paint,
                        fillPaint,
                        lineWidth,
                        lineDash,
                        (style["lineColor"] as Map<String, Any>),
                        (style["fillColor"] as Map<String, Any>),
                        lineRound,
                        lineCap
                    )
                    addCanvasItem(newTargetElement, targetLayer)
                }
                // レイヤーを再描画
                if(!rewriteLayer(targetItem, newTargetElement))
                {
                    Log.e(functionLog, "再描画に失敗しました")
                    Log.d(functionLog, "end [false] handleID[$handleIDOut]")
                    return Pair(false, handleIDOut)
                }
            }

            //返却するデータを設定
            Log.d(functionLog, "end [true] handleID[$handleIDOut]")
            return Pair(true, handleIDOut)
        }
        catch (e: Exception)
        {
            // Any Exception, including a failed cast of a style or coordinate value, becomes a
            // false result. The returned handle ID is 0 unless it was already set.
            Log.e(functionLog, "Exception : $e")
            Log.d(functionLog, "end [false] handleID[$handleIDOut]")
            return Pair(false, handleIDOut)
        }
        catch (e: Throwable)
        {
            Log.d(functionLog, "end [false] handleID[$handleIDOut]")
            throw e
        }
    }

    //===============================================================

    //4角形
    inner class CanvasItemRect(_parentLayer: CanvasLayer, _handleID: Long, _drawingOptions: DrawingOptionInfo, _origin: HandwritePoint, _size: HandwriteSize,
                               _rotationAngle: Float, _paint:Paint,  _fillPaint:Paint, _width: Float, _dash: Map<String, Any>?, _lineColor: Map<String, Any>, _fillColor: Map<String, Any>,
                               _cornerRadius: Float, _lineCap: Paint.Cap): CanvasItemInterface(HandwriteType.Rect, _parentLayer, _handleID, true, null, _drawingOptions) {
        private val className = CanvasItemRect::class.java.name

        //描画用
        var origin: HandwritePoint = _origin
        var size: HandwriteSize = _size
        var rotationAngle: Float = _rotationAngle
        var paint: Paint = _paint
        var fillPaint: Paint = _fillPaint
        var width = _width
        var dash = _dash
        var lineColor = _lineColor
        var fillColor = _fillColor
        var cornerRadius: Float = _cornerRadius
        var lineCap = _lineCap

        //判定用
        var pointResetState = PointResetState.Reset
        var offset: PointF = PointF(0.0f, 0.0f)     //表示時座標(画面左上)から見たbitmapの左上座標までのオフセット
        var bmpSize: SizeF = SizeF(0.0f, 0.0f)        //左上座標から見たhc_bitmapの右下座標までのオフセット
        var startShift: PointF = PointF(0.0f, 0.0f)

        var hc_bitmap: Bitmap? = null
        var hc_startPoint: PointF = PointF(0.0f, 0.0f)

        init {
            remakeContainsParam()
        }


        override fun print(canvas: Canvas): Boolean {
            try {
                val centerPos = getCenterPos_withSize(origin, size)

                canvas.save()
                // Rotation is about the scaled centre of the rect, and restore() undoes it for
                // later items.
                canvas.rotate(rotationAngle, parentLayer.scalingValueX(centerPos.x), parentLayer.scalingValueY(centerPos.y))
                val rect = RectF(
                    parentLayer.scalingValueX(origin.x),
                    parentLayer.scalingValueY(origin.y),
                    parentLayer.scalingValueX(origin.x + size.width),
                    parentLayer.scalingValueY(origin.y + size.height)
                )
                // Fill is drawn first so the stroke draws on top of it.
                canvas.drawRoundRect(rect, parentLayer.scalingValue(cornerRadius), parentLayer.scalingValue(cornerRadius), fillPaint)
                canvas.drawRoundRect(rect, parentLayer.scalingValue(cornerRadius), parentLayer.scalingValue(cornerRadius), paint)
                canvas.restore()
                return true
            }
            catch (e: Exception){
                val funcName = "print[${Thread.currentThread().name}]"
                Log.e(Common_Utils.createLogHeader(className, funcName), "Exception : $e")
                return false
            }
        }

        override fun scaling(scale:Float): Boolean {
            val fLogHeader = Common_Utils.createLogHeader(className, "scaling")
            Log.d(fLogHeader, "start - [${Thread.currentThread().name}]")
            var result = false
            try {
                val centerPos = getCenterPos_withSize(origin, size)
                // The origin is scaled about the centre, so the centre stays put while the size
                // changes. With origin x 10, width 20 and scale 2, the centre is 20 and x becomes
                // 0.
                origin.x = ((origin.x - centerPos.x) * scale) + centerPos.x
                origin.y = ((origin.y - centerPos.y) * scale) + centerPos.y
                size.width *= scale
                size.height *= scale
                // The dash pattern, line width and corner radius scale with the shape so the
                // outline keeps its look.
                dash = dash?.run {
                    dashScaling(this, scale)
                }
                width *= scale
                cornerRadius *= scale

                // The stroke Paint is rebuilt from the scaled width and dash. fillPaint is reused
                // unchanged.
                val newPaintPair = createPaint(width, lineColor, dash, lineCap = lineCap, layer = parentLayer)
                // If Paint creation fails, the geometry has already been scaled but paint and the
                // hit-test bitmap keep their old values.
                if (!(newPaintPair?.first as Boolean)) {
                    Log.e(fLogHeader, "Paintの生成に失敗しました")
                    return false
                }
                paint = newPaintPair.second as Paint
                remakeContainsParam()
                result = true
            }
            catch (e: Exception){
                Log.e(fLogHeader, "Exception : $e")
            }
            finally {
                Log.d(fLogHeader, "end [$result]")
            }
            return result
        }

        override fun move(to: Map<String, Any>): Boolean {
            val fLogHeader = Common_Utils.createLogHeader(className, "move")
            Log.d(fLogHeader, "start - [${Thread.currentThread().name}]")
            var result = false
            try {
                // The "x" and "y" values must be Float; any other type throws here and move
                // returns false.
                origin = moveVec(HandwritePoint(to["x"] as Float, to["y"] as Float), origin, size, rotationAngle)
                remakeContainsParam()
                result = true
            }
            catch (e: Exception){
                Log.e(fLogHeader, "Exception : $e")
            }
            finally {
                Log.d(fLogHeader, "end [$result]")
            }
            return result
        }

        override fun rotate(angle: Float): Boolean {
            val fLogHeader = Common_Utils.createLogHeader(className, "rotate")
            Log.d(fLogHeader, "start - [${Thread.currentThread().name}]")
            var result = false
            try {
                // The angle is kept in (-360, 360). Kotlin's % keeps the sign of the dividend, so
                // -370 becomes -10.
                rotationAngle = (rotationAngle + angle) % 360f
                remakeContainsParam()
                result = true
            }
            catch (e: Exception){
                Log.e(fLogHeader, "Exception : $e")
            }
            finally {
                Log.d(fLogHeader, "end [$result]")
            }
            return result
        }

        fun remakeContainsParam() {
            // Setting Make before the rebuild is launched keeps contains() from testing against
            // the bitmap left over from the previous geometry.
            pointResetState = PointResetState.Make
            // The hit-test bitmap is built later on the main thread, so contains() reports no hit
            // until pointResetState reaches Done; a call made right after move or rotate can miss.
            CoroutineScope(Dispatchers.Main).async {
                // 当たり判定用に回転前の図形をbitmapへ描画する
                val left = parentLayer.scalingValue(origin.x)
                val top = parentLayer.scalingValue(origin.y)
                val right = parentLayer.scalingValue(origin.x + size.width)
                val bottom = parentLayer.scalingValue(origin.y + size.height)
                val strokeHalf = paint.strokeWidth / 2f

                // The bitmap is grown by half the stroke width on every side so the outer half of
                // the stroke is inside it. With left 100, top 50 and stroke 4, offset is (98, 48).
                offset = PointF(left - strokeHalf, top - strokeHalf)
                // For a 200x100 rect with stroke 4, bmpSize is 204x104.
                bmpSize = SizeF(right - left + paint.strokeWidth, bottom - top + paint.strokeWidth)
                hc_startPoint = PointF(left, top)

                // Width and height are truncated to Int and held at no less than 1 px, because
                // createBitmap rejects a zero size; a 0.4 px wide shape still gets a 1 px bitmap.
                val bmp = Bitmap.createBitmap(bmpSize.width.toInt().coerceAtLeast(1), bmpSize.height.toInt().coerceAtLeast(1), Bitmap.Config.ARGB_8888)
                val bmpCanvas = Canvas(bmp)
                // The rect is inset by strokeHalf so the stroke drawn on it lands in the bitmap
                // the same way it does on screen.
                val rect = RectF(strokeHalf, strokeHalf, strokeHalf + (right - left), strokeHalf + (bottom - top))
                bmpCanvas.drawRoundRect(rect, parentLayer.scalingValue(cornerRadius), parentLayer.scalingValue(cornerRadius), fillPaint)
                bmpCanvas.drawRoundRect(rect, parentLayer.scalingValue(cornerRadius), parentLayer.scalingValue(cornerRadius), paint)
                hc_bitmap = bmp

                pointResetState = PointResetState.Done
            }
        }

        override fun contains(x: Float, y: Float, touchActionType:VideoPlayer_Content.TouchActionType): Pair<Boolean, ContainsResult?>{
            //判定
            if (pointResetState == PointResetState.Done){
                var point = PointF(x, y)
                if (rotationAngle != 0f){
                    //中心を原点とした座標にして、角度をつけ、元の位置に戻す
                    val centerPos = getCenterPos_withSize(origin, size)

                    // The centre uses scalingValue, not the X/Y variants print uses for the
                    // rotation pivot.
                    val cx: Float = parentLayer.scalingValue(centerPos.x)
                    val cy: Float = parentLayer.scalingValue(centerPos.y)
                    point = rotateVec(HandwritePoint(x - cx, y - cy), -rotationAngle).run {
                        PointF(this.x + cx, this.y + cy)
                    }
                }
                // The bitmap holds the shape unrotated, so the touch is first turned back by
                // -rotationAngle around the scaled centre and then moved into bitmap space.
                val bmpPoint = PointF(point.x - offset.x, point.y - offset.y)

                val scaledMargin = parentLayer.scalingValue(touchMargin.toFloat())
                // The margin widens the bounds test on each side, so touches just outside the
                // bitmap still reach canvasItemHitCheck.
                if (bmpPoint.x + scaledMargin >= 0.0f && bmpPoint.y + scaledMargin >= 0.0f &&
                    (bmpPoint.x - scaledMargin).toInt() < bmpSize.width.toInt() && (bmpPoint.y - scaledMargin).toInt() < bmpSize.height.toInt()) {
                    val bmp = hc_bitmap
                    if (bmp != null) {
                        if (canvasItemHitCheck(bmp, bmpPoint, bmpSize, scaledMargin)){
                            // The returned point is measured from the scaled top-left of the
                            // unrotated rect and excludes the stroke padding held in offset.
                            return Pair(true, ContainsResult(PointF(point.x - hc_startPoint.x, point.y - hc_startPoint.y), type.name, parentLayer.name, handleID, touchEvent, gestureEventPropagation))
                        }
                    }
                }
            }
            return Pair(false, null)
        }

        fun update(_drawingOptions: DrawingOptionInfo, _origin: HandwritePoint, _size: HandwriteSize, _rotationAngle: Float, _paint:Paint,  _fillPaint:Paint, _width: Float,
                   _dash: Map<String, Any>?, _lineColor: Map<String, Any>, _fillColor: Map<String, Any>, _cornerRadius: Float, _lineCap: Paint.Cap){
            updateDrawingOption(_drawingOptions)
            origin = _origin
            size = _size
            rotationAngle = _rotationAngle
            paint = _paint
            fillPaint = _fillPaint
            width = _width
            dash = _dash
            lineColor = _lineColor
            fillColor = _fillColor
            cornerRadius = _cornerRadius
            lineCap = _lineCap
            // Every field is replaced before the hit-test bitmap is rebuilt, so it reflects the
            // new values.
            remakeContainsParam()
        }
    }

    /**
     * 円弧を描画します
     * @param origin 円弧の中心
     * @param radius 円弧の半径
     * @param startAngle 円弧の開始角
     * @param endAngle 円弧の終了角
     * @param style 線、面の描画情報
     * @param options ハンドルオプション
     * @param handleID ハンドルID
     * @return 成功/失敗, 保存ハンドルID or 0
     */
    fun drawArc(
        origin: Map<String,Any>,
        radius: Float,
        startAngle: Float,
        endAngle: Float,
        style: Map<String, Any>,
        options: Map<String,Any>?,
        handleID: Long?): Pair<Boolean,Long> {

        //-----------------------------
        // 初期化
        //-----------------------------
        val l_LogPrefix = Common_Utils.createLogHeader(s_ClassName,"drawArc")
        Log.d(l_LogPrefix,"start - [" + Thread.currentThread().name + "]")

        var l_result = false
        /**
         * Stays 0 on every early failure, so callers get (false, 0) when nothing was created or
         * found.
         */
        var l_handleID = 0L

        try {

            //-----------------------------
            // ハンドルの新規生成か更新か判定
            //-----------------------------
            var l_targetItem : CanvasItemInterface? = null
            // Both an attached parent view and initialization are required; otherwise nothing is
            // drawn and no handle is issued.
            if (m_parentView == null || m_isInit == false) {
                Log.e(l_LogPrefix, "View\u304c\u6e96\u5099\u3055\u308c\u3066\u3044\u307e\u305b\u3093")
                return Pair(false,l_handleID)
            } else {
                // A null handleID means create a new arc; a non-null one must match an existing
                // item or the call fails without creating anything.
                if(handleID!=null) {
                    val l_target = getImutableCanvasItemList().firstOrNull { it.handleID == handleID }
                    if (l_target == null) {
                        Log.e(l_LogPrefix,"\u5bfe\u8c61\u306ehandleID[" + handleID + "] \u304c\u898b\u3064\u304b\u308a\u307e\u305b\u3093")
                        return Pair(false, l_handleID)
                    } else {
                        l_targetItem = l_target
                    }
                }
            }
            //-----------------------------
            // 描画情報
            //-----------------------------
            val drawingOptions = getDrawingOptions(options, l_targetItem)
            // The layer comes from the resolved drawing options, which may take their values from
            // the existing item when updating.
            val l_targetLayer = getTargetLayer(drawingOptions.layerName)
            if (l_targetLayer == null) {
                Log.e(l_LogPrefix,"\u30ec\u30a4\u30e4[" + drawingOptions.layerName + "]\u304c\u5b58\u5728\u3057\u307e\u305b\u3093")
                return Pair(false, l_handleID)
            }
            // A missing or non-Float lineWidth, or origin x/y, throws here and ends in the catch
            // block with a false result.
            val lineWidth = normalizeValue(style.get("lineWidth") as Float)
            val lineDash = normalizeDash(style.get("lineDash") as Map<String, Any>?)
            val r = normalizeValue(radius)
            val p = HandwritePoint(
                normalizeValue(origin.get("x") as Float),
                normalizeValue(origin.get("y") as Float)
            )
            // When lineCap is absent or not recognised, ROUND is used.
            val cap = checkLineCap(style.get("lineCap") as String?, Paint.Cap.ROUND)
            val l_linePaketSet = createPaint(
                lineWidth,
                style.get("lineColor") as Map<String, Any>?,
                lineDash,
                lineCap = cap,
                layer = l_targetLayer
            )
            val linePaint = l_linePaketSet.second
            if(l_linePaketSet.first == false) {
                Log.e(l_LogPrefix,"Paint\u306e\u751f\u6210\u306b\u5931\u6557\u3057\u307e\u3057\u305f")
                return Pair(false, l_handleID)
            }
            val l_fillPaketSet = createFillPaint(
                style.get("fillColor") as Map<String, Any>?,
                layer = l_targetLayer
            )
            val fillPaint = l_fillPaketSet.second
            if(l_fillPaketSet.first == false) {
                Log.e(l_LogPrefix,"fillPaint\u306e\u751f\u6210\u306b\u5931\u6557\u3057\u307e\u3057\u305f")
                return Pair(false, l_handleID)
            }
            //-----------------------------
            // 新規作成
            //-----------------------------
            if(l_targetItem == null) {
                //-----------------------------
                // CanvasItem生成時処理
                //-----------------------------
                l_handleID = getHandleID()
                // Both colours must be present here; a missing one throws and the call returns
                // false, even though a fresh handle ID was already taken.
                val lineColor = style.get("lineColor") as Map<String, Any>
                val fillColor = style.get("fillColor") as Map<String, Any>
                //-----------------------------
                // 描画
                //-----------------------------
                val l_item = CanvasItemArc(
                    l_targetLayer,
                    l_handleID,
                    drawingOptions,
                    p,
                    r,
                    startAngle,
                    endAngle,
                    linePaint,
                    fillPaint,
                    lineWidth,
                    lineDash,
                    lineColor,
                    fillColor,
                    cap
                )
                addCanvasItem(l_item,l_targetLayer)
                // Only the new-item path redraws the layer here; the update path redraws through
                // rewriteLayer instead.
                l_targetLayer.update()
                l_result = true
            } else {
                //-----------------------------
                // 更新
                //-----------------------------
                l_handleID = handleID!!
                // The old handle ID is kept so the caller's handle stays valid even when the item
                // is rebuilt.
                val l_areaInfo = l_targetItem.handleID
                // Identity comparison: a different layer object counts as a layer change even if
                // it is equal by content.
                val l_layerChanged = l_targetLayer !== l_targetItem.parentLayer

                //同じレイヤー
                val l_beforeItem = l_targetItem
                val l_afterItem : CanvasItemInterface?
                if (l_targetItem.type == HandwriteType.Arc && l_layerChanged == false) {
                    val l_arcItem = l_targetItem as CanvasItemArc
                    // A null after-item tells rewriteLayer that the change was made in place.
                    l_afterItem = null
                    //-----------------------------
                    // CanvasItem更新処理
                    //-----------------------------
                    val lineColor = style.get("lineColor") as Map<String, Any>
                    val fillColor = style.get("fillColor") as Map<String, Any>
                    l_arcItem.update(
                        drawingOptions,
                        p,
                        r,
                        startAngle,
                        endAngle,
                        linePaint,
                        fillPaint,
                        lineWidth,
                        lineDash,
                        lineColor,
                        fillColor,
                        cap
                    )
                } else {
                    //表示クリア
                    l_targetItem.viewClear()
                    //一旦切り離し
                    removeCanvasItem(l_targetItem)
                    //-----------------------------
                    // CanvasItem生成時処理
                    //-----------------------------
                    val lineColor = style.get("lineColor") as Map<String, Any>
                    val fillColor = style.get("fillColor") as Map<String, Any>
                    //-----------------------------
                    // 描画
                    //-----------------------------
                    l_afterItem = CanvasItemArc(
                        l_targetLayer,
                        l_areaInfo,
                        drawingOptions,
                        p,
                        r,
                        startAngle,
                        endAngle,
                        linePaint,
                        fillPaint,
                        lineWidth,
                        lineDash,
                        lineColor,
                        fillColor,
                        cap
                    )
                    addCanvasItem(l_afterItem, l_targetLayer)
                }
                // Receives both the old and the new item so the layer can be redrawn for either an
                // in-place update or a replacement.
                l_result = rewriteLayer(l_beforeItem, l_afterItem)
                if (l_result!=true) {
                    Log.e(l_LogPrefix,"再描画に失敗しました")
                }
            }
        } catch (e: Exception) {
            // Any exception gives a false result; l_handleID keeps whatever value was set before
            // the failure.
            l_result = false
            Log.e(l_LogPrefix, "Exception : $e")
        } finally {
            Log.d(l_LogPrefix, "end [" + l_result + "] " + "handleID[" + l_handleID + "]")
        }

        return Pair(l_result,l_handleID)
    }

    /**
     * Arc canvas item. Keeps its geometry and paint state, draws itself,
     * rescales, moves, rotates and answers hit tests.
     */
    inner class CanvasItemArc : CanvasItemInterface {
        public var hc_bitmap: Bitmap? = null

        private val className = CanvasItemArc::class.java.name

        public var origin: HandwritePoint
        public var radius: Float
        public var startAngle: Float
        public var endAngle: Float
        public var paint: Paint
        public var fillPaint: Paint
        public var width: Float
        public var dash: Map<String, Any>?

        public var lineColor: Map<String, Any>
        public var fillColor: Map<String, Any>
        public var lineCap: Paint.Cap

        public var pointResetState: PointResetState = PointResetState.Reset
        public var offset: PointF = PointF(0.0f, 0.0f)
        public var bmpSize: SizeF = SizeF(0.0f, 0.0f)

        public var startShift: PointF = PointF(0.0f, 0.0f)
        public var hc_startPoint: PointF = PointF(0.0f, 0.0f)

        constructor(
            _parentLayer: CanvasController.CanvasLayer,
            _handleID: Long,
            _drawingOptions: DrawingOptionInfo,
            _origin: HandwritePoint,
            _radius: Float,
            _startAngle: Float,
            _endAngle: Float,
            _paint: Paint,
            _fillPaint: Paint,
            _width: Float,
            _dash: Map<String, Any>?,
            _lineColor: Map<String, Any>,
            _fillColor: Map<String, Any>,
            _lineCap: Paint.Cap
        )
                : super(
            CanvasController.HandwriteType.Arc,
            _parentLayer,
            _handleID,
            true,
            null,
            _drawingOptions
        ) {
            origin = _origin
            radius = _radius
            startAngle = _startAngle
            endAngle = _endAngle
            paint = _paint
            fillPaint = _fillPaint
            width = _width
            dash = _dash
            lineColor = _lineColor
            fillColor = _fillColor
            lineCap = _lineCap

            remakeContainsParam()
        }

        override fun print(canvas: Canvas): Boolean {
            try {
                val rect = RectF(
                    this.parentLayer.scalingValueX(origin!!.x - radius),
                    this.parentLayer.scalingValueY(origin!!.y - radius),
                    this.parentLayer.scalingValueX(origin!!.x + radius),
                    this.parentLayer.scalingValueY(origin!!.y + radius)
                )
                // The sweep is endAngle - startAngle in degrees. Example: 30 to 120 sweeps 90.
                // useCenter is false for both passes, so the fill paint also follows the open arc
                // and does not close a pie wedge.
                canvas.drawArc(rect, startAngle, endAngle - startAngle, false, fillPaint)
                // The stroke is drawn after the fill so it stays on top.
                canvas.drawArc(rect, startAngle, endAngle - startAngle, false, paint)
            } catch (ex: Exception) {
                Log.e(
                    Common_Utils.createLogHeader(className, "print[${Thread.currentThread().name}]"),
                    "Exception : $ex"
                )
                return false
            }
            return true
        }

        override fun scaling(scale: Float): Boolean {
            val methodName = "scaling"
            Log.d(
                Common_Utils.createLogHeader(className, methodName),
                "start - [${Thread.currentThread().name}]"
            )
            try {
                // Radius and width are multiplied together, so repeated calls compound. Example:
                // scaling 0.5 twice turns radius 40 into 10.
                radius = radius * scale

                if (dash != null) {
                    dash = dashScaling(dash!!, scale)
                }
                width = width * scale
                // Only the stroke paint is rebuilt here; fillPaint keeps its old state.
                val (isPaintCreated, _paint) = createPaint(
                    width!!,
                    lineColor,
                    dash,
                    lineCap = lineCap,
                    layer = this.parentLayer
                )
                // On failure, radius, width and dash have already been scaled, but paint and the
                // hit-check data are left unchanged.
                if (!isPaintCreated) {
                    Log.e(Common_Utils.createLogHeader(className, methodName), "fillPaintの生成に失敗しました")
                    Log.d(Common_Utils.createLogHeader(className, methodName), "end [false]")
                    return false
                }
                paint = _paint
                remakeContainsParam()

            } catch (ex: Exception) {
                Log.e(Common_Utils.createLogHeader(className, methodName), "Exception : $ex")
                Log.d(Common_Utils.createLogHeader(className, methodName), "end [false]")
                return false
            }
            Log.d(Common_Utils.createLogHeader(className, methodName), "end [true]")
            return true
        }

        override fun move(to: Map<String, Any>): Boolean {
            val methodName = "move"
            Log.d(
                Common_Utils.createLogHeader(className, methodName),
                "start - [${Thread.currentThread().name}]"
            )
            try {
                // The map must hold Float values under "x" and "y". Any other type throws, gets
                // caught and makes the method return false. If "x" is valid and "y" is not, x has
                // already been written.
                origin!!.x = to["x"] as Float
                origin!!.y = to["y"] as Float

                remakeContainsParam()
            } catch (ex: Exception) {
                Log.e(Common_Utils.createLogHeader(className, methodName), "Exception : $ex")
                Log.d(Common_Utils.createLogHeader(className, methodName), "end [false]")
                return false
            }
            Log.d(Common_Utils.createLogHeader(className, methodName), "end [true]")
            return true
        }

        override fun rotate(angle: Float): Boolean {
            val methodName = "rotate"
            Log.d(
                Common_Utils.createLogHeader(className, methodName),
                "start - [${Thread.currentThread().name}]"
            )

            try {
                // Both ends are shifted by the same angle, so the sweep stays the same. The values
                // are not wrapped into 0..360.
                startAngle += angle
                endAngle += angle

                remakeContainsParam()
            } catch (ex: Exception) {
                Log.e(Common_Utils.createLogHeader(className, methodName), "Exception : $ex")
                Log.d(Common_Utils.createLogHeader(className, methodName), "end [false]")
                return false
            }
            Log.d(Common_Utils.createLogHeader(className, methodName), "end [true]")
            return true

        }

        // Rebuilds the hit-check data in the background; contains() only answers once the state is Done.
        fun remakeContainsParam() {
            // Make is set before the coroutine starts so contains() stops answering at once; only
            // the end of the rebuild sets Done.
            pointResetState = PointResetState.Make

            // The bitmap is drawn on the IO dispatcher, and the state change back to Done runs on
            // Main after withContext returns. Each call launches its own coroutine, so quick
            // repeated calls can overlap and the last one to finish writes hc_bitmap.
            CoroutineScope(Dispatchers.Main).async {
                withContext(Dispatchers.IO) {
                    val rect = RectF(
                        parentLayer.scalingValue(this@CanvasItemArc.origin!!.x - this@CanvasItemArc.radius),
                        parentLayer.scalingValue(this@CanvasItemArc.origin!!.y - this@CanvasItemArc.radius),
                        parentLayer.scalingValue(this@CanvasItemArc.origin!!.x + this@CanvasItemArc.radius),
                        parentLayer.scalingValue(this@CanvasItemArc.origin!!.y + this@CanvasItemArc.radius)
                    )
                    offset = PointF(rect.left, rect.top)
                    bmpSize = SizeF(rect.width(), rect.height())
                    // The bitmap is 2 * scaled radius on each side, truncated to Int. Example:
                    // radius 12.7 at scale 1 gives a 25x25 bitmap. A scaled radius under 0.5
                    // gives a zero size, which createBitmap rejects with an exception.
                    hc_bitmap = Bitmap.createBitmap(
                        rect.width().toInt(),
                        rect.height().toInt(),
                        Bitmap.Config.ARGB_8888
                    )
                    val canvas = Canvas(hc_bitmap!!)
                    // print() draws in the layer's coordinates (scaled, plus padding): shift them
                    // onto the bitmap.
                    canvas.translate(-rect.left - parentLayer.scalingValueX(0f), -rect.top - parentLayer.scalingValueY(0f))
                    this@CanvasItemArc.print(canvas)
                }

                pointResetState = PointResetState.Done
            }
        }


        override fun contains(
            x: Float,
            y: Float,
            touchActionType: VideoPlayer_Content.TouchActionType
        ): Pair<Boolean, ContainsResult?> {
            // Until the background rebuild sets Done, every hit test reports a miss, so a touch
            // right after a move, rotate, scale or update never hits this arc.
            if (pointResetState != PointResetState.Done) {
                return Pair(false, null)
            }

            val checkPoint = PointF(x, y)
            // The touch point is moved into bitmap-local coordinates by subtracting offset.
            var checkShiftPoint =
                PointF(checkPoint.x - offset.x, checkPoint.y - offset.y)

            //上下左右の領域外は、矩形は交差が無いのでスキップする
            val margin = this.parentLayer.scalingValue(this.touchMargin.toFloat())
            // A touch counts if it lands within margin of the cached bitmap's bounds; anything
            // further left, above, right or below is rejected before any pixel lookup. Example:
            // margin 10 and bmpSize 100x100 accept shifted x from -10 up to 109.
            if (0 > checkShiftPoint.x + margin || 0 > checkShiftPoint.y + margin || (checkShiftPoint.x - margin).toInt() >= bmpSize.width.toInt() || (checkShiftPoint.y - margin).toInt() >= bmpSize.height.toInt()) {
                return Pair(false, null)
            }

            //当たり判定チェック実行
            if (null != hc_bitmap) {
                // bmpSize is checked here, not the real bitmap size.
                if (canvasItemHitCheck(hc_bitmap!!, checkShiftPoint, bmpSize!!, margin)) {
                    val containsResult = ContainsResult(
                        PointF(
                            checkPoint.x - hc_startPoint.x,
                            checkPoint.y - hc_startPoint.y
                        ),
                        this.type.name,
                        this.parentLayer.name,
                        handleID,
                        this.touchEvent,
                        this.gestureEventPropagation
                    )
                    return Pair(true, containsResult)
                }

            }

            return Pair(false, null)
        }

        fun update(
            _drawingOptions: DrawingOptionInfo,
            _origin: HandwritePoint,
            _radius: Float,
            _startAngle: Float,
            _endAngle: Float,
            _paint: Paint,
            _fillPaint: Paint,
            _width: Float,
            _dash: Map<String, Any>?,
            _lineColor: Map<String, Any>,
            _fillColor: Map<String, Any>,
            _lineCap: Paint.Cap
        ) {
            // The drawing options are applied before the geometry, and the hit-check data is
            // rebuilt last so it reflects every new value.
            this.updateDrawingOption(_drawingOptions)
            this.origin = _origin
            this.radius = _radius
            this.startAngle = _startAngle
            this.endAngle = _endAngle
            this.paint = _paint
            this.fillPaint = _fillPaint
            this.width = _width
            this.dash = _dash
            this.lineColor = _lineColor
            this.fillColor = _fillColor
            this.lineCap = _lineCap

            this.remakeContainsParam()
        }
    }

    fun drawOval(
        origin: Map<String, Any>,
        size: Map<String, Any>,
        rotationAngle: Float,
        style: Map<String, Any>,
        options: Map<String, Any>?,
        handleID: Long?
    ): Pair<Boolean, Long> {
        val className = Common_Utils.createLogHeader(s_ClassName, "drawOval")
        Log.d(Common_Utils.createLogHeader(s_ClassName, "drawOval"),
            "start - [" + Thread.currentThread().name + "]")

        var returnHandleID: Long = 0
        return try {
            // Drawing is refused until a parent view exists and initialisation has completed; all
            // failures return (false, 0).
            if (null == m_parentView || !m_isInit) {
                Log.e(className, "Viewが準備されていません")
                Log.d(
                    Common_Utils.createLogHeader(s_ClassName, "drawOval"),
                    "end [false] handleID[0]"
                )
                return Pair(false, returnHandleID)
            }

            val targetItem: CanvasItemInterface? =
                if (null == handleID) {
                    null
                } else {
                    var retVal: CanvasItemInterface? = null
                    // Linear search; the first item with a matching handle ID wins.
                    for (item in getImutableCanvasItemList()) {
                        val id = item.handleID
                        if (id == handleID) {
                            retVal = item
                            break
                        }
                    }

                    if (null == retVal) {
                        Log.e(className, "対象のhandleID[$handleID] が見つかりません")
                        Log.d(
                            Common_Utils.createLogHeader(s_ClassName, "drawOval"),
                            "end [false] handleID[0]"
                        )
                        // An unknown handle ID is an error rather than a request to create a new
                        // item.
                        return Pair(false, returnHandleID)
                    } else {
                        retVal
                    }
                }

            // Options not supplied are taken from the existing item when one is being redrawn.
            val drawingOptions = getDrawingOptions(options, targetItem)
            val targetLayer = getTargetLayer(drawingOptions.layerName)
            if (null == targetLayer) {
                Log.e(className, "レイヤー[${drawingOptions.layerName}]が存在しません")
                Log.d(
                    Common_Utils.createLogHeader(s_ClassName, "drawOval"),
                    "end [false] handleID[0]"
                )
                return Pair(false, returnHandleID)
            }

            // The casts assume the caller passes lineWidth as Float; any other type throws and is
            // caught below, returning false.
            val lineWidth = normalizeValue(style["lineWidth"] as Float)
            val lineDash = normalizeDash(style["lineDash"] as Map<String, Any>?)
            // Line cap defaults to ROUND when absent or not accepted.
            val lineCap = checkLineCap(style["lineCap"] as String?, Paint.Cap.ROUND)
            val (statusLine, linePaint) = createPaint(
                lineWidth,
                style["lineColor"] as Map<String, Any>?,
                lineDash,
                lineCap = lineCap,
                layer = targetLayer
            )
            if (!statusLine) {
                Log.e(className, "Paintの生成に失敗しました")
                Log.d(
                    Common_Utils.createLogHeader(s_ClassName, "drawOval"),
                    "end [false] handleID[0]"
                )
                return Pair(false, returnHandleID)
            }
            val (statusFill, fillPaint) = createFillPaint(style["fillColor"] as Map<String, Any>?, layer = targetLayer)
            if (!statusFill) {
                Log.e(className, "fillPaintの生成に失敗しました")
                Log.d(
                    Common_Utils.createLogHeader(s_ClassName, "drawOval"),
                    "end [false] handleID[0]"
                )
                return Pair(false, returnHandleID)
            }

            /**
             * 座標情報本体生成===============================================================
             */
            var pointList = listOf(
                HandwritePoint(normalizeValue(origin["x"] as Float), normalizeValue(origin["y"] as Float)),
                HandwritePoint(normalizeValue(size["width"] as Float), normalizeValue(size["height"] as Float))
            )
            //Size情報の値がマイナスの場合、それを確定Sizeとし、原点座標をSize情報分ずらしておく
            if (pointList[1].x < 0) {
                // A negative size means the box extends left/up from origin: shift origin by it
                // and make size positive, e.g. x=100, width=-30 becomes x=70, width=30.
                pointList[0].x += pointList[1].x
                pointList[1].x = -pointList[1].x
            }
            // Same flip for the vertical axis, so the stored size is never negative.
            if (pointList[1].y < 0) {
                pointList[0].y += pointList[1].y
                pointList[1].y = -pointList[1].y
            }

            // No handle ID means a new drawing: a fresh ID is issued, the item added, and the
            // layer refreshed immediately.
            if (null == handleID) {
                returnHandleID = getHandleID()
                addCanvasItem(
                    CanvasItemOval(
                        targetLayer,
                        returnHandleID,
                        drawingOptions,
                        HandwritePoint(pointList[0].x, pointList[0].y),
                        HandwriteSize(pointList[1].x, pointList[1].y),
                        rotationAngle,
                        linePaint,
                        fillPaint,
                        lineWidth,
                        lineDash,
                        style["lineColor"] as Map<String, Any>,
                        style["fillColor"] as Map<String, Any>,
                        lineCap
                    ), targetLayer
                )
                targetLayer.update()
                Log.d(
                    Common_Utils.createLogHeader(s_ClassName, "drawOval"),
                    "end [true] handleID[$returnHandleID]"
                )
                return Pair(true, returnHandleID)
            } else if (null == targetItem) {
                Log.d(
                    Common_Utils.createLogHeader(s_ClassName, "drawOval"),
                    "end [false] handleID[0]"
                )
                return Pair(false, returnHandleID)
            } else {
                returnHandleID = handleID
            }

            /**
             * すでにitemが描画済みの場合============================================================
             */

            val itemHandleID = targetItem.handleID
            // Identity comparison: any layer other than the exact object the item currently
            // belongs to counts as a move.
            val changeLayerFlg = targetLayer !== targetItem.parentLayer
            // An existing oval on the same layer is updated in place; a different item type or a
            // layer change needs a fresh item instead.
            val updItem: CanvasItemInterface? = when(targetItem.type == HandwriteType.Oval && !changeLayerFlg) {
                true -> {
                    //すでに楕円の描画であり、レイヤー移動もない場合は既存itemを更新する
                    (targetItem as CanvasItemOval).update(
                        drawingOptions,
                        HandwritePoint(pointList[0].x, pointList[0].y),
                        HandwriteSize(pointList[1].x, pointList[1].y),
                        rotationAngle,
                        linePaint,
                        fillPaint,
                        lineWidth,
                        lineDash,
                        style["lineColor"] as Map<String, Any>,
                        style["fillColor"] as Map<String, Any>,
                        lineCap
                    )
                    // Null tells rewriteLayer that no replacement item exists and the target
                    // itself was updated.
                    null
                }

                else -> {
                    // The old item's view is cleared and the item removed before the replacement
                    // is added, so the handle ID is never held by two items at once.
                    targetItem.viewClear()
                    removeCanvasItem(targetItem)
                    // The replacement keeps the original handle ID, so callers can go on referring
                    // to the same shape.
                    CanvasItemOval(
                        targetLayer,
                        itemHandleID,
                        drawingOptions,
                        HandwritePoint(pointList[0].x, pointList[0].y),
                        HandwriteSize(pointList[1].x, pointList[1].y),
                        rotationAngle,
                        linePaint,
                        fillPaint,
                        lineWidth,
                        lineDash,
                        style["lineColor"] as Map<String, Any>,
                        style["fillColor"] as Map<String, Any>,
                        lineCap
                    ).also {
                        addCanvasItem(it, targetLayer)
                    }
                }
            }

            // rewriteLayer receives both the original item and the replacement (or null) and
            // decides the result; on failure the ID is still returned with false.
            if (rewriteLayer(targetItem, updItem)) {
                Log.d(
                    Common_Utils.createLogHeader(s_ClassName, "drawOval"),
                    "end [true] handleID[$returnHandleID]"
                )
                Pair(true, returnHandleID)
            } else {
                Log.e(className, "再描画に失敗しました")
                Log.d(
                    Common_Utils.createLogHeader(s_ClassName, "drawOval"),
                    "end [false] handleID[$returnHandleID]"
                )
                Pair(false, returnHandleID)
            }
        } catch (e: Exception) {
            Log.e(className, "Exception : ${e.toString()}")
            Log.d(
                Common_Utils.createLogHeader(s_ClassName, "drawOval"),
                "end [false] handleID[$returnHandleID]"
            )
            Pair(false, returnHandleID)
        } catch (e: Throwable) {
            Log.d(
                Common_Utils.createLogHeader(s_ClassName, "drawOval"),
                "end [false] handleID[$returnHandleID]"
            )
            throw e
        }
    }

    ///# キャンバスに描画されるオブジェクト: 楕円
    inner class CanvasItemOval(_parentLayer: CanvasLayer,
                               _handleID: Long,
                               _drawingOptions: DrawingOptionInfo,
                               _origin: HandwritePoint,
                               _size: HandwriteSize,
                               _rotationAngle: Float,
                               _paint: Paint,
                               _fillPaint: Paint,
                               _width: Float,
                               _dash: Map<String, Any>?,
                               _lineColor: Map<String, Any>,
                               _fillColor: Map<String, Any>,
                               _lineCap: Paint.Cap) : CanvasItemInterface(HandwriteType.Oval, _parentLayer, _handleID, true, null, _drawingOptions) {

        ///# クラス名定義
        private val className = CanvasItemOval::class.java.name

        /// - Tag: Property
        ///# 始点としてのHandwritePointの定義
        var origin = _origin

        ///# オブジェクト表示サイズ
        var size: HandwriteSize = _size

        ///# 回転角度
        var rotationAngle: Float = _rotationAngle

        ///# 描画パラメーター
        var paint = _paint
        var fillPaint = _fillPaint
        var width: Float = _width
        var dash: Map<String, Any>? = _dash
        var lineColor: Map<String, Any> = _lineColor
        var fillColor: Map<String, Any> = _fillColor
        var lineCap: Paint.Cap = _lineCap

        ///# containsのパラメータ作成状態
        var pointResetState = PointResetState.Reset

        ///# 検出対象の矩形
        var offset = PointF(0F, 0F)
        var bmpSize = SizeF(0.0F, 0.0F)
        var startShift = PointF(0F, 0F)
        var hc_bitmap: Bitmap? = null              //# 描画データをBitmap化したデータ
        var hc_startPoint = PointF(0F, 0F)         //# 補正後原点座標

        init {
            // The hit-test parameters are built at creation, so a new item becomes touchable
            // without a separate call.
            remakeContainsParam()
        }

        /// - Tag: Function: 描画
        ///# 描画
        override fun print(canvas: Canvas): Boolean {
            try {
                val centerPos = getCenterPos_withSize(origin, size)
                // save/restore keeps this item's rotation from affecting anything drawn after it
                // on the same canvas.
                canvas.save()
                canvas.rotate(rotationAngle,
                        parentLayer.scalingValueX(centerPos.x),
                        parentLayer.scalingValueY(centerPos.y))
                var orgRect = RectF(
                        parentLayer.scalingValueX(origin.x),
                        parentLayer.scalingValueY(origin.y),
                        parentLayer.scalingValueX(origin.x + size.width),
                        parentLayer.scalingValueY(origin.y + size.height))
                // The fill is drawn first so the outline stays visible on top of it.
                canvas.drawOval(orgRect, fillPaint)
                canvas.drawOval(orgRect, paint)

                canvas.restore()
            }catch (e: Exception) {
                val sourceConponentName = "print[${Thread.currentThread().name}]"
                val methodName = Common_Utils.createLogHeader(className, sourceConponentName)
                Log.e(methodName, "Exception : $e")
                // Any drawing error is logged and reported as false instead of propagating. The
                // caller decides whether to keep drawing other items.
                return false
            }

            return true
        }

        /// - Tag: Function: 拡大縮小
        ///# 拡大縮小
        override fun scaling(scale: Float): Boolean {
            var sourceConponentName = "scaling"
            var methodName = Common_Utils.createLogHeader(className, sourceConponentName)
            Log.d(methodName, "start - [${Thread.currentThread().name}]")
            var isSuccess = false
            try {
                val point = getCenterPos_withSize(origin, size)
                // Scaling is done about the centre, so the centre stays fixed. For example, an
                // origin of 10 with a centre of 30 and a scale of 2 gives (10 - 30) * 2 + 30 =
                // -10.
                this.origin.x = ((this.origin.x - point.x) * scale) + point.x
                this.origin.y = ((this.origin.y - point.y) * scale) + point.y
                this.size.width = this.size.width * scale
                this.size.height= this.size.height * scale
                // dash/widthの影響を置換
                this.dash?.let {
                    this.dash = dashScaling(it, scale)
                }
                this.width = this.width * scale
                // The stroke Paint has to be recreated because the width and dash it was built
                // from have just changed. On failure the geometry above is already scaled but the
                // old paint is kept.
                val (result, _paint) = createPaint(width, lineColor, dash, null, lineCap, false, this.parentLayer)
                if (result == false) {
                    Log.e(methodName, "Paintの生成に失敗しました")
                    return false
                }
                this.paint = _paint
                remakeContainsParam()
                isSuccess = true
            } catch (e: Exception) {
                Log.e(methodName, "Exception : $e")
                return false
            } finally {
                Log.d(methodName, "end [$isSuccess]")
            }
            return true
        }

        /// - Tag: Function: 移動
        ///# 移動
        override fun move(to: Map<String, Any>): Boolean {
            var sourceConponentName = "move"
            var methodName = Common_Utils.createLogHeader(className, sourceConponentName)
            Log.d(methodName, "start - [${Thread.currentThread().name}]")
            var isSuccess = false
            try {
                // The map values must be Float; any other type throws, is caught below, and move
                // returns false.
                val _to = HandwritePoint(to["x"] as Float, to["y"] as Float)
                // moveVec works from the size and angle as well as the target, so the new origin
                // respects the current rotation.
                origin = moveVec(_to, origin, size, rotationAngle)
                remakeContainsParam()
                isSuccess = true
            } catch (e: Exception) {
                Log.e(methodName, "Exception : $e")
                return false
            } finally {
                Log.d(methodName, "end [$isSuccess]")
            }
            return true
        }

        /// - Tag: Function: 回転
        ///# 回転
        override fun rotate(angle: Float): Boolean {
            var sourceConponentName = "rotate"
            var methodName = Common_Utils.createLogHeader(className, sourceConponentName)
            Log.d(methodName, "start - [${Thread.currentThread().name}]")
            var isSuccess = false
            try {
                // Kotlin's % keeps the sign of the dividend, so the angle stays within (-360,
                // 360). For example, 350 + 20 gives 10, and -30 stays -30.
                rotationAngle = (rotationAngle + angle) % 360F
                remakeContainsParam()
                isSuccess = true
            } catch (e: Exception) {
                Log.e(methodName, "Exception : $e")
                return false
            } finally {
                Log.d(methodName, "end [$isSuccess]")
            }
            return true
        }

        /// - Tag: Function: 判定パラメーター再作成
        ///# 判定パラメーター再作成
        fun remakeContainsParam() {
            pointResetState = PointResetState.Make
            // The state is set to Make before the rebuild is launched, so contains() reports no
            // hit until the state becomes Done. Without this, a touch could be tested against the
            // bitmap and bounds from before the change.
            CoroutineScope(Dispatchers.Main).async {
                this@CanvasItemOval.remakeContainsParam(this@CanvasController)
            }
        }

        /// - Tag: Function: containsオーバーライド
        ///# containsオーバーライド
        override fun contains(x: Float, y: Float, touchActionType: VideoPlayer_Content.TouchActionType): Pair<Boolean, ContainsResult?> {
            ///- note: 無意味な判定をしないための処理
            if (pointResetState == PointResetState.Done) {
                ///- note: 回転の逆算補正
                var chkPoint = PointF(x, y)
                // The touch is rotated by the negative angle about the scaled centre, so it can be
                // tested against the unrotated bitmap. The rotation is skipped at 0 degrees, where
                // it would change nothing.
                if (rotationAngle != 0.0f) {
                    val centerPos = getCenterPos_withSize(origin , size)
                    val cScalingPos = PointF(parentLayer.scalingValue(centerPos.x), parentLayer.scalingValue(centerPos.y))
                    val t_eventPoint = HandwritePoint(x - cScalingPos.x, y - cScalingPos.y)
                    val rotationPos = rotateVec(t_eventPoint, -rotationAngle)
                    chkPoint = PointF(rotationPos.x + cScalingPos.x, rotationPos.y + cScalingPos.y)
                }
                ///- note: レイヤーのずれを補正してチェックに合わせる
                val touchPoint = PointF(chkPoint.x - offset.x, chkPoint.y - offset.y)

                ///- note: マージン分(Layerの座標系に合わせる)
                val margin = this.parentLayer.scalingValue(this.touchMargin.toFloat())

                ///- note: 処理確実に対象外の判定
                if ((touchPoint.x + margin < 0) ||
                        (touchPoint.y + margin < 0) ||
                        ((touchPoint.x - margin).toInt() >= bmpSize.width.toInt()) ||
                        ((touchPoint.y - margin).toInt() >= bmpSize.height.toInt()))
                { return Pair(false, null) }

                ///- note: 対象物によって判定処理を変更する
                var hitItem = false
                // If no bitmap has been produced, hitItem stays false and the touch is treated as
                // a miss.
                hc_bitmap?.let {
                    hitItem = canvasItemHitCheck(it, touchPoint, bmpSize, margin)
                }
                if (hitItem) {
                    ///- note: origin基準でチェック
                    val result = ContainsResult(reactivePoint = PointF(chkPoint.x - hc_startPoint.x, chkPoint.y - hc_startPoint.y),
                            type = this.type.name,
                            layerName = this.parentLayer.name,
                            handleID = this.handleID,
                            touchEvent = touchEvent,
                            gestureEventPropagation = gestureEventPropagation)
                    return Pair(true, result)
                }
            }
            return Pair(false, null)
        }

        fun update(_drawingOptions: DrawingOptionInfo,
                   _origin: HandwritePoint,
                   _size: HandwriteSize,
                   _rotationAngle: Float,
                   _paint: Paint,
                   _fillPaint: Paint,
                   _width: Float,
                   _dash: Map<String, Any>?,
                   _lineColor: Map<String, Any>,
                   _fillColor: Map<String, Any>,
                   _lineCap: Paint.Cap) {
            // Every property is replaced and the hit-test data is rebuilt once at the end, so
            // contains() never uses a mix of old and new values.
            updateDrawingOption(_drawingOptions)

            origin = _origin
            size = _size
            rotationAngle = _rotationAngle

            paint = _paint
            fillPaint = _fillPaint
            width = _width
            dash = _dash
            lineColor = _lineColor
            fillColor = _fillColor
            lineCap = _lineCap
            remakeContainsParam()
        }
    }

//=========================================================================================//
//プラグイン API
//=========================================================================================//

    //========//
    //多角形//
    //========//
    //多角形の描画
    fun drawPolygon(
        points: List<Map<String, Any>>,
        style: Map<String, Any>,
        options: Map<String, Any>?,
        handleID: Long?
    ): Pair<Boolean, Long> {

        //関数名
        val funcName = "drawPolygone"
        //ログ出力用
        val logHeader = Common_Utils.createLogHeader(s_ClassName, funcName)

        // The thread name is logged because the caller's thread is not fixed by this class.
        Log.d(logHeader, "start - [" + Thread.currentThread().getName() + "]")

        //Viewが生成されているか
        if ((m_parentView == null) || (!m_isInit)) {
            //View生成されてない場合
            Log.e(logHeader, "Viewが準備されていません")
            Log.d(logHeader, "end [false] handleID[0]")
            return Pair(false, 0)
        }

        //結果のhandleID（例外時もこの値を返す）
        var resultHandleID = 0.toLong()
        // Every failure after this point returns false. resultHandleID stays 0 until a draw or
        // update is chosen, so an exception thrown after that reports the handle that was being
        // worked on.
        try {
            //更新対象の取得
            var srcCanvasItem: CanvasItemInterface? = null
            // A non-null handleID means update. The handle must already exist in the canvas item
            // list, otherwise nothing is drawn and the call fails.
            if (handleID != null) {
                //更新対象あり
                srcCanvasItem = getImutableCanvasItemList().find {
                    it.handleID == handleID
                }
                if (srcCanvasItem == null) {
                    //更新対象が見つからない
                    Log.e(logHeader, "対象のhandleID[" + handleID + "] が見つかりません")
                    Log.d(logHeader, "end [false] handleID[0]")
                    return Pair(false, 0)
                }
            }

            //描画オプション取得
            val drawingOptionInfo = getDrawingOptions(options, srcCanvasItem)

            //描画対象レイヤーを取得
            val targetCanvas = getTargetLayer(drawingOptionInfo.layerName) ?: run {
                //レイヤーが見つからない
                Log.e(logHeader, "レイヤ[" + drawingOptionInfo.layerName + "]が存在しません")
                Log.d(logHeader, "end [false] handleID[0]")
                return Pair(false, 0)
            }

            //ライン幅
            val itemLineWidth = normalizeValue(style["lineWidth"] as Float)
            //破線の設定
            val itemLineDash = normalizeDash(style["lineDash"] as Map<String, Any>?)
            //開始、終了角の丸み
            val itemCornerRadius = normalizeValue(style["cornerRadius"] as Float)
            //開始、終了点のスタイル
            val itemLineCap = checkLineCap(style["lineCap"] as String?, Paint.Cap.ROUND)

            //パス用Paint作成
            val (paintCreateResult, itemLinePaint) = createPaint(
                itemLineWidth,
                style["lineColor"] as Map<String, Any>?,
                itemLineDash,
                itemCornerRadius,
                itemLineCap,
                layer = targetCanvas
            )
            if (!paintCreateResult) {
                //生成失敗
                Log.e(logHeader, "Paintの生成に失敗しました")
                Log.d(logHeader, "end [false] handleID[0]")
                return Pair(false, 0)
            }

            //塗りつぶし用Paint作成
            val (fillColorCreateResult, fillPaint) = createFillPaint(
                style["fillColor"] as Map<String, Any>?,
                itemCornerRadius,
                layer = targetCanvas
            )
            if (!fillColorCreateResult) {
                //生成失敗
                Log.e(logHeader, "fillPaintの生成に失敗しました")
                Log.d(logHeader, "end [false] handleID[0]")
                return Pair(false, 0)
            }

            //多角形描画
            if (points.size <= 0) {
                //頂点座標が無い
                Log.e(logHeader, "頂点数が不足しています")
                Log.d(logHeader, "end [false] handleID[0]")
                return Pair(false, 0)
            }

            //頂点座標の整形
            val newPoints = mutableListOf<HandwritePoint>()
            // Each point must carry x and y as Float. Any other type throws ClassCastException,
            // which the catch block turns into a false result.
            points.forEach {
                newPoints.add(
                    HandwritePoint(
                        normalizeValue(it.get("x") as Float),
                        normalizeValue(it.get("y") as Float)
                    )
                )
            }

            //描画
            if (handleID == null) {
                //描画
                //新規Canvasアイテムの生成
                resultHandleID = getHandleID()

                // These casts are non-null, unlike the ones passed to createPaint and
                // createFillPaint. A style missing lineColor or fillColor throws here, and the
                // catch block returns false with the newly issued handle ID.
                val dispLineColor = style["lineColor"] as Map<String, Any>
                val dispFillColor = style["fillColor"] as Map<String, Any>
                addCanvasItem(
                    CanvasItemPolygon(
                        targetCanvas,
                        resultHandleID,
                        drawingOptionInfo,
                        newPoints,
                        itemLinePaint,
                        fillPaint,
                        itemLineWidth,
                        itemLineDash,
                        dispLineColor,
                        dispFillColor,
                        itemCornerRadius,
                        itemLineCap
                    ), targetCanvas
                )

                //描画更新
                targetCanvas.update()

            } else {
                //更新
                if (srcCanvasItem == null) {
                    //エラー
                    Log.d(logHeader, "end [false] handleID[0]")
                    return Pair(false, 0)
                }

                resultHandleID = handleID
                val srcHandleID = srcCanvasItem.handleID
                var needCreateNewItem = true

                //更新があるか
                if (targetCanvas == srcCanvasItem.parentLayer) {
                    //同じレイヤー
                    if (srcCanvasItem.type == HandwriteType.Polygon) {
                        //多角形アイテム
                        //新規Canvasアイテムの生成不要
                        needCreateNewItem = false
                        // The type check above guarantees that this cast succeeds.
                        val polygonCanvasItem = srcCanvasItem as CanvasItemPolygon

                        val dispLineColor = style["lineColor"] as Map<String, Any>
                        val dispFillColor = style["fillColor"] as Map<String, Any>
                        polygonCanvasItem.update(
                            drawingOptionInfo,
                            newPoints,
                            itemLinePaint,
                            fillPaint,
                            itemLineWidth,
                            itemLineDash,
                            dispLineColor,
                            dispFillColor,
                            itemCornerRadius,
                            itemLineCap
                        )

                    }
                }

                //再描画
                var newCanvasItem: CanvasItemInterface? = null
                if (needCreateNewItem) {
                    //新規アイテムの作成
                    //既存アイテムを削除
                    srcCanvasItem.viewClear()
                    removeCanvasItem(srcCanvasItem)
                    //新規Canvasアイテムの生成
                    val dispLineColor = style["lineColor"] as Map<String, Any>
                    val dispFillColor = style["fillColor"] as Map<String, Any>

                    // Reuses srcHandleID so that callers holding the old handle still address the
                    // replacement item on its new layer.
                    newCanvasItem = CanvasItemPolygon(
                        targetCanvas,
                        srcHandleID,
                        drawingOptionInfo,
                        newPoints,
                        itemLinePaint,
                        fillPaint,
                        itemLineWidth,
                        itemLineDash,
                        dispLineColor,
                        dispFillColor,
                        itemCornerRadius,
                        itemLineCap
                    )

                    addCanvasItem(newCanvasItem, targetCanvas)
                }

                // Called on both update paths: with newCanvasItem null after an in-place update,
                // or with the replacement item after the old one was removed and re-added under
                // the same handle ID.
                if (!rewriteLayer(srcCanvasItem, newCanvasItem)) {
                    //再描画に失敗
                    Log.e(logHeader, "再描画に失敗しました")
                    Log.d(logHeader, "end [false] handleID[" + resultHandleID + "]")
                    return Pair(false, resultHandleID)
                }
            }

            Log.d(logHeader, "end [true] handleID[" + resultHandleID + "]")
            return Pair(true, resultHandleID)

        } catch (e: Exception) {
            //例外エラー
            Log.e(logHeader, "Exception : " + e)
            Log.d(logHeader, "end [false] handleID[" + resultHandleID + "]")
            return Pair(false, resultHandleID)

        } catch (e: Throwable) {
            Log.d(logHeader, "end [false] handleID[" + resultHandleID + "]")
            throw e
        }
    }

    /**
     * キャンバスアイテム 多角形
     */
    inner class CanvasItemPolygon(_parentLayer : CanvasLayer,
                               _handleID : Long,
                               _drawingOptions : DrawingOptionInfo,
                               _listPoint : List<HandwritePoint>,          // 描画ポイント(頂点)
                               _paint : Paint,
                               _fillPaint: Paint,
                               _width : Float,                    // 線の幅
                               _dash : Map<String, Any>?,         // 点線
                               _lineColor : Map<String, Any>,     // 線の色
                               _fillColor : Map<String, Any>,     // 塗りつぶしの色
                               _cornerRadius : Float,             // 角丸め
                               _lineCap : Paint.Cap               // 端の線表示
    ): CanvasItemInterface(HandwriteType.Polygon,
        _parentLayer ,
        _handleID,
        true,
        null,
        _drawingOptions){

        private val className = CanvasItemPolygon::class.java.name

        var listPoint: List<HandwritePoint> = _listPoint      // 描画ポイント(頂点)
        var paint : Paint = _paint
        var fillPaint : Paint = _fillPaint
        var width: Float = _width     // 線の幅
        var dash: Map<String, Any>? = _dash  // 点線
        var lineColor: Map<String, Any> = _lineColor    // 線の色
        var fillColor: Map<String, Any> = _fillColor  // 塗りつぶしの色
        var cornerRadius : Float = _cornerRadius  // 角丸め
        var lineCap: Paint.Cap = _lineCap  // 端の線表示

        /**
         * This is assigned only in print(). Reading it before the first draw throws.
         */
        lateinit var path : Path
        var hc_bitmap: Bitmap? = null
        var pointResetState : PointResetState = PointResetState.Reset
        var offset : PointF = PointF(0f, 0f)
        var bmpSize : SizeF = SizeF(0f, 0f)
        var startShift : PointF = PointF(0f, 0f)
        var hc_startPoint : PointF = PointF(0f, 0f)

        init {
            // Touch用のコンテンツを生成
            remakeContainsParam()
        }

        override fun print(canvas: Canvas) : Boolean{
            val printMethodName = "print[${Thread.currentThread().name}]"
            var res = false
            try {
                // The outline is rebuilt from scaled points on every draw and kept in this.path.
                // An empty listPoint throws at index 0; this is logged and the call returns false.
                var path =  Path()
                path.moveTo(parentLayer.scalingValueX(listPoint[0].x) , parentLayer.scalingValueY(listPoint[0].y))
                var i = 1
                val last = listPoint.size-1
                while (i <= last) {
                    path.lineTo(parentLayer.scalingValueX(listPoint[i].x) , parentLayer.scalingValueY(listPoint[i].y))
                    i++
                }
                path.close()

                this.path = path
                // The fill is drawn first so the stroke paints over its edge.
                canvas.drawPath(this.path, fillPaint)
                canvas.drawPath(this.path, paint)

                res = true
            }catch (e : Exception){
                val message = "Exception : ${e}"
                Log.e(Common_Utils.createLogHeader(className, printMethodName), message)
            }
            return res
        }

        override fun scaling(scale: Float): Boolean{
            val scalingMethodName = "scaling"
            val logHeader = Common_Utils.createLogHeader(className, scalingMethodName)
            Log.d(logHeader, "start - [${Thread.currentThread().name}]")

            var res = false
            try {
                // 中心点を取得
                val centerPos = getCenterPos(listPoint)

                // pointを変換
                for(point in listPoint){
                    // Scales about the centre so the shape stays in place. With the centre at
                    // (50,50) and scale 2, the point (60,50) becomes (70,50).
                    point.x = centerPos.x + (point.x - centerPos.x) * scale
                    point.y = centerPos.y + (point.y - centerPos.y) * scale
                }

                // 点線を変更
                dash?.let {
                    dash = dashScaling(it, scale)
                }

                // 線の太さを変更
                width *= scale
                cornerRadius *= scale

                // Paintを作成
                var paintResult = createPaint(width, lineColor, dash, cornerRadius, lineCap, layer = parentLayer)
                var createPaintSuccess = paintResult.first
                var paint = paintResult.second

                // If paint creation fails, the points, dash, width and corner radius have already
                // been scaled, but the old paints and the hit bitmap stay in place.
                if (!createPaintSuccess) {
                    val message = "Paintの生成に失敗しました"
                    Log.e(logHeader, message)
                    return false
                }

                // FillPaintを作成
                paintResult = createFillPaint(fillColor, cornerRadius, layer = parentLayer)
                createPaintSuccess = paintResult.first
                var fillPaint = paintResult.second

                if (!createPaintSuccess) {
                    val message = "fillPaintの生成に失敗しました"
                    Log.e(logHeader, message)
                    return false
                }

                // Paintを適用
                this.paint = paint
                this.fillPaint = fillPaint

                // Touch用のコンテンツを生成
                remakeContainsParam()
                res = true
            }catch (e : Exception) {
                val message = "Exception : ${e}"
                Log.e(logHeader, message)
            }
            finally{
                Log.d(logHeader, "end [$res]")
            }
            return res
        }

        override fun move(to: Map<String, Any>): Boolean{
            val moveMethodName = "move"
            val logHeader = Common_Utils.createLogHeader(className, moveMethodName)
            Log.d(logHeader, "start - [${Thread.currentThread().name}]")
            var res = false
            try {
                // 移動先を取得
                val toX = to["x"] as Float
                val toY = to["y"] as Float

                // 先頭の頂点からの移動量を出す
                val movePoint = HandwritePoint(
                    toX - listPoint[0].x,
                    toY - listPoint[0].y
                )

                for(point in listPoint){
                    point.x += movePoint.x
                    point.y += movePoint.y
                }

                // Touch用のコンテンツを生成
                remakeContainsParam()
                res = true
            } catch (e : Exception){
                val message = "Exception : ${e}"
                Log.e(logHeader, message)
            }
            finally {
                Log.d(logHeader, "end [$res]")
            }
            return res
        }

        override fun rotate(angle: Float): Boolean{
            val rotateMethodName = "rotate"
            val logHeader = Common_Utils.createLogHeader(className, rotateMethodName)
            Log.d(logHeader, "start - [${Thread.currentThread().name}]")
            var res = false
            try {
                // 中心点を取得
                val centerPos = getCenterPos(listPoint)

                // pointを変換
                for(point in listPoint){
                    // Rotation is done about the centre by moving each point to the origin,
                    // rotating it, then moving it back. The points are changed in place, so the
                    // shared HandwritePoint objects change for any other holder of the list too.
                    point.x -= centerPos.x
                    point.y -= centerPos.y
                    val r_vec = rotateVec(point, angle)
                    point.x = centerPos.x + r_vec.x
                    point.y = centerPos.y + r_vec.y
                }

                remakeContainsParam()
                res = true
            }catch (e : Exception){
                val message = "Exception : ${e}"
                Log.e(logHeader, message)
            }
            finally{
                Log.d(logHeader, "end [$res]")
            }
            return res
        }

        /**
         * Touchを判定するためのコンテンツを再生成
         */
        fun remakeContainsParam(){
            // 変換中に設定
            pointResetState = PointResetState.Make
            // The hit bitmap is rebuilt asynchronously on the main dispatcher. Until the coroutine
            // sets Done, contains() reports no hit, so a touch right after a move, rotate or scale
            // misses instead of testing stale geometry.
            CoroutineScope(Dispatchers.Main).async {
                // 頂点を囲む範囲に当たり判定用のビットマップを描画
                val margin = paint.strokeWidth
                val points = listPoint.map { PointF(parentLayer.scalingValue(it.x), parentLayer.scalingValue(it.y)) }
                val left = points.minOf { it.x } - margin
                val top = points.minOf { it.y } - margin
                val right = points.maxOf { it.x } + margin
                val bottom = points.maxOf { it.y } + margin
                val size = SizeF(right - left, bottom - top)

                // Each side is clamped to at least 1 pixel, so a polygon whose points all coincide
                // still gets a valid bitmap. With two points at (10,10) and a stroke width of 2,
                // the box runs from 8 to 12 and the bitmap is 4x4.
                val bitmap = Bitmap.createBitmap(maxOf(1, size.width.toInt()), maxOf(1, size.height.toInt()), Bitmap.Config.ARGB_8888)
                val hitPath = Path()
                // Points are shifted by (left, top) so the polygon's box starts at the bitmap
                // origin. contains() undoes this by subtracting offset from the touch position.
                hitPath.moveTo(points[0].x - left, points[0].y - top)
                for (i in 1 until points.size) {
                    hitPath.lineTo(points[i].x - left, points[i].y - top)
                }
                hitPath.close()
                val bitmapCanvas = Canvas(bitmap)
                bitmapCanvas.drawPath(hitPath, fillPaint)
                bitmapCanvas.drawPath(hitPath, paint)

                offset = PointF(left, top)
                bmpSize = size
                hc_startPoint = points[0]
                hc_bitmap = bitmap
                pointResetState = PointResetState.Done
            }
        }

        override fun contains(x: Float, y: Float, touchActionType: TouchActionType): Pair<Boolean, ContainsResult?>{
            if (pointResetState != PointResetState.Done){
                // 処理完了状態ではない
                return Pair(false, null)
            }

            // キャンバスとタッチ場所 / ポリゴン補正
            val pos = PointF(x, y)
            // Converts the touch into bitmap coordinates. It assumes x and y are in the same
            // scaled space as the points in remakeContainsParam.
            val tapTargetPoint = PointF(pos.x - offset.x, pos.y - offset.y)
            val calibPolygon = parentLayer.scalingValue(touchMargin.toFloat())

            // 範囲チェック
            val xRange = (tapTargetPoint.x + calibPolygon >= 0) && ((tapTargetPoint.x - calibPolygon).toInt() < bmpSize.width.toInt())
            val yRange = (tapTargetPoint.y + calibPolygon >= 0) && ((tapTargetPoint.y - calibPolygon).toInt() < bmpSize.height.toInt())

            if (!(xRange && yRange)) {
                // 範囲外
                return Pair(false, null)
            }

            // 画像の中に座標が含まれるかどうかを確認
            hc_bitmap?.let {
                if (canvasItemHitCheck(it, tapTargetPoint, bmpSize, calibPolygon)) {
                    val containsResult = ContainsResult(
                        PointF(pos.x - hc_startPoint.x , pos.y - hc_startPoint.y),
                        type.name,
                        parentLayer.name,
                        handleID,
                        touchEvent,
                        gestureEventPropagation
                        )
                    return Pair(true, containsResult)
                }
            }
            return Pair(false, null)
        }

        fun update(_drawingOptions : DrawingOptionInfo,
                   _listPoint : List<HandwritePoint>,          // 描画ポイント(頂点)
                   _paint : Paint,
                   _fillPaint: Paint,
                   _width : Float,                    // 線の幅
                   _dash : Map<String, Any>?,         // 点線
                   _lineColor : Map<String, Any>,     // 線の色
                   _fillColor : Map<String, Any>,     // 塗りつぶしの色
                   _cornerRadius : Float,             // 角丸め
                   _lineCap : Paint.Cap               // 端の線表示
                   ){
            // Fields are replaced before the hit-test data is rebuilt, so remakeContainsParam uses
            // the new points and paints.
            updateDrawingOption(_drawingOptions)
            this.listPoint = _listPoint
            this.paint = _paint
            this.fillPaint = _fillPaint
            this.width = _width
            this.dash = _dash
            this.lineColor = _lineColor
            this.fillColor = _fillColor
            this.cornerRadius = _cornerRadius
            this.lineCap = _lineCap

            remakeContainsParam()
        }
    }

    /**
     * Draws a polygonal line, or updates the item with the given handle ID. It returns success and
     * the handle ID, which is 0 on most failures.
     */
    fun drawPolygonalLine(
        points: List<Map<String, Any?>>,
        style: Map<String, Any?>,
        options: Map<String, Any?>?,
        handleID: Long?
    ): Pair<Boolean, Long> {
        val logHeader = Common_Utils.createLogHeader(s_ClassName, "drawPolygonalLine")
        Log.d(logHeader, "start - [${Thread.currentThread().name}]")
        var result = false
        var resultHandleID: Long = 0L
        try {
            // Drawing is refused until a parent view is attached and initialisation is done.
            if (m_parentView == null || !m_isInit) {
                Log.e(logHeader, "View\u304c\u6e96\u5099\u3055\u308c\u3066\u3044\u307e\u305b\u3093")
                return Pair(false, 0L)
            }

            val canvasItem: CanvasItemInterface? = if (handleID != null) {
                // If a handle ID is given but no item matches, the call fails rather than creating
                // a new item.
                getImutableCanvasItemList().firstOrNull { it.handleID == handleID } ?: run {
                    Log.e(logHeader, "\u5bfe\u8c61\u306ehandleID[$handleID] \u304c\u898b\u3064\u304b\u308a\u307e\u305b\u3093")
                    return Pair(false, 0L)
                }
            } else {
                null
            }

            val drawingOptions = getDrawingOptions(options, canvasItem)
            val targetLayer = getTargetLayer(drawingOptions.layerName)
            if (targetLayer == null) {
                Log.e(logHeader, "\u30ec\u30a4\u30e4[${drawingOptions.layerName}]\u304c\u5b58\u5728\u3057\u307e\u305b\u3093")
                return Pair(false, 0L)
            }

            // A missing or non-Float style value makes this cast throw. The catch below then
            // returns false with handle ID 0.
            val lineWidth = normalizeValue(style["lineWidth"] as Float)
            val lineDash = normalizeDash(style["lineDash"] as Map<String, Any>?)
            val cornerRadius = normalizeValue(style["cornerRadius"] as Float)
            var isCurve = false
            options?.let { opt ->
                opt["isCurve"]?.let { isCurve = it as Boolean }
            }
            val lineCap = checkLineCap(style["lineCap"] as String?, Paint.Cap.ROUND)
            // curves ignore the corner radius
            val (isPaintCreated, paint) = createPaint(
                lineWidth,
                style["lineColor"] as Map<String, Any?>?,
                lineDash,
                if (isCurve) null else cornerRadius,
                lineCap,
                layer = targetLayer
            )
            if (!isPaintCreated) {
                Log.e(logHeader, "Paint\u306e\u751f\u6210\u306b\u5931\u6557\u3057\u307e\u3057\u305f")
                return Pair(false, 0L)
            }
            // Any non-empty list passes, so a single point is accepted. This check runs after the
            // paint is created, so an empty list still costs a paint creation.
            if (points.size <= 0) {
                Log.e(logHeader, "\u9802\u70b9\u6570\u304c\u4e0d\u8db3\u3057\u3066\u3044\u307e\u3059")
                return Pair(false, 0L)
            }

            val handwritePoints = ArrayList<HandwritePoint>()
            for (point in points) {
                // Each point needs Float "x" and "y" entries, otherwise the cast throws and the
                // whole call fails.
                val x = normalizeValue(point["x"] as Float)
                val y = normalizeValue(point["y"] as Float)
                handwritePoints.add(HandwritePoint(x, y))
            }

            if (handleID != null) {
                if (canvasItem == null) {
                    return Pair(false, 0L)
                }
                resultHandleID = handleID
                val itemHandleID = canvasItem.handleID
                // This compares layer identity, not equality, so only the exact same layer object
                // counts as unchanged.
                val isLayerChanged = targetLayer !== canvasItem.parentLayer
                // same type on the same layer is updated in place, otherwise the item is recreated
                val newItem: CanvasItemInterface?
                if (canvasItem.type == HandwriteType.PolygonalLine && !isLayerChanged) {
                    (canvasItem as CanvasItemPolygonalLine).update(
                        drawingOptions, handwritePoints, paint,
                        lineWidth, lineDash, style["lineColor"] as Map<String, Any>,
                        cornerRadius, lineCap, isCurve
                    )
                    newItem = null
                } else {
                    // The old item's view is cleared and the item removed before its replacement
                    // is added, so the handle is never listed twice.
                    canvasItem.viewClear()
                    removeCanvasItem(canvasItem)
                    // The replacement keeps the original handle ID, so callers can keep using the
                    // same handle after a type or layer change.
                    newItem = CanvasItemPolygonalLine(
                        targetLayer, itemHandleID, drawingOptions, handwritePoints, paint,
                        lineWidth, lineDash, style["lineColor"] as Map<String, Any>,
                        cornerRadius, lineCap, isCurve
                    )
                    addCanvasItem(newItem, targetLayer)
                }
                // A null newItem tells rewriteLayer that the item was updated in place. On failure
                // the caller still gets the existing handle ID, because the item has already been
                // changed or replaced.
                if (!rewriteLayer(canvasItem, newItem)) {
                    Log.e(logHeader, "\u518d\u63cf\u753b\u306b\u5931\u6557\u3057\u307e\u3057\u305f")
                    return Pair(false, resultHandleID)
                }
            } else {
                // Only new items get a fresh handle ID; updates return the caller's ID.
                resultHandleID = getHandleID()
                addCanvasItem(
                    CanvasItemPolygonalLine(
                        targetLayer, resultHandleID, drawingOptions, handwritePoints, paint,
                        lineWidth, lineDash, style["lineColor"] as Map<String, Any>,
                        cornerRadius, lineCap, isCurve
                    ), targetLayer
                )
                // The update branch redraws through rewriteLayer; a newly added item needs this
                // explicit layer update.
                targetLayer.update()
            }
            result = true
        } catch (e: Exception) {
            Log.e(logHeader, "Exception : $e")
        } finally {
            Log.d(logHeader, "end [$result] handleID[$resultHandleID]")
        }
        return Pair(result, resultHandleID)
    }

    /**
     * Resolves imagePath to a resource in the application's package and decodes it. It returns
     * false with no bitmap if the lookup fails or an exception occurs.
     */
    fun getDrawableBitmap(imagePath: String): Pair<Boolean, Bitmap?> {
        val logHeader = Common_Utils.createLogHeader(s_ClassName, "getDrawableBitmap")
        Log.d(logHeader, "start - [${Thread.currentThread().name}]")
        var result = false
        var bitmap: Bitmap? = null
        try {
            // "type[/subdir...]/name" selects the resource type; a bare name is looked up as drawable
            var resourceName = imagePath
            var resourceType = "drawable"
            val pathElements = imagePath.split('/')
            if (pathElements.size >= 2) {
                resourceName = pathElements[pathElements.size - 1]
                resourceType = pathElements[0]
                // With two elements the range is empty. "drawable/icon" gives type "drawable" and
                // name "icon", while "a/b/c" gives type "a/b" and name "c".
                for (i in 1..pathElements.size - 2) {
                    resourceType = resourceType + "/" + pathElements[i]
                }
            }
            val app = m_activity.application
            val packageName = app.packageName
            val resources = app.resources
            val identifier = resources.getIdentifier(resourceName, resourceType, packageName)
            // getIdentifier returns 0 when no resource matches the name, type and package.
            if (identifier == 0) {
                Log.e(logHeader, "\u30ea\u30bd\u30fc\u30b9\u304c\u767a\u898b\u3067\u304d\u307e\u305b\u3093\u3067\u3057\u305f")
                return Pair(false, null)
            }
            // decodeResource returns null if the data cannot be decoded, so result can be true
            // while bitmap is null.
            bitmap = BitmapFactory.decodeResource(resources, identifier)
            result = true
        } catch (e: Exception) {
            Log.e(logHeader, "Exception : $e")
        } finally {
            Log.d(logHeader, "end [$result]")
        }
        return Pair(result, bitmap)
    }

    inner class CanvasItemPolygonalLine (
        _parentLayer: CanvasLayer,
        _handleID: Long,
        _drawingOptions: DrawingOptionInfo,
        _listPoint: List<HandwritePoint>,
        _paint: Paint,
        _width: Float,
        _dash: Map<String, Any>?,
        _lineColor: Map<String, Any>,
        _cornerRadius: Float,
        _lineCap: Paint.Cap,
        _isCurve: Boolean
    ) : CanvasItemInterface(
        HandwriteType.PolygonalLine,
        _parentLayer,
        _handleID,
        true,
        null,
        _drawingOptions
    ) {
        private val className = CanvasItemPolygonalLine::class.java.name
        var listPoint = _listPoint
        var paint = _paint
        var width = _width
        var dash = _dash
        var lineColor = _lineColor
        var cornerRadius = _cornerRadius
        var lineCap = _lineCap
        var isCurve = _isCurve
        lateinit var path: Path
        var hc_bitmap: Bitmap? = null
        var pointResetState = PointResetState.Reset
        var offset: PointF = PointF(0f, 0f)
        var bmpSize: SizeF = SizeF(0f, 0f)
        var startShift: PointF = PointF(0f, 0f)
        var hc_startPoint: PointF = PointF(0f, 0f)

        init {
            remakeContainsParam()
        }

        override fun print(canvas: Canvas): Boolean {
            return try {
                val path = Path()
                val lastIdx = listPoint.size - 1
                if (isCurve) {
                    // Smooth the line with Bezier segments built from consecutive points
                    val listSmoothPoint = mutableListOf<PointF>()
                    for (i in 0..lastIdx) {
                        val point = PointF(
                            parentLayer.scalingValueX(listPoint[i].x),
                            parentLayer.scalingValueY(listPoint[i].y)
                        )
                        listSmoothPoint.add(point)
                        if (listSmoothPoint.size == 1) {
                            path.moveTo(point.x, point.y)
                        } else if (listSmoothPoint.size == 2 && i == lastIdx) {
                            path.lineTo(point.x, point.y)
                        } else if (listSmoothPoint.size == 3 && i == lastIdx) {
                            path.quadTo(
                                listSmoothPoint[1].x,
                                listSmoothPoint[1].y,
                                point.x,
                                point.y
                            )
                        } else if (listSmoothPoint.size == 4 && i == lastIdx) {
                            path.cubicTo(
                                listSmoothPoint[1].x,
                                listSmoothPoint[1].y,
                                listSmoothPoint[2].x,
                                listSmoothPoint[2].y,
                                point.x,
                                point.y
                            )
                        } else if (listSmoothPoint.size == 5) {
                            // Every fifth point closes a cubic segment from the first point,
                            // through the second and third points as controls, to the midpoint of
                            // the third and fifth points. The midpoint and the fifth point then
                            // seed the next batch, so one curve continues into the next at a
                            // shared point.
                            val nextMidPoint = PointF(
                                (listSmoothPoint[2].x + point.x) * 0.5f,
                                (listSmoothPoint[2].y + point.y) * 0.5f
                            )
                            path.moveTo(listSmoothPoint[0].x, listSmoothPoint[0].y)
                            path.cubicTo(
                                listSmoothPoint[1].x,
                                listSmoothPoint[1].y,
                                listSmoothPoint[2].x,
                                listSmoothPoint[2].y,
                                nextMidPoint.x,
                                nextMidPoint.y
                            )

                            // If the fifth point equals the midpoint, the direction is undefined,
                            // so the tail segment is skipped.
                            if (point.x != nextMidPoint.x || point.y != nextMidPoint.y) {
                                val length =
                                    hypot(point.x - nextMidPoint.x, point.y - nextMidPoint.y) / 2f
                                val angle = atan2(
                                    nextMidPoint.y - listSmoothPoint[2].y,
                                    point.x - nextMidPoint.x
                                )
                                val midPoint = PointF(
                                    nextMidPoint.x + cos(angle) * length,
                                    nextMidPoint.y + sin(angle) * length
                                )

                                // The tail quad to the last point is drawn only when the batch
                                // ends on the last index. Otherwise the next batch carries the
                                // line on from the midpoint.
                                if (i == lastIdx) {
                                    path.quadTo(midPoint.x, midPoint.y, point.x, point.y)
                                }
                            }

                            // The buffer keeps two entries, so it grows back to five after three
                            // more points. This means the size checks of 2, 3 and 4 at the last
                            // index finish any leftover points that did not fill a batch.
                            listSmoothPoint.clear()
                            listSmoothPoint.add(nextMidPoint)
                            listSmoothPoint.add(point)
                        }
                    }
                } else {
                    // Indexing the first point throws on an empty list. The catch then returns
                    // false and nothing is drawn.
                    path.moveTo(
                        parentLayer.scalingValueX(listPoint[0].x),
                        parentLayer.scalingValueY(listPoint[0].y)
                    )
                    for (i in 1..lastIdx) {
                        path.lineTo(
                            parentLayer.scalingValueX(listPoint[i].x),
                            parentLayer.scalingValueY(listPoint[i].y)
                        )
                    }
                }
                // The path is stored only after a full build, so callers of path see the last
                // shape that rendered successfully.
                this.path = path
                canvas.drawPath(this.path, paint)
                true
            } catch (e: Exception) {
                Log.e(
                    Common_Utils.createLogHeader(className, "print[${Thread.currentThread().name}]"),
                    "Exception : $e"
                )
                false
            }
        }

        override fun scaling(scale: Float): Boolean {
            val logHeader = Common_Utils.createLogHeader(className, "scaling")
            Log.d(
                logHeader,
                "start - [${Thread.currentThread().name}]"
            )
            var ret = false
            try {
                val centerPos = getCenterPos(listPoint)
                for (point in listPoint) {
                    // Points are scaled about the centre returned by getCenterPos, so that centre
                    // stays fixed. For example, a point 10 away from the centre at scale 2 ends up
                    // 20 away.
                    point.x = (point.x - centerPos.x) * scale + centerPos.x
                    point.y = (point.y - centerPos.y) * scale + centerPos.y
                }
                dash?.let {
                    dash = dashScaling(it, scale)
                }
                width *= scale
                cornerRadius *= scale
                // The corner radius is passed only for polylines. Curves get null, because their
                // shape already comes from the Bezier smoothing.
                val createChk = createPaint(width, lineColor, dash, if (isCurve) null else cornerRadius, lineCap, layer = parentLayer)
                // On a paint failure, the points, dash, width and radius have already been
                // changed, but the hit-test bitmap is not rebuilt.
                if (!createChk.first) {
                    Log.e(
                        logHeader,
                        "Paint生成に失敗しました"
                    )
                    return false
                }
                paint = createChk.second
                remakeContainsParam()
                ret = true
            } catch (e: Exception) {
                Log.e(
                    logHeader,
                    "Exception : $e"
                )
            } finally {
                Log.d(
                    logHeader,
                    "end [$ret]"
                )
            }
            return ret
        }

        override fun move(to: Map<String, Any>): Boolean {
            val logHeader = Common_Utils.createLogHeader(className, "move")
            Log.d(
                logHeader,
                "start - [${Thread.currentThread().name}]"
            )
            var ret = false
            try {
                // The shift is the requested position minus the first point, so the first point
                // lands exactly on (x, y) and the rest keep their relative positions. A missing or
                // non-Float value throws, and the item is then left unmoved.
                val vector = HandwritePoint(
                    to["x"] as Float - listPoint[0].x,
                    to["y"] as Float - listPoint[0].y
                )
                for (point in listPoint) {
                    point.x += vector.x
                    point.y += vector.y
                }
                remakeContainsParam()
                ret = true
            } catch (e: Exception) {
                Log.e(
                    logHeader,
                    "Exception : $e"
                )
            } finally {
                Log.d(
                    logHeader,
                    "end [$ret]"
                )
            }
            return ret
        }

        override fun rotate(angle: Float): Boolean {
            val logHeader = Common_Utils.createLogHeader(className, "rotate")
            Log.d(
                logHeader,
                "start - [${Thread.currentThread().name}]"
            )
            var ret = false
            try {
                val centerPos = getCenterPos(listPoint)
                // Each point is translated to the centre, rotated there, and translated back, so
                // the rotation pivots on the centre and not on the origin.
                for (point in listPoint) {
                    point.x -= centerPos.x
                    point.y -= centerPos.y

                    val rotated = rotateVec(point, angle)
                    point.x = rotated.x + centerPos.x
                    point.y = rotated.y + centerPos.y
                }
                remakeContainsParam()
                ret = true
            } catch (e: Exception) {
                Log.e(
                    logHeader,
                    "Exception : $e"
                )
            } finally {
                Log.d(
                    logHeader,
                    "end [$ret]"
                )
            }
            return ret
        }

        /**
         * The state is set to Make synchronously, so contains() rejects touches until the
         * main-thread job finishes rendering and sets it to Done.
         */
        fun remakeContainsParam() {
            pointResetState = PointResetState.Make
            CoroutineScope(Dispatchers.Main).async {
                // Render the line into an offscreen bitmap used by contains() for hit testing
                val scaledPoints = listPoint.map {
                    PointF(parentLayer.scalingValue(it.x), parentLayer.scalingValue(it.y))
                }
                if (scaledPoints.isEmpty()) {
                    // With no points the state stays Make, so contains() reports a miss.
                    return@async
                }
                // The bounds are padded by half the stroke width, so the full stroke thickness
                // fits inside the bitmap.
                val halfWidth = paint.strokeWidth / 2f
                val left = scaledPoints.minOf { it.x } - halfWidth
                val top = scaledPoints.minOf { it.y } - halfWidth
                val right = scaledPoints.maxOf { it.x } + halfWidth
                val bottom = scaledPoints.maxOf { it.y } + halfWidth
                offset = PointF(left, top)
                bmpSize = SizeF(right - left, bottom - top)
                hc_startPoint = scaledPoints[0]
                // Drawing with a translate of minus left and minus top (and the layer padding that
                // print adds) puts the bounding box at the bitmap origin. The size plus 1 covers
                // the fractional part lost by toInt.
                startShift = PointF(hc_startPoint.x - left, hc_startPoint.y - top)
                val bitmap = Bitmap.createBitmap(
                    bmpSize.width.toInt() + 1,
                    bmpSize.height.toInt() + 1,
                    Bitmap.Config.ARGB_8888
                )
                val bmpCanvas = Canvas(bitmap)
                bmpCanvas.translate(-left - parentLayer.scalingValueX(0f), -top - parentLayer.scalingValueY(0f))
                print(bmpCanvas)
                hc_bitmap = bitmap
                pointResetState = PointResetState.Done
            }
        }

        override fun contains(x: Float, y: Float, touchActionType: VideoPlayer_Content.TouchActionType): Pair<Boolean, ContainsResult?> {
            // Until the bitmap matches the current points, touches are treated as misses rather
            // than tested against a stale shape.
            if (pointResetState != PointResetState.Done) {
                return Pair(false, null)
            }
            val point = PointF(x, y)
            // The touch is converted into bitmap coordinates, using the top-left corner stored
            // when the bitmap was rendered.
            val local = PointF(point.x - offset.x, point.y - offset.y)
            val margin = parentLayer.scalingValue(touchMargin.toFloat())
            // A quick bounds check, widened by the scaled touch margin, rejects far touches before
            // the pixel test.
            if (local.x + margin < 0f || local.y + margin < 0f
                || (local.x - margin).toInt() >= bmpSize.width.toInt()
                || (local.y - margin).toInt() >= bmpSize.height.toInt()
            ) {
                return Pair(false, null)
            }
            val bmp = hc_bitmap ?: return Pair(false, null)
            return if (canvasItemHitCheck(bmp, local, bmpSize, margin)) {
                Pair(
                    true,
                    ContainsResult(
                        PointF(point.x - hc_startPoint.x, point.y - hc_startPoint.y),
                        type.name,
                        parentLayer.name,
                        handleID,
                        touchEvent,
                        gestureEventPropagation
                    )
                )
            } else {
                Pair(false, null)
            }
        }

        fun update(
            _drawingOptions: DrawingOptionInfo,
            _listPoint: List<HandwritePoint>,
            _paint: Paint,
            _width: Float,
            _dash: Map<String, Any>?,
            _lineColor: Map<String, Any>,
            _cornerRadius: Float,
            _lineCap: Paint.Cap,
            _isCurve: Boolean
        ) {
            updateDrawingOption(_drawingOptions)
            // The new list replaces the old one as is. Later calls to scaling, move and rotate
            // change these point objects in place.
            listPoint = _listPoint
            paint = _paint
            width = _width
            dash = _dash
            lineColor = _lineColor
            cornerRadius = _cornerRadius
            lineCap = _lineCap
            isCurve = _isCurve
            remakeContainsParam()
        }

    }

    /**
     * Returns success and the handleID of the drawn item; 0 on early failures.
     */
    fun drawImage(
        imagePath: String,
        origin: Map<String, Any>,
        size: Map<String, Any>,
        rotationAngle: Float,
        options: Map<String, Any>?,
        handleID: Long?,
    ): Pair<Boolean, Long> {
        val METHOD_NAME = "drawImage"
        val LOG_HEADER = Common_Utils.createLogHeader(s_ClassName, METHOD_NAME)
        Log.d(LOG_HEADER, "start - [${Thread.currentThread().name}]")
        var result = false
        var handleIDRet = 0L
        try {
            if (m_parentView == null || !m_isInit) {
                Log.e(LOG_HEADER, "Viewが準備されていません")
                return Pair(false, 0L)
            }
            var handleCanvasItem: CanvasItemInterface? = null
            // A given handleID means redraw an existing item; it must match an item already on the
            // canvas, otherwise nothing is drawn.
            if (handleID != null) {
                handleCanvasItem =
                    getImutableCanvasItemList().firstOrNull { it.handleID == handleID }
                if (handleCanvasItem == null) {
                    Log.e(LOG_HEADER, "対象のhandleID[${handleID}] が見つかりません")
                    return Pair(false, 0L)
                }
            }
            // Options are resolved against the existing item, if any, before the layer is looked
            // up, so the layer name comes from the merged options.
            val drawingOptions = getDrawingOptions(options, handleCanvasItem)
            val targetLayer = getTargetLayer(drawingOptions.layerName)
            if (targetLayer == null) {
                Log.e(LOG_HEADER, "レイヤ[${drawingOptions.layerName}]が存在しません")
                return Pair(false, 0L)
            }
            // The casts require Float values under "x", "y", "width" and "height"; a missing key
            // or another number type throws and is caught below as a failure.
            val normalizedCoordinate = listOf(
                HandwritePoint(
                    normalizeValue(origin.get("x") as Float),
                    normalizeValue(origin.get("y") as Float),
                ),
                HandwritePoint(
                    normalizeValue(size.get("width") as Float),
                    normalizeValue(size.get("height") as Float),
                )
            )
            // A negative width or height moves the origin so that the size becomes positive
            if (normalizedCoordinate[1].x < 0) {
                // Example: x 0.5 with width -0.2 gives origin x 0.3 and width 0.2, covering the
                // same area.
                normalizedCoordinate[0].x += normalizedCoordinate[1].x
                normalizedCoordinate[1].x *= -1f
            }
            // Same mirroring for height: origin.y becomes the top edge and height becomes
            // positive.
            if (normalizedCoordinate[1].y < 0) {
                normalizedCoordinate[0].y += normalizedCoordinate[1].y
                normalizedCoordinate[1].y *= -1f
            }
            with(getDrawableBitmap(imagePath)) {
                if (!first) {
                    Log.e(LOG_HEADER, "bitmap生成に失敗しました")
                    return Pair(false, 0L)
                }
                val bitmapRet = second
                val origin = HandwritePoint(normalizedCoordinate[0].x, normalizedCoordinate[0].y)
                val size = HandwriteSize(normalizedCoordinate[1].x, normalizedCoordinate[1].y)
                if (handleID == null) {
                    // A fresh handleID is issued only for new items; updates keep the caller's
                    // handleID.
                    handleIDRet = getHandleID()
                    addCanvasItem(
                        CanvasItemImage(
                            targetLayer,
                            handleIDRet,
                            drawingOptions,
                            origin,
                            size,
                            rotationAngle,
                            bitmapRet!!,
                        ),
                        targetLayer
                    )
                    targetLayer.update()
                }
                else {
                    // Not reachable while the lookup above returns early for an unknown handleID,
                    // but it lets the compiler treat handleCanvasItem as non-null below.
                    if (handleCanvasItem == null) {
                        return Pair(false, 0L)
                    }
                    handleIDRet = handleID
                    val tempHandleID = handleID
                    val tmpHandleCanvasItem : CanvasItemInterface
                    var replaceCanvasItem : CanvasItemInterface? = null
                    // A different item type or a move to another layer cannot be updated in place,
                    // so the old item is cleared from its view, removed, and an image item is
                    // created that keeps the same handleID.
                    if (handleCanvasItem.type != HandwriteType.Image
                        || targetLayer != handleCanvasItem.parentLayer
                    ) {
                        tmpHandleCanvasItem = handleCanvasItem
                        handleCanvasItem.viewClear()
                        removeCanvasItem(handleCanvasItem)
                        replaceCanvasItem = CanvasItemImage(
                            targetLayer,
                            handleCanvasItem.handleID,
                            drawingOptions,
                            origin,
                            size,
                            rotationAngle,
                            bitmapRet!!,
                        )
                        addCanvasItem(replaceCanvasItem, targetLayer)
                    }
                    else {
                        with(handleCanvasItem as CanvasItemImage) {
                            update(
                                drawingOptions,
                                origin,
                                size,
                                rotationAngle,
                                bitmapRet!!,
                            )
                        }
                        tmpHandleCanvasItem = handleCanvasItem
                    }
                    // The old item and its replacement (null when updated in place) are passed
                    // together so the layer is redrawn once; on failure the caller's handleID is
                    // still returned alongside false.
                    if (!rewriteLayer(tmpHandleCanvasItem, replaceCanvasItem)) {
                        Log.e(LOG_HEADER, "再描画に失敗しました")
                        return Pair(false, tempHandleID)
                    }
                }
            }
            result = true
            return Pair(true, handleIDRet)
        }
        catch (e : Exception) {
            Log.e(LOG_HEADER, "Exception : $e")
            // Returns whatever handleID was assigned before the failure, which is 0 if none was.
            return Pair(false, handleIDRet)
        }
        finally {
            Log.d(LOG_HEADER, "end [${result}] handleID[${handleIDRet}]")
        }
    }

    inner class CanvasItemImage(_parentLayer: CanvasLayer, _handleID: Long, _drawingOptions: DrawingOptionInfo, _origin : HandwritePoint, _size : HandwriteSize, _rotationAngle : Float,  _bitmap : Bitmap) : CanvasController.CanvasItemInterface(HandwriteType.Image, _parentLayer, _handleID, true, null, _drawingOptions)
    {
        private val className = CanvasController.CanvasItemImage::class.java.name

        var origin: HandwritePoint
        var size: HandwriteSize
        var rotationAngle: Float
        var bitmap: Bitmap
        val paint: Paint
        var pointResetState :PointResetState = PointResetState.Reset

        var offset : PointF
        var bmpSize : SizeF
        var startShift : PointF
        var hc_startPoint : PointF

        var hc_bitmap : Bitmap? = null

        override fun print(canvas: Canvas): Boolean
        {
            var ret = false
            try
            {
                val centerPos = this@CanvasController.getCenterPos_withSize(origin, size)


                // Saved and restored around the rotation so it affects only this bitmap and not
                // later items drawn on the same canvas.
                canvas.save()
                // Rotates about the item's center in scaled canvas coordinates, matching the
                // center used to undo rotation in contains().
                canvas.rotate(rotationAngle, this.parentLayer.scalingValueX(centerPos.x), this.parentLayer.scalingValueY(centerPos.y))

                val bmpRect   = Rect(0, 0, bitmap.width, bitmap.height)
                // Stretches the whole bitmap into the item's scaled box, whatever the bitmap's own
                // pixel size.
                val drawRect  = RectF(this.parentLayer.scalingValueX(origin.x), this.parentLayer.scalingValueY(origin.y), this.parentLayer.scalingValueX(origin.x+size.width), this.parentLayer.scalingValueY(origin.y+size.height))
                canvas.drawBitmap(bitmap,bmpRect, drawRect, paint)

                canvas.restore()

                ret = true
            }
            catch (e: Exception)
            {
                val funcName = "print[" + Thread.currentThread().name + "]"
                Log.e(Common_Utils.createLogHeader(className, funcName), "Exception : $e")
            }
            return ret
        }

        override fun scaling(scale : Float) : Boolean
        {
            val funcName = "scaling"
            Log.d(Common_Utils.createLogHeader(className, funcName),"start - ["+ Thread.currentThread().name+"]")

            try
            {
                val centerPos = this@CanvasController.getCenterPos_withSize(origin, size)

                // Scales about the item's center so the center stays fixed: center 60 with origin
                // 10 and scale 2 gives origin -40, and size doubles.
                origin.x = (origin.x - centerPos.x) * scale + centerPos.x
                origin.y = (origin.y - centerPos.y) *scale + centerPos.y
                size.width *= scale
                size.height *= scale

                remakeContainsParam()
            }
            catch (e: Exception)
            {
                Log.e(Common_Utils.createLogHeader(className, funcName), "Exception : $e")
                Log.d(Common_Utils.createLogHeader(className, funcName),"end [false]")
                return false
            }

            Log.d(Common_Utils.createLogHeader(className, funcName),"end [true]")
            return true
        }

        override fun move(to : Map<String, Any>) : Boolean
        {
            val funcName = "move"
            Log.d(Common_Utils.createLogHeader(className, funcName),"start - ["+ Thread.currentThread().name+"]")

            try
            {
                // to must hold Float values under "x" and "y"; a missing key or another number
                // type throws and the move returns false with origin unchanged.
                origin = this@CanvasController.moveVec(HandwritePoint(to["x"] as Float, to["y"] as Float) , origin, size, rotationAngle)

                remakeContainsParam()
            }
            catch (e: Exception)
            {
                Log.e(Common_Utils.createLogHeader(className, funcName), "Exception : $e")
                Log.d(Common_Utils.createLogHeader(className, funcName),"end [false]")
                return false
            }

            Log.d(Common_Utils.createLogHeader(className, funcName),"end [true]")
            return true
        }

        override fun rotate(angle : Float) : Boolean
        {
            val funcName = "rotate"
            Log.d(Common_Utils.createLogHeader(className, funcName),"start - ["+ Thread.currentThread().name+"]")

            try
            {
                // Kotlin's % keeps the sign of the dividend, so the angle stays in (-360, 360)
                // rather than being folded to 0..360.
                rotationAngle = (rotationAngle + angle) % 360.0f


                remakeContainsParam()
            }
            catch (e: Exception)
            {
                Log.e(Common_Utils.createLogHeader(className, funcName), "Exception : $e")
                Log.d(Common_Utils.createLogHeader(className, funcName),"end [false]")
                return false
            }

            Log.d(Common_Utils.createLogHeader(className, funcName),"end [true]")
            return true
        }

        // Rebuilds the hit-test parameters on the main thread; contains() ignores touches until this is Done
        fun remakeContainsParam()
        {
            // Make blocks hit tests immediately; the fields below are rebuilt later on the main
            // thread, so a caller off the main thread returns before they change.
            pointResetState = PointResetState.Make
            CoroutineScope(Dispatchers.Main).async {
                this@CanvasItemImage.remakeContainsParamTask()
            }
        }


        override fun contains(x : Float, y : Float, touchActionType : VideoPlayer_Content.TouchActionType) : Pair<Boolean, ContainsResult?>
        {
            // Touches arriving while the hit-test fields are being rebuilt are reported as misses,
            // not tested against stale geometry.
            if(pointResetState != PointResetState.Done)
            {
                return Pair(false, null)
            }

            var pos = PointF(x, y)
            // Undo the item's rotation by turning the touch point by -rotationAngle about the
            // scaled center, so the axis-aligned bounds test below applies.
            if (rotationAngle != 0.0f)
            {
                val centerPos = this@CanvasController.getCenterPos_withSize(origin, size)

                val scaleCenterPos = PointF(this.parentLayer.scalingValue(centerPos.x), this.parentLayer.scalingValue(centerPos.y))
                var hitPositionVec = HandwritePoint(x - scaleCenterPos.x, y - scaleCenterPos.y)
                hitPositionVec = this@CanvasController.rotateVec(hitPositionVec, -rotationAngle)
                pos.x = hitPositionVec.x + scaleCenterPos.x
                pos.y = hitPositionVec.y + scaleCenterPos.y
            }

            // Touch position relative to the item's scaled top-left corner, the frame hc_bitmap is
            // checked in.
            val bmpPos = PointF(pos.x - offset.x, pos.y - offset.y)
            val margin = this.parentLayer.scalingValue(touchMargin.toFloat())

            // The margin widens the box on every side; a point up to margin outside the scaled
            // bounds still goes on to the pixel check.
            if (bmpPos.x + margin < 0 || bmpPos.y + margin < 0 || (bmpPos.x - margin).toInt() >= bmpSize.width.toInt() || (bmpPos.y - margin).toInt() >= bmpSize.height.toInt())
            {
                return Pair(false, null)
            }

            hc_bitmap?.let {

                val result = this@CanvasController.canvasItemHitCheck( it, bmpPos, bmpSize, margin)
                if(result)
                {
                    return Pair(
                        true, ContainsResult(
                        PointF(pos.x - hc_startPoint.x, pos.y - hc_startPoint.y),
                        type.name,
                        parentLayer.name,
                        handleID,
                        touchEvent,
                        gestureEventPropagation
                    )
                    )
                }
            }

            return Pair(false, null)
        }

        fun update(_drawingOptions: DrawingOptionInfo, _origin : HandwritePoint, _size : HandwriteSize, _rotationAngle : Float,  _bitmap : Bitmap)
        {
            // Every geometry field is replaced before the single rebuild, so the hit-test fields
            // match the new values together.
            updateDrawingOption(_drawingOptions)
            origin         = _origin
            size           = _size
            rotationAngle = _rotationAngle
            bitmap         = _bitmap

            remakeContainsParam()
        }


        init {



            origin = _origin
            size = _size
            rotationAngle = _rotationAngle
            bitmap = _bitmap
            paint = Paint()


            offset = PointF(0f,0f)
            bmpSize = SizeF(0f,0f)
            startShift = PointF(0f,0f)
            hc_startPoint = PointF(0f,0f)

            // Runs after the placeholder fields above are set, so they hold zeros until the
            // main-thread rebuild finishes.
            remakeContainsParam()
        }
    }

    // base64 形式の画像を描画する（handleID 指定時は既存アイテムを更新する）
    public fun drawBase64Image(base64ImageData: String
        , origin: Map<String, Any>
        , size: Map<String, Any>
        , rotationAngle: Float
        , options: Map<String, Any>?
        , handleID: Long?) : Pair<Boolean, Long> {

        val logHeader = Common_Utils.createLogHeader(s_ClassName, "drawBase64Image")
        Log.d(logHeader, "start - [${Thread.currentThread().getName()}]")

        var pReturn : Pair<Boolean, Long> = Pair(false, 0L)
        var wHandleID: Long = 0
        try {

            val parentView = m_parentView
            // Drawing requires both an attached parent view and completed initialisation; either
            // missing returns failure with handle 0.
            if(parentView == null || m_isInit == false) {
                Log.e(logHeader, "Viewが準備されていません")
                pReturn = Pair(false, wHandleID)
                return pReturn
            }

            var targetItem: CanvasItemInterface? = null
            if (handleID != null) {
                // An update needs an existing item with this handle; an unknown handle fails
                // before any decoding happens.
                targetItem = getImutableCanvasItemList().find { it.handleID == handleID }
                if (targetItem == null) {
                    Log.e(logHeader, "対象のhandleID[$handleID] が見つかりません")
                    pReturn = Pair(false, wHandleID)
                    return pReturn
                }
            }

            // 描画オプション取得
            val drawingOptionInfo = getDrawingOptions(options, targetItem)

            // 書き込み先のレイヤーを決める
            val targetLayer = getTargetLayer(drawingOptionInfo.layerName)
            if(targetLayer == null) {
                Log.e(logHeader, "レイヤ[${drawingOptionInfo.layerName}]が存在しません")
                pReturn = Pair(false, wHandleID)
                return pReturn
            }

            val wPosition: List<HandwritePoint> = listOf<HandwritePoint>(
                HandwritePoint(normalizeValue(origin.get("x") as Float), normalizeValue(origin.get("y") as Float)),
                HandwritePoint(normalizeValue(size.get("width") as Float), normalizeValue(size.get("height") as Float))
            )

            // A negative width or height is folded into the origin so the rectangle is always
            // stored with a non-negative size. Example: x=100, width=-40 becomes x=60, width=40.
            if (wPosition[1].x < 0) {
                wPosition[0].x = wPosition[0].x + wPosition[1].x
                wPosition[1].x = -wPosition[1].x
            }
            if (wPosition[1].y < 0) {
                wPosition[0].y = wPosition[0].y + wPosition[1].y
                wPosition[1].y = -wPosition[1].y
            }

            var type = "png"
            var framerate = 30.0f
            var frameWidth = 0
            var frameHeight = 0

            if(options != null) {
                // アニメーションフォーマットの取得
                (options.get("type") as String?)?.let {
                    type = it.lowercase()
                }

                // スプライトシート情報の取得
                if("spritesheet".equals(type)) {
                    // framerateが指定されているか
                    val framerateData = options.get("framerate")
                    if (framerateData == null) {
                        Log.e(logHeader, "spritesheet で framerate が指定されていません")
                        pReturn = Pair(false, wHandleID)
                        return pReturn
                    }
                    // The cast requires a Float; a Double or Integer from the caller throws, and
                    // the catch below turns that into a failed result.
                    framerate = framerateData as Float

                    // frameSizeが指定されているか
                    val frameSizeData = options.get("frameSize")
                    if (frameSizeData == null) {
                        Log.e(logHeader, "spritesheet で frameSize が不正です")
                        pReturn = Pair(false, wHandleID)
                        return pReturn
                    }

                    // widthが指定されているか
                    val frameSizeMap = frameSizeData as Map<String, Int?>
                    (frameSizeMap.get("width"))?.let {
                        frameWidth = it
                    }

                    // heightが指定されているか
                    (frameSizeMap.get("height"))?.let {
                        frameHeight = it
                    }

                    // Width and height are both required; when either is missing the call fails
                    // even though the other one may already have been copied.
                    if (frameSizeMap.get("width") == null || frameSizeMap.get("height") == null) {
                        Log.e(logHeader, "spritesheet で frameSize が不正です")
                        pReturn = Pair(false, wHandleID)
                        return pReturn
                    }

                }
            }

            // For non-spritesheet types the frame size stays 0x0, as frameWidth and frameHeight
            // keep their initial values.
            val frameSize = Size(frameWidth, frameHeight)

            // Everything up to and including the first comma is dropped, so a data URL prefix like
            // "data:image/png;base64," is stripped; with no comma, indexOf gives -1 and the whole
            // string is decoded.
            val base64Image = Base64.decode(base64ImageData.substring(base64ImageData.indexOf(",") + 1), Base64.DEFAULT)
            var wApngDrawable: ApngDrawable? = null
            // ApngDrawable is only built when the type is exactly "apng" after lowercasing; for
            // every other type it stays null.
            if("apng".equals(type)) {
                wApngDrawable = ByteArrayInputStream(base64Image).use { ApngDrawable.decode(it) }
            }
            // The bitmap is decoded for every type, including apng, so both the static bitmap and
            // the animated drawable reach the canvas item.
            val wBitmap = BitmapFactory.decodeByteArray(base64Image, 0, base64Image.size)

            if (handleID != null) {
                // handleIDが指定されているときは更新する
                if(targetItem == null) {
                    // なにもしない
                    pReturn = Pair(false, wHandleID)
                    return pReturn
                }

                // handleID書き換え
                wHandleID = handleID
                val targetItemHandleID = targetItem!!.handleID

                var newItem: CanvasItemInterface? = null

                // Typeとレイヤーが合致しているかチェック
                val differentTypeCheck:Boolean = targetLayer != targetItem!!.parentLayer
                // The existing item is updated in place only when it is already a Base64Image on
                // the same layer; otherwise it is removed and rebuilt under the same handleID so
                // callers keep a stable handle.
                if(targetItem!!.type === HandwriteType.Base64Image && differentTypeCheck == false) {
                    // 上書き
                    val tempItem: CanvasItemBase64Image = targetItem as CanvasItemBase64Image
                    tempItem.update(drawingOptionInfo
                        , HandwritePoint(wPosition[0].x, wPosition[0].y)
                        , HandwriteSize(wPosition[1].x, wPosition[1].y)
                        , rotationAngle
                        , wBitmap
                        , wApngDrawable
                        , type
                        , framerate
                        , frameSize
                    )
                } else {
                    // 型かレイヤーが合わない場合更新せずに削除する
                    targetItem.viewClear()
                    removeCanvasItem(targetItem!!)

                    // 新しく作り直す
                    newItem = CanvasItemBase64Image(targetLayer
                        , targetItemHandleID
                        , drawingOptionInfo
                        , HandwritePoint(wPosition[0].x, wPosition[0].y)
                        , HandwriteSize(wPosition[1].x, wPosition[1].y)
                        , rotationAngle
                        , wBitmap
                        , wApngDrawable
                        , type
                        , framerate
                        , frameSize
                    )

                    // 新しく作成したitemを追加する
                    addCanvasItem(newItem, targetLayer)
                }

                // キャンバスを更新する
                if(rewriteLayer(targetItem, newItem) == false) {
                    Log.e(logHeader, "再描画に失敗しました")
                    pReturn = Pair(false, wHandleID)
                    return pReturn
                }
            } else {
                // handleIDの新規作成
                wHandleID = getHandleID()

                // 描画オブジェクトを追加する
                targetLayer.apply {
                    addCanvasItem(CanvasItemBase64Image(this, wHandleID, drawingOptionInfo
                        , HandwritePoint(wPosition[0].x, wPosition[0].y)
                        , HandwriteSize(wPosition[1].x, wPosition[1].y)
                        , rotationAngle
                        , wBitmap
                        , wApngDrawable
                        , type
                        , framerate
                        , frameSize
                    ), this)

                    // キャンバスを更新する
                    update()
                }
            }

            // The result pairs success with the handle: the given handleID on update, or the new
            // one on create.
            pReturn = Pair(true, wHandleID)
            return pReturn

        } catch (e: Exception) {
            Log.e(logHeader, "Exception : $e")
            pReturn = Pair(false, wHandleID)
            return pReturn
        } finally {
            Log.d(logHeader, "end [${pReturn.first}] handleID[${wHandleID}]")
        }
    }

  /**
   *  キャンバスアイテム情報(base64 png系画像).
   */
  inner class CanvasItemBase64Image(
    // 親Layer
    _parentLayer: CanvasLayer,
    // 配置リストID
    _handleID: Long,
    // 描画前情報
    _drawingOptions: DrawingOptionInfo,
    // 座標(原点)
    _origin: HandwritePoint,
    // アイテムサイズ(w,h)
    _size: HandwriteSize,
    // 回転値
    _rotationAngle: Float,
    // ビットマップ情報
    _bitmap: Bitmap,
    // ApngDrawble情報
    _apngDrawble: ApngDrawable?,
    // イメージの種類png, apng, spritesheet
    _imageType: String,
    // spritesheetのフレームレート (fps)
    _framerate: Float,
    // spritesheetのフレームサイズ
    _frameSize: Size,
    ): CanvasItemInterface(
    HandwriteType.Base64Image,
    _parentLayer,
    _handleID,
    true,
    null,
    _drawingOptions,
  ) {

    private val className = CanvasItemBase64Image::class.java.name

    val paint = Paint()
    var origin = _origin
    var size = _size
    var rotationAngle = _rotationAngle
    var imageType = Base64ImageType.png
    var bitmap = _bitmap
    var apngDrawble = _apngDrawble
    var framerate = _framerate
    var frameSize = _frameSize
    var allFrameCount: Int = 0
    var frameCountW = 0
    var frameCountH = 0

    var lastUpdateTime = Date()

    var pointResetState = PointResetState.Reset
    var offset = PointF(0f,0f)
    var bmpSize = SizeF(0f,0f)
    var startShift = PointF(0f,0f)
    var hc_startPoint = PointF(0f,0f)
    var hc_bitmap: Bitmap? = null

    init {
      updateImageType(_imageType)
      remakeContainsParam()
    }

    fun updateImageType(_imageType:String) {
      if (_imageType == "apng"){
        imageType = Base64ImageType.apng
      }
      else if (_imageType == "spritesheet"){
        imageType = Base64ImageType.spritesheet
        // Frame counts round up, so a partial trailing row or column still counts as a frame.
        // Example: a 250px wide sheet with 100px frames gives 3 columns. A frameSize width or
        // height of 0 makes the division throw.
        frameCountW = bitmap.width / frameSize.width
        if (bitmap.width % frameSize.width > 0) {
          frameCountW++
        }
        frameCountH = bitmap.height / frameSize.height
        if (bitmap.height % frameSize.height > 0) {
          frameCountH++
        }
        // allFrameCount stays 0 for png and apng, so the spritesheet branch of print is the only
        // place that divides by it.
        allFrameCount = frameCountW * frameCountH
      }
      else{
        imageType = Base64ImageType.png
      }

      if (imageType == Base64ImageType.apng || imageType == Base64ImageType.spritesheet) {
        // Only animated types start the parent layer's animation timer, which keeps redrawing so
        // print can advance frames. A png never starts it.
        parentLayer.animationTimerStart()
      }
    }

    /**
     *  描画メソッド.
     *
     *  @param  canvas 対象キャンバス
     *
     *  @return true:成功 False:失敗
     */
    override fun print(canvas: Canvas): Boolean {
      try {
        val centerPos = getCenterPos_withSize(origin, size)

        canvas.save()

        // 回転
        canvas.rotate(rotationAngle,
          parentLayer.scalingValueX(centerPos.x),
          parentLayer.scalingValueY(centerPos.y)
        )

        if (imageType == Base64ImageType.apng){
          val apngDrawble = this.apngDrawble
          if (apngDrawble != null) {
            apngDrawble.setBounds(
              parentLayer.scalingValueX(origin.x).toInt(),
              parentLayer.scalingValueY(origin.y).toInt(),
              parentLayer.scalingValueX(origin.x + size.width).toInt(),
              parentLayer.scalingValueY(origin.y + size.height).toInt()
            )
            apngDrawble.draw(canvas)
            // The drawable is started on its first draw and again whenever it has stopped.
            if (!apngDrawble.isRunning) {
              apngDrawble.start()
            }
          }
        }
        else if (imageType == Base64ImageType.spritesheet){
          // 現在時刻
          val nowTime = Date().time

          // 基準時刻からの時間
          var ms = (nowTime - lastUpdateTime.time).toFloat()

          // 1フレームの時間(ms)
          val ms_1f = 1000.0F / framerate

          // 全体の時間(ms)
          val ms_all = ms_1f * allFrameCount

          // 基準時刻から全部の時間が経過しているなら基準時刻を引き上げる.
          if (ms >= ms_all) {
            // 引き上げる時間
            val mm = ((ms / ms_all).toInt() * ms_all).toInt()

            // 新しい時刻に適用
            val calendar = Calendar.getInstance()
            calendar.time = lastUpdateTime

            // mm is split into seconds and a millisecond remainder before being added to the
            // calendar.
            calendar.add(Calendar.SECOND, mm / 1000)
            calendar.add(Calendar.MILLISECOND, mm % 1000)
            lastUpdateTime = calendar.time
          }

          // 表示するフレーム番号
          ms = (ms / ms_1f)
          val frame = ms.toInt() % allFrameCount
          // Frames are read row by row, left to right. Frame 6 with 5 columns is row 1, column 1.
          val h_frame = frame / frameCountW
          val w_frame = frame % frameCountW

          // A rounded-up last row or column can reach past the bitmap edge, so its source rect may
          // extend outside the bitmap.
          val frameBounds =
            Rect(w_frame * frameSize.width, h_frame * frameSize.height,
              w_frame * frameSize.width + frameSize.width,
              h_frame * frameSize.height + frameSize.height)

          val bound4 = RectF(
            parentLayer.scalingValueX(origin.x),
            parentLayer.scalingValueY(origin.y),
            parentLayer.scalingValueX(origin.x + size.width),
            parentLayer.scalingValueY(origin.y + size.height),
          )

          // ビットマップを指定サイズに変換して描画する
          canvas.drawBitmap(
            bitmap,
            frameBounds,
            bound4,
            paint,
          )
        }
        else if (imageType == Base64ImageType.png){
          val frameBounds = Rect(0, 0, bitmap.width, bitmap.height)
          // The whole bitmap is stretched into the item rect, so the aspect ratio follows size,
          // not the bitmap.
          val bound4 = RectF(
            parentLayer.scalingValueX(origin.x),
            parentLayer.scalingValueY(origin.y),
            parentLayer.scalingValueX(origin.x + size.width),
            parentLayer.scalingValueY(origin.y + size.height),
          )

          // ビットマップを指定サイズに変換して描画する
          canvas.drawBitmap(
            bitmap,
            frameBounds,
            bound4,
            paint,
          )
        }
        // restore is skipped when an exception is thrown after save, so the rotation can stay on
        // the canvas after a failed print.
        canvas.restore()
      } catch (e: Exception) {
        val logHeader = "print[${Thread.currentThread().name}]"
        Log.e(Common_Utils.createLogHeader(className, logHeader), "Exception : $e")
        return false
      }
      return true
    }

    /**
     *  スケーリングメソッド.
     *
     *  @return true:成功 False:失敗
     */
    override fun scaling(scale: Float): Boolean {
      val logHeader = Common_Utils.createLogHeader(className, "scaling")
      Log.d(logHeader, "start - [${Thread.currentThread().name}]")
      var ret = false
      try {
        val centerPos = getCenterPos_withSize(origin, size)

        val width = size.width * scale
        val height = size.height * scale

        // 中心座標を元に位置調整
        origin.x = (origin.x - centerPos.x) * scale + centerPos.x
        origin.y = (origin.y - centerPos.y) * scale + centerPos.y
        size.width = width
        size.height = height

        remakeContainsParam()
        ret = true
      } catch (e: Exception) {
        Log.e(logHeader, "Exception : $e")
      } finally {
        Log.d(logHeader, "end [$ret]")
      }
      return ret
    }

    /**
     *  移動メソッド.
     *
     *  @return true:成功 False:失敗
     */
    override fun move(to: Map<String, Any>): Boolean {
      val logHeader = Common_Utils.createLogHeader(className, "move")
      Log.d(logHeader, "start - [${Thread.currentThread().name}]")
      var ret = false
      try {
        // 座標設定
        origin = moveVec(
          HandwritePoint(to["x"] as Float, to["y"] as Float),
          origin,
          size,
          rotationAngle
        )

        remakeContainsParam()
        ret = true
      } catch (e: Exception) {
        Log.e(logHeader, "Exception : $e")
      } finally {
        Log.d(logHeader, "end [$ret]")
      }
      return ret
    }

    /**
     *  回転メソッド.
     *
     *  @return true:成功 False:失敗
     */
    override fun rotate(angle: Float): Boolean {
      val logHeader = Common_Utils.createLogHeader(className, "rotate")
      Log.d(logHeader, "start - [${Thread.currentThread().name}]")
      var ret = false
      try {
        // Because Kotlin's % keeps the sign, the angle stays within (-360, 360). Negative angles
        // are not normalized.
        rotationAngle = (rotationAngle + angle) % 360F

        remakeContainsParam()
        ret = true
      } catch (e: Exception) {
        Log.e(logHeader, "Exception : $e")
      } finally {
        Log.d(logHeader, "end [$ret]")
      }
      return ret
    }

    /**
     *  更新メソッド.
     *
     *  @param  _drawingOptions 描画前情報
     *  @param  _origin 座標(原点)
     *  @param  _size アイテムサイズ(w,h)
     *  @param  _rotationAngle 回転値
     *  @param  _bitmap ビットマップ情報
     *  @param  _apngDrawble ApngDrawble情報
     *  @param  _imageType イメージの種類png, apng, spritesheet
     *  @param  _framerate spritesheetのフレームレート (fps)
     *  @param  _frameSize spritesheetのフレームサイズ
     */
    fun update(
      _drawingOptions: DrawingOptionInfo,
      _origin: HandwritePoint,
      _size: HandwriteSize,
      _rotationAngle: Float,
      _bitmap: Bitmap,
      _apngDrawble: ApngDrawable?,
      _imageType: String,
      _framerate: Float,
      _frameSize: Size,
    ) {
      updateDrawingOption(_drawingOptions)
      origin = _origin
      size = _size
      rotationAngle = _rotationAngle
      bitmap = _bitmap
      apngDrawble = _apngDrawble
      framerate = _framerate
      frameSize = _frameSize

      updateImageType(_imageType)
      remakeContainsParam()
    }

    // タッチ判定用の情報をメインスレッドで作り直す
    fun remakeContainsParam(){
      // State is set to Make before the async task is launched. contains rejects every touch until
      // the task marks the state Done, so a stale hit map is never used.
      pointResetState = PointResetState.Make
      // Each call starts a new scope on the main dispatcher that nothing cancels. Repeated calls
      // can queue several rebuilds.
      CoroutineScope(Dispatchers.Main).async {
        this@CanvasItemBase64Image.remakeContainsParamTask()
      }
    }

    /**
     *  中にタッチ座標があるか判定
     *
     *  @param  x X座標
     *  @param  y Y座標
     *  @param  touchActionType タッチ操作の種類
     *
     *  @return Pair<Boolean, ContainsResult?>
     *      Boolean 最初のデータ:true:成功 False:失敗
     *      ContainsResult POST形式.
     */
    override fun contains(x: Float, y: Float, touchActionType: VideoPlayer_Content.TouchActionType): Pair<Boolean, ContainsResult?> {
      // While the hit-test data is being rebuilt, every touch is reported as a miss.
      if (pointResetState != PointResetState.Done) return Pair(false, null)

      // アイテムの描画座標を渡ってきた座標上から逆算値で算出.
      var cur_versus = PointF(x, y)
      // The touch point is rotated back about the scaled center by -rotationAngle, so the hit test
      // works in the item's unrotated frame.
      if (rotationAngle != 0.0F){
        val centerPos = getCenterPos_withSize(origin, size)
        val centerPos2 = PointF(
          parentLayer.scalingValue(centerPos.x),
          parentLayer.scalingValue(centerPos.y)
        )

        // 始点に合わせる.
        val cur_versus1 = HandwritePoint(
          x - centerPos2.x,
          y - centerPos2.y,
        )

        // 逆向きに回転した値を出す.
        val cur_versus2 = rotateVec(
          cur_versus1,
          -rotationAngle
        )

        // 始点に合わせたのを元に戻す.
        cur_versus = PointF(
          cur_versus2.x + centerPos2.x,
          cur_versus2.y + centerPos2.y,
        )
      }

      // 始点からの座標.
      val cur_versus2 = PointF(
        cur_versus.x - offset.x,
        cur_versus.y - offset.y
      )

      // Bitmapの範囲外なら即時終了.
      val margin = parentLayer.scalingValue((touchMargin.toFloat()))
      // The bounds check widens the bitmap area by the margin on every side, so touches just
      // outside the edge still reach the pixel check.
      if (cur_versus2.x + margin < 0 || cur_versus2.y + margin  < 0 ||
        (cur_versus2.x - margin).toInt() >= bmpSize.width.toInt() ||
        (cur_versus2.y - margin ).toInt() >= bmpSize.height.toInt()) {
        return Pair(false, null)
      }

      if (hc_bitmap == null){
        return Pair(false, null)
      }

      // The pixel-level hit check runs on the hc_bitmap snapshot built by remakeContainsParamTask,
      // using the offset-relative point.
      val hitCheck = canvasItemHitCheck(hc_bitmap!!, cur_versus2, bmpSize, margin)
      if (hitCheck){

        val ret = ContainsResult(
          PointF(
            cur_versus.x - hc_startPoint.x,
            cur_versus.y - hc_startPoint.y,
          ),
          type.name,
          parentLayer.name,
          handleID,
          touchEvent,
          gestureEventPropagation,
        )

        return Pair(true, ret)
      }

      return Pair(false, null)
    }
  }


    /**
     * テキスト描画
     *
     * @return 戻り値: [描画有無,handleID]
     */
    fun drawText(
        text: String,
        origin: Map<String, Any?>,
        style: Map<String, Any?>,
        options: Map<String, Any?>? = null,
        handleID: Long?,
    ): Pair<Boolean, Long> {
        val funcName = Common_Utils.createLogHeader(s_ClassName, "drawText")
        Log.d(funcName, "start - [${Thread.currentThread().name}]")
        var result = false
        var resultHandleID = 0L

        try {
            // Drawing needs both a parent view and completed initialisation; otherwise nothing is
            // registered and [false, 0] is returned.
            if (m_parentView == null || !m_isInit) {
                Log.e(funcName, "Viewが準備されていません")
                return Pair(false, 0L)
            }

            val canvasItem = if (handleID != null) {
                getImutableCanvasItemList().firstOrNull { canvasItem -> handleID == canvasItem.handleID }
            } else {
                null
            }
            // A given handleID must match an existing item; an unknown ID fails with handle 0
            // instead of creating a new item.
            if (handleID != null && canvasItem == null) {
                Log.e(funcName, "対象のhandleID[$handleID] が見つかりません")
                return Pair(false, 0L)
            }

            // 描画オプション情報の取得
            val drawingOption = getDrawingOptions(options, canvasItem)

            // 対象レイヤのインスタンスの取得
            val targetLayer = getTargetLayer(drawingOption.layerName)

            if (targetLayer == null) {
                Log.e(funcName, "レイヤ[${drawingOption.layerName}]が存在しません")
                return Pair(false, 0L)
            }

            // The casts throw on a missing or mistyped key; the catch below turns that into
            // [false, resultHandleID].
            val fontSize = normalizeValue(style["fontSize"] as Float)
            val textOrigin = HandwritePoint(
                normalizeValue(origin["x"] as Float),
                normalizeValue(origin["y"] as Float)
            )
            val createFontPaintSuccessStruct = createFontPaint(
                style["fontColor"] as Map<String, Any>,
                fontSize,
                style["bold"] as Boolean,
                style["underline"] as Boolean,
                false,
                targetLayer,
                style["fontName"] as String?
            )
            // The Paint is taken before the success flag is checked, but it is
            // only used once the flag is true.
            val font = createFontPaintSuccessStruct.component2() as Paint

            if (!createFontPaintSuccessStruct.component1()) {
                Log.e(funcName, "Paintの生成に失敗しました")
                return Pair(false, 0L)
            }

            // A null handleID creates a new item with a fresh ID; otherwise the existing item is
            // updated or replaced.
            if (handleID == null) {
                resultHandleID = getHandleID()

                // マネージャに登録
                val canvasItemText: CanvasItemText = CanvasItemText(
                    targetLayer,
                    resultHandleID,
                    drawingOption,
                    textOrigin,
                    0.0f,
                    font,
                    text,
                    style["fontColor"] as Map<String, Any>,
                    style["fontName"] as String?,
                    fontSize,
                    style["bold"] as Boolean,
                    style["underline"] as Boolean
                )

                addCanvasItem(canvasItemText, targetLayer)

                // New items are drawn by updating the target layer; existing items are redrawn
                // through rewriteLayer.
                targetLayer.update()

                result = true
            }
            else if (canvasItem != null) {
                resultHandleID = handleID

                // 既存アイテムをそのまま更新した場合は置き換え先なし（null）で再描画する
                val reWriteItem: CanvasItemText?

                if (targetLayer !== canvasItem.parentLayer
                        || canvasItem.type != HandwriteType.Text) {
                    canvasItem.viewClear()

                    removeCanvasItem(canvasItem)

                    reWriteItem = CanvasItemText(
                        targetLayer,
                        canvasItem.handleID,
                        drawingOption,
                        textOrigin,
                        0.0f,
                        font,
                        text,
                        style["fontColor"] as Map<String, Any>,
                        style["fontName"] as String?,
                        fontSize,
                        style["bold"] as Boolean,
                        style["underline"] as Boolean
                    )
                    addCanvasItem(reWriteItem, targetLayer)
                }
                else {
                    (canvasItem as CanvasItemText).update(
                        drawingOption,
                        textOrigin,
                        0.0f,
                        font,
                        text,
                        style["fontColor"] as Map<String, Any>,
                        style["fontName"] as String?,
                        fontSize,
                        style["bold"] as Boolean,
                        style["underline"] as Boolean,
                    )
                    reWriteItem = null
                }

                // reWriteItem is null when the item was updated in place, and holds the new item
                // when it was replaced.
                if (!rewriteLayer(canvasItem, reWriteItem)) {
                    Log.e(funcName, "再描画に失敗しました")
                    // On a redraw failure the handleID is still returned, because the item stays
                    // registered after the update or the replacement.
                    return Pair(false, resultHandleID)
                }

                result = true
            }

        } catch (e: Exception) {
            // Exceptions are not rethrown, so callers only see false with whatever resultHandleID
            // held at that point.
            Log.e(funcName, "Exception : $e")
        } finally {
            Log.d(funcName, "end [$result] handleID[$resultHandleID]")
        }

        return Pair(result, resultHandleID)
    }
    /**
     * Single-line text item. Drawing uses the current paint, and hit testing uses a trimmed bitmap
     * rebuilt after each geometry change.
     */
    inner class CanvasItemText: CanvasItemInterface {

        var hc_bitmap: Bitmap? = null
        var hc_startPoint: PointF
        private val className: String = CanvasItemText::class.java.name

        /**
         * Stored in pt; drawing converts it with the parent layer's scalingValueX/Y, while other
         * steps divide pixel sizes by m_stageScale to get pt.
         */
        var origin: HandwritePoint							//  (pt)
        var rotationAngle: Float							//  (deg)
        var paint: Paint
        var text: String?
        var fontColor: Map<String, Any>
        var familyName: String?
        var fontSize: Float
        var bold: Boolean
        var underline: Boolean
        lateinit var text_origin: HandwritePoint
        lateinit var text_size: HandwriteSize
        var pointResetState: PointResetState
        var offset: PointF
        var bmpSize: SizeF
        var startShift: PointF

        constructor(	_parentLayer: CanvasLayer,
                        _handleID: Long,
                        _drawingOptions: DrawingOptionInfo,
                        _origin: HandwritePoint,
                        _rotationAngle: Float,
                        _paint: Paint,
                        _text: String?,
                        _fontColor: Map<String, Any>,
                        _familyName: String?,
                        _fontSize: Float,
                        _bold: Boolean,
                        _underline: Boolean): super(HandwriteType.Text, _parentLayer, _handleID, true, null, _drawingOptions) {

            hc_startPoint = PointF(0f, 0f)
            this.origin = _origin
            this.rotationAngle = _rotationAngle
            this.paint = _paint
            this.text = _text
            this.fontColor = _fontColor
            this.familyName = _familyName
            this.fontSize = _fontSize
            this.bold = _bold
            this.underline = _underline
            this.pointResetState = PointResetState.Reset
            this.offset = PointF(0f, 0f)
            this.bmpSize = SizeF(0f, 0f)
            this.startShift = PointF(0f, 0f)

            // getTextSize must run first because remakeContainsParam reads text_size and
            // text_origin.
            getTextSize()
            remakeContainsParam()
        }

        override fun print(canvas: Canvas): Boolean {
            var ret = true
            try {
                // Rotation pivot is the text center in layer pixels, e.g. origin 10pt scaled to
                // 20px plus a half width of 50px gives x = 70.
                var point = HandwritePoint(		parentLayer.scalingValueX(this.origin.x) + (this.text_size.width / 2),
                                                parentLayer.scalingValueY(this.origin.y) + (this.text_size.height / 2))
                canvas.save()
                // Rotation is scoped by save/restore so later items on the same canvas are not
                // rotated.
                canvas.rotate(this.rotationAngle, point.x, point.y)
                if (this.text != null) {
                    // getTextBounds reports the box relative to the baseline, with top usually
                    // negative. Subtracting text_origin puts the box's top-left at the origin
                    // rather than the baseline.
                    canvas.drawText(	this.text!!,
                                        parentLayer.scalingValueX(this.origin.x) - text_origin.x,
                                        parentLayer.scalingValueY(this.origin.y) - text_origin.y,
                                        paint	)
                }
                canvas.restore()
            } catch(e: Exception) {
				Log.e(Common_Utils.createLogHeader(className, "print[${Thread.currentThread().name}]"), "Exception : ${e}")
                ret = false
            }
            return ret
		}

        override fun scaling(scale: Float): Boolean {
			val logHeader = Common_Utils.createLogHeader(className, "scaling")
			Log.d(logHeader, "start - [${Thread.currentThread().name}]")
            var ret = false
            try {
                // fontSize compounds over repeated calls: scaling by 2 and then 0.5 returns to the
                // start value.
                fontSize *= scale
                val result = createFontPaint(	this.fontColor,
                                                fontSize,
                                                this.bold,
                                                this.underline,
                                                layer = this.parentLayer,
                                                familyName = this.familyName		)
                // On a paint failure, fontSize stays multiplied while paint and text_size keep
                // their old values.
                if (!result.first) {
                    Log.e(logHeader, "Paint\u306e\u751f\u6210\u306b\u5931\u6557\u3057\u307e\u3057\u305f")
                    ret = false
                } else {
                    this.paint = result.second
                    val befSize = this.text_size

                    getTextSize()
                    // Shifts origin back by half the growth so the text center stays fixed. For
                    // example, width 100px to 150px at m_stageScale 2 moves x left by (50 / 2) / 2
                    // = 12.5pt.
                    origin = HandwritePoint(    origin.x - ( ((this.text_size.width - befSize.width) / 2) / parentLayer.parentView.m_stageScale.toFloat() ),
                                                origin.y - ( ((this.text_size.height - befSize.height) / 2) / parentLayer.parentView.m_stageScale.toFloat() ))
                    remakeContainsParam()
                    ret = true
                }
            } catch(e: Exception) {
                Log.e(logHeader, "Exception : ${e}")
                ret = false
			} finally {
                Log.d(logHeader, "end [${ret}]")
			}
            return ret
		}

        override fun move(to: Map<String, Any>): Boolean {
			val logHeader = Common_Utils.createLogHeader(className, "move")
			Log.d(logHeader, "start - [${Thread.currentThread().name}]")
            var ret = false
            try {
                // Both entries must be Float; a missing key or other numeric type throws, which is
                // caught and returns false.
                var pos = HandwritePoint(to.get("x") as Float, to.get("y") as Float)
                origin = moveVec(  pos,
                                   origin,
                                   HandwriteSize( text_size.width / parentLayer.parentView.m_stageScale.toFloat(), text_size.height / parentLayer.parentView.m_stageScale.toFloat() ),
                                   rotationAngle	)
                remakeContainsParam()
                ret = true
            } catch(e: Exception) {
                Log.e(logHeader, "Exception : ${e}")
                ret = false
			} finally {
                Log.d(logHeader, "end [${ret}]")
			}
            return ret
		}

        override fun rotate(angle: Float): Boolean {
			val logHeader = Common_Utils.createLogHeader(className, "rotate")
			Log.d(logHeader, "start - [${Thread.currentThread().name}]")
            var ret = false
            try {
                // Kotlin % keeps the dividend's sign, so the angle stays within (-360, 360). For
                // example, 350 + 20 gives 10, while -10 - 20 gives -30.
                rotationAngle	= (rotationAngle + angle) % 360
                remakeContainsParam()
                ret = true
            } catch(e: Exception) {
                Log.e(logHeader, "Exception : ${e}")
                ret = false
			} finally {
                Log.d(logHeader, "end [${ret}]")
			}
            return ret
		}

        fun remakeContainsParam() {
            // Set before launching, so contains rejects touches until the rebuild finishes with
            // Done.
            pointResetState = PointResetState.Make
            // Runs later on the main thread. Values such as origin, text_size and paint are read
            // when the coroutine runs, not when it is launched.
            CoroutineScope(Dispatchers.Main).async {
                remakeContainsParamTask()
            }
        }

        override fun contains(x: Float, y: Float, touchActionType: VideoPlayer_Content.TouchActionType): Pair<Boolean, ContainsResult?> {
            var result = false
            var data: ContainsResult? = null

            // Until a rebuild has finished, every touch misses and data stays null.
            if (this.pointResetState == PointResetState.Done) {
                var point = PointF(x, y)
                if (rotationAngle != 0f) {
                    // rotate the touch point back around the text center
                    var centerPoint = HandwritePoint(	hc_startPoint.x + (text_size.width / 2),
                                                        hc_startPoint.y + (text_size.height / 2))
                    var hc_point = HandwritePoint(	x - centerPoint.x,
                                                    y - centerPoint.y	)

                    // Un-rotating the touch by -rotationAngle lets the hit test run against the
                    // unrotated bitmap.
                    hc_point = rotateVec(hc_point, -rotationAngle)
                    point = PointF(	hc_point.x + centerPoint.x,
                                    hc_point.y + centerPoint.y	)
                }
                val pointForCheck = PointF( point.x - offset.x,
                                            point.y - offset.y )
                // The margin is given in pt and scaled to layer pixels so it matches the touch
                // coordinates.
                val touchMargin = parentLayer.scalingValue(touchMargin.toFloat())

                // Quick rejection of points beyond the bitmap plus margin on any side. toInt
                // truncates toward zero, so a point at width - 0.5 still passes.
                if ( (pointForCheck.x + touchMargin < 0) || (pointForCheck.y + touchMargin < 0)
                        || ((pointForCheck.x - touchMargin).toInt() >= bmpSize.width.toInt())
                        || ((pointForCheck.y - touchMargin).toInt() >= bmpSize.height.toInt()) ) {

                    result = false
                } else if (hc_bitmap == null || !canvasItemHitCheck(hc_bitmap!!, pointForCheck, bmpSize, touchMargin)) {
                    result = false
                } else {
                    result = true
                    // The reported point is relative to hc_startPoint, i.e. local to the item.
                    data = ContainsResult(	PointF(	point.x - hc_startPoint.x,
                                                    point.y - hc_startPoint.y	),
                                            this.type.name,
                                            parentLayer.name,
                                            handleID,
                                            touchEvent,
                                            gestureEventPropagation	)
                }
            }

            return Pair(result, data)
        }

        /**
         * Replaces every attribute and then re-measures and rebuilds, in the same order as the
         * constructor.
         */
        fun update(	_drawingOptions: DrawingOptionInfo,
                    _origin: HandwritePoint,
                    _rotationAngle: Float,
                    _paint: Paint,
                    _text: String?,
                    _fontColor: Map<String, Any>,
                    _familyName: String?,
                    _fontSize: Float,
                    _bold: Boolean,
                    _underline: Boolean		) {

            updateDrawingOption(_drawingOptions)
            this.origin = _origin
            this.rotationAngle = _rotationAngle
            this.paint = _paint
            this.text = _text
            this.fontColor = _fontColor
            this.familyName = _familyName
            this.fontSize = _fontSize
            this.bold = _bold
            this.underline = _underline

            getTextSize()
            remakeContainsParam()
        }

        /**
         * Measures with the current paint, so it must run after paint changes. With null text,
         * text_origin and text_size keep their previous values.
         */
        fun getTextSize() {
            text?.let {
                val bounds = Rect()
                
                paint.getTextBounds(it, 0, it.length, bounds)
                text_origin = HandwritePoint(	bounds.left.toFloat(),
                                                bounds.top.toFloat()	)
                text_size = HandwriteSize(	bounds.width().toFloat(),
                                            bounds.height().toFloat()	)
            }
        }
    }
    /**
     * Creates a text box, or replaces the one with the given handleID, and returns whether it
     * worked along with the handle.
     */
    fun drawTextBox(
        text:String?,
        origin:Map<String,Any>,
        size:Map<String,Any>,
        editable:Boolean,
        textFontStyle:Map<String,Any>,
        textInputStyle:Map<String,Any>,
        textBoxStyle:Map<String,Any>,
        options:Map<String,Any>?,
        handleID:Long? = null):Pair<Boolean,Long>{

        val headerStr = Common_Utils.createLogHeader(s_ClassName,"drawTextBox")
        var handleID_pair :Long = 0L

        Log.d(headerStr,"start - [${Thread.currentThread().name}]")
        try {
            // Nothing can be drawn until the parent view is attached and initialisation is done;
            // the call fails with handle 0 and no item is touched.
            if(m_parentView == null || (!m_isInit)) {
                Log.e(headerStr, "Viewが準備されていません")
                Log.d(headerStr, "end [false] handleID[0]")
                return Pair(false, 0)
            }

            var editItem : CanvasItemInterface? = null
            // When a handleID is given, the call edits an existing item and fails without any
            // change if no item has that ID.
            if(handleID != null){
                editItem = getImutableCanvasItemList().find {
                    it -> it.handleID == handleID
                }
                if(editItem == null) {
                    Log.e(headerStr, "対象のhandleID[$handleID] が見つかりません")
                    Log.d(headerStr, "end [false] handleID[0]")
                    return Pair(false, 0)
                }
            }

            // Options not given are filled in from the edited item, if any, so the layer chosen
            // may differ from the item's current layer.
            val optionInfo = getDrawingOptions(options,editItem)
            val targetLayer = getTargetLayer(optionInfo.layerName)
            if(targetLayer == null){
                Log.e(headerStr,"レイヤ[${optionInfo.layerName}]が存在しません")
                Log.d(headerStr, "end [false] handleID[0]")
                return Pair(false,0)
            }

            // The casts here and below throw if a required key is missing or has the wrong type;
            // the catch below turns that into a false result.
            val inputLineWidth = normalizeValue(textInputStyle["lineWidth"] as Float)
            val inputLineDash = normalizeDash(textInputStyle["lineDash"] as Map<String,Any>?)
            val inputFontSize = normalizeValue(textFontStyle["fontSize"] as Float)
            val inputLineHeight = (textInputStyle["lineHeight"] as Float?)?.let{normalizeValue(it)}
            // Both input and box lines fall back to a square cap when no cap is given.
            val inputLineCap = checkLineCap(textInputStyle["lineCap"] as String?, Paint.Cap.SQUARE)
            val inputLinePaintTempl = createPaint(
                inputLineWidth,
                textInputStyle["lineColor"] as Map<String, Any>?,
                inputLineDash,
                lineCap = inputLineCap,
                layer = targetLayer)
            val inputLinePaint = inputLinePaintTempl.second
            // Each Paint is checked before any item is created or changed, so a bad style leaves
            // the canvas unchanged.
            if(!inputLinePaintTempl.first){
                Log.e(headerStr, "Paint[InputStyle]の生成に失敗しました")
                Log.d(headerStr, "end [false] handleID[0]")
                return Pair(false, 0)
            }

            val inputFillPaintTempl = createFillPaint(textInputStyle["fillColor"] as Map<String,Any>?, layer = targetLayer)
            val inputFillPaint = inputFillPaintTempl.second
            if(!inputFillPaintTempl.first){
                Log.e(headerStr,"fillPaint[InputStyle]の生成に失敗しました")
                Log.d(headerStr, "end [false] handleID[0]")
                return Pair(false,0)
            }

            //枠style
            val boxLineWidth = normalizeValue(textBoxStyle["lineWidth"] as Float)
            val boxLineDash = normalizeDash(textBoxStyle["lineDash"] as Map<String,Any>?)
            val boxCornerRadius =  normalizeValue(textBoxStyle["cornerRadius"] as Float)
            val boxLineCap = checkLineCap(textBoxStyle["lineCap"] as String?, Paint.Cap.SQUARE)
            val textBoxPaintTempl = createPaint(
                boxLineWidth,
                textBoxStyle["lineColor"] as Map<String,Any>?,
                boxLineDash,
                lineCap = boxLineCap,
                layer = targetLayer)
            val boxPaint = textBoxPaintTempl.second
            if(!textBoxPaintTempl.first){
                Log.e(headerStr, "Paint[BoxStyle]の生成に失敗しました")
                Log.d(headerStr, "end [false] handleID[0]")
                return Pair(false, 0)
            }

            val boxFillPaintTempl = createFillPaint(textBoxStyle["fillColor"] as Map<String,Any>?, layer = targetLayer)
            val boxFillPaint = boxFillPaintTempl.second
            if(!boxFillPaintTempl.first){
                Log.e(headerStr,"fillPaint[BoxStyle]の生成に失敗しました")
                Log.d(headerStr, "end [false] handleID[0]")
                return Pair(false,0)
            }

            val originPoint = HandwritePoint(
                normalizeValue(origin["x"] as Float),
                normalizeValue(origin["y"] as Float)
            )
            val sizePoint = HandwritePoint(
                normalizeValue(size["width"] as Float),
                normalizeValue(size["height"] as Float)
            )
            // A negative size moves the origin so that the box keeps a positive size
            val originSizeList = listOf( originPoint, sizePoint)
            // Each axis is folded on its own: with origin x = 10 and width -4 the box becomes x =
            // 6, width 4, while a positive height leaves y untouched.
            if (originSizeList[1].x < 0F) {
                originSizeList[0].x += originSizeList[1].x
                originSizeList[1].x = -originSizeList[1].x
            }
            if (originSizeList[1].y < 0F) {
                originSizeList[0].y += originSizeList[1].y
                originSizeList[1].y = -originSizeList[1].y
            }

            // With no padding map, the padding is zero on every side; if the map is present, all
            // four sides must be present as Floats.
            val paddingRect =  if(( textInputStyle["padding"] as Map<String,Any>?) == null){
                RectF(
                    0F,
                    0F,
                    0F,
                    0F )
            }else{
                RectF(normalizeValue(( textInputStyle["padding"] as Map<String,Any>)["left"] as Float),
                    normalizeValue(( textInputStyle["padding"] as Map<String,Any>)["top"] as Float),
                    normalizeValue(( textInputStyle["padding"] as Map<String,Any>)["right"] as Float),
                    normalizeValue(( textInputStyle["padding"] as Map<String,Any>)["bottom"] as Float) )
            }
            // Text padding follows the same rule as padding: absent means zero on all sides.
            val textPaddingRect =  if(( textInputStyle["textPadding"] as Map<String,Any>?) == null){
                RectF(
                    0F,
                    0F,
                    0F,
                    0F )
            }else{
                RectF(normalizeValue(( textInputStyle["textPadding"] as Map<String,Any>)["left"] as Float),
                    normalizeValue(( textInputStyle["textPadding"] as Map<String,Any>)["top"] as Float),
                    normalizeValue(( textInputStyle["textPadding"] as Map<String,Any>)["right"] as Float),
                    normalizeValue(( textInputStyle["textPadding"] as Map<String,Any>)["bottom"] as Float) )
            }

            if(handleID == null) {
                // A new handle ID is taken only when no existing item is being edited.
                handleID_pair = this.getHandleID()

                val createItem = CanvasItemTextBox(
                    targetLayer,
                    handleID_pair,
                    optionInfo,
                    HandwritePoint(
                        originSizeList[0].x,
                        originSizeList[0].y
                    ),
                    HandwriteSize(
                        originSizeList[1].x,
                        originSizeList[1].y
                    ),
                    editable,
                    0F,
                    boxPaint,
                    boxFillPaint,
                    boxLineWidth,
                    boxLineDash,
                    textBoxStyle["lineColor"] as Map<String,Any>,
                    textBoxStyle["fillColor"] as Map<String,Any>,
                    boxCornerRadius,
                    boxLineCap,
                    text,
                    textFontStyle["fontColor"] as Map<String,Any>,
                    textFontStyle["fontName"] as String?,
                    inputFontSize,
                    textFontStyle["bold"] as Boolean,
                    textFontStyle["underline"] as Boolean,
                    inputLinePaint,
                    inputFillPaint,
                    inputLineWidth,
                    inputLineDash,
                    textInputStyle["lineColor"] as Map<String,Any>,
                    textInputStyle["fillColor"] as Map<String,Any>,
                    0F,
                    inputLineCap,
                    paddingRect,
                    textPaddingRect,
                    inputLineHeight,
                    textInputStyle["verticalAlign"] as String?,
                    textInputStyle["horizontalAlign"] as String?
                )
                // The item is set up before it is added and before the layer is redrawn, so the
                // first draw sees a fully built item.
                createItem.init_MainThread()
                addCanvasItem(createItem, targetLayer)
                // Only the new-item path redraws the layer here; the edit path leaves redrawing to
                // rewriteLayer.
                targetLayer.update()
                Log.d(headerStr, "end [true] handleID[$handleID_pair]")
                return Pair(true, handleID_pair)

            }else{
                // Defensive only: when handleID is given, a missing item has already returned
                // false above, so this branch returns false with handle 0.
                if(editItem == null){
                    handleID_pair = 0L
                    Log.d(headerStr, "end [false] handleID[$handleID_pair]")
                    return Pair(false, handleID_pair)
                }
                // From here on a failure reports the caller's handle ID instead of 0, so the
                // caller can tell which item the error applies to.
                handleID_pair = handleID
                val editItemHandleID = editItem!!.handleID
                val isLayerChange = (targetLayer != editItem!!.parentLayer)
                var renewItem : CanvasItemInterface? = null
                // An existing text box on the same layer is updated in place, so its handle,
                // position in the item list and layer stay as they were; renewItem stays null on
                // this path.
                if( (editItem!!.type == HandwriteType.TextBox) && !isLayerChange) {
                    //再描画可能なので、custom
                    val textboxReuse = ( editItem as CanvasItemTextBox)
                    textboxReuse.update(
                        optionInfo,
                        HandwritePoint(
                            originSizeList[0].x,
                            originSizeList[0].y
                        ),
                        HandwriteSize(
                            originSizeList[1].x,
                            originSizeList[1].y
                        ),
                        editable,
                        0F,
                        boxPaint,
                        boxFillPaint,
                        boxLineWidth,
                        boxLineDash,
                        textBoxStyle["lineColor"] as Map<String,Any>,
                        textBoxStyle["fillColor"] as Map<String,Any>,
                        boxCornerRadius,
                        boxLineCap,
                        text,
                        textFontStyle["fontColor"] as Map<String,Any>,
                        textFontStyle["fontName"] as String?,
                        inputFontSize,
                        textFontStyle["bold"] as Boolean,
                        textFontStyle["underline"] as Boolean,
                        inputLinePaint,
                        inputFillPaint,
                        inputLineWidth,
                        inputLineDash,
                        textInputStyle["lineColor"] as Map<String,Any>,
                        textInputStyle["fillColor"] as Map<String,Any>,
                        0F,
                        inputLineCap,
                        paddingRect,
                        textPaddingRect,
                        inputLineHeight,
                        textInputStyle["verticalAlign"] as String?,
                        textInputStyle["horizontalAlign"] as String?)

                }else{

                    // The old item is cleared from its view and taken out of the list before the
                    // new one is added, so the handle ID never belongs to two items at once.
                    editItem!!.viewClear()
                    removeCanvasItem(editItem!!)
                    // The new item keeps the old handle ID, so a caller holding that ID can go on
                    // editing it even after a layer or type change.
                    val createItem = CanvasItemTextBox(
                        targetLayer,
                        editItemHandleID,
                        optionInfo,
                        HandwritePoint(
                            originSizeList[0].x,
                            originSizeList[0].y
                        ),
                        HandwriteSize(
                            originSizeList[1].x,
                            originSizeList[1].y
                        ),
                        editable,
                        0F,
                        boxPaint,
                        boxFillPaint,
                        boxLineWidth,
                        boxLineDash,
                        textBoxStyle["lineColor"] as Map<String,Any>,
                        textBoxStyle["fillColor"] as Map<String,Any>,
                        boxCornerRadius,
                        boxLineCap,
                        text,
                        textFontStyle["fontColor"] as Map<String,Any>,
                        textFontStyle["fontName"] as String?,
                        inputFontSize,
                        textFontStyle["bold"] as Boolean,
                        textFontStyle["underline"] as Boolean,
                        inputLinePaint,
                        inputFillPaint,
                        inputLineWidth,
                        inputLineDash,
                        textInputStyle["lineColor"] as Map<String,Any>,
                        textInputStyle["fillColor"] as Map<String,Any>,
                        0F,
                        inputLineCap,
                        paddingRect,
                        textPaddingRect,
                        inputLineHeight,
                        textInputStyle["verticalAlign"] as String?,
                        textInputStyle["horizontalAlign"] as String?
                    )
                    createItem.init_MainThread()
                    renewItem = createItem
                    addCanvasItem(createItem, targetLayer)
                }

                // Both paths end here; on the in-place path renewItem is null, and on the rebuild
                // path the item is already in the list, so a false result still leaves the new
                // item added.
                val rewriteState = rewriteLayer(editItem!!,renewItem)
                if(rewriteState) {
                    Log.d(headerStr, "end [true] handleID[$handleID_pair]")
                    return Pair(true, handleID_pair)
                }else{
                    Log.e(headerStr,"再描画に失敗しました")
                    Log.d(headerStr, "end [false] handleID[$handleID_pair]")
                    return Pair(false, handleID_pair)
                }
            }
        }catch(e: Exception){
            Log.e(headerStr,"Exception : $e")
            Log.d(headerStr, "end [false] handleID[$handleID_pair]")
            return Pair(false, handleID_pair)
        }catch(e: Throwable){
            Log.d(headerStr, "end [false] handleID[$handleID_pair]")
            throw e
        }
    }

    /**
     * Text box item with a frame (box_*), an input frame (input_*) and its own image, edit and
     * text views created on m_activity.
     */
    inner class CanvasItemTextBox : CanvasItemInterface {

        var hc_bitmap: Bitmap? = null
        var hc_startPoint: PointF
        val className: String = CanvasItemTextBox::class.java.name

        /**
         * Stored in pt, like size.
         */
        var origin: HandwritePoint				            //  (pt)
        var size: HandwriteSize					            //  (pt)
        var rotationAngle: Float				            //  (deg)
        var editable: Boolean
        var box_paint: Paint
        var box_fillPaint: Paint
        var box_width: Float
        var box_dash: Map<String, Any>?
        var box_lineColor: Map<String, Any>
        var box_fillColor: Map<String, Any>
        var box_cornerRadius: Float
        var box_lineCap: Paint.Cap
        var text: String?
        var fontColor: Map<String, Any>
        var familyName: String?
        var fontSize: Float
        var bold: Boolean
        var underline: Boolean
        var input_paint: Paint
        var input_fillPaint: Paint
        var input_width: Float
        var input_dash: Map<String, Any>?
        var input_color: Map<String, Any>
        var input_fillColor: Map<String, Any>
        var input_cornerRadius: Float
        var input_lineCap: Paint.Cap
        var input_padding: RectF
        var text_padding: RectF
        var lineHeight: Float?
        var verticalAlign: String?
        var horizontalAlign: String?
        var lastText: String?
        var isAddView: Boolean = false

        var offsetX: Double
        var offsetY: Double
        var viewSizeW: Double
        var viewSizeH: Double

        var textChangeEvent: ApiCallbackInterface?
        var isInitOver: Boolean = false

        /**
         * Guards initialization that may run from more than one thread; isInitOver records that it
         * has finished.
         */
        val initLock = ReentrantLock()

        var isJustified = false

        var pointResetState: PointResetState
        var offset: PointF
        var bmpSize: SizeF
        var startShift: PointF

        /**
         * The watcher holds this item so edits can be routed back to it.
         */
        val textWatcher: TextWatcher = CanvasItemTextBoxTextWatcher(this)
        
        internal val imageView: CustomTextBoxImageView = CustomTextBoxImageView(m_activity)
        internal val editText: CustomEditText = CustomEditText(m_activity)
        internal val textView: TextView = TextView(m_activity)

        private var canvasShiftX: Double
        private var canvasShiftY: Double

        constructor(    _parentLayer: CanvasLayer,
                        _handleID: Long,
                        _drawingOptions: DrawingOptionInfo,
                        _origin: HandwritePoint,
                        _size: HandwriteSize,
                        _editable: Boolean,
                        _rotationAngle: Float,
                        _box_paint: Paint,
                        _box_fillPaint: Paint,
                        _box_width: Float,
                        _box_dash: Map<String, Any>?,
                        _box_lineColor: Map<String, Any>,
                        _box_fillColor: Map<String, Any>,
                        _box_cornerRadius: Float,
                        _box_lineCap: Paint.Cap,
                        _text: String?,
                        _fontColor: Map<String, Any>,
                        _familyName: String?,
                        _fontSize: Float,
                        _bold: Boolean,
                        _underline: Boolean,
                        _input_paint: Paint,
                        _input_fillPaint: Paint,
                        _input_width: Float,
                        _input_dash: Map<String, Any>?,
                        _input_color: Map<String, Any>,
                        _input_fillColor: Map<String, Any>,
                        _input_cornerRadius: Float,
                        _input_lineCap: Paint.Cap,
                        _input_padding: RectF,
                        _text_padding: RectF,
                        _lineHeight: Float?,
                        _verticalAlign: String?,
                        _horizontalAlign: String?): super(HandwriteType.TextBox, _parentLayer, _handleID, false, null, _drawingOptions) {

            // Hit-test state begins at Reset with zero offsets and sizes; the view geometry fields
            // start at 0.0 until layout sets them.
            hc_startPoint = PointF(0f, 0f)

            this.origin = _origin
            this.size = _size
            this.rotationAngle = _rotationAngle
            this.editable = _editable

            this.box_paint = _box_paint
            this.box_fillPaint = _box_fillPaint
            this.box_width = _box_width
            this.box_dash = _box_dash
            this.box_lineColor = _box_lineColor
            this.box_fillColor = _box_fillColor
            this.box_cornerRadius = _box_cornerRadius
            this.box_lineCap = _box_lineCap

            this.text = _text
            this.lastText = _text
            this.fontColor = _fontColor
            this.familyName = _familyName
            this.fontSize = _fontSize
            this.bold = _bold
            this.underline = _underline

            this.input_paint = _input_paint
            this.input_fillPaint = _input_fillPaint
            this.input_width = _input_width
            this.input_dash = _input_dash
            this.input_color = _input_color
            this.input_fillColor = _input_fillColor
            this.input_cornerRadius = _input_cornerRadius
            this.input_lineCap = _input_lineCap

            this.input_padding = _input_padding
            this.text_padding = _text_padding
            this.lineHeight = _lineHeight
            this.verticalAlign = _verticalAlign
            this.horizontalAlign = _horizontalAlign

            // No text-change callback is registered at construction.
            this.textChangeEvent = null
            this.pointResetState = PointResetState.Reset
            this.offset = PointF(0f, 0f)
            this.bmpSize = SizeF(0f, 0f)
            this.startShift = PointF(0f, 0f)

            this.canvasShiftX = 0.0
            this.canvasShiftY = 0.0
            this.offsetX = 0.0
            this.offsetY = 0.0
            this.viewSizeW = 0.0
            this.viewSizeH = 0.0
        }

        fun getImageView(): CustomTextBoxImageView {
            return imageView
        }

        fun getTextView(): TextView {
            return textView
        }

        fun getEditText(): CustomEditText {
            return editText
        }

        /**
         * Initialisation is handed to the main thread without waiting, so callers cannot assume it
         * has finished when this returns.
         */
        fun init_MainThread(){
            CoroutineScope(Dispatchers.Main).async {
                this@CanvasItemTextBox.initMainThreadAsync()
            }
        }

        internal fun remakeCanvas() {
            // The view is grown by half the scaled line width plus 1px on each side so a stroke
            // centred on the box edge is not clipped; width 4 scaled to 8 gives a shift of 5.
            canvasShiftX = (parentLayer.scalingValue(box_width) / 2 + 1).toDouble()
            canvasShiftY = (parentLayer.scalingValue(box_width)  / 2 + 1).toDouble()
            viewSizeW = (parentLayer.scalingValue(size.width) + canvasShiftX * 2)
            viewSizeH = (parentLayer.scalingValue(size.height) + canvasShiftY * 2)
            // Shifting the origin back by the same amount keeps the box edge at its scaled
            // position inside the larger view.
            offsetX = (parentLayer.scalingValueX(origin.x) - canvasShiftX)
            offsetY = (parentLayer.scalingValueY(origin.y) - canvasShiftY)

            val sub_layerLayoutParams =
                RelativeLayout.LayoutParams(viewSizeW.toInt(), viewSizeH.toInt())
            // Right and bottom margins are what remains of the parent layout after the view, so
            // they go negative if the view overruns the layout.
            sub_layerLayoutParams.setMargins(
                offsetX.toInt(),
                offsetY.toInt(),
                (this@CanvasItemTextBox.parentLayer.layout.width - (offsetX + viewSizeW)).toInt(),
                (this@CanvasItemTextBox.parentLayer.layout.height - (offsetY + viewSizeH)).toInt()
            )
            getImageView().layoutParams = sub_layerLayoutParams
        }

        internal fun setEditText(
            editText: CustomEditText, textView: TextView, text: String?, editable: Boolean,
            origin: HandwritePoint, size: HandwriteSize, padding: RectF, textPadding: RectF,
            textColor: Map<String, Any>, familyName: String?, fontSize: Float, bold: Boolean,
            underline: Boolean, lineHeight: Float?, verticalAlign: String?, horizontalAlign: String?
        ) {
            // Non-editable boxes render through textView and are marked justified; every later
            // setting applies to whichever view etv holds.
            var etv: TextView = editText
            isJustified = false
            if (!editable) {
                etv = textView
                isJustified = true
            }
            val sub_layerLayoutParams =
                RelativeLayout.LayoutParams(
                    parentLayer.scalingValue(size.width).toInt(),
                    parentLayer.scalingValue(size.height).toInt()
                )
            // The text view sits on the unshifted box area, inside the stroke margin that the
            // image view adds.
            sub_layerLayoutParams.setMargins(
                parentLayer.scalingValueX(origin.x).toInt(),
                parentLayer.scalingValueY(origin.y).toInt(),
                (parentLayer.layout.width - (parentLayer.scalingValueX(origin.x) + parentLayer.scalingValue(
                    size.width
                ))).toInt(),
                (parentLayer.layout.height - (parentLayer.scalingValueY(origin.y) + parentLayer.scalingValue(
                    size.height
                ))).toInt()
            )
            etv.layoutParams = sub_layerLayoutParams

            // Scaled padding is reduced by 3px when positive and clamped at 0, so a positive
            // padding of 1 to 3px becomes 0, e.g. scaled 10 becomes 7.
            var left = parentLayer.scalingValue(padding.left + textPadding.left).toInt()
            if (left > 0) {
                left -= 3
                if (left < 0) left = 0
            }
            var right = parentLayer.scalingValue(padding.right + textPadding.right).toInt()
            if (right > 0) {
                right -= 3
                if (right < 0) right = 0
            }
            etv.setPadding(
                left,
                parentLayer.scalingValue(padding.top + textPadding.top).toInt(),
                right,
                parentLayer.scalingValue(padding.bottom + textPadding.bottom).toInt()
            )
            // Colour components are read as Floats in 0..1; a missing key or a non-Float value
            // throws here.
            etv.setTextColor(
                Color.argb(
                    (textColor["alpha"] as Float * 255f).toInt(),
                    (textColor["red"] as Float * 255f).toInt(),
                    (textColor["green"] as Float * 255f).toInt(),
                    (textColor["blue"] as Float * 255f).toInt()
                )
            )
            etv.setTextSize(TypedValue.COMPLEX_UNIT_PX, parentLayer.scalingValue(fontSize))
            etv.typeface = this@CanvasController.createTypeface(familyName, bold)

            if (underline) {
                // This replaces all paint flags with the underline flag alone, whereas the other
                // branch keeps the existing flags and only clears underline.
                etv.paintFlags = Paint.UNDERLINE_TEXT_FLAG
            } else {
                // Flags are read from editText even when etv is textView, so textView gets
                // editText's flags minus underline.
                etv.paintFlags = editText.paintFlags and Paint.UNDERLINE_TEXT_FLAG.inv()
            }
            etv.z = VideoPlayer_Content.Layers.Canvas.z
            if (familyName != null) {
                // Font padding is turned off only for this family, matched case-insensitively.
                if (familyName.lowercase() == "notoserifjp") {
                    etv.includeFontPadding = false
                }
            }
            // The gap between the scaled line height and the font's natural line height is added
            // as extra spacing; lh 40 with a font height of 34 adds 6px and may be negative.
            if (lineHeight != null) {
                val lh = parentLayer.scalingValue(lineHeight.toFloat()).toInt()
                val height = etv.paint.getFontMetricsInt(null)
                if (lh != height) {
                    etv.setLineSpacing(lh.toFloat() - height, 1f)
                }
            }

            // A missing or unknown vertical alignment falls back to top.
            if (verticalAlign != null) {
                when (verticalAlign.lowercase()) {
                    "middle" -> {
                        etv.gravity = Gravity.CENTER_VERTICAL
                    }
                    "bottom" -> {
                        etv.gravity = Gravity.BOTTOM
                    }
                    else -> {
                        etv.gravity = Gravity.TOP
                    }
                }
            }
            else {
                etv.gravity = Gravity.TOP
            }
            // A missing or unknown horizontal alignment falls back to view start; justified aligns
            // to text start and adds inter-word justification.
            if (horizontalAlign != null) {
                when (horizontalAlign.lowercase()) {
                    "center" -> {
                        etv.textAlignment = View.TEXT_ALIGNMENT_CENTER
                    }
                    "right" -> {
                        etv.textAlignment = View.TEXT_ALIGNMENT_TEXT_END
                    }
                    "justified" -> {
                        etv.textAlignment = View.TEXT_ALIGNMENT_TEXT_START
                        etv.justificationMode = Layout.JUSTIFICATION_MODE_INTER_WORD
                    }
                    else -> {
                        etv.textAlignment = View.TEXT_ALIGNMENT_VIEW_START
                    }
                }
            }
            else {
                etv.textAlignment = View.TEXT_ALIGNMENT_VIEW_START
            }

            // Clearing the background leaves the box drawing in imageView as the only visible
            // frame.
            etv.background = null

            // isJustified is true exactly when editable is false, so this block runs only for
            // editable boxes and the disable branch below never runs.
            if (!this.isJustified) {
                if (!editable) {
                    editText.setEnabled(false)
                    editText.setClickable(false)
                    editText.setCursorVisible(false)
                    editText.setFocusable(false)
                    editText.setFocusableInTouchMode(false)
                } else {
                    // Plain multi-line text input
                    editText.setInputType(InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_MULTI_LINE)
                    editText.setEnabled(true)
                    editText.setClickable(true)
                    editText.setCursorVisible(true)
                    editText.setFocusable(true)
                    editText.setFocusableInTouchMode(true)
                }
            }
            etv.text = text
            etv.invalidate()
        }

        /**
         * Holding initLock and checking isAddView keeps removal in step with viewSetSubFunction,
         * so the views are removed at most once per add.
         */
        internal fun viewClearSubFunction(box: CanvasItemTextBox){
            with(box.initLock){
                withLock {
                    if(box.isAddView){
                        box.parentLayer.layout.removeView(box.imageView)
                        box.parentLayer.layout.removeView(box.textView)
                        box.parentLayer.layout.removeView(box.editText)
                        box.isAddView = false
                    }
                }
            }
        }

        /**
         * Layout changes must run on the main thread; from another thread the work is posted to
         * Dispatchers.Main and the call returns before it runs.
         */
        override fun viewClear(): Boolean {
            if(Thread.currentThread() == m_context.mainLooper.thread){
                viewClearSubFunction(this)
            }
            else{
                CoroutineScope(Dispatchers.Main).async {
                    this@CanvasItemTextBox.viewClearAsync()
                }
            }
            // Always returns true, even when the clear is only scheduled.
            return true
        }

        /**
         * Only one of textView or editText is added, chosen by isJustified, so setEditText must
         * run before this to settle that flag.
         */
        internal fun viewSetSubFunction(box: CanvasItemTextBox ){
            with(box.initLock) {
                withLock {
                    if(!box.isAddView){
                        // imageView is added first, so the text view is added after it and drawn
                        // above it when their z values are equal.
                        box.parentLayer.layout.addView(box.imageView)
                        if(box.isJustified){
                            box.parentLayer.layout.addView(box.textView)
                        }
                        else {
                            box.parentLayer.layout.addView(box.editText)
                        }
                        box.isAddView = true
                        box.imageView.invalidate()
                    }
                }
            }
        }

        /**
         * Same thread rule as viewClear: direct on the main thread, posted otherwise, always
         * returning true.
         */
        override fun viewSet(): Boolean {
            if(Thread.currentThread() == m_context.mainLooper.getThread()){
                viewSetSubFunction(this)
            }
            else{
                CoroutineScope(Dispatchers.Main).async {
                    this@CanvasItemTextBox.viewSetAsync()
                }
            }
            return true
        }

        /**
         * 変更通知情報の更新
         */
        fun updateTextChangeEvent(_textChangeEvent: ApiCallbackInterface?) {
            // This stores the callback that receives text-change notifications. Passing null
            // clears it.
            textChangeEvent = _textChangeEvent
        }

        /**
         * 移動実装
         */
        override fun move(to: Map<String, Any>): Boolean {
            val funcName = Common_Utils.createLogHeader(className, "move")
            Log.d(funcName, "start - [${Thread.currentThread().name}]")

            var result = false
            try {
                // The "x" and "y" entries must be Float. A missing entry, a null or another
                // numeric type such as Double throws a ClassCastException or NullPointerException,
                // the catch block handles it and move returns false with origin left unchanged.
                val movePos = HandwritePoint(to["x"] as Float, to["y"] as Float)
                // origin is reassigned before viewUpdate and remakeContainsParam, so both the
                // redraw and the hit-test rebuild use the new position.
                origin = moveVec(movePos, origin, size, rotationAngle)

                viewUpdate()
                remakeContainsParam()
                result = true
            } catch (e: Exception) {
                Log.e(funcName, "Exception : $e")
                return false
            } finally {
                Log.d(funcName, "end [$result]")
            }

            return true
        }

        /**
         * 回転実装
         */
        override fun rotate(angle: Float): Boolean {
            val funcName = Common_Utils.createLogHeader(className, "rotate")
            Log.d(funcName, "start - [${Thread.currentThread().name}]")

            var result = false
            try {
                // The total is kept in the range (-360, 360). For example, 350 + 20 gives 10, and
                // -10 + -355 gives -5. Kotlin's % keeps the sign of the left operand, so a
                // negative total stays negative.
                rotationAngle = (rotationAngle + angle) % 360.0f

                viewUpdate()
                remakeContainsParam()
                result = true
            } catch (e: Exception) {
                Log.e(funcName, "Exception : $e")
                return false
            } finally {
                Log.d(funcName, "end [$result]")
            }

            return true
        }

        /**
         * 拡縮実装
         */
        override fun scaling(scale: Float): Boolean {
            val funcName = Common_Utils.createLogHeader(className, "scaling")
            Log.d(funcName, "start - [${Thread.currentThread().name}]")

            var result = false
            try {
                // 調整パラメータの拡縮
                input_padding.left *= scale
                input_padding.top *= scale
                input_padding.right *= scale
                input_padding.bottom *= scale
                text_padding.left *= scale
                text_padding.top *= scale
                text_padding.right *= scale
                text_padding.bottom *= scale

                // 座標
                val centerPos = getCenterPos_withSize(origin, size)
                // The origin is scaled about the box centre, so the centre stays fixed. For
                // example, with origin (0,0), size 100x50 and scale 2, and assuming the centre is
                // (50,25), origin becomes (-50,-25) and size becomes 200x100.
                origin.x = (origin.x - centerPos.x) * scale + centerPos.x
                origin.y = (origin.y - centerPos.y) * scale + centerPos.y
                // サイズ
                size.width *= scale
                size.height *= scale

                // TextBox枠線
                // 点線指定
                if (box_dash != null) {
                    box_dash = dashScaling(box_dash!!, scale)
                }
                // 線幅
                box_width *= scale
                // 角丸めのサイズ
                box_cornerRadius *= scale

                // 入力領域枠線
                // 点線指定
                if (input_dash != null) {
                    input_dash = dashScaling(input_dash!!, scale)
                }
                // 線幅
                input_width *= scale
                // 角丸めのサイズ
                input_cornerRadius *= scale

                // フォントサイズ
                fontSize *= scale
                // 行の高さ
                if (lineHeight != null) {
                    lineHeight = lineHeight!! * scale
                }

                // Paintの再生成
                val (box_result, box_paint) =
                    createPaint(
                        box_width,
                        box_lineColor,
                        box_dash,
                        lineCap = box_lineCap,
                        layer = parentLayer
                    )
                // If paint creation fails here, the geometry has already been scaled but no redraw
                // or hit-test rebuild is started, so the state stays partly updated.
                if (!box_result) {
                    Log.e(funcName, "Box Paintの生成に失敗しました")
                    return false
                }
                this.box_paint = box_paint
                val (input_result, input_paint) =
                    createPaint(
                        input_width,
                        input_color,
                        input_dash,
                        lineCap = input_lineCap,
                        layer = parentLayer
                    )
                if (!input_result) {
                    Log.e(funcName, "Input Paintの生成に失敗しました")
                    return false
                }
                this.input_paint = input_paint

                viewUpdate()
                remakeContainsParam()
                result = true
            } catch (e: Exception) {
                Log.e(funcName, "Exception : $e")
                return false
            } finally {
                Log.d(funcName, "end [$result]")
            }

            return true
        }

        /**
         * 当たり判定計算情報の更新
         */
        fun remakeContainsParam() {
            // Set to Make before the asynchronous rebuild is launched, so contains returns false
            // from this point until the rebuild body marks the state Done.
            pointResetState = PointResetState.Make

            // メインスレッドのランチャーより非同期メソッドを実行
            CoroutineScope(Dispatchers.Main)
                .async { this@CanvasItemTextBox.remakeContainsParam(this@CanvasController) }
        }

        /**
         * 当たり判定計算実装
         */
        override fun contains(
            x: Float,
            y: Float,
            touchActionType: VideoPlayer_Content.TouchActionType
        ): Pair<Boolean, ContainsResult?> {
            // Before the first full initialisation, every hit test misses.
            if (!isInitOver) {
                return Pair(false, null)
            }
            // 非同期によるリセット待ちの状態の場合は判定しない
            if (pointResetState != PointResetState.Done) {
                return Pair(false, null)
            }

            // The touch point is rotated back by minus rotationAngle around the box centre, in
            // canvas units, so the hit test can run on the unrotated bitmap. For example, with a
            // 90 degree box, a touch 10 units to the right of the centre is tested at 10 units on
            // the rotated-back axis.
            var pos = PointF(x, y)
            if (rotationAngle != 0.0f) {
                // 座標の回転実装
                val boundCenterPos = getCenterPos_withSize(origin, size)
                val canvasCenterPos = PointF(
                    parentLayer.scalingValue(boundCenterPos.x),
                    parentLayer.scalingValue(boundCenterPos.y)
                )
                val posVec = HandwritePoint(
                    x - canvasCenterPos.x,
                    y - canvasCenterPos.y
                )
                val rotatePos = rotateVec(posVec, -rotationAngle)
                pos = PointF(
                    rotatePos.x + canvasCenterPos.x,
                    rotatePos.y + canvasCenterPos.y
                )
            }

            // オフセット位置での判定時の戻り値補正座標算出
            val retCorrect = PointF(
                pos.x - hc_startPoint.x,
                pos.y - hc_startPoint.y
            )
            // オフセット補正
            pos = PointF(
                pos.x - offset.x,
                pos.y - offset.y
            )
            // 当たり判定マージン
            val margin = parentLayer.scalingValue(touchMargin.toFloat())
            // オフセット補正後の座標に対して、Bitmapに対してのクロップ範囲外であれば判定する必要はない
            if ((pos.x + margin) < 0.0f
                || (pos.y + margin) < 0.0f
                || (pos.x - margin).toInt() >= bmpSize.width.toInt()
                || (pos.y - margin).toInt() >= bmpSize.height.toInt()) {
                return Pair(false, null)
            }
            // Bitmapが既に生成されている場合のみ当たり判定実施
            this.hc_bitmap?.let { bitmap ->
                // 補正座標による当たり判定対応
                if (canvasItemHitCheck(bitmap, pos, bmpSize, margin)) {
                    return Pair(
                        true,
                        ContainsResult(
                            retCorrect,
                            this.type.name,
                            parentLayer.name,
                            this.handleID,
                            this.touchEvent,
                            this.gestureEventPropagation
                        )
                    )
                }
            }

            return Pair(false, null)
        }

        /**
         * 更新実装
         */
        fun update(
            _drawingOptions: DrawingOptionInfo,
            _origin: HandwritePoint, _size: HandwriteSize, _editable: Boolean,
            _rotationAngle: Float,
            _box_paint: Paint, _box_fillPaint: Paint, _box_width: Float, _box_dash: Map<String, Any>?,
            _box_lineColor: Map<String, Any>, _box_fillColor: Map<String, Any>,
            _box_cornerRadius: Float, _box_lineCap: Paint.Cap,
            _text: String?, _fontColor: Map<String, Any>, _familyName: String?, _fontSize: Float,
            _bold: Boolean, _underline: Boolean,
            _input_paint: Paint, _input_fillPaint: Paint, _input_width: Float,
            _input_dash: Map<String, Any>?, _input_color: Map<String, Any>,
            _input_fillColor: Map<String, Any>, _input_cornerRadius: Float, _input_lineCap: Paint.Cap,
            _input_padding: RectF, _text_padding: RectF,
            _lineHeight: Float?, _verticalAlign: String?, _horizontalAlign: String?
        ) {
            // The drawing options are applied first so that the redraw and the hit-test rebuild
            // below see the new layer settings.
            this.updateDrawingOption(_drawingOptions)

            // 座標
            this.origin = _origin
            // サイズ
            this.size = _size
            // 編集可否
            this.editable = _editable
            // 回転角度
            this.rotationAngle = _rotationAngle

            // TextBox枠線
            this.box_paint = _box_paint
            this.box_fillPaint = _box_fillPaint
            this.box_width = _box_width
            this.box_dash = _box_dash
            this.box_lineColor = _box_lineColor
            this.box_fillColor = _box_fillColor
            this.box_cornerRadius = _box_cornerRadius
            this.box_lineCap = _box_lineCap

            // 表示コンテンツ
            this.text = _text
            this.fontColor = _fontColor
            this.familyName = _familyName
            this.fontSize = _fontSize
            this.bold = _bold
            this.underline = _underline

            // 入力領域関連
            this.input_paint = _input_paint
            this.input_fillPaint = _input_fillPaint
            this.input_width = _input_width
            this.input_dash = _input_dash
            this.input_color = _input_color
            this.input_fillColor = _input_fillColor
            this.input_cornerRadius = _input_cornerRadius
            this.input_lineCap = _input_lineCap
            this.input_padding = _input_padding

            // テキスト領域関連
            this.text_padding = _text_padding

            // 調整パラメータ関連
            this.lineHeight = _lineHeight
            this.verticalAlign = _verticalAlign
            this.horizontalAlign = _horizontalAlign

            // 再描画
            viewUpdate()

            // 当たり判定パラメータ算出
            remakeContainsParam()
        }

        /**
         * Viewの再描画
         */
        fun viewUpdate() {
            // メインスレッドのランチャーより非同期メソッドを実行
            CoroutineScope(Dispatchers.Main).async { viewUpdateBody() }
        }

        /**
         * TextBox用Imageの動的生成
         */
        @SuppressLint("ViewConstructor")
        inner class CustomTextBoxImageView(context: Context)
            : AppCompatImageView(context) {

            override fun onDraw(canvas: Canvas) {
                // TextBoxの枠線描画
                val box_rectF = RectF(canvasShiftX.toFloat(), canvasShiftY.toFloat(),
                    (canvasShiftX + parentLayer.scalingValue(size.width)).toFloat(),
                    (canvasShiftY + parentLayer.scalingValue(size.height)).toFloat())
                // The fill is drawn before the stroke so the outline stays visible on top of it.
                canvas.drawRoundRect(
                    box_rectF,
                    parentLayer.scalingValue(box_cornerRadius),
                    parentLayer.scalingValue(box_cornerRadius),
                    box_fillPaint
                )
                canvas.drawRoundRect(
                    box_rectF,
                    parentLayer.scalingValue(box_cornerRadius),
                    parentLayer.scalingValue(box_cornerRadius),
                    box_paint
                )
                // 入力領域の枠線描画
                val input_rectF = RectF((canvasShiftX + parentLayer.scalingValue(input_padding.left)).toFloat(),
                    (canvasShiftY + parentLayer.scalingValue(input_padding.top)).toFloat(),
                    (canvasShiftX + parentLayer.scalingValue(size.width - input_padding.right)).toFloat(),
                    (canvasShiftY + parentLayer.scalingValue(size.height - input_padding.bottom)).toFloat())
                canvas.drawRoundRect(
                    input_rectF,
                    parentLayer.scalingValue(input_cornerRadius),
                    parentLayer.scalingValue(input_cornerRadius),
                    input_fillPaint
                )
                canvas.drawRoundRect(
                    input_rectF,
                    parentLayer.scalingValue(input_cornerRadius),
                    parentLayer.scalingValue(input_cornerRadius),
                    input_paint
                )
            }
        }

        /**
         * 印刷処理
         */
        override fun print(canvas: Canvas): Boolean {
            // print draws nothing and always reports success.
            return true
        }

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
                val viewPos = parent.getRawPos()
                // Raw screen coordinates are shifted by the view's raw position, then multiplied
                // by m_stageScale, so the result is in stage units. Example: raw x 300, rawPos.x
                // 100, scale 2.0 gives stage x 400.
                val resultPos = PointF(((point.x - viewPos.x) * scale).toFloat(), ((point.y - viewPos.y) * scale).toFloat())
                val viewAngle = parent.getRotationAngle()
                // The un-rotation runs only for a non-zero angle, so the common unrotated case
                // skips the trigonometry.
                if (viewAngle != 0f) {
                    val (stageW, stageH) = parent.getStageSize()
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
            if (!initBlock(_options, _backgroundStyle, this@CanvasController, _barStyle, _cursorStyle, _timeTextStyle)) {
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
            if(!setupTouchRadius_cusor) cursorTouchRadius = normalCursorStyle.getPrintRadius() + controller.pixelConvertValue(5f)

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
            val layoutSize: SizeD = parentLayer.parentView.getLayoutSize()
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
            val layoutSize: SizeD = parentLayer.parentView.getLayoutSize()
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
            if(m_parentVideoPlayer != null && m_parentVideoPlayer!!.isSeek()) {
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
                    dash = normalizeDash((it as Map<String,Any>))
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
                val (result, paint) = createPaint(width, lineColor, dash, lineCap = lineCap, layer = parentLayer)
                if (!result) {
                    Log.e(logHeader, "Paintの生成に失敗しました")
                    return false
                }
                this.paint = paint!!

                // fillPaintの作成
                val (fillResult, fillPaint) = createFillPaint(fillColor, layer = parentLayer)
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

                val (result, paint) = createPaint(width, lineColor, dash, lineCap = lineCap, layer = parentLayer)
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
                    var bitmap: Bitmap?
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
         /**
         * 時間書式設定
         */
        inner class TimeTextStyle(
            var textFormat: String,
            var isHidden: Boolean,
            var offset: PointF,
            var fontColor: Map<String, Any>,
            var familyName: String?,
            var fontSize: Float,
            var bold: Boolean,
            var underline: Boolean
        ){

            lateinit var paint: Paint
            lateinit var text_origin: PointF
            lateinit var text_size: SizeF

            /**
            * スタイル設定
            *
            * @param [style] 設定値Map
            */
            fun inputStyleSet(style: Map<String, Any?>?){

                // A null map keeps every current value.
                if (style == null) return

                (style.get("textFormat") as String?)?.let { textFormat = it }
                (style.get("isHidden") as Boolean?)?.let { isHidden = it }

                (style.get("fontColor") as Map<String, Any>?)?.let { fontColor = it }
                // Unlike the other keys, fontName is always assigned, so a missing key resets
                // familyName to null.
                familyName = style.get("fontName") as String?

                (style.get("fontSize") as Float?)?.let { fontSize = normalizeValue(it) }
                (style.get("bold") as Boolean?)?.let { bold = it }
                (style.get("underline") as Boolean?)?.let { underline = it }

                (style.get("offset") as Map<String, Any?>?)?.let {
                    // The x and y values are cast straight to Float, so an offset map without both
                    // keys, or with other number types, throws here.
                    offset = PointF(
                        normalizeValue(it.get("x") as Float),
                        normalizeValue(it.get("y") as Float))
                }
            }
            /**
             * セットアップ
             * *必須*
             * @return [Boolean] セットアップ結果
             */
            fun setup(): Boolean {
                val header = Common_Utils.createLogHeader(className, "TimeTextStyle.setup")

                // The paint must be built here before print is called, because paint is lateinit
                // and print uses it without a check.
                val (result, _paint) = createFontPaint(fontColor, fontSize, bold, underline, layer = parentLayer , familyName = familyName)
                if (!result) {
                    Log.e(header, "Paintの生成に失敗しました")
                    return false
                }
                paint = _paint
                return true
            }
            /**
            * 時間書式設定されたテキストを描画する
            *
            * @param [canvas] 描画対象のキャンバス
            */
            fun print(canvas: Canvas){
                //初期化前は表示しない
                if(duration == 0.0f ) return
                if(isHidden) return

                val current = timeRangeCurrentTime
                val duration = timeRangeDuration
                var printText = ""

                // Each '&'-separated piece that starts with a known key becomes a number and any
                // other piece is copied as is. For example, current 125.5 s with
                // "currentTime-min&:&currentTime-sec" gives "2:05", and currentTime-millsec gives
                // "500".
                textFormat.split('&').forEach {
                    // Seconds are taken modulo 60 and milliseconds modulo 1000, so only the
                    // minutes field can grow past its width. For example, 3725 s shows 62 minutes.
                    printText += if(it.startsWith("currentTime-min"))        String.format("%d", (current / 60).toInt())
                                else if(it.startsWith("currentTime-sec"))     String.format("%02d", (current.toInt() % 60))
                                else if(it.startsWith("currentTime-millsec")) String.format("%03d", (current * 1000).toInt() % 1000)
                                else if(it.startsWith("duration-min"))        String.format("%d", (duration / 60).toInt())
                                else if(it.startsWith("duration-sec"))        String.format("%02d", (duration.toInt() % 60))
                                else if(it.startsWith("duration-millsec"))    String.format("%03d", (duration * 1000).toInt() % 1000)
                                else                                          it
                }

                val bound = Rect()
                paint.getTextBounds(printText, 0, printText.length, bound)
                // getTextBounds gives a box relative to the baseline, with top usually negative,
                // so subtracting left and top puts the text's top-left corner at the scaled origin
                // rather than its baseline.
                text_origin = PointF(bound.left.toFloat(), bound.top.toFloat())
                text_size = SizeF(bound.width().toFloat(), bound.height().toFloat())

                //描画
                canvas.drawText(
                    printText,
                    parentLayer.scalingValueX(origin.x + offset.x) - text_origin.x,
                    parentLayer.scalingValueY(origin.y + offset.y) - text_origin.y,

                    paint)
            }
            /**
             * 時間書式設定項目のスケールを変更する
             * スケール変更に伴いPaintも再生成する
             *
             * @param [scale] 変更スケール係数
             * @return [Boolean] セットアップ結果
             */
            fun scaling(scale: Float): Boolean{
                val header = Common_Utils.createLogHeader(className, "scaling")
                //フォントサイズスケール変更
                fontSize *= scale

                // The Paint holds the font size, so it has to be rebuilt after the size changes.
                // If rebuilding fails, the old paint is kept but the new fontSize stays.
                val (result, _paint) = createFontPaint(fontColor, fontSize, bold, underline, layer = parentLayer, familyName = familyName)
                if (!result) {
                    Log.e(header, "Paintの生成に失敗しました")
                    return false
                }
                paint = _paint
                //オフセットスケール変更
                offset = PointF(offset.x * scale, offset.y * scale)
                return true
            }
        }
        /**
         * アニメーション用タイマークラス
         */
        inner class AnimetionTimerTask : TimerTask() {
            var timerAnimetionState = TimerAnimationState.start
            var timerAnimationCount = 0

            /**
             * This puts the task back to the grow phase with a zero count, so it can start a new
             * cycle from the beginning.
             */
            fun resetTimerState(){
                timerAnimetionState = TimerAnimationState.start
                timerAnimationCount = 0
            }
            override fun run(){
                when(timerAnimetionState){
                    // Each run grows the scale by 0.05 / animationTime, so an animationTime of 1.0
                    // reaches 1.0 in 20 runs. The value is clamped to 1.0 so the last step never
                    // overshoots.
                    TimerAnimationState.start ->{
                        //だんだん大きくする
                        animationScale += (0.05 / animationTime).toFloat()
                        if(animationScale >= 1.0){
                            animationScale = 1.0F
                            timerAnimetionState = TimerAnimationState.wait
                            timerAnimationCount = 0
                        }
                        rewriteLayer(this@CanvasItemSeekbar)
                    }
                    // Each run in this state counts as 50 ms, so the scale stays at 1.0 for about
                    // maintainTime seconds. For example, a maintainTime of 2.0 takes 40 runs.
                    TimerAnimationState.wait ->{
                        //保持時間の間ループさせる
                        timerAnimationCount++
                        if(timerAnimationCount * 50 >= (maintainTime * 1000)){
                            timerAnimetionState = TimerAnimationState.end
                            timerAnimationCount = 0
                        }
                    }
                    // The layer is redrawn before the clamp check, so the last frame may be drawn
                    // with a scale slightly below zero before it is set to 0.0 and all timers
                    // stop.
                    TimerAnimationState.end ->{
                        //だんだん小さくする
                        animationScale -= (0.05 / animationTime).toFloat()
                        rewriteLayer(this@CanvasItemSeekbar)
                        if(animationScale <= 0.0F){
                            animationScale = 0.0F
                            allAnimetionTimerOff()
                        }
                    }
                }
            }
        }
    }

    /**
     * ------------------------------------------------
     * シークバーを描画する
     * @return  成否と生成または再描画したhandleID
     * @param [origin]: 開始座標{"x": 0.0, "y": 0.0}
     * @param [size]: サイズ{"width": 0.0, "height": 0.0}
     * @param [backgroundStyle]: 背景Bar設定
     * @param [barStyle]: 設定Bar設定
     * @param [cursorStyle]: カーソル設定
     * @param [timeTextStyle]: 時間表示設定
     * @param [options]: レイヤー設定{"name": "test", "zPosition": 1, "touchMargin": 2.0, "gestureEventPropagation": true}
     * @param [handleID] 再描画するhandleID
     */
    fun drawSeekbar(origin: Map<String, Any>, size: Map<String, Any>, backgroundStyle: Map<String, Any>?, barStyle: Map<String, Any>?, cursorStyle: Map<String, Any>?, timeTextStyle: Map<String, Any>?, options: Map<String, Any>? = null, handleID: Long?): Pair<Boolean, Long> {

        val logHedder = Common_Utils.createLogHeader(s_ClassName, "drawSeekbar")
        Log.d(logHedder, "start - [" + Thread.currentThread().name + "]")
        var handleID_out: Long = 0
        var isSuccess = false
        try {
            // Every public entry point first requires a parent view and a finished init; otherwise
            // it returns false and changes nothing.
            if (m_parentView == null || m_isInit == false) {
                Log.e(logHedder, "Viewが準備されていません")
                return Pair(false, handleID_out)            //保持しているViewがなかったらreturn
            }

            var baseItem: CanvasItemInterface? = null
            if(handleID != null){
                baseItem = m_canvasItemList.firstOrNull{it.handleID == handleID}
                if (baseItem == null) {
                    Log.e(logHedder, "対象のhandleID[$handleID] が見つかりません")
                    return Pair(false, handleID_out)       //指定されたhandleIDのCanvasItemがm_canvasItemListにない
                }
            }

            // When an existing item is edited, baseItem is passed so that its current settings can
            // fill in missing options.
            val drawingOptions = getDrawingOptions(options, baseItem)
            val targetLayer = getTargetLayer(drawingOptions.layerName)
            if(targetLayer == null) {
                Log.e(logHedder, "レイヤ[${drawingOptions.layerName}]が存在しません")
                return Pair(false, handleID_out)
            }

            // Entry 0 holds the origin and entry 1 holds the size, both normalized; origin and
            // size values must be Float, or the cast throws and the catch returns false.
            val exportedPoses: List<HandwritePoint> = listOf(
                HandwritePoint(normalizeValue(origin["x"] as Float), normalizeValue(origin["y"] as Float)),
                HandwritePoint(normalizeValue(size["width"] as Float), normalizeValue(size["height"] as Float)))

            //マイナスのサイズで来た場合は開始座標をずらしてプラスのサイズにする
            if (exportedPoses[1].x < 0) {
                // A negative size flips the rect so the origin becomes its top-left: origin x 100,
                // width -40 becomes origin x 60, width 40. The same is done for y below.
                exportedPoses[0].x += exportedPoses[1].x
                exportedPoses[1].x = -exportedPoses[1].x
            }
            if (exportedPoses[1].y < 0) {
                exportedPoses[0].y += exportedPoses[1].y
                exportedPoses[1].y = -exportedPoses[1].y
            }

            //新規作成
            if (handleID == null) {
                // A new handle is issued only on the create path; an edit keeps the caller's
                // handleID.
                handleID_out = getHandleID()
                val new_Item = CanvasItemSeekbar(targetLayer, handleID_out,
                    drawingOptions,
                    HandwritePoint(exportedPoses[0].x, exportedPoses[0].y),
                    HandwriteSize(exportedPoses[1].x, exportedPoses[1].y),
                    0.0f,
                    backgroundStyle, barStyle, cursorStyle, timeTextStyle,
                    options)
                // On failure the new handleID is still returned with false, and the item is never
                // added.
                if(new_Item.isInitError == true) {
                    Log.e(logHedder, "CanvasItemSeekbarの生成に失敗しました")
                    return Pair(false, handleID_out)
                }
                addCanvasItem(new_Item, targetLayer)

                //レイヤーを再描画
                targetLayer.update()
                Log.d(logHedder, "end [true] handleID[$handleID_out]")
                isSuccess = true
                return Pair(true, handleID_out)
            }

            //編集の場合
            if (baseItem == null) {
                return Pair(false, handleID_out)
            }
            handleID_out = handleID
            val originalID = baseItem.handleID
            // This compares by reference, so only the same layer object counts as unchanged.
            val canChanngeLayer = targetLayer !== baseItem.parentLayer                   //移動先のレイヤーが別か確認

            var new_Item: CanvasItemSeekbar? = null
            // If the type or the layer differs, the old item is torn down and a new one is made
            // under the same handleID, so callers keep their handle.
            if (baseItem.type != HandwriteType.Seekbar || canChanngeLayer == true) {        //本来のタイプが違うかレイヤー違い
                // Views are cleared before the item is removed from the list so that none are left
                // behind on screen.
                baseItem.viewClear()    //全Viewの無効化
                removeCanvasItem(baseItem)    //リストから削除

                new_Item = CanvasItemSeekbar(targetLayer, originalID,
                    drawingOptions,
                    HandwritePoint(exportedPoses[0].x, exportedPoses[0].y),
                    HandwriteSize(exportedPoses[1].x, exportedPoses[1].y),
                    0.0f,
                    backgroundStyle, barStyle, cursorStyle, timeTextStyle,
                    options)
                if(new_Item.isInitError == true) {
                    Log.e(logHedder, "CanvasItemSeekbarの生成に失敗しました")
                    return Pair(false, handleID_out)
                }
                addCanvasItem(new_Item, targetLayer)

            } else {
                //本来のタイプも同じ、レイヤーも同じ 情報更新のみ
                val seekbar = baseItem as CanvasItemSeekbar
                seekbar.update(drawingOptions,
                     HandwritePoint(exportedPoses[0].x, exportedPoses[0].y),
                     HandwriteSize(exportedPoses[1].x, exportedPoses[1].y),
                     0.0f,
                     backgroundStyle, barStyle, cursorStyle, timeTextStyle,
                     options
                 )
            }
            //再描画
            if(rewriteLayer(baseItem, new_Item) == false) {
                Log.e(logHedder, "再描画に失敗しました")
                return Pair(false, handleID_out)
            }
            Log.d(logHedder, "end [true] handleID[$handleID_out]")
            isSuccess = true
            return Pair(true, handleID_out)

        } catch (e: Exception) {
            Log.e(logHedder, "Exception : " + e.toString())
        } finally {
            // The false end log is written on every path that does not succeed, including early
            // returns and exceptions.
            if (!isSuccess) {
                Log.d(logHedder, "end [false] handleID[$handleID_out]")
            }
        }
        // This is reached only after an exception is caught.
        return Pair(false, handleID_out)
    }

    /**
     * ------------------------------------------------
     * シークバーを更新する
     *
     * @param [currentTime] 現在の時刻[Floatの数字]
     * @param [duration] 動画の総時間[Floatの数字]
     * @param [getTime] 時間(Date)
     */
    fun updateSeekbar(currentTime: Float, duration: Float, getTime: Date): Boolean {
        val logHedder = Common_Utils.createLogHeader(s_ClassName, "updateSeekbar")
        var outputSuccess = false
        try {
            if (m_parentView == null || m_isInit == false) {
                Log.e(logHedder, "Viewが準備されていません")
                return outputSuccess            //保持しているViewがなかったらreturn falseを返す
            }

            // While editing is locked, progress updates return false and leave every seekbar
            // unchanged.
            if(m_lockEditPlayer == true) {
                Log.e(logHedder, "操作ブロック中")
                return outputSuccess       //編集ロック中
            }

            //今回のシークが無視されるかチェック
            if(m_parentVideoPlayer?.isSeekBeforeTime(getTime) == true) {
                return false
            }

            //シークバー取得
            val seekbarList = getImutableCanvasItemList().filter{it.type == HandwriteType.Seekbar}
            //更新
            seekbarList.forEach { (it as CanvasItemSeekbar).updateProgress(currentTime, duration) }

            outputSuccess = true
        } catch (e: Exception) {
            Log.e(logHedder, "Exception : " + e.toString())
        }
        return outputSuccess
    }

    /**
     * ------------------------------------------------
     * Dockシークバーを更新する
     */
    fun dockUpdateSeekbar(parentView: ViewController.CustomRelativeLayout): Boolean {
        val logHedder = Common_Utils.createLogHeader(s_ClassName, "dockUpdateSeekbar")
        var outputSuccess = false

        try {

            if (m_parentView == null || m_isInit == false) {
                Log.e(logHedder, "Viewが準備されていません")
                return outputSuccess
            }

            // Only seekbars in layers attached to the given view are docked; seekbars in other
            // views are left alone.
            m_layerList.forEach {  layer ->
                if(layer.parentView === parentView) {
                    //同一viewのみ
                    val seekbarList = layer.itemList.filter{it.type == HandwriteType.Seekbar}
                    // The cast holds because the list is filtered to type Seekbar first.
                    seekbarList.forEach { (it as CanvasItemSeekbar).dockUpdate(parentView.m_dock) }
                }
            }

            outputSuccess = true

        } catch (e: Exception) {
            Log.e(logHedder, "Exception : " + e.toString())
        }
        return outputSuccess
    }

    /**
     * ------------------------------------------------
     * シークバーが表示されてるか
     */
    fun isSeekbarShow(): Boolean {

        // Viewの準備が出来ていない
        if (m_parentView == null || m_isInit == false) {
            return false
        }

        // This reports whether any seekbar item exists; the visibility of its views is not
        // checked.
        val seekbarList = getImutableCanvasItemList().filter{it.type == HandwriteType.Seekbar}

        if(seekbarList.size > 0) {
            return true
        }

        return false
    }
}
