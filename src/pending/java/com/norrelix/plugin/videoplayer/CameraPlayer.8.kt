package com.norrelix.plugin.videoplayer

import android.util.Log
import android.view.View
import android.webkit.WebView
import android.widget.RelativeLayout
import com.norrelix.plugin.rtmpstream.rtmp.net.ossrs.rtmp.ConnectCheckerRtmp
import com.norrelix.plugin.videoplayer.Common_Utils.AddtionalCallback_Object
import com.norrelix.plugin.videoplayer.VideoPlayer_Content.ErrorCode
import java.util.concurrent.Semaphore
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async

class CameraPlayer : ConnectCheckerRtmp {

    companion object {
        private val s_ClassName: String = CameraPlayer::class.java.name
    }

    /**
     * Reason codes passed to suspendAll when resources are suspended.
     */
    enum class SuspensionStateCode(val code: String) {
        CameraRestart("vp_073_suspend001"),
        AppSleep("vp_073_suspend002"),
        ConnectionError("vp_073_suspend003")
    }

    enum class OrientationInfo(val caseString: String, val angle: Int) {
        Portrait("portrait", 90),
        PortraitUpsideDown("portraitupsidedown", 270),
        LandscapeRight("landscaperight", 0),
        LandscapeLeft("landscapeleft", 180),
    }

    enum class PositionInfo(val caseString: String) {
        Front("front"),
        Back("back"),
    }

    enum class CameraState {
        Idle,
        StartUp,
        StartUpdate,
        Run,
        Retry,
        Error,
        Restart,
    }

    private val m_cameraOpenCloseLock: Semaphore = Semaphore(1)
    var m_indicatorMask: RelativeLayout? = null
    var m_indicator: WebView? = null
    var m_changeOptionCallbackInterface: ApiCallbackInterface? = null
    // Settings Options
    var m_useCamera: Boolean = false
    var m_useMicrophone: Boolean = false
    var m_isHide = false
    var m_nowZoom: Float = 0F
    var m_orientation: OrientationInfo = OrientationInfo.Portrait
    var m_position: PositionInfo = PositionInfo.Back
    var m_aspect: Int = 0
    var m_preset: String = "low"
    // Variables used internally
    private var m_startUpStep: Int = 0
    var m_startCameraID: String? = null
    var m_bufferSizeH: Int = 0
    var m_bufferSizeW: Int = 0

