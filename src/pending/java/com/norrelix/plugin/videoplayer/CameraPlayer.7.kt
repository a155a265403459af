package com.norrelix.plugin.videoplayer

import android.app.Activity
import android.graphics.Rect
import android.hardware.camera2.CameraAccessException
import android.hardware.camera2.CameraCaptureSession
import android.hardware.camera2.CameraDevice
import android.hardware.camera2.CameraMetadata
import android.hardware.camera2.CaptureRequest
import android.hardware.camera2.params.OutputConfiguration
import android.hardware.camera2.params.SessionConfiguration
import android.media.ImageReader
import android.media.MediaRecorder
import android.util.Log
import android.view.Surface
import android.view.TextureView
import android.view.View
import android.webkit.WebView
import android.widget.ImageView
import android.widget.RelativeLayout
import com.norrelix.plugin.rtmpstream.rtmp.net.ossrs.rtmp.ConnectCheckerRtmp
import java.text.SimpleDateFormat
import java.util.Date
import java.util.concurrent.Semaphore
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async

class CameraPlayer(private val playerBuilder: CameraPlayerBuilder) : ConnectCheckerRtmp {
    /** 状態種別の列挙型 */
    enum class CameraState {
        Idle,
        StartUp,
        StartUpdate,
        Run,
        Retry,

        // エラー発生時にしか発生しない状態
        Error,

        Restart
    }

    enum class SuspensionStateCode(val code: String) {
        CameraRestart("vp_073_suspend001"),
        AppSleep("vp_073_suspend002"),
        ConnectionError("vp_073_suspend003")
    }

    /** セッション再作成の種別 */
    enum class ReSessionType {
        Recodeing,
        RTMP,
        Update,
        Start,
        None
    }

    private val s_ClassName = this.javaClass.name


    /** カメラ状態 */
    var m_cameraState: CameraState? = null

    /** カメラオペレーションロック判定フラグ */
    val m_cameraOpenCloseLock: Semaphore

    private val m_activity: Activity

    val m_textureView: TextureView

    /** カメラビューサーフェイス */
    private var m_viewSurface: Surface? = null

    /** カメラ表示用ビュー */
    private val m_ImageView: ImageView


    /** 録画機能の状態 */
    private var m_isRecording = false

    /** RTMP転送機能の状態 */
    private var m_isRTMPStreaming = false

    private var m_isImageViewShow = false

    private var m_bufferSizeW = 0

    private var m_bufferSizeH = 0

    var m_cameraCaptureSession: CameraCaptureSession? = null

    var m_cameraDevice: CameraDevice? = null

    var m_mediaRecorder: MediaRecorder? = null

    /** プレビューと録画リクエストビルダ */
    private var m_previewRequestBuilder: CaptureRequest.Builder? = null

    private var m_ImageReader: ImageReader? = null

    /** 親ビュー */
    private var m_parentView: ViewController.CustomRelativeLayout? = null

    var m_indicatorMask: RelativeLayout? = null

    var m_indicator: WebView? = null


    fun close(): Deferred<Boolean> {

        return CoroutineScope(Dispatchers.Main).async {
            val _LOG_HEAD_STR = Common_Utils.createLogHeader(s_ClassName, "exitPlayer(CAMERA)")
            Log.d(_LOG_HEAD_STR, "start - [" + Thread.currentThread().name + "]")
            try {
                // Streaming and recording are suspended first, so the recorder is no longer
                // writing when the session and device close.
                suspendAll(true, false, SuspensionStateCode.CameraRestart.code).await()


                // The lock keeps session and device teardown from overlapping other open or close
                // operations; it is not released if closing throws.
                m_cameraOpenCloseLock.acquire()
                // Lifecycle Eventからカメラ停止関数を解除
                Lifecycle_Util.removeActivityStartedHandler("camera_Lifecycle")
                Lifecycle_Util.removeActivityStoppedHandler("camera_Lifecycle")
                closeSession()
                closeCameraDevice()

                m_cameraOpenCloseLock.release()


                m_parentView?.also {
                    it.removeView(m_textureView)
                    m_indicator?.also { j ->
                        it.removeView(j)
                    }
                    m_indicatorMask?.also { j ->
                        it.removeView(j)
                    }
                }

                // The background thread is stopped only after the device is closed, so no camera
                // callback can still be pending on it.
                stopBackGroundThread()

                m_indicator = null
                m_indicatorMask = null
                // Idle is set last, after onClosed from closeSession may already have set Error.
                m_cameraState = CameraState.Idle
                Log.d(_LOG_HEAD_STR, "end true")
                true
            } catch (e: Exception) {
                Log.e(_LOG_HEAD_STR, "Exception : $e")
                Log.d(_LOG_HEAD_STR, "end false")
                false
            } catch (e: Throwable) {
                Log.d(_LOG_HEAD_STR, "end false")
                throw e
            }

        }
    }

