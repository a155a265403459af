package com.norrelix.plugin.videoplayer

import android.graphics.PointF
import android.util.Log
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async

class CanvasController() {
    /** LogUtils */
    companion object {
        private val s_ClassName = CanvasController::class.java.name
    }

    /** 対象ビュー　*/
    private var m_parentView: ViewController.CustomRelativeLayout? = null
    /** 初期化状態 */
    var m_isInit = false
        private set

    /** 開始時間 */
    private var m_timeRange_Start: Double = 0.0

    /** 終了時間の有無*/
    private var m_timeRange_IsEndTimeLimit: Boolean = false

    /** 終了時間 */
    private var m_timeRange_End: Double = 0.0

    /** CanvasLayer */
    lateinit var m_layerList: MutableList<CanvasLayer>
        private set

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
                    if (target.isMainCanvas()) {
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
    private fun getCenterPos(points: MutableList<HandwritePoint>): HandwritePoint {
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

                    if (target.isMainCanvas()) {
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

                    if (target.isMainCanvas()) {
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

}