    /**
     * Runs on the Main dispatcher and returns a Deferred<Boolean>. True means the change was
     * applied, or that a camera restart was started whose outcome is reported later.
     */
    fun changeOptionCameraDevice(callbackInterface: ApiCallbackInterface, options: Map<String, Any>) = CoroutineScope(Dispatchers.Main).async {
        val funcName = "startRecording"
        val logHeader = Common_Utils.createLogHeader(s_ClassName, funcName)
        Log.d(logHeader, "start - [${Thread.currentThread().name}]")
        var result = false
        try {
            // Save setting options
            val orgAspect = m_aspect
            val orgPreset = m_preset
            val orgOrientation = m_orientation
            val orgPosition = m_position
            val orgUseCamera = m_useCamera
            val orgUseMicrophone = m_useMicrophone
            val orgIsHide = m_isHide
            val orgNowZoom = m_nowZoom

            // Settings Options update
            this@CameraPlayer.setOptions(options)
            // Check if either camera or microphone could be started
            if (!m_useCamera && !m_useMicrophone) {
                Log.e(logHeader, "error : カメラ・マイクいずれも起動しません")
                // Restore settings from before the change
                m_aspect = orgAspect
                m_preset = orgPreset
                m_orientation = orgOrientation
                m_position = orgPosition
                m_useCamera = orgUseCamera
                m_useMicrophone = orgUseMicrophone
                m_isHide = orgIsHide
                m_nowZoom = orgNowZoom

                callbackInterface.onError(ErrorCode.Internal, "カメラ・マイクいずれも起動されません")
                return@async result
            }

            // Reset Variables
            m_startUpStep = 0
            m_cameraState = CameraState.StartUpdate

            // バックアップ
            val orgStartCameraID = m_startCameraID
            // カメラIDの取得
            if (!setCameraInfo()) {
                callbackInterface.onError(ErrorCode.Internal, "カメラ情報の取得に失敗")
                m_cameraState = CameraState.Error
                result = false
                return@async result
            }

            // 再起動の要否を判定
            m_isCameraReset = false
            // A restart is needed when the camera ID, camera/microphone use, preset, orientation
            // or aspect changed. Hide and zoom are not part of this check, so they are applied
            // without a restart.
            if (!((orgStartCameraID == m_startCameraID) &&
                    (orgUseCamera == m_useCamera) &&
                    (orgUseMicrophone == m_useMicrophone) &&
                    (orgPreset == m_preset) &&
                    (orgOrientation == m_orientation) &&
                    (orgAspect == m_aspect))) {
                // カメラの再起動
                m_isCameraReset = true
            }

            if (m_isCameraReset) {
                // カメラリセットに伴う諸所リソース停止
                suspendAll(true, false, SuspensionStateCode.CameraRestart.code).await()
                // The flag is read again after awaiting suspendAll, which completes before the
                // device is closed.
                if (m_isCameraReset) {
                    // カメラを閉じる
                    m_cameraOpenCloseLock.acquire()
                    closeSession()
                    closeCameraDevice()
                    m_cameraOpenCloseLock.release()

                    // カメラの起動をオフにした場合はビューを隠す
                    if (orgUseCamera != m_useCamera && !m_useCamera) {
                        m_textureView.visibility = View.INVISIBLE
                    }
                }

                // ビューのセットアップ
                if (m_isCameraReset || orgIsHide != m_isHide || orgOrientation != m_orientation ||
                        orgPreset != m_preset || orgAspect != m_aspect) {
                    if (!setViewInfo(true)) {
                        callbackInterface.onError(ErrorCode.Internal, "ビューの更新に失敗")
                        m_cameraState = CameraState.Error
                        result = false
                        return@async result
                    }
                }

                // Stored so the start-up steps can report their completion or failure to this
                // caller.
                m_changeOptionCallbackInterface = callbackInterface
                // Returns true before start-up finishes. The final result reaches the caller later
                // through sendChangeCameraOptionSuccess or sendChangeCameraOptionError, using the
                // callback stored above.
                cameraStartUpSteps()
                // 起動完了の通知はsendChangeCameraOptionSuccessで行う
                result = true
                return@async result
            } else {
                // カメラの再起動をしない場合は、変更部分を反映
                if (orgIsHide != m_isHide) {
                    if (m_isHide) {
                        m_textureView.visibility = View.INVISIBLE
                    }
                    else {
                        m_textureView.visibility = View.VISIBLE
                    }
                }
                if (m_nowZoom != orgNowZoom) {
                    updateZoom()
                }
            }

            // Path without a restart: the change takes effect immediately, so the indicator is
            // cleared, the retry count is reset and the state returns to Run.
            m_indicatorMask?.visibility = View.INVISIBLE
            m_indicator?.visibility = View.INVISIBLE
            m_retryCount = 0
            m_cameraState = CameraState.Run
            callbackInterface.onSuccess(ErrorCode.Success,
                "状態更新が完了しました",
                SendInfo(RepeatCode.End, SendBlock.Normal),
                AddtionalCallback_Object("resolution", mapOf("width" to m_bufferSizeW, "height" to m_bufferSizeH)))
            result = true
            return@async result
        }
        catch (e: Exception) {
            Log.e(logHeader, "Exception : ${e}")
            callbackInterface.onError(ErrorCode.Exception, e.toString())
            result = false
            return@async result
        }
        finally {
            Log.d(logHeader, "end ${result}")
        }
    }

    /**
     * Completion notice for a change that required a restart. It does nothing if no callback was
     * stored.
     */
    fun sendChangeCameraOptionSuccess() {
        m_changeOptionCallbackInterface?.onSuccess(
            ErrorCode.Success,
            "カメラ起動が完了しました",
            SendInfo(RepeatCode.End, SendBlock.Normal),
            AddtionalCallback_Object("resolution", mapOf("width" to m_bufferSizeW, "height" to m_bufferSizeH))
            )
    }
    fun sendChangeCameraOptionError(code: ErrorCode, detail: String) {
        m_changeOptionCallbackInterface?.onError(code, detail)
    }
}
