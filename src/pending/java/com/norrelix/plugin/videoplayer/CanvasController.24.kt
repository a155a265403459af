package com.norrelix.plugin.videoplayer

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.PointF
import android.graphics.Rect
import android.graphics.RectF
import android.util.Log
import android.util.Size
import android.util.SizeF
import com.linecorp.apng.ApngDrawable
import java.util.Calendar
import java.util.Date
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async

/**
 *  キャンバスコントローラー.
 */
class CanvasController {

  enum class PointResetState{
    Reset,
    Make,
    Done,
  }

  enum class Base64ImageType{
    png,
    apng,
    spritesheet,
  }

  /**
   *  描画前情報.
   */
  class DrawingOptionInfo(
    // レイヤー名
    val layerName: String,
    // zPosition
    val zPosition: Int,
    // タッチ時判定マージン・半径
    val touchMargin: Double,
    // タッチ時応答ジェスチャーイベント伝播のオフオン
    val gestureEventPropagation: Boolean,
  )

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
        getParentLayer().animationTimerStart()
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
          getParentLayer().scalingValueX(centerPos.x),
          getParentLayer().scalingValueY(centerPos.y)
        )

        if (imageType == Base64ImageType.apng){
          val apngDrawble = this.apngDrawble
          if (apngDrawble != null) {
            apngDrawble.setBounds(
              getParentLayer().scalingValueX(origin.x).toInt(),
              getParentLayer().scalingValueY(origin.y).toInt(),
              getParentLayer().scalingValueX(origin.x + size.width).toInt(),
              getParentLayer().scalingValueY(origin.y + size.height).toInt()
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
            getParentLayer().scalingValueX(origin.x),
            getParentLayer().scalingValueY(origin.y),
            getParentLayer().scalingValueX(origin.x + size.width),
            getParentLayer().scalingValueY(origin.y + size.height),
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
            getParentLayer().scalingValueX(origin.x),
            getParentLayer().scalingValueY(origin.y),
            getParentLayer().scalingValueX(origin.x + size.width),
            getParentLayer().scalingValueY(origin.y + size.height),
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
    override fun move(to: Map<String, Any?>): Boolean {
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
        remakeContainsParamTask(this@CanvasItemBase64Image)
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
          getParentLayer().scalingValue(centerPos.x),
          getParentLayer().scalingValue(centerPos.y)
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
      val margin = getParentLayer().scalingValue((touchMargin.toFloat()))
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
          getType().name,
          getParentLayer().getName(),
          getHandleID(),
          touchEvent,
          gestureEventPropagation,
        )

        return Pair(true, ret)
      }

      return Pair(false, null)
    }
  }

}
