package com.norrelix.plugin.videoplayer

import android.graphics.BitmapFactory
import android.util.Base64
import android.util.Log
import android.util.Size
import com.linecorp.apng.ApngDrawable
import java.io.ByteArrayInputStream

public class CanvasController {

    class DrawingOptionInfo(layerName: String, zPosition: Int, touchMargin: Double, gestureEventPropagation: Boolean) {
        public val layerName: String = layerName
        public val zPosition: Int = zPosition
        public val touchMargin: Double = touchMargin
        public val gestureEventPropagation: Boolean = gestureEventPropagation
    }

    private var m_parentView: ViewController.CustomRelativeLayout? = null
    private var m_isInit: Boolean = false

    companion object {
        private val s_ClassName: String = CanvasController::class.java.getName()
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

}
