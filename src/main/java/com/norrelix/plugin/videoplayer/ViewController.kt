/*
 * Manages native overlay layouts that sit in the frame layout holding the web view m_view. It also
 * turns touches on them into callbacks for touch, drawing, drag, pinch and double tap.
 * ViewController keeps m_listView: one main layout named MAINVIEW_NAME plus any separated layer
 * layouts. createView must run first, because most other calls return false while no main layout
 * exists. Each CustomRelativeLayout holds its geometry in stage units, with backup copies for
 * backupLayoutParam and restoreLayout. Web-view touches pass through the shared
 * WebViewtouchEventListener, then to text boxes or layouts, then into touchEventAction and
 * sendTouchCallback. A layout's z is its own priority plus m_playerZPosition.
 */
package com.norrelix.plugin.videoplayer

import android.app.Activity
import android.content.Context
import android.graphics.Color
import android.graphics.PointF
import android.graphics.Rect
import android.graphics.RectF
import android.util.Log
import android.view.GestureDetector
import android.view.MotionEvent
import android.view.ScaleGestureDetector
import android.view.TextureView
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.FrameLayout
import android.widget.RelativeLayout
import com.norrelix.plugin.videoplayer.CanvasController.CanvasItemTextBox.CustomEditText
import com.norrelix.plugin.videoplayer.VideoPlayer_Content.APIInfo
import com.norrelix.plugin.videoplayer.VideoPlayer_Content.Companion.CANVASLAYER_NOT_USE_NAMES
import com.norrelix.plugin.videoplayer.VideoPlayer_Content.Companion.MAINVIEW_NAME
import com.norrelix.plugin.videoplayer.VideoPlayer_Content.ErrorCode
import com.norrelix.plugin.videoplayer.VideoPlayer_Content.TouchActionType
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext
import java.util.Date
import kotlin.comparisons.compareBy
import kotlin.jvm.internal.Ref

/**
 * m_id is echoed as "target" in every callback, and m_parent supplies cameraZoom for pinch
 * callbacks. m_view is the view whose frame layout, found through Common_Utils.getViewFrameLayout,
 * receives every CustomRelativeLayout.
 */
class ViewController (val m_id: String, private val m_context: Context, private val m_activity: Activity, private val m_view: View, internal val m_parent: TargetController){

    companion object{
        private val s_ClassName = ViewController::class.java.name
        /**
         * Multiplier for the expansion paddings set in createView, restoreLayout and
         * resizeViewLayout. At 1.0 each padding equals its base or stage dimension, so a base
         * width of 400 gives m_ExpansionPaddingX 400.
         */
        private val s_OverStageScale = 1.0
        /**
         * Lives in the companion object, so every ViewController shares this one listener. Hit
         * areas set through any controller replace those set by another.
         */
        val webViewtouchEventListener = WebViewtouchEventListener()

        /**
         * WebViewタッチチェック範囲の設定
         * @param view WebViewオブジェクト
         * @param hitCheckArea チェック範囲
         * @return 成否
         */
        fun setWebViewHitCheckArea(view: View, hitCheckArea: List<Any>): Boolean {
            val className = s_ClassName

            val logHeader = Common_Utils.createLogHeader(className, "setWebViewHitCheckArea")
            Log.d(logHeader, "start - [${Thread.currentThread().name}]")

            var result = false
            try{
                // The new list is built in full before it replaces hitCheckArea. A bad entry,
                // whether an unknown type or a failed cast, returns false and leaves the previous
                // areas and listener in place. Each entry needs "type" and "origin" {x, y}. It
                // also needs "size" {width, height}, and these numbers must be Float.
                val list: MutableList<WebViewHitCheckArea> = mutableListOf()
                for(ha in hitCheckArea) {
                    ha as Map<String, Any> //unsafe
                    val paramCheckTypeName = ha.get("type") as String
                    val checkType = WebViewHitCheckArea.checkTypeName(paramCheckTypeName)
                    if(checkType == null){
                        // Returning here still runs the finally block, so the log ends with "end
                        // [false]".
                        Log.e(logHeader, "typeが不正名称")
                        return false
                    }
                    val orgPnt = ha.get("origin") as Map<String, Any> //unsafe
                    val paramOrgX = orgPnt.get("x") as Float
                    val paramOrgY = orgPnt.get("y") as Float
                    val paramSize = ha.get("size") as Map<String, Any> //unsafe
                    val paramW = paramSize.get("width") as Float
                    val paramH = paramSize.get("height") as Float
                    // Origin plus size become left, top, right, bottom: origin (10, 20) with size
                    // 100x50 gives RectF(10, 20, 110, 70).
                    val r = RectF(paramOrgX, paramOrgY, paramOrgX+paramW, paramOrgY+paramH)
                    list.add(WebViewHitCheckArea(checkType, r))
                }
                webViewtouchEventListener.hitCheckArea = list
                // An empty list detaches the listener, so the web view handles its own touches
                // again. A non-empty list attaches the shared listener.
                if(list.size <= 0){
                    view.setOnTouchListener(null)
                }else {
                    view.setOnTouchListener(webViewtouchEventListener)
                }
                result = true
            }catch (e: Exception){
                Log.e(logHeader, "Exception : $e")
                result = false
            }finally {
                Log.d(logHeader, "end [$result]")
            }
            return result
        }

        //チェックエリア
        class WebViewHitCheckArea(val type: CheckType, val rect: RectF){
            /**
             * keyword is the string callers pass as "type"; checkTypeName maps it back.
             */
            enum class CheckType(val keyword: String){
                Pass("pass"),
                Block("block")
            }
            companion object{
                /**
                 * Exact, case-sensitive match over the two keywords. "Pass" or an empty string
                 * returns null, which makes setWebViewHitCheckArea reject the whole list.
                 */
                fun checkTypeName(typeName: String): CheckType? {
                    for (c in CheckType.values()) {
                        if (c.keyword == typeName) return c
                    }
                    return null
                }
            }
        }
        /**
         * Pairs a text box with the RelativeLayout that holds it. That layout's position and scale
         * are needed to map a touch into the text box's own coordinates.
         */
        data class TextBoxHitCheck(val canvasLayout: RelativeLayout, val customEditText: CustomEditText)
        class WebViewtouchEventListener(): View.OnTouchListener{
            var hitCheckArea: List<WebViewHitCheckArea> = mutableListOf()
            /**
             * Returning false lets the web view handle the touch. Returning true consumes it, even
             * when no native layout ends up taking it.
             */
            override fun onTouch(v: View, event: MotionEvent?): Boolean {
                event ?: return false
                if(hitCheckArea.size <= 0){
                    return false
                }
                //areaTest
                var allow = false
                for(ha in hitCheckArea){
                    if(ha.rect.contains(event.x, event.y)){
                        if(ha.type == WebViewHitCheckArea.CheckType.Pass){
                            allow = true
                        }else if(ha.type == WebViewHitCheckArea.CheckType.Block){
                            allow = false
                            break
                        }
                    }
                }
                if(allow){
                    val x = event.x
                    val y = event.y
                    // When no frame layout is found the touch is still consumed, so the web view
                    // does not get it either.
                    val vfl = Common_Utils.getViewFrameLayout(v) ?: let {
                        Log.e("onTouch", "view が取得できませんでした")
                        return true
                    }
                    /******************************************************************
                     * リアクティブビュー処理
                     * WebViewより背面にあるCustomRelativeLayoutへタッチを渡す
                     * テキストボックスに当たればそちらへ、無ければレイヤーへイベントを送る
                     */
                    val lastLayoutIndex = vfl.childCount - 1
                    //コピー
                    val lcreList: MutableList<CustomRelativeLayout> = mutableListOf()
                    // Children are picked by simple class name containing "CustomRelativeLayout",
                    // then cast.
                    for (zPos in 0..lastLayoutIndex) {
                        val layout = vfl.getChildAt(zPos)
                        val className = layout::class.java.simpleName
                        if(className.contains("CustomRelativeLayout")) {
                            lcreList.add(layout as CustomRelativeLayout)
                        }
                    }

                    // Sorted with WebViewTouchZComparator and then reversed, so layouts are tried
                    // in the reverse of that comparator's order.
                    lcreList.sortWith(WebViewTouchZComparator())
                    lcreList.reverse()
                    for (lcreLayout in lcreList) {
                        // Only layouts whose z is strictly below the web view's z are candidates.
                        // Layouts at or above it are skipped.
                        if(v.z <= lcreLayout.z){
                            continue
                        }
                        //マージンとスケール分の引算
                        val goX = (x - lcreLayout.m_x)
                        val goY = (y - lcreLayout.m_y)
                        val x2 = goX / lcreLayout.scaleX
                        val y2 = goY / lcreLayout.scaleY
                        val lastTextBoxIndex = lcreLayout.childCount - 1
                        //コピー
                        val TextBoxList: MutableList<TextBoxHitCheck> = mutableListOf()
                        // Collects every CustomEditText from visible, non-transparent, non-empty
                        // child RelativeLayouts. The class-name test also matches subclasses whose
                        // names contain "RelativeLayout".
                        for (zPos in 0..lastTextBoxIndex) {
                            val childLayout = lcreLayout.getChildAt(zPos)
                            val className = childLayout::class.java.simpleName
                            if(className.contains("RelativeLayout")) {
                                childLayout as RelativeLayout
                                val lastEditTextIndex = childLayout.childCount - 1
                                if(childLayout.visibility != View.VISIBLE || childLayout.alpha <= 0.0 || lastEditTextIndex < 0){
                                    continue
                                }

                                for (zPos2 in 0..lastEditTextIndex) {
                                    val grandchildLayout = childLayout.getChildAt(zPos2)
                                    val className2 = grandchildLayout::class.java.simpleName
                                    if(className2.contains("CustomEditText")) {
                                        grandchildLayout as CustomEditText
                                        TextBoxList.add(TextBoxHitCheck(childLayout, grandchildLayout))
                                    }
                                }
                            }
                        }
                        // Ordered by canvas layout z and then text box z through the two
                        // selectors, then reversed, so candidates are tried in the reverse of that
                        // order.
                        TextBoxList.sortWith(compareBy(CanvasLayoutZSelector, CustomEditTextZSelector))
                        TextBoxList.reverse()
                        for (textBoxHit in TextBoxList) {
                            // Any event other than DOWN goes only to a text box that took the
                            // DOWN, which isTouchBegan marks. It skips the bounds test, so a drag
                            // that leaves the box still reaches it.
                            if (event.actionMasked != MotionEvent.ACTION_DOWN) {
                                //タッチ済みならそのまま使い回す
                                if (!textBoxHit.customEditText.isTouchBegan) {
                                    continue
                                }
                                // The canvas layout is scaled about its centre, so its visible
                                // left edge is x - 0.5 * width * (scaleX - 1). With x = 50, width
                                // 200, scaleX 2 and x2 = 150, the visible left edge is -50 and
                                // goX2 = 75 + 25 = 100, which is (150 - (-50)) / 2.
                                val goX2 = (x2 / textBoxHit.canvasLayout.scaleX) - ((textBoxHit.canvasLayout.x - 0.5 * textBoxHit.canvasLayout.width * (textBoxHit.canvasLayout.scaleX - 1)) / textBoxHit.canvasLayout.scaleX)
                                val goY2 = (y2 / textBoxHit.canvasLayout.scaleY) - ((textBoxHit.canvasLayout.y - 0.5 * textBoxHit.canvasLayout.height * (textBoxHit.canvasLayout.scaleY - 1)) / textBoxHit.canvasLayout.scaleY)

                                event.setLocation((goX2 - textBoxHit.customEditText.x).toFloat(), (goY2 - textBoxHit.customEditText.y).toFloat())

                                // The flag is cleared before dispatch, so the next DOWN starts a
                                // fresh bounds test.
                                if (event.actionMasked == MotionEvent.ACTION_UP || event.actionMasked == MotionEvent.ACTION_CANCEL) {
                                    //ACTION_UPやACTION_CANCELで処理を抜けるのでここで終了を記録する
                                    textBoxHit.customEditText.isTouchBegan = false
                                }

                                textBoxHit.customEditText.onTouchEvent(event)

                                return true
                            }

                            val goX2 = (x2 / textBoxHit.canvasLayout.scaleX) - ((textBoxHit.canvasLayout.x - 0.5 * textBoxHit.canvasLayout.width * (textBoxHit.canvasLayout.scaleX - 1)) / textBoxHit.canvasLayout.scaleX)
                            val goY2 = (y2 / textBoxHit.canvasLayout.scaleY) - ((textBoxHit.canvasLayout.y - 0.5 * textBoxHit.canvasLayout.height * (textBoxHit.canvasLayout.scaleY - 1)) / textBoxHit.canvasLayout.scaleY)

                            //textBoxLayoutの枠内
                            val edtX = goX2 - textBoxHit.customEditText.x
                            val edtY = goY2 - textBoxHit.customEditText.y
                            // Bounds are inclusive on both edges, so a point exactly on the right
                            // or bottom edge still counts as inside.
                            if (0.0 <= edtX && edtX <= textBoxHit.customEditText.width && 0.0 <= edtY && edtY <= textBoxHit.customEditText.height) {
                                event.setLocation(edtX.toFloat(), edtY.toFloat())

                                // Marks this box so the rest of the gesture's MOVE and UP events
                                // come back to it through the branch above.
                                textBoxHit.customEditText.isTouchBegan = true
                                textBoxHit.customEditText.onTouchEvent(event)

                                return true
                            }
                        }
                        // No text box took the event, so it goes to the layout in layout-local
                        // coordinates. If the layout returns false, the loop tries the next layout
                        // behind it.
                        event.setLocation(x2.toFloat(), y2.toFloat())
                        if (lcreLayout.onTouchEvent(event)) {
                            return true
                        }

                    }
                    // An allowed touch is consumed even when every layout declined it.
                    return true
                }else{
                    return false
                }
            }
        }

    }
    /**
     * The main layout plus separated layer layouts, in the order they were added. Lookups by name
     * return the first match.
     */
    val m_listView:MutableList<CustomRelativeLayout> = mutableListOf()
    internal var m_canvasController: CanvasController? = null
    var m_isFullscreen: Boolean = false
    /**
     * Returns null until createView has run; most methods below treat null as "view not created".
     */
    fun getMainReactiveView(): CustomRelativeLayout? {
        return m_listView.firstOrNull { it.m_name == MAINVIEW_NAME }
    }
    val mainReactiveView: CustomRelativeLayout? @JvmName("mainReactiveView") get() = getMainReactiveView()
    fun getReactiveView(name: String): CustomRelativeLayout? {
        return m_listView.firstOrNull { it.m_name == name }
    }
    /**
     * Returns null both when no canvas controller is set and when no layer has that name.
     */
    fun getLayer(name: String): CanvasController.CanvasLayer?{
        return m_canvasController?.let{
            return m_canvasController!!.m_layerList.firstOrNull { it.name == name }
        }
    }
    fun setCanvasController(canvasController: CanvasController){
        m_canvasController = canvasController
    }

