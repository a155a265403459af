package com.norrelix.plugin.videoplayer

import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.PointF
import android.util.Log
import android.util.SizeF
import android.view.View

class CanvasController() {

    companion object{
        private val s_ClassName = CanvasController::class.java.name
    }

    enum class RewriteType{
        MainCanvasOnly,
        NotMainCanvasOnly,
        All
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

    private var m_isInit : Boolean = false
    private var m_parentVideoPlayer : VideoPlayer? = null
    private var m_parentView : ViewController.CustomRelativeLayout? = null
    private var m_layerList : MutableList<CanvasLayer> = mutableListOf()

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
            targetItem.setZPostion(zPotison)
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
            if(item.getName() == name){ return item}
        }
        return null
    }
    public fun getAllLayer(targetView: ViewController.CustomRelativeLayout) : MutableList<CanvasLayer>{
        val ref = mutableListOf<CanvasLayer>()
        for(item in m_layerList){
            if(item.getParentView() == targetView){
                ref.add(item)
            }
        }
        // Sorts by LayerType in enum declaration order, so reactive layers come before fixed ones.
        // sortBy is stable, so layers of the same type keep the order in which they were added.
        ref.sortBy { it.getLayerType() }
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
                    item.getLayout().visibility = View.INVISIBLE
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
                    item.getLayout().visibility = View.VISIBLE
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
                    if((it as CanvasItemSeekbar).parentLayer.getParentView() == parentView) {
                        it.touchAction(touchX, touchY, touchActionType)
                    }
                }
                // Layers and items are walked from last to first, so the entry added latest wins
                // when shapes overlap. The first hit ends the search and returns that item's
                // result.
                for(index in m_layerList.size - 1 downTo  0){
                    if(m_layerList[index].getParentView() != parentView){ continue }
                    if(m_layerList[index].hiddenCheck()){ continue }

                    val nowItemList = m_layerList[index].getImutableCanvasItemList()
                    // Fixed layers test the raw touch point, while other layers test the follow
                    // point. This keeps reactive layers hit-tested in the same coordinates they
                    // are drawn in.
                    val touchPint = if(m_layerList[index].getLayerType() == LayerType.fixed){ PointF(touchX, touchY) }else{ PointF(touchFollowX, touchFollowY) }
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
}
