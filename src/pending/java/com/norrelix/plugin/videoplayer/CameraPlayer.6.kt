package com.norrelix.plugin.videoplayer

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.pm.PackageManager
import android.hardware.camera2.CameraDevice
import android.hardware.camera2.CameraManager
import android.os.Handler
import android.os.HandlerThread
import android.util.Log
import android.view.TextureView
import android.view.View
import android.webkit.WebView
import android.widget.RelativeLayout
import androidx.core.app.ActivityCompat
import com.norrelix.plugin.rtmpstream.rtmp.net.ossrs.rtmp.ConnectCheckerRtmp
import java.util.concurrent.Semaphore
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async

/**
 * Implements ConnectCheckerRtmp so RTMP connection events can be received by this player.
 */
class CameraPlayer : ConnectCheckerRtmp
{
    // Chooses whether a storage-permission result continues the recording flow or the RTMP flow.
    // Any falls through to the RTMP handlers.
    enum class eCameraCallType
    {
        Recording,
        RTMP,
        Any
    }
    private var m_bufferSizeW   : Int                                           = 0
    private var m_bufferSizeH   : Int                                           = 0
    private var m_backgroundHandler             : Handler?                      = null
    private var m_backgroundThread              : HandlerThread?                = null
    private var m_cameraDevice                  : CameraDevice?                 = null
    private var m_cameraManager                 : CameraManager?                = null
    private var m_changeOptionCallbackInterface : ApiCallbackInterface?         = null
    private var m_indicator                     : WebView?                      = null
    private var m_indicatorMask                 : RelativeLayout?               = null
    private var m_initCallbackInterface         : ApiCallbackInterface?         = null
    private var m_isBackground                  : Boolean                       = false
    private var m_isCameraReset                 : Boolean                       = false
    private var m_isHide                        : Boolean                       = false
    private var m_isRestartWait                 : Boolean                       = false
    private var m_retryCount                    : Int                           = 0
    // Startup progress is 0 for the camera permission, 1 for the microphone permission, and 2 for
    // opening the camera. A value of 3 or more means every step is done.
    private var m_startUpStep                   : Int                           = 0
    private val m_context                       : Context
    private val m_activity                      : Activity
    private val m_textureView                   : TextureView
    private val m_cameraOpenCloseLock           : Semaphore
    private var m_useCamera                     : Boolean                       = false
    private var m_useMicrophone                 : Boolean                       = false
    private var m_startCameraID                 : String
    enum class CameraState
    {
        Idle,
        StartUp,
        StartUpdate,
        Run,
        Retry,
        Error,
        Restart,
    }
    // StartUpdate sends callbacks to the change-option interface, and every other state sends them
    // to the init interface.
    private var m_cameraState           : CameraState

    enum class ReSessionType
    {
        Recodeing,
        RTMP,
        Update,
        Start,
        None,
    }

