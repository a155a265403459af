/*
 * Declares enums for the canvas layer animation state, for which canvas layers a rewrite touches
 * and for the layer kind, plus a seekbar element that hands all its arguments to
 * CanvasItemInterface. The only value taken from the style map is its isDefaultHidden entry, which
 * becomes the base constructor's sixth argument. The `as Boolean` cast throws if that entry is
 * missing or is not a Boolean, so every style map passed in must carry it.
 */
package com.norrelix.plugin.videoplayer

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.PointF
import android.graphics.Rect
import android.util.Log
import android.util.SizeF
import android.view.View
import android.widget.RelativeLayout
import java.util.Timer
import java.util.TimerTask

class CanvasController {
    companion object {
    }

    /**
     * lateinit: reading this before it is assigned throws UninitializedPropertyAccessException.
     */
    private lateinit var m_activity: Activity    //メインのアクティビティ
    /**
     * Canvasレイヤーのアニメーション状態
     */
    enum class TimerAnimationState {
        start,
        wait,
        end
    }
    /**
     * キャンバス描画要素 Seekbar
     */
    inner class CanvasItemSeekbar (
        _id: String,
        _handleID: Long,
        _origin: HandwritePoint,
        _imgList: List<Bitmap>?,
        _margin: Map<String, Any>,
        _time_style: Map<String, Any>,
        _animationTime: Double,
        _maintainTime: Double,
        _layerName: String,
        _parentLayer: CanvasLayer
    ):CanvasItemInterface(
        _id,
        _handleID,
        _origin,
        _imgList,
        _margin,
        _time_style.get("isDefaultHidden") as Boolean,
        _animationTime,
        _maintainTime,
        _layerName,
        _parentLayer
    ) {
        private val className = CanvasItemRect::class.java.name
    }
    /**
     * 書き換え対象のキャンバスレイヤー種別
     */
    enum class RewriteType{
        MainCanvasOnly,     //メインキャンバスのみ
        NotMainCanvasOnly,  //メインキャンバス以外
        All                 //すべて
    }
    /**
     * レイヤー種別
     */
    enum class LayerType{
        reactive,   //リアクティブレイヤー
        fixed       //固定レイヤー
    }
}
