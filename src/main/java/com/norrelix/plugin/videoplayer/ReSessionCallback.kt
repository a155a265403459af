/*
 * Handles the result of configuring a new capture session. On success it takes the player's
 * open/close semaphore for up to 2.5 seconds and checks that the session belongs to the device
 * that is still open. It then installs the session, restarts the repeating preview request,
 * resumes recording, sends the success notice for the re-session type and releases the lock. The
 * first completed capture hides the loading indicator on the main thread. A lock timeout, a
 * configure failure or a CameraAccessException reports an error and sets the Error state; a device
 * mismatch only reports an error.
 */
package com.norrelix.plugin.videoplayer

import android.graphics.Rect
import android.hardware.camera2.CameraAccessException
import android.hardware.camera2.CameraCaptureSession
import android.hardware.camera2.CameraDevice
import android.hardware.camera2.CameraMetadata
import android.hardware.camera2.CaptureRequest
import android.hardware.camera2.TotalCaptureResult
import android.util.Log
import android.view.View
import com.norrelix.plugin.videoplayer.VideoPlayer_Content.ErrorCode
import java.util.concurrent.TimeUnit
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async

/**
 * 再セッション処理のコールバックデリゲートクラス
 *
 * Sessionの構成待ちCallbackを処理する
 */
internal class ReSessionCallback(
    private val cameraPlayer: CameraPlayer,
    private val headerString:String,
    private val type: CameraPlayer.ReSessionType,
    private val cameraDevice: CameraDevice,
    private val previewRequestBuilder: CaptureRequest.Builder,
    private val cropRegion: Ref.ObjectRef<Rect?>
) : CameraCaptureSession.StateCallback() {

    /**
     * Sessionの構成準備が完了したときにコールされます。
     */
    override fun onConfigured(session: CameraCaptureSession) {

        Log.d("onConfigured", "start - [" + Thread.currentThread().name + "]")

        // セマフォの占有（最大2.5秒待機）
        if (!cameraPlayer.m_cameraOpenCloseLock.tryAcquire(2500, TimeUnit.MILLISECONDS)) {
            // The semaphore was not acquired on timeout, so this path returns without releasing
            // it.
            Log.e(headerString, "error : プレビューセッション起動でタイムアウト")
            cameraPlayer.sendError(type, ErrorCode.Internal, "プレビューセッション起動でタイムアウト")
            cameraPlayer.m_cameraState = CameraPlayer.CameraState.Error
            return
        }

        // 起動済みのカメラが同じカメラデバイスか確認
        if (cameraPlayer.m_cameraDevice != cameraDevice) {
            // A different m_cameraDevice means the player has switched devices since this session
            // was requested, so the session is dropped and m_cameraState is left unchanged.
            Log.d(headerString, "Error : カメラ再起動を検出")
            cameraPlayer.sendError(type, ErrorCode.Internal, "カメラ再起動を検出")
            // The lock acquired above is released before this return is taken.
            cameraPlayer.m_cameraOpenCloseLock.release()
            return
        }

        try {
            // The repeating request below goes through this field, so it must be assigned first.
            cameraPlayer.m_cameraCaptureSession = session

            // The image reader listener is attached again when streaming is active or this
            // re-session is for RTMP, so frames reach mOnImageAvailableListener on the background
            // handler.
            if (cameraPlayer.m_isRTMPStreaming || type == CameraPlayer.ReSessionType.RTMP) {
                // RTMP配信中
                cameraPlayer.m_ImageReader?.setOnImageAvailableListener(cameraPlayer.mOnImageAvailableListener, cameraPlayer.m_backgroundHandler)
            }

            // CONTROL_MODE_AUTO lets the builder's own auto-exposure, auto-focus and
            // auto-white-balance settings take effect.
            previewRequestBuilder.set(CaptureRequest.CONTROL_MODE, CameraMetadata.CONTROL_MODE_AUTO)

            // Previewのズーム値を設定し直す
            if (cropRegion.element != null) {
                // The caller's crop region is carried into the new session so zoom is kept; when
                // it is null the builder keeps the crop it already has.
                previewRequestBuilder[CaptureRequest.SCALER_CROP_REGION] = cropRegion.element
            }

            // The capture callback captures and clears this flag, so only the first completed
            // frame changes the UI.
            var isFirst = true
            // プレビュー設定も含めてリクエストビルドする、リクエストのたびにコールバック呼び出し
            cameraPlayer.m_cameraCaptureSession?.setRepeatingRequest(
                previewRequestBuilder.build(),
                object : CameraCaptureSession.CaptureCallback() {
                    override fun onCaptureCompleted(
                        session: CameraCaptureSession,
                        request: CaptureRequest,
                        result: TotalCaptureResult
                    ) {
                        if (isFirst) {
                            isFirst = false
                            // 最初のキャプチャ完了時にインディケータを隠してプレビューを表示する
                            CoroutineScope(Dispatchers.Main).async {
                                // View changes are posted to the main dispatcher because capture
                                // callbacks arrive on m_backgroundHandler.
                                cameraPlayer.m_indicatorMask?.visibility = View.INVISIBLE
                                cameraPlayer.m_indicator?.visibility = View.INVISIBLE
                                // While the image view is shown, the texture view stays hidden
                                // during RTMP streaming or an RTMP re-session; in both branches
                                // m_isHide keeps it hidden.
                                if (cameraPlayer.m_isImageViewShow) {
                                    if (!cameraPlayer.m_isRTMPStreaming &&
                                        type != CameraPlayer.ReSessionType.RTMP &&
                                        !cameraPlayer.m_isHide) {
                                        cameraPlayer.m_textureView.visibility = View.VISIBLE
                                    }
                                } else {
                                    if (!cameraPlayer.m_isHide) {
                                        cameraPlayer.m_textureView.visibility = View.VISIBLE
                                    }

                                }
                            }
                        }
                        super.onCaptureCompleted(session, request, result)
                    }
                }, cameraPlayer.m_backgroundHandler)

            // 録画の再開
            if (cameraPlayer.m_isRecording) {
                // Runs only if setRepeatingRequest did not throw.
                cameraPlayer.m_mediaRecorder?.resume()
            }

            cameraPlayer.m_isCameraStartUp = true

            // One success notice is sent for each matching type; other types, such as None, send
            // none.
            if (type == CameraPlayer.ReSessionType.RTMP) {
                cameraPlayer.sendStartRTMPSuccess()
            } else if (type == CameraPlayer.ReSessionType.Recodeing) {
                cameraPlayer.sendStartRecodingSuccess()
            } else if (type == CameraPlayer.ReSessionType.Update) {
                cameraPlayer.sendChangeCameraOptionSuccess()
            } else if (type == CameraPlayer.ReSessionType.Start) {
                cameraPlayer.sendInitCameraDeviceSuccess()
            }

            // A non-zero count means an earlier attempt failed, so this success is logged as a
            // retry success before the count is reset.
            if (cameraPlayer.m_retryCount > 0) {
                // リトライ成功
                Log.d(headerString, "retry success")
            }
            // Retryカウンタをリセットする
            cameraPlayer.m_retryCount = 0

            cameraPlayer.m_cameraState = CameraPlayer.CameraState.Run

        } catch (e: CameraAccessException) {
            // Control still falls through to the lock release below after the error is reported.
            val message=e.toString()
            Log.e(headerString, "Exception : $message")
            cameraPlayer.sendError(type, ErrorCode.Exception, message)
            cameraPlayer.m_cameraState = CameraPlayer.CameraState.Error
        }

        // ロックを解放
        cameraPlayer.m_cameraOpenCloseLock.release()
    }

    /**
     * No lock is taken in this path, so it only reports the failure and sets the Error state.
     */
    override fun onConfigureFailed(session: CameraCaptureSession) {
        Log.e(headerString, "error : プレビューの生成に失敗しました")
        cameraPlayer.sendError(type, ErrorCode.Internal, "プレビューの生成に失敗しました")
        cameraPlayer.m_cameraState = CameraPlayer.CameraState.Error
    }
}