    /**
     * Each layout removes its children and detaches from the frame layout before the list is
     * cleared. An exception partway through leaves the list uncleared and returns false.
     */
    fun close(): Boolean {
        val className = s_ClassName

        val logHeader = Common_Utils.createLogHeader(className, "close")
        Log.d(logHeader, "start - [${Thread.currentThread().name}]")

        var result = false
        try{
            for (rl in m_listView){
                rl.close()
            }
            m_listView.clear()
            result = true
        }catch (e: Exception){
            Log.e(logHeader, "Exception : $e")
            result = false
        }finally {
            Log.d(logHeader, "end [$result]")
        }
        return result
    }

    /**
     * nativeビュー生成
     * @param x
     * @param y
     * @param w
     * @param h
     * @param captureImageWidth
     * @param zPosition
     */
    fun createView(
        x: Double,
        y: Double,
        w: Double,
        h: Double,
        zPosition: Int?,
        captureImageWidth: Double?,
        isFullscreen: Boolean = false,
        backgroundColor: Map<String, Any>? = null,
        startHidden: Boolean? = null
    ): Boolean {
        val className = s_ClassName

        val logHeader = Common_Utils.createLogHeader(className, "createView")
        Log.d(logHeader, "start - [${Thread.currentThread().name}]")

        var result = false
        try{
            //既にあるかチェック
            val rl = getMainReactiveView() ?: let {
                val layout = CustomRelativeLayout(MAINVIEW_NAME, m_activity)
                m_listView.add(layout)
                layout
            }
            // A null zPosition keeps the current player z. A changed value updates the shared web
            // view background state across controllers.
            zPosition?.let { value ->
                if (m_playerZPosition != value) {
                    m_playerZPosition = value
                    updateWebViewBackgroundColor()
                }
            }
            m_isFullscreen = isFullscreen
            // Passes 0 as the layout's own z priority, so the main layout's z equals
            // m_playerZPosition. It also passes no dock.
            result = rl.createView(x, y, w, h, captureImageWidth, 0, null, isFullscreen, backgroundColor, startHidden)
        }catch (e: Exception){
            Log.e(logHeader, "Exception : $e")
            result = false
        }finally {
            Log.d(logHeader, "end [$result]")
        }
        return result
    }

    /**
     * Snapshots every layout and the player z so that restoreLayout can undo later layout changes.
     */
    fun backupLayoutParam(){
        for (rl in m_listView) {
            rl.backupLayoutParam()
        }
        m_playerZPosition_bk = m_playerZPosition
    }
    fun restoreLayout(): Boolean {
        var result = true
        // The player z is restored first because each layout's restoreLayout calls updateZPositon,
        // which adds m_playerZPosition.
        m_playerZPosition = m_playerZPosition_bk
        for (rl in m_listView){
            // A failing layout makes the result false, but the remaining layouts are still
            // restored.
            if(!rl.restoreLayout()){
                result = false
            }
        }
        return result
    }
    fun viewPositionScaleReset(){
        for (rl in m_listView){
            rl.viewPositionScaleReset()
        }
    }

    /**
     * nativeビュー表示
     * @return
     */
    fun show(target: String? = null) = CoroutineScope(Dispatchers.Main).async {
        val className = s_ClassName

        val logHeader = Common_Utils.createLogHeader(className, "show")
        Log.d(logHeader, "start - [${Thread.currentThread().name}]")

        var result = false
        try{
            if(m_listView.size <= 0){
                Log.e(logHeader, "View未生成")
                return@async false
            }
            for (rl in m_listView){
                if(target == null || rl.m_name == target){
                    rl.visibility = View.VISIBLE
                }
            }
            result = true
        }catch (e: Exception){
            Log.e(logHeader, "Exception : $e")
            result = false
        }finally {
            Log.d(logHeader, "end [$result]")
        }
        return@async result
    }
    /**
     * nativeビュー非表示
     * @return
     */
    fun hide()  = CoroutineScope(Dispatchers.Main).async {
        val className = s_ClassName

        val logHeader = Common_Utils.createLogHeader(className, "hide")
        Log.d(logHeader, "start - [${Thread.currentThread().name}]")

        var result = false
        try{
            if(m_listView.size <= 0){
                Log.e("hide", "View未生成")
                return@async false
            }
            for (rl in m_listView){
                rl.visibility = View.GONE
            }
            result = true
        }catch (e: Exception){
            Log.e(logHeader, "Exception : $e")
            result = false
        }finally {
            Log.d(logHeader, "end [$result]")
        }
        return@async result
    }
    /**
     * Runs on the caller's thread and hides every separated layout while leaving the main layout
     * as it is.
     */
    fun hideAnyView(){
        val className = s_ClassName

        val logHeader = Common_Utils.createLogHeader(className, "hideAnyView")
        Log.d(logHeader, "start - [${Thread.currentThread().name}]")

        var result = false
        try{
            if(m_listView.size <= 0){
                Log.e("hideAnyView", "View未生成")
                return
            }
            for (rl in m_listView){
                if(rl.m_name != MAINVIEW_NAME) {
                    rl.visibility = View.GONE
                }
            }
            result = true
        }catch (e: Exception){
            Log.e(logHeader, "Exception : $e")
            result = false
        }finally {
            Log.d(logHeader, "end [$result]")
        }
        return
    }