    // カメラ起動
    fun cameraStartUpSteps() : Boolean
    {
        var     bRet                    = false
        val     strLogHeader            = Common_Utils.createLogHeader(s_ClassName, "cameraStartUpSteps")
        Log.d( strLogHeader, "start - [${Thread.currentThread().name}]" )

        // The callback target and the reSession type are fixed here, so a state change during an
        // async open does not redirect them.
        val cbiLocal = if (m_cameraState == CameraState.StartUpdate) { m_changeOptionCallbackInterface }
                       else                                          { m_initCallbackInterface  }
        val reSessionType = if (m_cameraState == CameraState.StartUpdate) { ReSessionType.Update }
                            else                                          { ReSessionType.Start  }
        try {
            if ( m_startUpStep == 0 )
            {
                // The step is advanced before the check, so a re-entry after the permission result
                // never asks for the camera permission again.
                m_startUpStep++

                if ( m_isHide ) {
                    m_textureView.visibility = View.INVISIBLE
                }

                // カメラ権限設定
                if ( m_useCamera && ActivityCompat.checkSelfPermission( m_context, Manifest.permission.CAMERA ) != PackageManager.PERMISSION_GRANTED ) {
                    if ( Common_Utils.requestPermission( VideoPlayer_Content.REQUESTCODE_CAMERA_PERMISSION, listOf(
                            Manifest.permission.CAMERA) ) { requestCode, permissions -> onRequestPermissionResult( requestCode, permissions ) } == false ) {
                        Log.e( strLogHeader, "error : コールバック登録に失敗しました" )
                        cbiLocal?.onError( VideoPlayer_Content.ErrorCode.Internal, "コールバック登録に失敗しました")
                        m_cameraState = CameraState.Error
                        return bRet
                    }

                    // A true return means waiting for the permission result, not failure.
                    // onRequestPermissionResult continues the sequence.
                    bRet = true
                    return bRet
                }
            }
            if ( m_startUpStep == 1 )
            {
                // If the microphone is unused or already granted, this step falls straight through
                // to step 2 in the same call.
                m_startUpStep++

                // マイク権限設定
                if ( m_useMicrophone && ActivityCompat.checkSelfPermission( m_context, Manifest.permission.RECORD_AUDIO ) != PackageManager.PERMISSION_GRANTED ) {
                    if ( Common_Utils.requestPermission( VideoPlayer_Content.REQUESTCODE_RECORD_AUDIO_PERMISSION, listOf(
                            Manifest.permission.RECORD_AUDIO) ) { requestCode, permissions -> onRequestPermissionResult( requestCode, permissions ) } == false ) {
                        Log.e( strLogHeader, "error : コールバック登録に失敗しました" );
                        cbiLocal?.onError( VideoPlayer_Content.ErrorCode.Internal, "コールバック登録に失敗しました" )
                        m_cameraState = CameraState.Error
                        return bRet
                    }

                    bRet = true
                    return bRet
                }
            }
            if ( m_startUpStep == 2 )
            {
                m_startUpStep++

                // カメラ起動処理
                if ( !m_useCamera || !m_isCameraReset )
                {
                    if ( cbiLocal != null ) {
                        cbiLocal.onSuccess( VideoPlayer_Content.ErrorCode.Success, "カメラ起動が完了しました", SendInfo(RepeatCode.End,SendBlock.Normal), Common_Utils.AddtionalCallback_Object("resolution", mapOf("width" to m_bufferSizeW, "height" to m_bufferSizeH))  )
                    }

                    if ( m_indicatorMask != null ) {
                        m_indicatorMask!!.visibility = View.INVISIBLE
                    }
                    if ( m_indicator != null ) {
                        m_indicator!!.visibility = View.INVISIBLE
                    }

                    // A successful start resets the retry budget that CameraRetry uses.
                    m_retryCount = 0
                    m_cameraState = CameraState.Run
                }
                else
                {
                    m_cameraManager?.run {
                        // The lock is taken before openCamera and released in one of the state
                        // callbacks. A wait longer than 2500 ms means an earlier open or close is
                        // still holding it.
                        if (!m_cameraOpenCloseLock.tryAcquire( 2500, TimeUnit.MILLISECONDS )) {
                            Log.e( strLogHeader, "error : カメラ起動でタイムアウト" )
                            cbiLocal?.onError( VideoPlayer_Content.ErrorCode.Internal, "カメラ起動でタイムアウト")
                        } else {
                            val player = this@CameraPlayer
                            // A null handler makes camera callbacks arrive on the calling thread's
                            // looper.
                            openCamera(m_startCameraID, object : CameraDevice.StateCallback() {

                                override fun onOpened( camera: CameraDevice ) {
                                    m_cameraDevice = camera
                                    // The lock is released before reSession so that later session
                                    // work can take it again.
                                    m_cameraOpenCloseLock.release()

                                    player.reSession( reSessionType )
                                }

                                override fun onDisconnected( camera: CameraDevice ) {
                                    // Error handling is posted to the main thread, so listeners
                                    // always get it there whatever thread the callback came on.
                                    CoroutineScope(Dispatchers.Main).async {
                                        player.m_cameraOpenCloseLock.release()
                                        Log.e( strLogHeader, "error : onDisconnected" )
                                        cbiLocal?.onError( VideoPlayer_Content.ErrorCode.Internal, "onDisconnected" )
                                    }
                                }

                                override fun onError( camera: CameraDevice, error: Int ) {
                                    CoroutineScope(Dispatchers.Main).async {
                                        player.m_cameraOpenCloseLock.release()
                                        Log.e( strLogHeader, "error : onError" )
                                        cbiLocal?.onError( VideoPlayer_Content.ErrorCode.Internal, "onError" )
                                    }
                                }
                            }, null)
                        }
                    } ?: run {
                        Log.e(strLogHeader, "error : カメラマネージャが起動していません")
                        cbiLocal?.onError(VideoPlayer_Content.ErrorCode.Internal, "カメラマネージャが起動していません")
                    }
                }
            }
        } catch( eE : Exception ) {
            Log.e( strLogHeader, "Exception : " + eE )
            cbiLocal?.onError( VideoPlayer_Content.ErrorCode.Exception, eE.toString()  )
        } finally {
            Log.d( strLogHeader, "end [$bRet]" );
        }

        return bRet
    }

