package com.norrelix.plugin.videoplayer

import android.content.Context
import android.graphics.Canvas
import android.graphics.RectF
import android.util.Log
import android.view.View
import android.widget.RelativeLayout
import java.util.Timer
import java.util.TimerTask
import kotlin.comparisons.compareBy
import kotlin.concurrent.withLock
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async

class CanvasController (val m_context: Context){

    companion object

    inner class CanvasLayer(
        private val className:String,
        private var parentView: ViewController.CustomRelativeLayout,
        private var layerType: LayerType,
        private val layout: RelativeLayout
    ){
        private val imageView = CustomImageView(m_context)
        var paddingX = 0f
        var paddingY = 0f
        private var fadeoutAtFirst = false
        private var fadeoutTime = 0.0
        private var fadeoutAnimationTime = 0.0
        private var defaultAlpha = 0f
        private var itemList: MutableList<CanvasItemInterface> = mutableListOf()
        private var subViewItems: MutableList<View> = mutableListOf()
        private var isHidden = false
        private var zPosition = 0
        private var isFadeout = false
        private var hiddenWhenFadeout = false
        private var fadeoutTimer: Timer? = null
        private var isAnimateRun = false
        private var animationTimer: Timer? = null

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
            val (stageWidth, stageHeight) = parentView.stageSize
            val viewScale = parentView.viewScale
            if(layerType == LayerType.reactive) {
                val expansionStagePaddingX = parentView.expansionStagePaddingX
                val expansionStagePaddingY = parentView.expansionStagePaddingY
                // Padding is added on both sides. A 1000x500 stage with padding 50x20 gives a
                // 1100x540 layer.
                val width = stageWidth + (expansionStagePaddingX * 2)
                val height = stageHeight + (expansionStagePaddingY * 2)
                val layerLP = RelativeLayout.LayoutParams(
                    width,
                    height
                )
                val baseRectF = parentView.stageMargin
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
            val (stageWidth, stageHeight) = parentView.stageSize
            // For reactive layers the rectangle is bigger than the output and starts at a negative
            // offset, so the padded area and the display position land outside the output size.
            if(layerType == LayerType.reactive){
                val expansionStagePaddingX = parentView.expansionStagePaddingX
                val expansionStagePaddingY = parentView.expansionStagePaddingY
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
                    val (stageWidth, stageHeight) = parentView.stageSize
                    val expansionStagePaddingX = parentView.expansionStagePaddingX
                    val expansionStagePaddingY = parentView.expansionStagePaddingY
                    val layerLP = RelativeLayout.LayoutParams(
                        stageWidth + (expansionStagePaddingX * 2),
                        stageHeight + (expansionStagePaddingY * 2),
                    )

                    val baseRectF = parentView.stageMargin
                    // Same offset rule as setViewSize. Fixed layers follow the parent by
                    // MATCH_PARENT and need no resize.
                    layerLP.setMargins(
                        (baseRectF.left-expansionStagePaddingX).toInt(),
                        (baseRectF.top-expansionStagePaddingY).toInt(),
                        (baseRectF.right-expansionStagePaddingX).toInt(),
                        (baseRectF.bottom-expansionStagePaddingY).toInt()
                    )
                    layout.layoutParams = layerLP
                    val viewScale = parentView.viewScale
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
            // Items are ordered by layer z position, then non-main before main items, then by
            // handle ID, so the order is stable.
            itemList.sortWith(compareBy<CanvasItemInterface>(
                { it.layer.zPosition },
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
                paddingX = parentView.expansionStagePaddingX.toFloat()
                paddingY = parentView.expansionStagePaddingY.toFloat()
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

    class DrawingOptionInfo(
        val layerName:String,
        val zPosition:Int,
        val touchMargin:Double,
        val gestureEventPropagation: Boolean
    )

    enum class LayerType{ reactive, fixed }
    enum class Base64ImageType{ png, apng, spritesheet }
    enum class RewriteType{ MainCanvasOnly, NotMainCanvasOnly, All }

}