    /*
    システム系
     */

    /**
     * カメラデバイスを閉じ、リソースを解放します。
     */
    fun closeCameraDevice() {
        // 変数 m_cameraDevice が null でない場合、カメラデバイスを閉じ、リソースを解放します。
        m_cameraDevice?.let {
            it.close()
            m_cameraDevice = null
        }
    }

    /**
     * カメラセッションを閉じ、リソースを解放します。
     */
    fun closeSession() {
        // 変数 m_cameraCaptureSession が null でない場合、セッションを閉じ、リソースを解放します。
        m_cameraCaptureSession?.let {
            it.close()
            m_cameraCaptureSession = null
        }
    }

    fun reSession(type: ReSessionType): Boolean {
        val _LOG_HEAD_STR: String = Common_Utils.createLogHeader(s_ClassName, "reSession")
        Log.d(_LOG_HEAD_STR, "start - [" + Thread.currentThread().name + "] type [" + type.name + "]")
        var isSuccess = false
        try {
            // カメラセッションを閉じ、キャプチャリクエストの準備をします。
            closeSession()
            // With no open camera device there is nothing to rebuild, and the old session has
            // already been closed above, so the caller gets false and no error is sent.
            val camera = m_cameraDevice ?: return false

            val surfaces = ArrayList<Surface>().apply {
                val surfaceTexture = m_textureView.surfaceTexture
                surfaceTexture?.setDefaultBufferSize(m_bufferSizeW, m_bufferSizeH)
                // The previous preview surface is released before a fresh one is built, so each
                // session owns exactly one view surface wrapping the same texture.
                m_viewSurface?.release()
                m_viewSurface = null

                // The image reader joins the outputs while streaming, or when this call starts
                // streaming, so RTMP frames come from the camera session itself.
                if (m_isRTMPStreaming || type == ReSessionType.RTMP) {
                    m_ImageReader?.apply {
                        add(surface)
                    }
                }


                // While the image view is shown and RTMP is active or starting, the texture view
                // gets no output and is hidden; otherwise the preview goes to the texture surface.
                if (m_isImageViewShow) {
                    if (!m_isRTMPStreaming && type != ReSessionType.RTMP) {
                        Surface(surfaceTexture).apply {
                            add(this)
                            m_viewSurface = this
                        }
                    } else {
                        // RTMP配信中はテクスチャビューを隠し、イメージビューを表示する
                        m_textureView.visibility = View.INVISIBLE
                        m_ImageView.visibility = View.VISIBLE

                    }
                } else {
                    Surface(surfaceTexture).apply {
                        add(this)
                        m_viewSurface = this
                    }
                }

                m_mediaRecorder?.also {
                    // An active recording is paused before its session is torn down and resumed in
                    // onConfigured, so one output file continues across the session change.
                    if (m_isRecording) {
                        it.pause()
                    }
                    // The recorder surface is added for an ongoing recording or one being started
                    // now; a recorder that is only prepared gets no frames.
                    if (m_isRecording || type == ReSessionType.Recodeing) {
                        add(it.surface)
                    }
                }
            }

            // One builder serves preview, recording and streaming targets alike, so every output
            // receives the same repeating request.
            m_previewRequestBuilder = camera.createCaptureRequest(CameraDevice.TEMPLATE_RECORD)
            val previewRequestBuilder = m_previewRequestBuilder!!
            surfaces.forEach {
                previewRequestBuilder.addTarget(it)
            }

            // The crop region is computed now, outside the callback, and captured for use once the
            // session is configured.
            val lMaxDigitalZoom = Ref.ObjectRef<Rect>()
            lMaxDigitalZoom.element = getCropRegion()

            val callback = object : CameraCaptureSession.StateCallback() {
                override fun onConfigured(session: CameraCaptureSession) {
                    Log.d(_LOG_HEAD_STR, "onConfigured(start)")
                    try {
                        // The device may have been closed while configuration was pending; the new
                        // session is then left without a repeating request.
                        if (m_cameraDevice == null) {
                            return
                        }

                        m_cameraCaptureSession = session
                        previewRequestBuilder.apply {
                            set(CaptureRequest.SCALER_CROP_REGION, lMaxDigitalZoom.element)
                            set(CaptureRequest.CONTROL_AF_MODE, CameraMetadata.CONTROL_AF_MODE_AUTO)
                        }
                        val result  = session.setRepeatingRequest(previewRequestBuilder.build(), null, null)
                        Log.d(_LOG_HEAD_STR, "repid [" + result + "]")



                        // Streaming is started only after the repeating request is set, so the
                        // image reader already receives frames at the buffer size passed here.
                        if (m_isRTMPStreaming) {
                            Log.d(
                                    _LOG_HEAD_STR,
                                    "onConfigured(end) RTMP [startStream][${playerBuilder.Param_RTMPURL}][${m_bufferSizeW}][${m_bufferSizeH}]"
                            )
                            rtmpCamera2.startStream(
                                    playerBuilder.Param_RTMPURL,
                                    m_bufferSizeW,
                                    m_bufferSizeH,
                                    playerBuilder.Param_RTMPKey,
                                    playerBuilder.Param_RTMPUser,
                                    playerBuilder.Param_RTMPPass
                            )
                            Log.d(
                                    _LOG_HEAD_STR,
                                    "onConfigured(end) RTMP [rtmpCamera2]174"
                            )
                        }

                        if (m_isRecording) {
                            Log.d(_LOG_HEAD_STR, "onConfigured(end) start")
                            m_mediaRecorder?.also {
                                it.resume()
                                // The listener is set again on every reconfiguration, replacing
                                // the previous one.
                                it.setOnInfoListener(MediaRecorder.OnInfoListener { mediaRecorder, what, extra ->
                                    when(what){
                                        // On reaching the duration limit the recorder is reset; a
                                        // new session is built with a timestamped file name only
                                        // when a limit is configured.
                                        MediaRecorder.MEDIA_RECORDER_INFO_MAX_DURATION_REACHED -> {
                                            // 録画の最大時間に達したときの処理
                                            // 録画を停止やメディアコーデックのリセット処理した後でこれを元の状態に戻す。
                                           it.reset();
                                            when{
                                                playerBuilder.Param_OutputMaxDuration != 0 -> {
                                                    // The file name has millisecond precision, e.g.
                                                    // IMG_20240101_120000123.mp4, so back-to-back
                                                    // rollovers do not collide.
                                                    val simpleDateFormat = SimpleDateFormat("yyyyMMdd_HHmmssSSS")
                                                    playerBuilder.Param_OutputFileName = "IMG_${simpleDateFormat.format(Date())}.mp4"
                                                    Log.d("EXAM",playerBuilder.Param_OutputFileName)
                                                    // This runs a full session rebuild from the
                                                    // recorder's info callback; with a zero limit the
                                                    // recorder stays reset and recording does not
                                                    // continue.
                                                    reSession(ReSessionType.Recodeing)
                                                }
                                            }
                                        }
                                        // The size limit is handled the same way as the duration
                                        // limit, with a rollover only when a maximum size is
                                        // configured.
                                        MediaRecorder.MEDIA_RECORDER_INFO_MAX_FILESIZE_REACHED -> {
                                            // 出力ファイルのサイズの設定値に達した場合の動作追加
                                            // 録画を停止やメディアコーデックのリセット処理した後で
                                            it.reset();
                                            when{
                                                playerBuilder.Param_OutputMaxFileSize != 0 -> {
                                                    val simpleDateFormat = SimpleDateFormat("yyyyMMdd_HHmmssSSS")
                                                    playerBuilder.Param_OutputFileName = "IMG_${simpleDateFormat.format(Date())}.mp4"
                                                    Log.d("EXAM",playerBuilder.Param_OutputFileName)
                                                    reSession(ReSessionType.Recodeing)
                                                }
                                            }
                                        }
                                    }
                                });

                            }
                        }
                    } catch (e: CameraAccessException) {
                        val errorStrForLog = e.toString()
                        Log.e(_LOG_HEAD_STR, "CameraAccessException : $errorStrForLog")
                        sendError(type, VideoPlayer_Content.ErrorCode.CameraAccessException, errorStrForLog)
                        m_cameraState = CameraState.Error
                    } catch (e: Exception) {
                        val errorStrForLog = e.toString()
                        Log.e(_LOG_HEAD_STR, "Exception : $errorStrForLog")
                        sendError(type, VideoPlayer_Content.ErrorCode.Exception, errorStrForLog)
                        m_cameraState = CameraState.Error
                    }
                    Log.d(_LOG_HEAD_STR, "onConfigured(end)")
                }

                // When configuration fails the state becomes Error; the error goes to the channel
                // that matches the requested type.
                override fun onConfigureFailed(session: CameraCaptureSession) {
                    Log.e(_LOG_HEAD_STR, "onConfigureFailed : ")
                    sendError(type, VideoPlayer_Content.ErrorCode.OnConfigureFailed, "")
                    m_cameraState = CameraState.Error
                }

                override fun onActive(session: CameraCaptureSession) {
                    Log.d(_LOG_HEAD_STR, "onActive")
                    super.onActive(session);
                }

                override fun onReady(session: CameraCaptureSession) {
                    Log.d(_LOG_HEAD_STR, "onReady")
                    super.onReady(session)
                }

                // Any close of a session sets Error, including the normal close made by
                // closeSession during a rebuild or shutdown, so callers must set the state they
                // want afterwards.
                override fun onClosed(session: CameraCaptureSession) {
                    Log.d(_LOG_HEAD_STR, "onClosed")
                    super.onClosed(session)
                    m_cameraState = CameraState.Error
                }
            }

            // Callbacks run on the activity's main executor, so onConfigured and the recorder
            // handling above both run on the main thread.
            val sessionConfig = SessionConfiguration(
                    SessionConfiguration.SESSION_REGULAR,
                    surfaces.map { OutputConfiguration(it) },
                    m_activity.mainExecutor,
                    callback
            )

            camera.createCaptureSession(sessionConfig)
            // Success here means only that the session request was submitted; configuration errors
            // arrive later through the callback.
            isSuccess = true

        } catch (e: Exception) {
            val errorStrForLog = e.toString()
            Log.e(_LOG_HEAD_STR, "Exception : $errorStrForLog")
            sendError(type, VideoPlayer_Content.ErrorCode.Exception, errorStrForLog)
            m_cameraState = CameraState.Error
        } finally {
            Log.d(_LOG_HEAD_STR, "end result[$isSuccess]")
        }
        return isSuccess
    }

    /**
     * The type decides which error the caller sees; None sends nothing.
     */
    fun sendError(type: ReSessionType, code: VideoPlayer_Content.ErrorCode, detail: String) {
        when (type) {
            ReSessionType.RTMP -> {
                sendRTMPError(code, detail)
            }

            ReSessionType.Recodeing -> {
                sendStartRecodingError(code, detail)
            }

            ReSessionType.Update -> {
                sendChangeCameraOptionError(code, detail)

            }

            ReSessionType.Start -> {
                sendInitCameraDeviceError(code, detail)
            }

            else -> {}
        }
    }
}
