package com.norrelix.plugin.videoplayer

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
import android.util.Base64
import android.util.Log
import android.util.Size
import android.util.SizeF
import android.view.View
import android.widget.RelativeLayout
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
        options: Map<String, Any>?,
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
    fun dashScaling(dash: Map<String, Any>, scale: Float): MutableMap<String, Any> {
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
                val left = parentLayer.scalingValueX(origin.x)
                val top = parentLayer.scalingValueY(origin.y)
                val right = parentLayer.scalingValueX(origin.x + size.width)
                val bottom = parentLayer.scalingValueY(origin.y + size.height)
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
                        this@CanvasItemArc.origin!!.x - this@CanvasItemArc.radius,
                        this@CanvasItemArc.origin!!.y - this@CanvasItemArc.radius,
                        this@CanvasItemArc.origin!!.x + this@CanvasItemArc.radius,
                        this@CanvasItemArc.origin!!.y + this@CanvasItemArc.radius
                    )
                    // The bitmap is 2 * radius on each side, truncated to Int. Example: radius
                    // 12.7 gives a 25x25 bitmap. A radius under 0.5 gives a zero size, which
                    // createBitmap rejects with an exception.
                    hc_bitmap = Bitmap.createBitmap(
                        rect.width().toInt(),
                        rect.height().toInt(),
                        Bitmap.Config.ARGB_8888
                    )
                    val canvas = Canvas(hc_bitmap!!)
                    // print() draws with the layer's scaled coordinates, while the bitmap size
                    // comes from the unscaled radius.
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
            // The touch point is moved into bitmap-local coordinates by subtracting offset, which
            // this class only ever leaves at (0, 0).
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
                // bmpSize is checked here, not the real bitmap size. It starts at 0x0 and nothing
                // in this class changes it.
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
                val points = listPoint.map { PointF(parentLayer.scalingValueX(it.x), parentLayer.scalingValueY(it.y)) }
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
                    PointF(parentLayer.scalingValueX(it.x), parentLayer.scalingValueY(it.y))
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
                // Drawing with a translate of minus left and minus top puts the bounding box at
                // the bitmap origin. The size plus 1 covers the fractional part lost by toInt.
                startShift = PointF(hc_startPoint.x - left, hc_startPoint.y - top)
                val bitmap = Bitmap.createBitmap(
                    bmpSize.width.toInt() + 1,
                    bmpSize.height.toInt() + 1,
                    Bitmap.Config.ARGB_8888
                )
                val bmpCanvas = Canvas(bitmap)
                bmpCanvas.translate(-left, -top)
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

}
