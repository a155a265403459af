package com.norrelix.plugin.videoplayer

import android.app.Activity
import android.content.Context
import android.util.Log
import java.util.concurrent.locks.ReentrantLock
import kotlin.comparisons.compareBy

/**
 * Holds the layers and canvas items of one canvas; the position and size are set by initView, and
 * layers are added or changed by initLayer.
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
    private val m_context : Context = _context
    private val m_activity : Activity = _activity
    var m_layerList = mutableListOf<CanvasLayer>()
    val m_canvasItemList = mutableListOf<CanvasItemInterface>()
    val m_lockCanvasItemList = ReentrantLock()
    var m_layerHandleID : Long = 0
    var m_handleID : Long = 0
    private var m_parentVideoPlayer : VideoPlayer? = null
    var m_lockEditPlayer: Boolean = false
    private var m_parentView : ViewController.CustomRelativeLayout? = null
    var m_isInit = false
    var m_x = 0.0
    var m_y = 0.0
    var m_w = 0.0
    var m_h = 0.0
    var m_timeRange_Start = 0.0
    var m_timeRange_IsEndTimeLimit = false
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
            m_layerList.sortWith(compareBy({ if (it.m_isMainCanvas) { 0 } else { 1 }}, { it.m_zIndex }))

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
                    itemList.add(LayerUpdateInfo(it.parentLayer, if (it.isMainCanvas()) RewriteType.MainCanvasOnly else RewriteType.NotMainCanvasOnly))
                }else{
                    val rewriteType = if (it.isMainCanvas()) RewriteType.MainCanvasOnly else RewriteType.NotMainCanvasOnly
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

}
