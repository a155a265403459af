package com.norrelix.plugin.videoplayer

import android.app.Activity
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.ImageFormat
import android.graphics.Paint
import android.graphics.Rect
import android.media.ImageReader
import android.util.Log
import com.norrelix.plugin.rtmpstream.encoder.Frame
import com.norrelix.plugin.rtmpstream.encoder.utils.yuv.NV21Utils
import com.norrelix.plugin.rtmpstream.encoder.video.VideoEncoder
import com.norrelix.plugin.rtmpstream.rtmp.net.ossrs.rtmp.ConnectCheckerRtmp
import com.norrelix.plugin.rtmpstream.rtplibrary.rtmp.RtmpCamera2
import com.norrelix.plugin.videoplayer.VideoPlayer_Content.ErrorCode
import java.util.Calendar
import java.util.Date
import java.util.TimeZone
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async

public class CameraPlayer(
    private val m_context: Context,
    private val m_activity: Activity,
) : ConnectCheckerRtmp {

    companion object {
        /// クラス名
        private val s_ClassName: String = CameraPlayer::class.java.name
    }


    // カメラ使用するか
    var m_useCamera = false

    // マイク使用するか
    var m_useMicrophone = false

    // オリエンテーション
    private lateinit var m_orientation: OrientationInfo


    /// RTMP配信変数
    // RTMPを配信中にカメラゲットイメージが起動済み化
    private var m_isCameraStartUp = false
    // RTMPを配信中にRTMP起動済み化
    private var m_isRTMPStartUp = false
    // ビデオバットレート
    private var m_RTMPBitrate = 0
    // 保存時間
    private var m_RTMPEndTime: Double = 0.0
    // 再試行回数
    internal var m_RTMPRetryCount: Int = 0
    // 再試行時間
    private var m_RTMPRetryTime: Double = 0.0
    // 配信URL
    private lateinit var m_RTMPUrl: String
    // 幅
    private var m_RTMPWidth: Int = 0
    // 高さ
    private var m_RTMPHeight: Int = 0

    // RTMP配信動画の向き
    private var m_RTMPAngel = 0

    // 配信ごとの基準時間
    private var m_RTMPFirstSendTime: Date? = null

    // 配信処理ステップ
    private var m_RTMPSteps = 0

    // RtmpCamera2
    private var m_rtmpCamera2: RtmpCamera2? = null

    // RTMP画面表示中か
    private var m_isImageViewShow = false

    // RTMPコールバック
    private var m_RTMPCallbackInterface: ApiCallbackInterface? = null

    private var m_videoEncoder: VideoEncoder? = null

    // カメラがもとの向き
    private var m_cameraBaseOrientation: Int = 0

    // 配信中にタイムコードを送信する
    var m_RTMPSendTimecode: Boolean = false

    // 配信中画像にタイムコードを表示
    var m_RTMPShowTimecode: Boolean = false

    // 配信中タイムコードカレンダー
    private var timecodeCalendar: Calendar? = null

    // タイムコードバックグランドペイント
    private val showTimecodeBGPaint: Paint = Paint()

    // タイムコード表示ペイント
    private val showTimecodeTextPaint: Paint = Paint()



    /// OnImageAvailableListener
    private val mOnImageAvailableListener = ImageReader.OnImageAvailableListener { reader ->
        // 取得タイムスタンプ
        val imageAvailableDate = Date()

        try {
            val image = reader.acquireNextImage()

            // 元サイズ
            val srcWidth = image.width
            val srcHeight = image.height

            // YUV_420_888→ARGBデータに
            var argbData = Common_Utils.yuv420_to_ARGB(image)

            if (m_isImageViewShow) {
                // ImageViewに表示する
                val imageBitmap = Bitmap.createBitmap(srcWidth, srcHeight, Bitmap.Config.ARGB_8888)
                imageBitmap!!.setPixels(argbData, 0, srcWidth, 0, 0, srcWidth, srcHeight)
                // The bitmap is handed to the main thread because the ImageView can only be
                // updated there; the listener thread continues without waiting.
                CoroutineScope(Dispatchers.Main).async {
                    // UIスレッドに変換
                    // メイン処理
                    VideoPlayer_ImageView_ImageViewFactory.showImageView(this@CameraPlayer, imageBitmap)
                }

            }

            // 配信する
            var createBitmap: Bitmap
            // A frame already at the stream size is copied as is, with no scaling or cropping.
            if (srcWidth == m_RTMPWidth && srcHeight == m_RTMPHeight) {
                // サイズが同じ場合 マットの調整不要
                createBitmap = Bitmap.createBitmap(srcWidth, srcHeight, Bitmap.Config.ARGB_8888)
                createBitmap.setPixels(argbData, 0, srcWidth, 0, 0, srcWidth, srcHeight)
            } else {
                val srcRatio = srcWidth.toFloat() / srcHeight
                val destRatio = m_RTMPWidth.toFloat() / m_RTMPHeight
                // Ratios within 0.001 count as equal, so a plain scale is used and rounding in the
                // height (for example 960 times 3/4) does not force a crop.
                if (srcRatio - 0.001f <= destRatio && destRatio <= srcRatio + 0.001f) {
                    // 縦横比が同じ場合 マットの調整不要
                    val bitmap = Bitmap.createBitmap(srcWidth, srcHeight, Bitmap.Config.ARGB_8888)
                    bitmap.setPixels(argbData, 0, srcWidth, 0, 0, srcWidth, srcHeight)
                    createBitmap = Bitmap.createScaledBitmap(
                        bitmap,
                        m_RTMPWidth,
                        m_RTMPHeight,
                        true
                    )
                } else {
                    // マットを調整する
                    val scaleValueW = (m_RTMPWidth.toFloat() / srcWidth.toFloat())
                    val scaleValueH = (m_RTMPHeight.toFloat() / srcHeight.toFloat())
                    var width = m_RTMPWidth
                    var height = m_RTMPHeight
                    // The larger factor wins so the scaled image covers the whole target and the
                    // overflow is cropped; e.g. 1280x960 into 960x540 gives scaleW 0.75, scaleH
                    // 0.5625, so it scales to 960x720 and crops 90 rows from top and bottom.
                    if (scaleValueW >= scaleValueH) {
                        // 高さの倍数優先
                        width = m_RTMPWidth
                        height = (srcHeight * scaleValueW).toInt()
                    } else {
                        // 高さの幅優先
                        width = (srcWidth * scaleValueH).toInt()
                        height = m_RTMPHeight
                    }

                    // Xの真ん中.toPixels
                    val viewActualBoundsLeft = (m_RTMPWidth.toFloat() - width) / 2

                    // Yの真ん中.toPixels
                    val viewActualBoundsTop = (m_RTMPHeight.toFloat() - height) / 2

                    // 調整したImageBitmap
                    val adjustedBitmapTmp =
                        Bitmap.createBitmap(srcWidth, srcHeight, Bitmap.Config.ARGB_8888)
                    adjustedBitmapTmp.setPixels(argbData, 0, srcWidth, 0, 0, srcWidth, srcHeight)
                    val adjustedBitmap = Bitmap.createScaledBitmap(
                        adjustedBitmapTmp,
                        width,
                        height,
                        true
                    )

                    // クロップ処理
                    createBitmap = Bitmap.createBitmap(
                        adjustedBitmap,
                        -viewActualBoundsLeft.toInt(),
                        -viewActualBoundsTop.toInt(),
                        m_RTMPWidth,
                        m_RTMPHeight,
                        null,
                        true
                    )
                }
            }

            if (m_RTMPShowTimecode) {
                if (timecodeCalendar == null) {
                    timecodeCalendar = Calendar.getInstance()
                    // The timecode is drawn in UTC, so the shown hour does not follow the device
                    // time zone.
                    timecodeCalendar?.timeZone = TimeZone.getTimeZone("UTC")
                }
                timecodeCalendar?.let { instance ->
                    instance.time = imageAvailableDate
                    var msec: Int = instance.get(Calendar.MILLISECOND)
                    // 30フレーム化
                    var frame: Int = msec * 30 / 1000
                    // フレーム化→ミリ秒化
                    msec =  frame * 1000 / 30
                    var sec: Int = instance.get(Calendar.SECOND)
                    var min: Int = instance.get(Calendar.MINUTE)
                    var hour: Int = instance.get(Calendar.HOUR_OF_DAY)
                    val strTimecode = "%02d:%02d:%02d.%03d(%02d)".format(hour, min, sec, msec, frame)
                    // 画面左上に描画
                    val canvas = Canvas(createBitmap)
                    var textBound = Rect()
                    showTimecodeTextPaint.getTextBounds(strTimecode, 0, strTimecode.length, textBound)
                    // The background box is the text bounds shifted to the 50,50 baseline and
                    // padded 2 px on each side; bounds are relative to the baseline, so top is
                    // negative.
                    canvas.drawRect((textBound.left + 50 - 2).toFloat(), (textBound.top + 50 - 2).toFloat(), (textBound.right + 50 + 2).toFloat(), (textBound.bottom + 50 + 2).toFloat(), showTimecodeBGPaint);
                    canvas.drawText(strTimecode, 50F, 50F, showTimecodeTextPaint);
                }
            }

            // NV21変換
            val NV21 = NV21Utils.getNV21(m_RTMPWidth, m_RTMPHeight, createBitmap)
            // Frames are converted even when the encoder is not running, but only passed on while
            // it runs.
            if(m_videoEncoder != null && m_videoEncoder!!.isRunning()) {
                // The first frame sent while the encoder runs sets the base time; later frames
                // carry their offset from it in milliseconds, or -1 when timecode sending is off.
                if (m_RTMPFirstSendTime == null) {
                    m_RTMPFirstSendTime = Calendar.getInstance().also { calendar ->
                        calendar.time = imageAvailableDate
                    }.time
                }
                m_RTMPFirstSendTime?.let {
                    val imageAvailableSinceEPOCH = imageAvailableDate.time - it.time
                    m_rtmpCamera2?.setFrameDate(imageAvailableDate)
                    m_videoEncoder!!.inputYUVData(Frame(
                        NV21,
                        m_RTMPAngel,
                        false,
                        ImageFormat.NV21,
                        if(m_RTMPSendTimecode) imageAvailableSinceEPOCH else -1
                    )
                    )
                }
            }

            // Reached only on success; if anything above throws, the image is not closed here.
            image.close()
        } catch (e: Exception) {
            // Exceptions are logged only, so a bad frame is dropped and the listener keeps
            // receiving images.
            Log.e("OnImageAvailable", "Exception : $e")
        }
    }

    /// RTMPストリーミングを起動する
    /// @param url サーバーアドレス
    /// @param key キー
    /// @param options オプション
    ///	width 幅
    ///	height 高さ
    ///	bitrate ビデオバットレート(ビット)
    ///	endTime 録画の終了時間
    ///	retryTime 再試行までの待ち時間
    ///	saveAppFolder アプリ内に保存「true or false」
    ///	savePhoto カメラロールに保存「true or false」
    ///	fileName ファイル名
    ///	sendTimecode タイムコードを送信するか「true or false」
    ///	showTimecode 画像にタイムコードを表示するか「true or false」
    /// @retval 配信の起動OK(true)またはNG(false)
    public fun startRTMPStreaming(callbackInterface: ApiCallbackInterface, url: String, key: String, options: Map<String, Any>): Deferred<Boolean> {
        return CoroutineScope(Dispatchers.Default).async {
            val logHeader: String = Common_Utils.createLogHeader(
                s_ClassName, "startRTMPStreaming"
            )
            var message: String = "start" + " - " + "[" + Thread.currentThread().name + "]"
            Log.d(logHeader, message)
            var result = false
            try {
                // 配信中の再起動は無効
                if (m_isRTMPStreaming) {
                    callbackInterface.onError(ErrorCode.Internal, "RTMP配信起動済みです")
                    return@async false
                }
                // カメラから情報取得できない場合、音声のみ配信不可
                if (! m_useCamera && m_useMicrophone)
                {
                    // 音声のみなので配信不可
                    callbackInterface.onError(ErrorCode.Internal, "音声のみの配信は禁止です")
                    return@async false
                }
                // 録画中
                if (m_isRecording) {
                    // 録画中の配信開始は無効
                    callbackInterface.onError(
                        ErrorCode.Internal,
                        "録画中の配信開始は禁止です"
                    )
                    return@async false
                }

                // 録画中配信有無
                // オプション情報取得
                this@CameraPlayer.m_RTMPAndRecording = false
                var saveAppFolder = false
                var savePhoto = false
                // Timecode flags are reset first so options left out of this call do not keep the
                // values from an earlier stream.
                m_RTMPSendTimecode = false
                m_RTMPShowTimecode = false
                // Option values are cast directly, so a value of the wrong type throws and is
                // reported through the catch below as an Exception error.
                options["saveAppFolder"]?.let { value ->
                    saveAppFolder = value as Boolean
                }
                options["savePhoto"]?.let { value ->
                    savePhoto = value as Boolean
                }
                options["sendTimecode"]?.let { value ->
                    m_RTMPSendTimecode = value as Boolean
                }
                options["showTimecode"]?.let { value ->
                    m_RTMPShowTimecode = value as Boolean
                }
                if(saveAppFolder || savePhoto)
                {
                    // 録画中配信する
                    this@CameraPlayer.m_RTMPAndRecording = true
                }

                m_isCameraStartUp = false
                m_isRTMPStartUp = false
                m_RTMPCallbackInterface = callbackInterface
                m_RTMPWidth = 960
                // Default height keeps the buffer aspect ratio at width 960; e.g. a 1920x1080
                // buffer gives 540. A width option does not recompute the height.
                m_RTMPHeight = (m_RTMPWidth * (m_bufferSizeH.toDouble() / m_bufferSizeW)).toInt()
                m_RTMPBitrate = 1_000_000
                m_RTMPEndTime = 0.0
                m_RTMPRetryTime = 10.0

                // オプションがあれば取得する
                options["width"]?.let { value ->
                    m_RTMPWidth = value as Int
                }
                options["height"]?.let { value ->
                    m_RTMPHeight = value as Int
                }
                options["bitrate"]?.let { value ->
                    m_RTMPBitrate = value as Int
                }
                options["endTime"]?.let { value ->
                    m_RTMPEndTime = value as Double
                }
                options["retryTime"]?.let {
                        value -> m_RTMPRetryTime = value as Double
                }

                // 録画の準備
                if (m_RTMPAndRecording) {
                    // 同時録画準備
                    this@CameraPlayer.m_fileName = ""
                    this@CameraPlayer.m_endTime = 0.0
                    this@CameraPlayer.m_listenerFrameRate = 0.0
                    this@CameraPlayer.m_saveAppFolder = saveAppFolder
                    this@CameraPlayer.m_savePhoto = savePhoto

                    // オプションがあれば取得する
                    options["fileName"]?.let { value ->
                        // ファイル名
                        this@CameraPlayer.m_fileName = value as String
                    }
                }




                m_RTMPUrl = url

                // URL正規化
                if (! m_RTMPUrl.endsWith('/')) {
                    m_RTMPUrl =  m_RTMPUrl + "/"
                }

                m_RTMPUrl = m_RTMPUrl + key

                ///// 続いてRTCMPStreamingの起動処理
                /// 初期化
                m_RTMPRetryCount = 0
                m_RTMPSteps = 0

                // 画面キープ設定
                Common_Utils.changeKeepScreen(m_activity.window, true, m_id)

                rtmpStreamingSteps()

                result = true
                return@async result
            } catch (e: Exception) {
                // エラーコード送信
                message = "Exception : " + e
                Log.e(logHeader, message)
                sendRTMPError(ErrorCode.Exception, e.toString())
                return@async false
            } finally {
                message = "end $result"
                Log.d(logHeader, message)
            }
        }
    }



    /// 配信に使用する変数・オブジェクトを初期化
    /// @retval 初期化OK(true)またはNG(false)
    fun initRtmpCamera2(): Boolean {
        val logHeader: String = Common_Utils.createLogHeader(s_ClassName, "initRtmpCamera2")
        var message: String = "start" + " - " + "[" + Thread.currentThread().name + "]"
        Log.d(logHeader, message)
        var result = false
        try {
            // RtmpCamera2
            if (m_rtmpCamera2 == null) {
                var rtmpCamera2 = RtmpCamera2(m_context, this@CameraPlayer)

                // 配信の基準時間
                m_RTMPFirstSendTime = null

                rtmpCamera2.setLogs(false)

                // タイムコードを送信するか
                rtmpCamera2.setSendTimecode(m_RTMPSendTimecode)


                // / Create Microphone
                if (m_useMicrophone) {
                    // On audio failure the instance is not stored, so the next call builds a new
                    // one.
                    if ( ! rtmpCamera2.prepareAudio()) {
                        // 初期化に失敗しました
                        // 送信メソッド
                        sendRTMPError(ErrorCode.Internal, "マイク初期化に失敗しました")
                        return false
                    }
                }


                if (m_useCamera) {
                    // 向き計算ロジック
                    m_RTMPAngel = m_orientation.angle

                    // With a sensor mounted at 270, landscape angles (90, 270) are turned by 180;
                    // e.g. 90 becomes 270. Portrait angles 0 and 180 stay as they are.
                    if (m_cameraBaseOrientation == 270 && m_orientation.angle != 0 && m_orientation.angle != 180) {
                        // 横向きセンサー: 180度反転
                        m_RTMPAngel = (m_orientation.angle + 180) % 360
                    }


                    // Video is prepared at a fixed 30 fps, matching the 30-frame timecode.
                    if ( ! rtmpCamera2.prepareVideo(m_RTMPWidth, m_RTMPHeight, 30, m_RTMPBitrate, m_RTMPAngel)) {
                        // 初期化に失敗しました
                        sendRTMPError(ErrorCode.Internal, "ビデオ初期化に失敗しました")
                        return false
                    }

                }
                // Stored only after audio and video preparation both succeed.
                m_rtmpCamera2 = rtmpCamera2

            }

            result = true
            return result
        } catch (e: Exception) {
            message = "Exception : " + e
            Log.e(logHeader, message)
            // 送信メソッド
            sendRTMPError(ErrorCode.Exception, e.toString())
            return false
        } finally {
            message = "end $result"
            Log.d(logHeader, message)
        }
    }




}
