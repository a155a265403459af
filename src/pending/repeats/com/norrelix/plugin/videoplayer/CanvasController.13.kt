/*
 * Declares the drawing-option holder along with controller state: the parent layout, the init and
 * edit-lock flags, the parent player, and read-only lists of canvas items and layers, all of which
 * start empty.
 */
package com.norrelix.plugin.videoplayer

import android.util.Log
import java.util.Date

class CanvasController {

    companion object {
        /**
         * One fully qualified class name, held in the companion and shared by all controllers.
         */
        private val s_ClassName = CanvasController::class.java.name
    }

    class DrawingOptionInfo(val layerName: String, val zPosition: Int, val touchMargin: Double, val gestureEventPropagation: Boolean)

    private var m_parentView                 : ViewController.CustomRelativeLayout? = null          //CanvasItem描画、または管理用View

    private var m_isInit                     : Boolean = false                 //初期化完了フラグ
    private var m_lockEditPlayer             : Boolean = false                 //操作ブロックフラグ
    /**
     * Nullable and null until assigned, so callers must handle the absence of a parent player.
     */
    private var m_parentVideoPlayer          : VideoPlayer? = null
    private val m_canvasItemList             : List<CanvasItemInterface> = listOf()   //CanvasItemリスト
    private var m_layerList                  : List<CanvasLayer> = listOf()


}
