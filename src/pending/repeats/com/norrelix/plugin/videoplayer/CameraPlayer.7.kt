/*
 * Rebuilds the camera2 capture session whenever the set of outputs has to change. reSession closes
 * the current session and collects output surfaces from shared flags and the requested
 * ReSessionType: the ImageReader for RTMP, a Surface over the TextureView's SurfaceTexture for
 * preview, and the MediaRecorder surface for recording. It builds a TEMPLATE_RECORD request aimed
 * at all of them and asks the CameraDevice for a new session. The rest happens asynchronously in
 * the StateCallback, which starts the repeating request and then starts streaming or resumes
 * recording as the flags require. Failures at either stage go through sendError and set
 * m_cameraState to Error.
 */
package com.norrelix.plugin.videoplayer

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
import com.norrelix.plugin.rtmpstream.rtmp.net.ossrs.rtmp.ConnectCheckerRtmp
import java.text.SimpleDateFormat
import java.util.Date
import java.util.concurrent.Semaphore
import kotlin.jvm.internal.Ref

/**
 * playerBuilder supplies the RTMP URL, key, user and password, the output size limits, and the
 * output file name that the recorder rollover rewrites.
 */
class CameraPlayer(private val playerBuilder: CameraPlayerBuilder) : ConnectCheckerRtmp {

