package com.norrelix.plugin.videoplayer

import android.graphics.Canvas
import android.graphics.PointF

/**
 * Neither constructor argument is stored or used by the code shown.
 */
class CanvasController(canvas: MutableMap<String, Any>, videoPlayerView: VideoPlayer_View) {

    // Input options for the drawing
    class DrawingOptionInfo(
        val layerName: String,
        val zPosition: Int,
        val touchMargin: Double,
        val gestureEventPropagation: Boolean
    )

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
}