    /**
     * ビューポジションサイズ変更
     * @param origin 左上座標
     * @param size サイズ
     */
    fun changePositionSize(origin: Map<String, Any>? = null, size: Map<String, Any>? = null): Boolean {
        val className = s_ClassName

        val logHeader = Common_Utils.createLogHeader(className, "changeSize")
        Log.d(logHeader, "start - [${Thread.currentThread().name}]")

        var result = false
        try{
            val rl = getMainReactiveView() ?: let {
                Log.e("changeSize", "View未生成")
                return false
            }
            if(origin != null) {
                val posx = origin.get("x") as Double
                val posy = origin.get("y") as Double
                rl.m_x = posx
                rl.m_y = posy
            }
            if(size != null) {
                val posw = size.get("width") as Double
                val posh = size.get("height") as Double
                rl.m_nowW = posw
                rl.m_nowH = posh
            }
            rl.resetLayOutParam()
            // Every layout is re-docked, so separated layers that dock to the main layout follow
            // its new bounds.
            for (nrl in m_listView) {
                nrl.dockUpdate()
            }
            result = true
        }catch (e: Exception){
            Log.e(logHeader, "Exception : $e")
            result = false
        }finally {
            Log.d(logHeader, "end [$result]")
        }
        return result
    }

    /**
     * ビューサイズリセット
     * @param origin 初期化後の左上座標
     * @param size 初期化後のサイズ
     */
    fun resetViewSize(origin: Map<String, Any>, size: Map<String, Any>): Boolean {
        val className = s_ClassName

        val logHeader = Common_Utils.createLogHeader(className, "resetViewSize")
        Log.d(logHeader, "start - [${Thread.currentThread().name}]")

        var result = false
        try{
            val rl = getMainReactiveView() ?: let {
                Log.e("resetViewSize", "View未生成")
                return false
            }
            val posx = origin.get("x") as Double
            val posy = origin.get("y") as Double
            val posw = size.get("width") as Double
            val posh = size.get("height") as Double
            rl.let {
                it.resizeViewLayout(posx, posy, posw, posh)
                it.resetLayOutParam()
            }
            result = true
        }catch (e: Exception){
            Log.e(logHeader, "Exception : $e")
            result = false
        }finally {
            Log.d(logHeader, "end [$result]")
        }
        return result
    }

    /**
     * 表示位置変更
     * @param to 表示位置
     */
    fun changeDisplayPosition(to: Map<String, Any>): Boolean {
        val className = s_ClassName

        val logHeader = Common_Utils.createLogHeader(className, "changeDisplayPosition")
        Log.d(logHeader, "start - [${Thread.currentThread().name}]")

        var result = false
        try{
            val rl = getMainReactiveView() ?: let {
                Log.e("changeDisplayPosition", "View未生成")
                return false
            }
            // The position is stored in stage units: x = 10 with m_stageScale 2 gives m_viewX =
            // 20.
            rl.m_viewX = (to.get("x") as Double) * rl.m_stageScale
            rl.m_viewY = (to.get("y") as Double) * rl.m_stageScale
            viewLimit()
            result = true
        }catch (e: Exception){
            Log.e(logHeader, "Exception : $e")
            result = false
        }finally {
            Log.d(logHeader, "end [$result]")
        }
        return result
    }

    fun viewLimit(){
    }
    fun resetBackgroundColor(backgroundColor: Map<String, Any>){
        val mainRV = getMainReactiveView()?: return
        // Each Float component in 0..1 is scaled to 0..255 and truncated, so 0.5 becomes 127.
        // There is no try block, so a missing or non-Float value throws to the caller.
        val backAlpha = (backgroundColor.get("alpha") as Float * 255).toInt()
        val backRed = (backgroundColor.get("red") as Float * 255).toInt()
        val backGreen = (backgroundColor.get("green") as Float * 255).toInt()
        val backBlue = (backgroundColor.get("blue") as Float * 255).toInt()
        mainRV.setBackgroundColor(Color.argb(backAlpha, backRed, backGreen, backBlue))
    }

    /**
     * ズーム
     * @param scale 拡大率
     * @param displayPosition 中心座標
     */
    fun ZoomDisplay(scale: Double, displayPosition: Map<String, Any>): Boolean {
        val className = s_ClassName

        val logHeader = Common_Utils.createLogHeader(className, "ZoomDisplay")
        Log.d(logHeader, "start - [${Thread.currentThread().name}]")

        var result = false
        try{
            val rl = getMainReactiveView() ?: let {
                Log.e("ZoomDisplay", "View未生成")
                return false
            }

            // The scale is clamped to the range MAX_ZOOMOUT..MAX_ZOOMIN. The method only stores
            // scale and position on the main layout; it changes no view property itself.
            rl.m_viewScale = scale
            if(rl.m_viewScale >= VideoPlayer_Content.MAX_ZOOMIN){
                rl.m_viewScale = VideoPlayer_Content.MAX_ZOOMIN
            }
            if(rl.m_viewScale <= VideoPlayer_Content.MAX_ZOOMOUT){
                rl.m_viewScale = VideoPlayer_Content.MAX_ZOOMOUT
            }

            rl.m_viewX = (displayPosition.get("x") as Double) * rl.m_stageScale
            rl.m_viewY = (displayPosition.get("y") as Double) * rl.m_stageScale

            viewLimit()
            result = true
        }catch (e: Exception){
            Log.e(logHeader, "Exception : $e")
            result = false
        }finally {
            Log.d(logHeader, "end [$result]")
        }
        return result
    }

    /**
     * 回転
     * @param angle 回転角度
     */
    fun rotate(angle: Double)  = CoroutineScope(Dispatchers.Main).async {
        val className = s_ClassName

        val logHeader = Common_Utils.createLogHeader(className, "ZoomDisplay")
        Log.d(logHeader, "start - [${Thread.currentThread().name}]")

        var result = false
        try{
            val rl = getMainReactiveView() ?: let {
                Log.e("ZoomDisplay", "View未生成")
                return@async false
            }

            // Angles accumulate. Kotlin's % keeps the sign of the left operand, so 350 + 20 gives
            // 10 while -30 stays -30.
            rl.rotation = (rl.rotation + angle.toFloat())%360
            result = true
        }catch (e: Exception){
            Log.e(logHeader, "Exception : $e")
            result = false
        }finally {
            Log.d(logHeader, "end [$result]")
        }
        return@async result
    }


    val isZoomEnable: Boolean get() = true

    /**
     * タッチイベントリスナー
     */
    private var m_touchBeganCallback: ApiCallbackInterface? = null
    private var m_touchMoveCallback: ApiCallbackInterface? = null
    private var m_touchEndCallback: ApiCallbackInterface? = null


    private var m_drawingTouchCallback: ApiCallbackInterface? = null
    private var m_drawingTouchOptions: Map<String, Any>? = null
    /**
     * Each listener APIInfo fills one slot, and a null apiCallback clears that slot. Any other
     * APIInfo returns false. The drawing listener also keeps its options, whose "targetLayer" list
     * filters drawing callbacks in sendTouchCallback.
     */
    fun addTouchEventListener(apiInfo: APIInfo, apiCallback: ApiCallbackInterface? = null, options: Map<String, Any>? = null): Boolean {
        val className = s_ClassName

        val logHeader = Common_Utils.createLogHeader(className, "addTouchEventListener")
        Log.d(logHeader, "start - [${Thread.currentThread().name}] apiInfo[${apiInfo.action}]")
        var result = false
        try {
            when(apiInfo){
                APIInfo.AddTouchBeganEventListener ->{
                    m_touchBeganCallback = apiCallback
                    result = true
                }
                APIInfo.AddTouchMoveEventListener ->{
                    m_touchMoveCallback = apiCallback
                    result = true
                }
                APIInfo.AddTouchEndEventListener ->{
                    m_touchEndCallback = apiCallback
                    result = true
                }
                APIInfo.AddDrawingTouchEventListener ->{
                    m_drawingTouchCallback = apiCallback
                    m_drawingTouchOptions = options
                    result = true
                }
                else->{
                }
            }
        } catch (e: Exception) {
            Log.e(logHeader, "Exception : $e")
            result = false
        } finally {
            Log.d(logHeader, "end [$result]")
        }
        return result
    }