    /**
     * Returns true once createCaptureSession has been called without throwing. Whether the session
     * is actually configured is known only later, in onConfigured or onConfigureFailed. Returns
     * false when there is no camera device or an exception is caught.
     */
    fun reSession(type: ReSessionType): Boolean {
        val _LOG_HEAD_STR: String = Common_Utils.createLogHeader(s_ClassName, "reSession")
        Log.d(_LOG_HEAD_STR, "start - [" + Thread.currentThread().name + "] type [" + type.name + "]")
        var isSuccess = false
        try {
            // カメラセッションを閉じ、キャプチャリクエストの準備をします。
            closeSession()
            // closeSession runs before this null check, so a missing camera still leaves no
            // session open. This early return still passes through finally, which logs result
            // false.
            val camera = m_cameraDevice ?: return false

            val surfaces = ArrayList<Surface>().apply {
                val surfaceTexture = m_textureView.surfaceTexture
                // The preview buffer gets the same width and height that are later passed to
                // rtmpCamera2.startStream.
                surfaceTexture?.setDefaultBufferSize(m_bufferSizeW, m_bufferSizeH)
                // Each session gets a fresh Surface over the same SurfaceTexture, so the previous
                // one is released first and is never reused across sessions.
                m_viewSurface?.release()
                m_viewSurface = null

                // The ImageReader surface is attached both during a stream and for the call that
                // is about to start one. A null reader adds nothing.
                if (m_isRTMPStreaming || type == ReSessionType.RTMP) {
                    m_ImageReader?.apply {
                        add(surface)
                    }
                }


                // Example: with m_isImageViewShow true and type RTMP, no preview surface is added
                // and the image view replaces the texture view. With m_isImageViewShow false, not
                // streaming, type Recodeing and a recorder present, the surfaces are the preview
                // surface and then the recorder surface.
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

                // A recording in progress is paused while its session is rebuilt and resumed in
                // onConfigured. A Recodeing call attaches the recorder surface even before
                // m_isRecording is set, but only m_isRecording triggers resume.
                m_mediaRecorder?.also {
                    if (m_isRecording) {
                        it.pause()
                    }
                    if (m_isRecording || type == ReSessionType.Recodeing) {
                        add(it.surface)
                    }
                }
            }

            // The builder is also captured locally, so this callback configures the same instance
            // even if a later reSession replaces the field.
            m_previewRequestBuilder = camera.createCaptureRequest(CameraDevice.TEMPLATE_RECORD)
            val previewRequestBuilder = m_previewRequestBuilder!!
            surfaces.forEach {
                previewRequestBuilder.addTarget(it)
            }

            // The crop region is computed now but applied only once the session reports it is
            // configured.
            val lMaxDigitalZoom = Ref.ObjectRef<Rect>()
            lMaxDigitalZoom.element = getCropRegion()

            val callback = object : CameraCaptureSession.StateCallback() {
                override fun onConfigured(session: CameraCaptureSession) {
                    Log.d(_LOG_HEAD_STR, "onConfigured(start)")
                    try {
                        // The camera may have been closed between the session request and this
                        // callback. In that case the session is left without a repeating request.
                        if (m_cameraDevice == null) {
                            return
                        }

                        m_cameraCaptureSession = session
                        previewRequestBuilder.apply {
                            set(CaptureRequest.SCALER_CROP_REGION, lMaxDigitalZoom.element)
                            set(CaptureRequest.CONTROL_AF_MODE, CameraMetadata.CONTROL_AF_MODE_AUTO)
                        }
                        // The request runs with no capture callback or handler. The returned
                        // sequence id is only logged.
                        val result  = session.setRepeatingRequest(previewRequestBuilder.build(), null, null)
                        Log.d(_LOG_HEAD_STR, "repid [" + result + "]")



                        // Streaming starts only after the repeating request is running, so the
                        // ImageReader is already receiving frames.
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

                        // The info listener is installed again on each configured session,
                        // replacing the previous one on this recorder.
                        if (m_isRecording) {
                            Log.d(_LOG_HEAD_STR, "onConfigured(end) start")
                            m_mediaRecorder?.also {
                                it.resume()
                                it.setOnInfoListener(MediaRecorder.OnInfoListener { mediaRecorder, what, extra ->
                                    when(what){
                                        // On reaching the duration limit the recorder is reset; a
                                        // new recorder is started and a new session built with a
                                        // timestamped file name only when a limit is configured.
                                        MediaRecorder.MEDIA_RECORDER_INFO_MAX_DURATION_REACHED -> {
                                            // 録画の最大時間に達したときの処理
                                            // 録画を停止やメディアコーデックのリセット処理した後でこれを元の状態に戻す。
                                           it.reset();
                                            when{
                                                playerBuilder.Param_OutputMaxDuration != 0 -> {
                                                    val simpleDateFormat = SimpleDateFormat("yyyyMMdd_HHmmssSSS")
                                                    playerBuilder.Param_OutputFileName = "IMG_${simpleDateFormat.format(Date())}.mp4"
                                                    Log.d("EXAM",playerBuilder.Param_OutputFileName)
                                                    it.release()
                                                    createMediaRecorder()
                                                    reSession(ReSessionType.Recodeing)
                                                }
                                            }
                                        }
                                        // This branch mirrors the duration branch, using
                                        // Param_OutputMaxFileSize. When that value is 0, the
                                        // recorder stays reset and no new session is built.
                                        MediaRecorder.MEDIA_RECORDER_INFO_MAX_FILESIZE_REACHED -> {
                                            // 出力ファイルのサイズの設定値に達した場合の動作追加
                                            // 録画を停止やメディアコーデックのリセット処理した後で
                                            it.reset();
                                            when{
                                                playerBuilder.Param_OutputMaxFileSize != 0 -> {
                                                    val simpleDateFormat = SimpleDateFormat("yyyyMMdd_HHmmssSSS")
                                                    playerBuilder.Param_OutputFileName = "IMG_${simpleDateFormat.format(Date())}.mp4"
                                                    Log.d("EXAM",playerBuilder.Param_OutputFileName)
                                                    it.release()
                                                    createMediaRecorder()
                                                    reSession(ReSessionType.Recodeing)
                                                }
                                            }
                                        }
                                    }
                                });

                            }
                        }
                    } catch (e: CameraAccessException) {
                        // Errors are reported with the type of the reSession call that created
                        // this callback, not with a later one.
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

                // No retry is attempted here; the failure is only reported.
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

                // Every close of this session sets m_cameraState to Error. None of the callbacks
                // sets any other state.
                override fun onClosed(session: CameraCaptureSession) {
                    Log.d(_LOG_HEAD_STR, "onClosed")
                    super.onClosed(session)
                    m_cameraState = CameraState.Error
                }
            }

            // One OutputConfiguration is created per collected surface, in the same order. All
            // callbacks are delivered through m_activity.mainExecutor.
            val sessionConfig = SessionConfiguration(
                    SessionConfiguration.SESSION_REGULAR,
                    surfaces.map { OutputConfiguration(it) },
                    m_activity.mainExecutor,
                    callback
            )

            camera.createCaptureSession(sessionConfig)
            // Reaching this line means only that the session request was issued without an
            // exception.
            isSuccess = true

        } catch (e: Exception) {
            // This catch covers surface setup, request building and createCaptureSession itself,
            // but not exceptions raised later inside the callbacks.
            val errorStrForLog = e.toString()
            Log.e(_LOG_HEAD_STR, "Exception : $errorStrForLog")
            sendError(type, VideoPlayer_Content.ErrorCode.Exception, errorStrForLog)
            m_cameraState = CameraState.Error
        } finally {
            Log.d(_LOG_HEAD_STR, "end result[$isSuccess]")
        }
        return isSuccess
    }
}