    //! カメラ再起動
    fun CameraRetry() {
        val strLogHeader: String = Common_Utils.createLogHeader(s_ClassName, "CameraRestart")
        Log.d(strLogHeader, "start - [${Thread.currentThread().name}]")
        try {
            // While in the background, the restart is only flagged in m_isRestartWait so it can
            // run on return to the foreground.
            if (m_isBackground) {
                m_isRestartWait = true
                return
            }

            m_isRestartWait = false
            // Allows at most three retries, for counts 0, 1 and 2. The fourth failure moves the
            // state to Error.
            if (m_retryCount < 3) {
                Log.d(strLogHeader, "retry start [$m_retryCount]")
                m_retryCount++
                m_cameraManager = null
                // A fresh CameraManager is fetched for each retry.
                m_cameraManager = m_activity.getSystemService(Context.CAMERA_SERVICE) as CameraManager?
                m_startUpStep = 2
                m_cameraState = CameraState.Restart
                m_isCameraReset = true

                cameraStartUpSteps()
            } else {
                Log.d(strLogHeader, "retry count over")
                m_cameraState = CameraState.Error
            }
        } catch (e: Exception) {
            Log.e(strLogHeader, "Exception : $e")
        } finally {
            Log.d(strLogHeader, "end [false]")
        }
    }

    //! 権限許可コールバック
    fun onRequestPermissionResult( requestCode : Int, grantResults: IntArray?, callType: eCameraCallType = eCameraCallType.Any )
    {
        if ( requestCode == VideoPlayer_Content.REQUESTCODE_CAMERA_PERMISSION)
        {
            val cbi = if (m_cameraState == CameraState.StartUpdate) { m_changeOptionCallbackInterface }
                      else                                          { m_initCallbackInterface }

            // Only the first result is checked because each request asks for one permission. A
            // null or empty array, such as from a cancelled dialog, counts as denial.
            if ( grantResults == null || grantResults.isEmpty() || grantResults[0] != PackageManager.PERMISSION_GRANTED ) {
                cbi?.onError(VideoPlayer_Content.ErrorCode.PermissionError, "カメラ利用許可がありません")
                m_cameraState = CameraState.Error
                return
            }

            // Resumes the startup sequence at the step after the permission request.
            cameraStartUpSteps()
        }
        else if ( requestCode == VideoPlayer_Content.REQUESTCODE_RECORD_AUDIO_PERMISSION)
        {
            val cbi = if (m_cameraState == CameraState.StartUpdate) { m_changeOptionCallbackInterface }
                      else                                          { m_initCallbackInterface }

            if ( grantResults == null || grantResults.isEmpty() || grantResults[0] != PackageManager.PERMISSION_GRANTED ) {
                cbi?.onError(VideoPlayer_Content.ErrorCode.PermissionError, "マイク利用許可がありません")
                m_cameraState = CameraState.Error
                return
            }

            cameraStartUpSteps()
        }
        else if ( requestCode == VideoPlayer_Content.REQUESTCODE_WRITE_EXTERNAL_STORAGE_PERMISSION)
        {
            // Any and RTMP both use the RTMP handlers. Only Recording uses the recording ones.
            val sendErrorFunc = if (callType == eCameraCallType.Recording) {::recordingSendError } else {::rtmpSendError}
            val nextStepFunc  = if (callType == eCameraCallType.Recording) {::recordingNextStep  } else {::rtmpNextStep}

            if ( grantResults == null || grantResults.isEmpty() || grantResults[0] != PackageManager.PERMISSION_GRANTED ) {
                sendErrorFunc( VideoPlayer_Content.ErrorCode.PermissionError, "ストレージ操作許可がありません", false, ""  )
                return
            }
            // A null return from the next step is reported with the same permission error.
            nextStepFunc()?: run {
                sendErrorFunc( VideoPlayer_Content.ErrorCode.PermissionError, "ストレージ操作許可がありません", false, ""  )
                return
            }
        }
    }

    //! 背景スレッド起動
    private fun startBackGroundThread() {
        // Does nothing if the thread is already running, so repeated calls do not create extra
        // threads.
        if ( m_backgroundThread == null )
        {
            m_backgroundThread = HandlerThread("CameraBackground").also { it.start() }
            m_backgroundHandler = m_backgroundThread?.let { Handler(it.looper) }
        }
    }

    //! 背景スレッド停止
    private fun stopBackGroundThread() {
        val strLogHeader = Common_Utils.createLogHeader(s_ClassName, "stopBackGroundThread")
        if (m_backgroundThread == null || m_backgroundThread == null) return

        // quitSafely lets queued messages finish before the looper stops. join then waits for the
        // thread to end.
        m_backgroundThread!!.quitSafely()
        try {
            m_backgroundThread!!.join()
            // The fields are cleared only after a successful join. If the join is interrupted,
            // they keep pointing at the quitting thread.
            m_backgroundThread = null
            m_backgroundHandler = null
        } catch ( eE : InterruptedException ) {
            Log.e( strLogHeader, "Exception : $eE" )
        }
    }

    companion object {
        /**
         * Used as the class part of every log header.
         */
        private val    s_ClassName     = CameraPlayer::class.java.name
    }
}