    /**
     * タッチドラッグリスナー
     */
    private var m_dragCallback: ApiCallbackInterface? = null
    /**
     * Disabling clears the callback, which is what actionDrag checks. apiInfo is only logged.
     */
    fun addDragAction(enable: Boolean, apiCallback: ApiCallbackInterface, apiInfo: APIInfo): Boolean {
        val className = s_ClassName

        val logHeader = Common_Utils.createLogHeader(className, "addDragAction")
        Log.d(logHeader, "start - [${Thread.currentThread().name}] apiInfo[${apiInfo.action}] enable[$enable]")
        var result = false
        try{
            if(!enable){
                m_dragCallback = null
            }else{
                m_dragCallback = apiCallback
            }
            result = true
        }catch (e: Exception){
            Log.e(logHeader, "Exception : $e")
            result = false
        }finally {
            Log.d(logHeader, "end [$result]")
        }
        return result
    }
    /**
     * ダブルタップリスナー
     */
    internal var m_doubleTapCallback: ApiCallbackInterface? = null
    var m_doubleTap_scale = 1.0
    var m_doubleTap_pos = PointD(0.0,0.0)
    /**
     * Disabling clears only the callback; m_doubleTap_scale and m_doubleTap_pos keep their last
     * values. "scale" must be a Double. A "displayPosition" missing x or y leaves the old point,
     * but a present non-Double value throws and returns false.
     */
    fun addDoubleTapAction(enable: Boolean, options: Map<String, Any>?, apiCallback: ApiCallbackInterface, apiInfo: APIInfo): Boolean {
        val className = s_ClassName

        val logHeader = Common_Utils.createLogHeader(className, "addDoubleTapAction")
        Log.d(logHeader, "start - [${Thread.currentThread().name}] apiInfo[${apiInfo.action}] enable[$enable]")
        var result = false
        try{
            if(!enable){
                m_doubleTapCallback = null
            }else{
                m_doubleTapCallback = apiCallback
                options?.let{
                    (it["scale"])?.let {
                        m_doubleTap_scale = it as Double
                    }
                    (it["displayPosition"])?.let {
                        val mapPnt = it as Map<String, Any>
                        val x = mapPnt["x"] as Double?
                        val y = mapPnt["y"] as Double?
                        if(x != null && y != null) {
                            m_doubleTap_pos = PointD(x, y)
                        }
                    }
                }
            }
            result = true
        }catch (e: Exception){
            Log.e(logHeader, "Exception : $e")
            result = false
        }finally {
            Log.d(logHeader, "end [$result]")
        }
        return result
    }

    /**
     * ピンチ
     */
    internal var m_pinchEnable = false
    private var m_pinchCallback: ApiCallbackInterface? = null
    /**
     * m_pinchEnable also makes actionDrag skip drags while two or more pointers are down.
     */
    fun addZoomAction(enable: Boolean, apiCallback: ApiCallbackInterface, apiInfo: APIInfo): Boolean {
        val className = s_ClassName

        val logHeader = Common_Utils.createLogHeader(className, "addZoomAction")
        Log.d(logHeader, "start - [${Thread.currentThread().name}] apiInfo[${apiInfo.action}] enable[$enable]")
        var result = false
        try{
            m_pinchEnable = enable
            if(!enable){
                m_pinchCallback = null
            }else{
                m_pinchCallback = apiCallback
            }
            result = true
        }catch (e: Exception){
            Log.e(logHeader, "Exception : $e")
            result = false
        }finally {
            Log.d(logHeader, "end [$result]")
        }
        return result
    }


    /**
     * Filled in place by getImageBody; screenScale starts from Common_Utils.m_displayRatio.
     */
    data class GetImageResult(var imageWidth: Int, var imageHeight: Int, var screenScale: Float, var imageData: String)
    data class TextureViewResult(val view: TextureView, val offsetX: Float, val offsetY: Float, val orientation: Float = 0.0F)
    /**
     * キャンバスエリアの画像キャプチャ
     * @param options キャプチャオプション
     * @param textureInfo 動画テクスチャ情報
     * @return 成否とキャプチャ結果
     */
    fun getImage(options: Map<String, Any>?, textureInfo: TextureViewResult): Pair<Boolean, GetImageResult>{
        val className = s_ClassName

        val logHeader = Common_Utils.createLogHeader(className, "getImage")
        Log.d(logHeader, "start - [${Thread.currentThread().name}]")

        var result = false
        val bimapResult = GetImageResult(0, 0, Common_Utils.m_displayRatio.toFloat(), "")
        //パラメータ
        var size: Map<String, Any>? = null
        var scale: Float? = null
        var displayPosition: Map<String, Any>? = null
        var captureTarget_Video = true
        var captureTarget_Drawing = true
        options?.let{
            (it["size"])?.let {
                size = it as Map<String, Any>
            }
            (it["scale"])?.let {
                scale = it as Float
            }
            (it["displayPosition"])?.let {
                displayPosition = it as Map<String, Any>
            }
            (it["outputLayer"])?.let {
                captureTarget_Video = false
                captureTarget_Drawing = false
                for(name in (it as List<String>)){
                    when(name.lowercase()){
                        "video" -> {
                            captureTarget_Video = true
                        }
                        "drawing" -> {
                            captureTarget_Drawing = true
                        }
                    }
                }
            }
        }

        //エリア計算 - スナップショットエリアからの実位置
        val resultRef = Ref.BooleanRef()
        /**
         * The caller's thread blocks until getImageBody finishes on the main thread. The Ref
         * wrappers let getImageBody write the success flag and fill bimapResult, which is returned
         * as the second value.
         */
        runBlocking(Dispatchers.Main) {
            getImageBody(Ref.BooleanRef().also { it.element = captureTarget_Video }, Ref.BooleanRef().also { it.element = captureTarget_Drawing }, "getImage", resultRef,
                Ref.ObjectRef<GetImageResult>().also { it.element = bimapResult }, Ref.ObjectRef<Map<String, Any>?>().also { it.element = size },
                Ref.ObjectRef<Float?>().also { it.element = scale }, Ref.ObjectRef<Map<String, Any>?>().also { it.element = displayPosition }, textureInfo, logHeader)
        }
        result = resultRef.element
        return Pair(result, bimapResult)
    }

    /**
     * The dock string is lower-cased and split on commas, and whole tokens are compared.
     * "Left,Top" sets left and top, but "left, top" sets only left because of the leading space in
     * " top".
     */
    class DockState(param: String){
        val left: Boolean
        val right: Boolean
        val top: Boolean
        val bottom: Boolean
        init{
            val dockState = param.lowercase()
            left = dockState.split(",").any{ it == "left" }
            right = dockState.split(",").any{ it == "right" }
            top = dockState.split(",").any{ it == "top" }
            bottom = dockState.split(",").any{ it == "bottom" }
        }
    }
    /**
     * 描画レイヤー操作
     * @param name レイヤー名
     * @param options 生成時オプション
     * @param update true:再初期化, false:初期化
     * @return
     */
    fun initLayer(name: String, options: Map<String, Any?>?, update: Boolean): Boolean {
        val className = s_ClassName

        val logHeader = Common_Utils.createLogHeader(className, "initLayer")
        Log.d(logHeader, "start - [${Thread.currentThread().name}]")
        var result = false
        try{
            val mainRV = getMainReactiveView() ?: let {
                Log.e("initLayer", "View未生成")
                return false
            }
            if(name == MAINVIEW_NAME){
                Log.e("initLayer", "$MAINVIEW_NAME のレイヤ操作は禁止されています")
                return false
            }
            val canvasController = m_canvasController ?: let {
                Log.e("initLayer", "canvas未生成")
                return false
            }

            //デフォルト値
            var orgPriority = 0
            var isSeparation = false
            var separationOrigin: Map<String, Any> = mapOf()
            var separationSize: Map<String, Any> = mapOf()
            var dock: DockState? = null

            //オプション解析
            options?.let {
                (it["zPosition"])?.let { orgPriority = it as Int }
                (it["isSeparation"])?.let { isSeparation = it as Boolean }
                (it["separationOrigin"])?.let { separationOrigin = it as Map<String, Any> }
                (it["separationSize"])?.let { separationSize = it as Map<String, Any> }
                (it["dock"])?.let {  dock = DockState(it as String) }
            }
            //描画レイヤー確認
            var rl: CustomRelativeLayout = mainRV
            // Closing and removing a layout with this name means a layer that stops being
            // separated no longer keeps its own layout.
            if(!isSeparation){ // ネイティブノードレイヤーチェック
                //既にあるかチェック
                getReactiveView(name)?.let { rl2->
                    rl2.close()
                    m_listView.remove(rl2)
                }
            }else{ //分離レイヤーエリアチェック
                //分離不可ノードかチェック
                for (s in CANVASLAYER_NOT_USE_NAMES) {
                    if (name == s) {
                        Log.e("initLayer", "$s の分離レイヤ化は禁止されています")
                        return false
                    }
                }

                //レイヤーチェック
                val el = canvasController.getLayer(name)
                val rl2 = getReactiveView(name)
                if (el == null && rl2 == null) {
                    if (update) {
                        Log.e(logHeader, "レイヤーが存在しません")
                        return false
                    }
                } else if (!update) {
                    Log.e(logHeader, "同じ名称のレイヤーが存在しています")
                    return false
                }
                // separationSize and separationOrigin default to empty maps. Without their Double
                // entries the cast throws and the method returns false.
                val width = separationSize.get("width") as Double
                val height = separationSize.get("height") as Double
                val x = separationOrigin.get("x") as Double
                val y = separationOrigin.get("y") as Double
                // The separated layout's stage width is twice its view width, so a width of 150
                // gives a stage of 300 and m_stageScale 2.
                val separateRVScale = 2.0
                if (rl2 == null) {
                    val layout = CustomRelativeLayout(name, m_activity, true)
                    layout.createView(x, y, width, height, captureImageWidth = width * separateRVScale, orgPriority, dock)
                    // The first createView of a layout leaves it GONE; a new separated layer is
                    // shown here right away.
                    layout.visibility = View.VISIBLE
                    m_listView.add(layout)
                    rl = layout
                } else {
                    // Re-running createView on an existing layout takes the second path in
                    // CustomRelativeLayout.createView and keeps its place in the frame layout.
                    rl2.createView(x, y, width, height, captureImageWidth = width * separateRVScale, orgPriority, dock)
                    rl = rl2
                }
            }

            result = canvasController.initLayer(name, options, update, rl)
        }catch (e: Exception){
            Log.e(logHeader, "Exception : $e")
            result = false
        }finally {
            Log.d(logHeader, "end [$result]")
        }

        return result
    }
    /**
     * Returns the canvas controller's result and layer list. A reactive layout with this name is
     * closed and removed whatever the canvas controller returned.
     */
    fun removeLayer(name: String, isOwner: Boolean = false): Pair<Boolean, List<String>?>{
        val className = s_ClassName

        val logHeader = Common_Utils.createLogHeader(className, "removeLayer")
        Log.d(logHeader, "start - [${Thread.currentThread().name}]")
        var result = false
        var layerList: List<String>? = null
        try{
            getMainReactiveView() ?: let {
                Log.e("removeLayer", "View未生成")
                return Pair(false, null)
            }
            if(name == MAINVIEW_NAME){
                Log.e("removeLayer", "$MAINVIEW_NAME のレイヤ操作は禁止されています")
                return Pair(false, null)
            }
            val canvasController = m_canvasController ?: let {
                Log.e("removeLayer", "canvas未生成")
                return Pair(false, null)
            }
            val canvasResult = canvasController.removeLayer(name, isOwner)
            result = canvasResult.first
            layerList = canvasResult.second

            val layout = getReactiveView(name)
            layout?.let {
                it.close()
                m_listView.remove(layout)
            }
        }catch (e: Exception){
            Log.e(logHeader, "Exception : $e")
            result = false
            layerList = null
        }finally {
            Log.d(logHeader, "end [$result]")
        }
        return Pair(result, layerList)
    }

