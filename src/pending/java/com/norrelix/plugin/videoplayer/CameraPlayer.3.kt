package com.norrelix.plugin.videoplayer

import android.app.Activity
import android.content.Context
import android.hardware.camera2.CameraManager
import android.util.Log
import com.norrelix.plugin.rtmpstream.rtmp.net.ossrs.rtmp.ConnectCheckerRtmp
import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async

class CameraPlayer : ConnectCheckerRtmp {
    companion object {
        private val s_ClassName = CameraPlayer::class.java.name
    }

    enum class SuspensionStateCode(val code: String) {
        CameraRestart("vp_073_suspend001"),
        AppSleep("vp_073_suspend002"),
        ConnectionError("vp_073_suspend003"),
    }

    // 設定値保存用
    private val m_activity: Activity

    // 表示・音声関連
    var m_aspect: Int = 0
    var m_useCamera: Boolean = false
    var m_useMicrophone: Boolean = false
    var m_orientation: OrientationInfo? = null
    var m_position: PositionInfo? = null
    var m_preset: String? = null
    var m_isHide: Boolean = false

    // カメラ関連
    private var m_cameraManager: CameraManager? = null

    var m_initCallbackInterface: ApiCallbackInterface? = null

    private var m_startUpStep = 0
    var m_nowZoom: Float = 0f

    private var m_bufferSizeW: Int = -1
    private var m_bufferSizeH: Int = -1

    enum class OrientationInfo(val caseString: String, val angle: Int) {
        Portrait("portrait", 90),
        PortraitUpsideDown("portraitupsidedown", 270),
        LandscapeRight("landscaperight", 0),
        LandscapeLeft("landscapeleft", 180)
    }

    enum class PositionInfo(val caseString: String) {
        Front("front"),
        Back("back")
    }

    enum class CameraState {
        Idle, StartUp, StartUpdate, Run, Retry, Error, Restart
    }

    fun initView(callbackInterface: ApiCallbackInterface, x: Double, y: Double, w: Double, h: Double, options: Map<String, Any>?): Deferred<Boolean> =  CoroutineScope(Dispatchers.Main).async {
        val s_MethodName = Common_Utils.createLogHeader(s_ClassName, "initView")
        Log.d(s_MethodName, "start - [${Thread.currentThread().name}]")

        try {
            //ファイルサービスが未設定の場合
            if (m_fileService == null) {
                Log.e(s_MethodName, "error : ファイルサービスが設定されていません")
                Log.d(s_MethodName, "end [false]")
                return@async false
            } else {
                m_x = x
                m_y = y
                m_w = w
                m_h = h
                m_aspect = 0
                m_preset = ""
                m_orientation = OrientationInfo.Portrait
                m_position = PositionInfo.Back
                m_useCamera = true
                m_useMicrophone = true
                m_isHide = false
                m_nowZoom = 1.0f

                // Option values are cast without checks: a non-String aspect, orientation,
                // position or preset, or a non-Boolean flag, throws ClassCastException, which the
                // catch below turns into a false result.
                setOptions(options)

                // Setup goes on only if at least one of camera or microphone is enabled; with both
                // turned off by options, init fails before any capture is suspended or restarted.
                if (m_useCamera || m_useMicrophone) {
                    // Any running session is suspended and awaited before the background thread
                    // starts and state is reset, so a restart does not overlap the previous
                    // capture.
                    suspendAll(isSuspension = true, isTimeOver = false, suspensionStateCode = SuspensionStateCode.CameraRestart.code).await()
                } else {
                    Log.e(s_MethodName, "error : カメラ・マイクいずれも起動しません")
                    Log.d(s_MethodName, "end [false]")
                    return@async false
                }

                startBackGroundThread()

                // The start-up sequence begins again from step zero on every init.
                m_startUpStep = 0

                m_isCameraReset = true
                m_cameraState = CameraState.StartUp

                m_cameraManager = m_activity.getSystemService(Context.CAMERA_SERVICE) as CameraManager

                if(!setCameraInfo()) {
                    m_cameraState = CameraState.Error
                    Log.d(s_MethodName, "end [false]")
                    return@async false
                }

                //Viewの設定
                if(!setViewInfo(false)) {
                    m_cameraState = CameraState.Error
                    Log.d(s_MethodName, "end [false]")
                    return@async false
                }

                //ライフサイクル系イベントの登録
                Lifecycle_Util.addActivityStartedHandler("camera_Lifecycle", ::startedHandler)
                Lifecycle_Util.addActivityStoppedHandler("camera_Lifecycle", ::stoppedHandler)

                // The callback is stored only after every setup step succeeds, so a failed init
                // never gets a later success or error through it.
                m_initCallbackInterface = callbackInterface

                Log.d(s_MethodName, "end [true]")

                return@async true
            }
        } catch (ex: Exception) {
            //例外処理
            Log.e(s_MethodName, "Exception : ${ex}")
            Log.d(s_MethodName, "end [false]")
            return@async false
        } catch (th: Throwable) {
            Log.d(s_MethodName, "end [false]")
            throw th
        }
    }

    fun sendInitCameraDeviceSuccess() {
        // Reports the buffer size with the success result; while no size has been set, width and
        // height are sent as -1.
        m_initCallbackInterface?.onSuccess(
                VideoPlayer_Content.ErrorCode.Success,
                "カメラ起動が完了しました",
                SendInfo(
                        repeatCode = RepeatCode.End,
                        SendBlock.Normal
                ),
                Common_Utils.AddtionalCallback_Object("resolution", mapOf("width" to m_bufferSizeW, "height" to m_bufferSizeH))
        )

    }

    fun sendInitCameraDeviceError(code: VideoPlayer_Content.ErrorCode, detail: String) {
        m_initCallbackInterface?.onError(code, detail)
    }

    fun setOptions(options: Map<String, Any>?) {
        // A null map leaves every default set by initView unchanged, and so does a missing key.
        options?.let { options ->
            options["aspect"]?.also {
                // Only "resize", in any letter case, changes the aspect, to 3; any other string
                // keeps the current value.
                when((it as String).lowercase()) {
                    "resize" -> m_aspect = 3
                    else -> {}
                }
            }

            options["preset"]?.also {
                m_preset = it as String
            }

            options["orientation"]?.also {
                val orientation = (it as String).lowercase()
                // Matching ignores case; an unknown name keeps the current orientation rather than
                // failing.
                OrientationInfo.values().firstOrNull { it.caseString == orientation }?.also { found -> m_orientation = found }
            }

            options["position"]?.also {
                val position = (it as String).lowercase()
                // Matching ignores case; an unknown name keeps the current position.
                PositionInfo.values().firstOrNull { it.caseString == position}?.also { found -> m_position = found }
            }

            options["useCamera"]?.also {
                m_useCamera = it as Boolean
            }

            options["useMicrophone"]?.also {
                m_useMicrophone = it as Boolean
            }

            options["isHide"]?.also {
                m_isHide = it as Boolean
            }

            options["zoom"]?.also {
                // The value must already be a Float; a Double or Int zoom throws
                // ClassCastException.
                m_nowZoom = it as Float
            }

        }
    }
}