    /**
     * Added to every layout's own z in updateZPositon; m_playerZPosition_bk is the copy kept by
     * backupLayoutParam.
     */
    var m_playerZPosition: Int = 0
    var m_playerZPosition_bk: Int = 0
    /**
     * If any registered controller has a negative player z, this web view's background becomes
     * transparent, so layouts placed behind it show through. Otherwise it is set to opaque white.
     * The shared flag makes repeated calls with no state change skip setBackgroundColor.
     */
    fun updateWebViewBackgroundColor(){
        for (vc in Common_Utils.s_targetControllerList) {
            if(vc.m_viewController.m_playerZPosition < 0){
                //targetControllerリスト内にm_playerZPositionが負の数がある場合、マイナス側と認識
                if(!Common_Utils.s_backgroundColorIsTransmission){
                    Common_Utils.s_backgroundColorIsTransmission = true
                    m_view.setBackgroundColor(Color.argb(0, 0, 0,0))
                }
                return
            }
        }
        if(Common_Utils.s_backgroundColorIsTransmission){
            Common_Utils.s_backgroundColorIsTransmission = false
            m_view.setBackgroundColor(Color.argb(255, 255, 255,255))
        }
    }
    fun changeNativePlayerZPosition(zPosition: Int, options: Map<String, Any>?): Boolean {
        val className = s_ClassName

        val logHeader = Common_Utils.createLogHeader(className, "changeNativePlayerZPosition")
        Log.d(logHeader, "start - [${Thread.currentThread().name}]")

        var result = false
        try{
            getMainReactiveView() ?: let {
                Log.e(logHeader, "View未生成")
                return false
            }
            // Z values are re-applied only on a change. Each layout's updateZPositon with no
            // argument recomputes z from its stored priority and the new player z.
            if(m_playerZPosition != zPosition) {
                m_playerZPosition = zPosition
                updateWebViewBackgroundColor()

                for (nrl in m_listView){
                    nrl.updateZPositon()
                }
            }

            options?.let {
                (it["webView_hitCheckArea"])?.let {
                    val hitCheckArea = it as List<Any>
                    // The hit-area result is not checked, so a rejected list still leaves this
                    // method returning true.
                    setWebViewHitCheckArea(m_view, hitCheckArea)
                }
            }
            result = true
        }catch (e: Exception){
            Log.e(logHeader, "Exception : $e")
            result = false
        }finally {
            Log.d(logHeader, "end [$result]")
        }
        return result
    }


    /**
     * Returns 0.0 before the main layout exists.
     */
    fun getStageSizeW(): Double{
        return getMainReactiveView()?.let{
            it.m_StageW
        }
        ?: 0.0
    }

    fun getBaseSize(): SizeD?{
        return getMainReactiveView()?.let{
            SizeD(it.m_baseW, it.m_baseH)
        }
    }

    /**
     * Geometry comes in three sizes. The base size is set at creation, the current size is what
     * changePositionSize or docking sets, and the stage size is the capture resolution. The layout
     * is sized in stage units and shrunk by m_ReverseStageScale (baseW / StageW) to its on-screen
     * box.
     */
    inner class CustomRelativeLayout(val m_name: String, context: Context, var m_isSeparation: Boolean = false): RelativeLayout(context) {
        var m_dock: DockState = DockState("")
        var m_x: Double = 0.0
        var m_x_bk: Double = 0.0
        var m_y: Double = 0.0
        var m_y_bk: Double = 0.0
        var m_baseW: Double = 0.0
        var m_baseW_bk: Double = 0.0
        var m_baseH: Double = 0.0
        var m_baseH_bk: Double = 0.0
        var m_nowW: Double = 0.0
        var m_nowW_bk: Double = 0.0
        var m_nowH: Double = 0.0
        var m_nowH_bk: Double = 0.0
        var m_baseBitmapW: Double = 0.0
        var m_baseBitmapW_bk: Double = 0.0
        var m_baseBitmapH: Double = 0.0
        var m_baseBitmapH_bk: Double = 0.0
        var m_ExpansionPaddingX: Int = 0
        var m_ExpansionPaddingX_bk: Int = 0
        var m_ExpansionPaddingY: Int = 0
        var m_ExpansionPaddingY_bk: Int = 0
        var m_ExpansionStagePaddingX: Int = 0
        var m_ExpansionStagePaddingX_bk: Int = 0
        var m_ExpansionStagePaddingY: Int = 0
        var m_ExpansionStagePaddingY_bk: Int = 0

        var m_zPosition: Float = 0F
        var m_zPosition_bk: Float = 0F
        var m_viewX: Double = 0.0
        var m_viewX_bk: Double = 0.0
        var m_viewY: Double = 0.0
        var m_viewY_bk: Double = 0.0

        var m_viewScale: Double = 1.0
        var m_stageScale: Double = 1.0
        var m_ReverseStageScale: Double = 1.0
        var m_viewScale_bk: Double = 1.0
        var m_stageScale_bk: Double = 1.0
        var m_ReverseStageScale_bk: Double = 1.0
        /******************************************************************
         * キャプチャスナップショットレイアウト
         ******************************************************************/
        var m_StageX: Double = 0.0
        var m_StageX_bk: Double = 0.0
        var m_StageY: Double = 0.0
        var m_StageY_bk: Double = 0.0
        var m_StageW: Double = 0.0
        var m_StageW_bk: Double = 0.0
        var m_StageH: Double = 0.0
        var m_StageH_bk: Double = 0.0

        /****************************************************
         * メインビューとの相対位置
         */
        var m_relative_l: Double = 0.0
        var m_relative_r: Double = 0.0
        var m_relative_t: Double = 0.0
        var m_relative_b: Double = 0.0


        /**
         * Set by createView, and a fullscreen layout gets an opaque black background.
         * restoreLayout clears it.
         */
        var m_isFullscreen: Boolean = false
        /**
         * False until the first createView adds this layout to the frame layout. Later calls take
         * the re-apply path.
         */
        var m_init = false

        fun createView(
            x: Double,
            y: Double,
            w: Double,
            h: Double,
            captureImageWidth: Double?,
            zPosition: Int,
            dock: DockState? = null,
            isFullscreen: Boolean = false,
            backgroundColor: Map<String, Any>? = null,
            startHidden: Boolean? = null
        ): Boolean {
            val className = s_ClassName

            val logHeader = Common_Utils.createLogHeader(className, "createView")
            Log.d(logHeader, "start - [${Thread.currentThread().name}]")

            var result = false
            try{
                val vfl = Common_Utils.getViewFrameLayout(m_view) ?: let {
                    Log.e(logHeader, "view が取得できませんでした")
                    return false
                }

                m_x = x
                m_y = y
                m_viewX = 0.0
                m_viewY = 0.0
                m_viewScale = 1.0
                m_baseW = w
                m_baseH = h
                m_nowW = w
                m_nowH = h
                // A null captureImageWidth falls back to
                // VideoPlayer_Content.baseCaptureImageSizeW.
                m_StageW = captureImageWidth ?: VideoPlayer_Content.baseCaptureImageSizeW

                resizeViewLayout(x, y, w, h)
                // Base 400x300 with stage width 800 gives m_stageScale 2 and m_StageH 600.
                // m_StageX is x - 200 and m_StageY is y - 150, which centres the stage over the
                // view.
                m_stageScale = m_StageW / m_baseW
                m_StageH = m_baseH * m_stageScale
                m_StageX = m_x + 0.5 * (m_baseW - m_StageW)
                m_StageY = m_y + 0.5 * (m_baseH - m_StageH)

                m_ExpansionPaddingX = (s_OverStageScale * m_baseW).toInt()
                m_ExpansionPaddingY = (s_OverStageScale * m_baseH).toInt()
                m_ExpansionStagePaddingX = (s_OverStageScale * m_StageW).toInt()
                m_ExpansionStagePaddingY = (s_OverStageScale * m_StageH).toInt()

                m_isFullscreen = isFullscreen
                if(isFullscreen){
                    setBackgroundColor(Color.argb(255, 0, 0,0))
                }

                //座標更新
                dock?.let{
                    m_dock = it
                }

                // Records edge offsets from the main layout for dockUpdate. For the main layout
                // itself all four are 0. Main x 0, width 1000 with this x 900, width 80 gives
                // m_relative_l 900 and m_relative_r -20.
                getMainReactiveView()?.let {
                    m_relative_l = m_x - it.m_x
                    m_relative_r = m_x + m_nowW - (it.m_x + it.m_nowW)
                    m_relative_t = m_y - it.m_y
                    m_relative_b = m_y + m_nowH - (it.m_y + it.m_nowH)
                } ?: let {
                    m_relative_l = 0.0
                    m_relative_r = 0.0
                    m_relative_t = 0.0
                    m_relative_b = 0.0
                }

                //描画
                if(m_init){
                    resetLayOutParam()
                    updateZPositon(zPosition.toFloat())

                    // バックグラウンドカラー適用
                    if (backgroundColor != null) {
                        val backAlpha = (backgroundColor.get("alpha") as Float * 255).toInt()
                        val backRed = (backgroundColor.get("red") as Float * 255).toInt()
                        val backGreen = (backgroundColor.get("green") as Float * 255).toInt()
                        val backBlue = (backgroundColor.get("blue") as Float * 255).toInt()
                        setBackgroundColor(Color.argb(backAlpha, backRed, backGreen, backBlue))
                    }

                    if(m_isSeparation){
                        m_canvasController?.let{
                            it.dockUpdateSeekbar(this)
                        }
                    }

                    // startHidden matters only here. The first creation always leaves the layout
                    // GONE, and show() reveals it.
                    if (startHidden == true) {
                        visibility = View.GONE
                    }
                }else{
                    resetLayOutParam()
                    updateZPositon(zPosition.toFloat())

                    //アニメーション有効化
                    this.clipChildren = false
                    this.clipToPadding = false

                    // バックグラウンドカラー適用
                    if (backgroundColor != null) {
                        val backAlpha = (backgroundColor.get("alpha") as Float * 255).toInt()
                        val backRed = (backgroundColor.get("red") as Float * 255).toInt()
                        val backGreen = (backgroundColor.get("green") as Float * 255).toInt()
                        val backBlue = (backgroundColor.get("blue") as Float * 255).toInt()
                        setBackgroundColor(Color.argb(backAlpha, backRed, backGreen, backBlue))
                    } else {
                        // Color.alpha(0) is 0, which as a colour is fully transparent.
                        setBackgroundColor(Color.alpha(0))
                    }
                    // The layout is added hidden; show() or initLayer makes it visible.
                    visibility = View.GONE
                    //フレームレイアウト追加
                    vfl.addView(this)
                    m_init = true
                }
                result = true
            }catch (e: Exception){
                Log.e(logHeader, "Exception : $e")
                result = false
            }finally {
                Log.d(logHeader, "end [$result]")
            }
            return result
        }

        fun backupLayoutParam() {
            m_x_bk = m_x
            m_y_bk = m_y
            m_viewX_bk = m_viewX
            m_viewY_bk = m_viewY
            m_viewScale_bk = m_viewScale
            m_baseW_bk = m_baseW
            m_baseH_bk = m_baseH
            m_nowW_bk = m_nowW
            m_nowH_bk = m_nowH
            m_baseBitmapW_bk = m_baseBitmapW
            m_baseBitmapH_bk = m_baseBitmapH
            m_zPosition_bk = m_zPosition
            m_StageX_bk = m_StageX
            m_StageY_bk = m_StageY
            m_StageW_bk = m_StageW
            m_StageH_bk = m_StageH
            m_stageScale_bk = m_stageScale
            m_ReverseStageScale_bk = m_ReverseStageScale
            m_ExpansionPaddingX_bk = m_ExpansionPaddingX
            m_ExpansionPaddingY_bk = m_ExpansionPaddingY
            m_ExpansionStagePaddingX_bk = m_ExpansionStagePaddingX
            m_ExpansionStagePaddingY_bk = m_ExpansionStagePaddingY
        }
        /**
         * Sizes, stage and z come back from the backups. The view offset and zoom return to
         * identity instead of their backed-up values, fullscreen is cleared and the background
         * becomes transparent.
         */
        fun restoreLayout(): Boolean {
            val className = s_ClassName

            val logHeader = Common_Utils.createLogHeader(className, "restoreLayout")
            Log.d(logHeader, "start - [${Thread.currentThread().name}]")

            var result = false
            try{
                m_x = m_x_bk
                m_y = m_y_bk
                m_viewX = 0.0
                m_viewY = 0.0
                m_viewScale = 1.0

                m_baseW = m_baseW_bk
                m_baseH = m_baseH_bk
                m_nowW = m_nowW_bk
                m_nowH = m_nowH_bk
                // m_stageScale is derived from the backed-up stage and base widths. Base 400 with
                // stage 800 gives 2, and m_StageH then follows as 2 * base height.
                m_stageScale = m_StageW_bk / m_baseW_bk
                m_StageW = m_StageW_bk
                m_StageH = m_stageScale * m_baseH_bk
                m_StageX = m_x + 0.5 * (m_baseW - m_StageW)
                m_StageY = m_y + 0.5 * (m_baseH - m_StageH)

                m_ExpansionPaddingX = (s_OverStageScale * m_baseW).toInt()
                m_ExpansionPaddingY = (s_OverStageScale * m_baseH).toInt()
                m_ExpansionStagePaddingX = (s_OverStageScale * m_StageW).toInt()
                m_ExpansionStagePaddingY = (s_OverStageScale * m_StageH).toInt()

                m_isFullscreen = false
                setBackgroundColor(Color.argb(0, 0, 0,0))

                resetLayOutParam()
                updateZPositon(m_zPosition_bk)
                result = true
            }catch (e: Exception){
                Log.e(logHeader, "Exception : $e")
                result = false
            }finally {
                Log.d(logHeader, "end [$result]")
            }
            return result
        }
        fun viewPositionScaleReset(){
            m_viewX = 0.0
            m_viewY = 0.0
            m_viewScale = 1.0
        }

        /**
         * Each layout builds its own scale and gesture detectors at construction, bound to this
         * layout and its controller.
         */
        private val m_scaleGestureListener: ScaleGestureDetector.SimpleOnScaleGestureListener = CustomRelativeLayoutScaleGestureListener(this, this@ViewController)
        /**
         * ピンチ変更
         */
        private var m_scaleDetector = ScaleGestureDetector(m_context, m_scaleGestureListener)
        private val m_gestureListener: GestureDetector.SimpleOnGestureListener = CustomRelativeLayoutGestureListener(this@ViewController, this)
        /**
         * ディテクター
         */
        private var m_detector = GestureDetector(m_context, m_gestureListener)
        /**
         * -1 means no pointer is tracked. touchEventAction sets it on DOWN and resets it when the
         * tracked pointer lifts or the gesture is cancelled.
         */
        private var m_ActivePointerId = -1
        /**
         * Time of the last drawing hit test. sendTouchCallback uses it to skip Move hit tests that
         * come within 20 ms of the previous one.
         */
        private var m_drawingHitLastTime = Date()
        /**
         * Set from the DOWN hit result. When false, drag, pinch and tap and scale handling are
         * skipped until the next DOWN resets it.
         */
        private var m_gestureEventPropagation = true
        /**
         * TouchEventのイベントリスナ
         */
        val touchEventListener: View.OnTouchListener = CustomRelativeLayoutTouchEventListener(this)
        var m_lastTouchPointX = 0f
        var m_lastTouchPointY = 0f
        /**
         * True when the Began event hit a drawing, so the following Move and End are reported even
         * if they miss.
         */
        private var m_beganHit = false
        var m_pinchEventStart = false
        init{
            // Lets the layout take focus, so onTouchEvent can pull focus away from a text box.
            isFocusableInTouchMode = true
        }

        /**
         * Called without an event, it reports "zoom". Called with an event, it reports only a
         * change in pinch state. Lifting events still count the lifted pointer, so one is
         * subtracted. A second finger down gives 2 and "start"; one of two fingers lifting gives 1
         * and "end"; other events return without a callback.
         */
        fun sendPinchCallback(event: MotionEvent? = null){
            if(m_isSeparation){//メインのみ受ける
                return
            }
            if(!m_gestureEventPropagation){//フロントが射抜くならパス
                return
            }

            m_pinchCallback?.let {
                var eventInfo: String = "zoom"
                event?.let{ motionEvent ->
                    var pointerCount = motionEvent.pointerCount
                    if (motionEvent.actionMasked == MotionEvent.ACTION_UP || motionEvent.actionMasked == MotionEvent.ACTION_CANCEL || motionEvent.actionMasked == MotionEvent.ACTION_POINTER_UP) {
                        pointerCount--
                    }
                    if(pointerCount >= 2 && !m_pinchEventStart){
                        m_pinchEventStart = true
                        eventInfo = "start"
                    }else if(pointerCount < 2 && m_pinchEventStart){
                        m_pinchEventStart = false
                        eventInfo = "end"
                    }else{
                        return
                    }
                }
                it.onSuccess(
                    ErrorCode.Success,
                    "callListener",
                    SendInfo(RepeatCode.Repeat, SendBlock.Listener1),
                    Common_Utils.AddtionalCallback_String("target", m_id),
                    Common_Utils.AddtionalCallback_String("scale", m_viewScale.toString()),
                    Common_Utils.AddtionalCallback_Object("displayPosition", getDisplayPosition()),
                    Common_Utils.AddtionalCallback_String("cameraZoom", m_parent.cameraZoom.toString()),
                    Common_Utils.AddtionalCallback_String("event", eventInfo)
                )
            }

        }
        /**
         * x and y are in the layout's stage units. The view point is x * m_ReverseStageScale. The
         * content point is (view point + m_viewX * reverse) / m_viewScale. With reverse 0.5, x
         * 200, m_viewScale 2 and m_viewX 40, the view point is 100 and the content point 60, both
         * then passed through Common_Utils.convertToDP.
         */
        fun sendTouchCallback(x: Float, y: Float, apiInfo: APIInfo): Pair<Boolean, Boolean>{
            val touchType = when(apiInfo){
                APIInfo.AddTouchBeganEventListener -> TouchActionType.Began
                APIInfo.AddTouchEndEventListener -> TouchActionType.End
                else -> TouchActionType.Move
            }
            //view座標
            val viewPntX = x * m_ReverseStageScale
            val viewPntY = y * m_ReverseStageScale
            val vpResMap = mapOf("x" to Common_Utils.convertToDP(viewPntX).toString(), "y" to Common_Utils.convertToDP(viewPntY).toString())
            //コンテンツ座標
            val cpResMap = mapOf(
                "x" to Common_Utils.convertToDP(viewPntX / m_viewScale + m_viewX * m_ReverseStageScale / m_viewScale).toString(),
                "y" to Common_Utils.convertToDP(viewPntY / m_viewScale + m_viewY * m_ReverseStageScale / m_viewScale).toString()
            )

            //描画キャンバスのヒット判定 (Move中は20ms以内の連続判定を間引く)
            var canvasHit = false
            var handle: CanvasController.ContainsResult? = null
            var gestureEventPropagation = true
            // Began and End are always hit-tested. A Move within 20 ms of the last test is treated
            // as a miss with propagation true.
            if(!(apiInfo == APIInfo.AddTouchMoveEventListener && Date().time - m_drawingHitLastTime.time <= 20)){
                // Content coordinates for the hit test stay in stage units: undo the zoom, then
                // add the pan offset.
                val contentX = x / m_viewScale + m_viewX / m_viewScale
                val contentY = y / m_viewScale + m_viewY / m_viewScale
                val canvasController = m_canvasController
                if(canvasController != null){
                    val hit = canvasController.drawingHitCheck(x, y, contentX.toFloat(), contentY.toFloat(), touchType, this)
                    canvasHit = hit.first
                    handle = hit.second
                    m_drawingHitLastTime = Date()
                    gestureEventPropagation = handle?.gestureEventPropagation ?: true
                }
            }
            var sendTouchEvent: Boolean
            //判定
            if(canvasHit) {
                // A true canvasHit only comes from a test that also set handle.
                val handleAny = handle!!
                val handlePntX = handleAny.reactivePoint.x * m_ReverseStageScale
                val handlePntY = handleAny.reactivePoint.y * m_ReverseStageScale
                val rpResMap = mapOf("x" to Common_Utils.convertToDP(handlePntX).toString(), "y" to Common_Utils.convertToDP(handlePntY).toString())
                //targetLayer指定がある場合は対象レイヤーのみ通知する
                val targetLayers = m_drawingTouchOptions?.get("targetLayer") as List<String>?
                if(targetLayers == null || targetLayers.isEmpty() || targetLayers.contains(handleAny.layerName)){
                    m_drawingTouchCallback?.let { dc ->
                        dc.onSuccess(
                            ErrorCode.Success,
                            "callListener",
                            SendInfo(RepeatCode.Repeat, SendBlock.Listener1),
                            Common_Utils.AddtionalCallback_String("target", m_id),
                            Common_Utils.AddtionalCallback_String("handleID", handleAny.handleID.toString()),
                            Common_Utils.AddtionalCallback_String("layerName", handleAny.layerName),
                            Common_Utils.AddtionalCallback_String("isSeparation", m_isSeparation.toString()),
                            Common_Utils.AddtionalCallback_String("drawingType", handleAny.type),
                            Common_Utils.AddtionalCallback_Object("viewPoint", vpResMap),
                            Common_Utils.AddtionalCallback_Object("contentPoint", cpResMap),
                            Common_Utils.AddtionalCallback_Object("reactivePoint", rpResMap),
                            Common_Utils.AddtionalCallback_String("eventType", touchType.responseName)
                        )
                    }
                }
                handleAny.touchEvent?.onSuccess(
                    ErrorCode.Success,
                    "touchEventListener",
                    SendInfo(RepeatCode.Repeat, SendBlock.Listener1),
                    Common_Utils.AddtionalCallback_String("target", m_id),
                    Common_Utils.AddtionalCallback_String("handleID", handleAny.handleID.toString()),
                    Common_Utils.AddtionalCallback_String("layerName", handleAny.layerName),
                    Common_Utils.AddtionalCallback_String("isSeparation", m_isSeparation.toString()),
                    Common_Utils.AddtionalCallback_String("drawingType", handleAny.type),
                    Common_Utils.AddtionalCallback_Object("viewPoint", vpResMap),
                    Common_Utils.AddtionalCallback_Object("contentPoint", cpResMap),
                    Common_Utils.AddtionalCallback_Object("reactivePoint", rpResMap),
                    Common_Utils.AddtionalCallback_String("eventType", touchType.responseName)
                )
                sendTouchEvent = true
            }else{
                sendTouchEvent = false
            }

            //対応Listenerを取得
            var touchTypeListner: ApiCallbackInterface? = null
            // Only one of these three branches runs per call. Began records a hit in m_beganHit,
            // Move reports whenever the gesture began on a hit, and End reports on the same rule
            // and then clears it.
            if(apiInfo == APIInfo.AddTouchBeganEventListener) {
                touchTypeListner = m_touchBeganCallback

                // 開始時にヒットしていれば後続のMoveとEndも対象とする
                if(sendTouchEvent){
                    m_beganHit = true
                }
            }
            if(apiInfo == APIInfo.AddTouchMoveEventListener) {
                touchTypeListner = m_touchMoveCallback

                if(m_beganHit){
                    sendTouchEvent = true
                }
            }
            if(apiInfo == APIInfo.AddTouchEndEventListener) {
                touchTypeListner = m_touchEndCallback

                if(m_beganHit){
                    sendTouchEvent = true
                }

                m_beganHit = false
            }

            //メインビューは常に通知する
            if(!m_isSeparation){
                sendTouchEvent = true
            }
            //コールバック発行
            if(sendTouchEvent && touchTypeListner != null){
                touchTypeListner.onSuccess(
                    ErrorCode.Success,
                    "callListener",
                    SendInfo(RepeatCode.Repeat, SendBlock.Listener1),
                    Common_Utils.AddtionalCallback_String("target", m_id),
                    Common_Utils.AddtionalCallback_String("isSeparation", m_isSeparation.toString()),
                    Common_Utils.AddtionalCallback_String("layerName", m_name),
                    Common_Utils.AddtionalCallback_Object("viewPoint", vpResMap),
                    Common_Utils.AddtionalCallback_Object("contentPoint", cpResMap)
                )
            }
            // The first value becomes the separated layout's touch result. The second becomes
            // m_gestureEventPropagation when it comes from a DOWN.
            return Pair(sendTouchEvent, gestureEventPropagation)
        }
        /**
         * Feeds the tap and scale detectors only for the main layout, and only while the DOWN did
         * not block gesture propagation.
         */
        fun actionTapAndScale(event: MotionEvent){
            if(m_isSeparation){ //分離Viewはジェスチャー対象外
                return
            }
            if(!m_gestureEventPropagation){ //フロントが射抜くならパス
                return
            }

            m_detector.onTouchEvent(event)
            m_scaleDetector.onTouchEvent(event)
        }

        fun actionDrag(event: MotionEvent, nowX: Float, nowY: Float){
            // Computed before the early returns but only checked last; it is true only while pinch
            // is enabled and two or more pointers are down.
            val pinchRunning = m_pinchEnable && event.pointerCount >= 2
            if(m_isSeparation){ //分離Viewはジェスチャー対象外
                return
            }
            if(!m_gestureEventPropagation){ //フロントが射抜くならパス
                return
            }
            if(pinchRunning){ //ピンチ中はパス
                return
            }
            m_dragCallback?.let{
                // Panning works against the finger. The movement is in stage units, as m_viewX
                // is, so the content under the finger stays under it.
                m_viewX -= (nowX - m_lastTouchPointX)
                m_viewY -= (nowY - m_lastTouchPointY)

                // The drag block is queued onto the main thread, while the callback below fires at
                // once with the new displayPosition. The callback can therefore arrive before
                // actionDragBlock runs.
                CoroutineScope(Dispatchers.Default).async {
                    withContext(Dispatchers.Main) {
                        actionDragBlock(this@ViewController, this@CustomRelativeLayout)
                    }
                }

                it.onSuccess(
                    ErrorCode.Success,
                    "callListener",
                    SendInfo(RepeatCode.Repeat, SendBlock.Listener1),
                    Common_Utils.AddtionalCallback_String("target", m_id),
                    Common_Utils.AddtionalCallback_Object("displayPosition", getDisplayPosition())
                )

            }
        }

        /**
         * A DOWN begins tracking a pointer, and MOVE follows only that pointer. POINTER_UP ends
         * the gesture only when the lifted pointer is the tracked one, while UP or CANCEL always
         * end it. Events whose tracked pointer is missing return true before pinch and gesture
         * handling.
         */
        fun touchEventAction(event: MotionEvent): Boolean {
            var result = true

            when (event.actionMasked) {
                MotionEvent.ACTION_DOWN -> {
                    // A new gesture starts when no pointer is tracked or when only one pointer is
                    // down.
                    val isBeganTouch = m_ActivePointerId == -1 || event.pointerCount == 1
                    if (isBeganTouch) {
                        m_ActivePointerId = event.getPointerId(0)
                        m_lastTouchPointX = event.x
                        m_lastTouchPointY = event.y
                        val res = sendTouchCallback(m_lastTouchPointX, m_lastTouchPointY, APIInfo.AddTouchBeganEventListener)
                        result = res.first
                        m_gestureEventPropagation = res.second
                    }
                }
                MotionEvent.ACTION_POINTER_UP -> {
                    val pointerIndex =
                        event.findPointerIndex(m_ActivePointerId)
                    if (pointerIndex == -1) {
                        // The tracked pointer is not in this event, so it is consumed without
                        // further handling.
                        return true
                    }
                    if (event.actionIndex == pointerIndex) {
                        val nowX = event.getX(pointerIndex)
                        val nowY = event.getY(pointerIndex)
                        val res = sendTouchCallback(nowX, nowY, APIInfo.AddTouchEndEventListener)
                        result = res.first
                        m_ActivePointerId = -1
                    }
                }
                MotionEvent.ACTION_MOVE -> {
                    val pointerIndex =
                        event.findPointerIndex(m_ActivePointerId)
                    if (pointerIndex == -1) {
                        return true
                    }

                    val nowX = event.getX(pointerIndex)
                    val nowY = event.getY(pointerIndex)

                    val res = sendTouchCallback(nowX, nowY, APIInfo.AddTouchMoveEventListener)
                    result = res.first
                    // actionDrag reads m_lastTouchPointX and Y as the previous position. They are
                    // updated only after it returns; updating first would make every drag delta
                    // zero.
                    actionDrag(event, nowX, nowY)
                    m_lastTouchPointX = nowX
                    m_lastTouchPointY = nowY
                }
                MotionEvent.ACTION_CANCEL, MotionEvent.ACTION_UP -> {
                    val pointerIndex =
                        event.findPointerIndex(m_ActivePointerId)
                    if (pointerIndex == -1) {
                        return true
                    }
                    val nowX = event.getX(pointerIndex)
                    val nowY = event.getY(pointerIndex)
                    val res = sendTouchCallback(nowX, nowY, APIInfo.AddTouchEndEventListener)
                    result = res.first
                    m_ActivePointerId = -1
                }
            }
            sendPinchCallback(event)
            actionTapAndScale(event)

            // 分離キャンバスはヒット結果をそのまま返す
            if(m_isSeparation){
                if(!result){
                    m_ActivePointerId = -1
                }
                return result
            }else{
                return true
            }
        }

        override fun onTouchEvent(event: MotionEvent?): Boolean {
            // A null event is consumed without action.
            event ?: return true
            //テキストボックス編集中ならフォーカスを戻してキーボードを閉じる
            if (this.findFocus() is CustomEditText){
                this.requestFocus()
                // Taking focus back from the text box ends editing, and the soft keyboard is
                // hidden through the window token.
                val inputMethodManager  = this.context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
                inputMethodManager.hideSoftInputFromWindow(this.windowToken, InputMethodManager.HIDE_NOT_ALWAYS)
            }
            return touchEventAction(event)
        }

        /**
         * Screen position of the layout's on-screen box: the frame layout's global visible
         * top-left plus m_x and m_y. It is (0, 0) when no frame layout is found.
         */
        fun getRawPos(): PointF {
            val vfl = Common_Utils.getViewFrameLayout(m_view) ?: let {
                Log.e("getRawPos", "view が取得できませんでした")
                return PointF(0F, 0F)
            }

            val rect = Rect()
            vfl.getGlobalVisibleRect(rect);

            return PointF(rect.left.toFloat() + m_x.toFloat(), rect.top.toFloat() + m_y.toFloat())
        }

        fun getRotationAngle(): Float {
            return rotation
        }

        fun getStageSize(): Pair<Int, Int>{
            return Pair(m_StageW.toInt(), m_StageH.toInt())
        }
        fun getExpansionStagePaddingX(): Int {
            return m_ExpansionStagePaddingX
        }
        fun getExpansionStagePaddingY(): Int {
            return m_ExpansionStagePaddingY
        }
        /**
         * Left and top are half the zoom growth of the stage minus the pan offset. Stage width 800
         * at m_viewScale 1.5 grows by 400, so left is 200 - m_viewX. Right and bottom add the pan
         * offset to minus that half growth, less any shrink of the current size relative to the
         * base.
         */
        fun getStageMargin(): RectF {
            val w = -((m_viewScale * m_StageW) - m_StageW) / 2.0 - (m_baseW - m_nowW) / m_ReverseStageScale
            val h = -((m_viewScale * m_StageH) - m_StageH) / 2.0 - (m_baseH - m_nowH) / m_ReverseStageScale
            return RectF((((m_viewScale * m_StageW - m_StageW) / 2.0) - m_viewX).toFloat(), (((m_viewScale * m_StageH - m_StageH) / 2.0) - m_viewY).toFloat(), (m_viewX + w).toFloat(), (m_viewY + h).toFloat())
        }
        fun getViewScale(): Double {
            return m_viewScale
        }
        fun getStageScale(): Double {
            return m_stageScale
        }

        fun getView(): RelativeLayout{
            return this
        }
        fun getDisplayPosition(): Map<String, String>{
            // Converts the stored stage-unit pan offset back to view units, then to dp.
            return mapOf("x" to Common_Utils.convertToDP(m_viewX * m_ReverseStageScale).toString(), "y" to Common_Utils.convertToDP(m_viewY * m_ReverseStageScale).toString())
        }
        /**
         * Keeps m_StageW and re-derives everything else from it. It does not touch layout params;
         * resetLayOutParam applies the result. A width of 0 makes m_stageScale infinite.
         */
        fun resizeViewLayout(x: Double, y: Double, w: Double, h: Double) {
            m_x = x
            m_y = y
            m_viewX = 0.0
            m_viewY = 0.0
            m_viewScale = 1.0

            m_baseW = w
            m_baseH = h
            m_nowW = w
            m_nowH = h
            m_stageScale = (m_StageW / w)
            m_StageH = (m_stageScale * m_baseH)
            m_StageX = m_x + 0.5 * (m_baseW - m_StageW)
            m_StageY = m_y + 0.5 * (m_baseH - m_StageH)

            m_ExpansionPaddingX = (s_OverStageScale * m_baseW).toInt()
            m_ExpansionPaddingY = (s_OverStageScale * m_baseH).toInt()
            m_ExpansionStagePaddingX = (s_OverStageScale * m_StageW).toInt()
            m_ExpansionStagePaddingY = (s_OverStageScale * m_StageH).toInt()
        }
        fun resetLayOutParam() {
            // Base 400 with stage 800 gives a reverse scale of 0.5. A current size of 400x300 then
            // gives a layout of 800x600.
            m_ReverseStageScale = m_baseW / m_StageW

            val size = getLayoutSize()
            val params = FrameLayout.LayoutParams(size.width.toInt(), size.height.toInt())
            // The view scales about its centre, so the oversized layout is shifted left and up by
            // half its extra size. Scaled by 0.5, the 800-wide layout with left margin x - 200
            // covers x to x + 400 on screen. The right and bottom margins mirror the left and top
            // ones.
            params.setMargins(
                (m_x - 0.5 * (size.width - m_nowW)).toInt(),
                (m_y - 0.5 * (size.height - m_nowH)).toInt(),
                (-m_x - 0.5 * (size.width - m_nowW)).toInt(),
                (-m_y - 0.5 * (size.height - m_nowH)).toInt()
            )
            layoutParams = params
            scaleX =  (m_ReverseStageScale).toFloat()
            scaleY = (m_ReverseStageScale).toFloat()

        }
        fun getLayoutSize(): SizeD{
            return SizeD(m_nowW / m_ReverseStageScale, m_nowH / m_ReverseStageScale)
        }
        /**
         * Passing null keeps the stored priority and only re-adds the current player z, which is
         * how changeNativePlayerZPosition refreshes every layout.
         */
        fun updateZPositon(zPositon: Float? = null){
            zPositon?.let{
                m_zPosition = it
            }
            z = m_zPosition + m_playerZPosition
        }
        /**
         * Only separated layouts with at least one docked side move. Docking both sides of an axis
         * stretches between the main layout's edges plus the stored offsets. Docking one side
         * keeps the size and pins that edge: main x 0, width 1200 with m_relative_r -20 and width
         * 80 gives right 1180 and left 1100.
         */
        fun dockUpdate(){
            if(!m_isSeparation){
                return
            }
            if(!m_dock.left && !m_dock.right && !m_dock.top && !m_dock.bottom){
                return
            }

            val mainRelativeLayout = getMainReactiveView() ?: return
            var left = m_x
            var right = m_nowW + m_x
            var top = m_y
            var bottom = m_nowH + m_y
            if(m_dock.left && m_dock.right){
                left = mainRelativeLayout.m_x + m_relative_l
                right = mainRelativeLayout.m_x + mainRelativeLayout.m_nowW + m_relative_r
            }else if(m_dock.left){
                left = mainRelativeLayout.m_x + m_relative_l
                right = m_nowW + left
            }else if(m_dock.right){
                right = mainRelativeLayout.m_x + mainRelativeLayout.m_nowW + m_relative_r
                left = right - m_nowW
            }

            if(m_dock.top && m_dock.bottom){
                top = mainRelativeLayout.m_y + m_relative_t
                bottom = mainRelativeLayout.m_y + mainRelativeLayout.m_nowH + m_relative_b
            }else if(m_dock.top) {
                top = mainRelativeLayout.m_y + m_relative_t
                bottom = m_nowH + top
            }else if(m_dock.bottom){
                bottom = mainRelativeLayout.m_y + mainRelativeLayout.m_nowH + m_relative_b
                top = bottom - m_nowH
            }

            m_x = left
            m_y = top
            m_nowW = right - left
            m_nowH = bottom - top

            // Layout params are rebuilt the same way as in resetLayOutParam, using the existing
            // m_ReverseStageScale.
            val size = getLayoutSize()
            val params = FrameLayout.LayoutParams(size.width.toInt(), size.height.toInt())
            params.setMargins(
                (m_x - 0.5 * (size.width - m_nowW)).toInt(),
                (m_y - 0.5 * (size.height - m_nowH)).toInt(),
                (-m_x - 0.5 * (size.width - m_nowW)).toInt(),
                (-m_y - 0.5 * (size.height - m_nowH)).toInt()
            )
            layoutParams = params

            m_canvasController?.let {
                it.dockUpdateSeekbar(this)
            }
        }

        /**
         * Child views are removed first. If no frame layout is found, the emptied layout stays
         * attached and the method only logs a warning.
         */
        fun close(){
            this.removeAllViews()

            val vfl = Common_Utils.getViewFrameLayout(m_view) ?: let {
                Log.w("close", "view が取得できませんでした")
                return
            }
            vfl.removeView(this)
        }
    }
}
