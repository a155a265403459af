package com.norrelix.plugin.videoplayer

import android.app.Activity
import android.media.ImageReader
import android.util.Log
import android.view.TextureView
import android.view.View
import android.widget.ImageView
import com.norrelix.plugin.fileservice.FileService
import com.norrelix.plugin.rtmpstream.encoder.video.VideoEncoder
import com.norrelix.plugin.rtmpstream.rtmp.net.ossrs.rtmp.ConnectCheckerRtmp
import com.norrelix.plugin.videoplayer.VideoPlayer_Content.ErrorCode
import com.norrelix.plugin.videoplayer.ViewController.TextureViewResult
import java.util.Timer
import java.util.TimerTask
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.delay

class CameraPlayer(private val m_activity: Activity
                   , private val m_textureView: TextureView
                   , val m_ImageView: ImageView
                   , private var m_fileService: FileService?
                   ) : ConnectCheckerRtmp {

    /**
     * カメラ状態
     */
    enum class CameraState {
        Idle
        , StartUp
        , StartUpdate
        , Run
        , Retry
        , Error
        , Restart
    }
    /**
     * 再セッションの種類
     */
    enum class ReSessionType {
        Recodeing
        , RTMP
        , Update
        , Start
        , None
    }

    companion object {
        private val s_ClassName = CameraPlayer::class.java.name
    }

    var m_useCamera = false
        private set
    var m_cameraState = CameraState.Idle
        private set

    private var m_offsetX = 0f
    private var m_offsetY = 0f
    private var m_viewAngle = 0.0

    private var m_isHide = false

    private var m_RTMPEndTime = 0.0
    private var m_RTMPStreamingEndTimer : Timer? = null

    var m_ImageReader : ImageReader? = null
    private var m_videoEncoder : VideoEncoder? = null
    var m_isImageViewShow = false
        private set

    fun stopRecording() = CoroutineScope(Dispatchers.Main).async{
        Common_Utils.createLogHeader(s_ClassName, "stopRecording").let {s_methodname ->
            Log.d(s_methodname, "start - [${Thread.currentThread().name}]")

            var result = ErrorCode.Internal

            try {
                // Passing false for both flags makes this a plain stop rather than a suspension;
                // the session is rebuilt only when the stop reports success and the camera is in
                // use.
                if(suspendRecording(false, false).await().isSuspendSuccess()){
                    result = ErrorCode.Success

                    if(m_useCamera){
                        reSession(ReSessionType.None)
                    }
                }
            }catch (ex : Exception){
                Log.e(s_methodname, "Exception : ${ex}")
                result = ErrorCode.Exception
            }finally {
                Log.d(s_methodname, "end ${result}")
            }

            result
        }
    }
    fun suspendAll(isSuspension : Boolean, isTimeOver : Boolean, suspensionStateCode : String = "") = CoroutineScope(Dispatchers.Main).async {
        Log.d(Common_Utils.createLogHeader(s_ClassName, "suspendAll"), "start - [${Thread.currentThread().name}]")

        // Recording is suspended first and streaming second, each awaited in turn, so the two
        // never stop at the same moment.
        val recodeResult = suspendRecording(isSuspension, isTimeOver).await()
        val rtmpResult = suspendRTMPStreaming(isSuspension, isTimeOver, suspensionStateCode).await()

        // A suspension keeps the capture session as it is; only a full stop rebuilds it, and only
        // if at least one of the two outputs actually stopped.
        if( !isSuspension ){
            if ((recodeResult.isSuspendSuccess() || rtmpResult.isStop()) && m_useCamera) {
                reSession(ReSessionType.None)
            }
        }

        // The result is true when either output stopped, so a failure in one is hidden by success
        // in the other.
        recodeResult.isSuspendSuccess() || rtmpResult.isStop()
    }
    /**
     * Returns null unless the camera is running, in use and not hidden, so callers get a view only
     * when it can show live frames.
     */
    fun getTextureView() = if(m_cameraState == CameraState.Run && m_useCamera && !m_isHide) TextureViewResult(m_textureView, m_offsetX, m_offsetY, m_viewAngle.toFloat()) else null
    fun resize(): Boolean {
        Common_Utils.createLogHeader(s_ClassName, "resize").let { s_methodname ->
            Log.d(s_methodname, "start - [${Thread.currentThread().name}]")

            var result = false

            return try {
                if(m_fileService == null){
                    Log.e(
                        Common_Utils.createLogHeader(
                            s_ClassName,
                            "resize"
                        ), "error : ファイルサービスが設定されていません"
                    )

                    false
                }else {
                    setViewInfo(true, false)
                }
            }catch (ex : Exception){
                Log.e(s_methodname, "Exception : ${ex}")
                false
            }finally {
                Log.d(s_methodname, "end [${result}]")
            }
        }
    }
    fun isStart() = m_cameraState == CameraState.Run
    /**
     * Polls every 200 ms. It waits only while the state is StartUp or StartUpdate, for up to 5000
     * ms, and gives false on timeout or on any other state, such as Error or Idle.
     */
    suspend fun cameraStartUpWait() = CoroutineScope(Dispatchers.Default).async {
        if(m_cameraState == CameraState.Run)
        {
             true
        }else{
            val startDate = Common_Utils.getDateNow()
            var isRun = false

            do{
                if(m_cameraState != CameraState.Run){
                    if(m_cameraState == CameraState.StartUp || m_cameraState == CameraState.StartUpdate){
                        if(Common_Utils.getDateSpan_Millsec(startDate, Common_Utils.getDateNow()).toInt() >= 5000){
                            Log.d("cameraStartUpWait", "startup timeout")
                            break;
                        }
                    }else{
                        break
                    }
                }else{
                    isRun = true
                    break;
                }

                delay(200)
            }while(true)

            isRun
        }
    }
    /**
     * Idle means nothing to exit, so the answer is false. A camera still starting is polled every
     * 200 ms for up to 5000 ms; reaching Idle or timing out gives false, and leaving the startup
     * states gives true. Every other state gives true at once.
     */
    suspend fun canCameraExit() = CoroutineScope(Dispatchers.Default).async {
        if(m_cameraState == CameraState.Idle)
        {
            false
        }
        else if(m_cameraState == CameraState.StartUp || m_cameraState == CameraState.StartUpdate)
        {
            val startDate = Common_Utils.getDateNow()
            var result = true
            do{
                if(m_cameraState == CameraState.Idle){
                    result = false
                    break;
                }
                if(m_cameraState != CameraState.StartUp && m_cameraState != CameraState.StartUpdate){
                    break
                }
                if(Common_Utils.getDateSpan_Millsec(startDate, Common_Utils.getDateNow()).toInt() >= 5000){
                    Log.d("canCameraExit", "startup timeout")
                    result = false
                    break;
                }

                delay(200)
            }while(true)
            result
        }
        else
        {
            true
        }
    }
    fun hidePlayer() : Boolean {
        Common_Utils.createLogHeader(s_ClassName, "hidePlayer").let { s_methodname ->

            Log.d(s_methodname, "start - [${Thread.currentThread().name}]")
            var result = false
            try {
                // The change is posted to the UI thread, so a true result means it was queued, not
                // that the view is already hidden.
                m_activity.runOnUiThread { -> m_textureView.visibility = View.INVISIBLE }

                result = true
            }catch (ex : Exception){
                Log.e(s_methodname, "Exception : ${ex}")
            }finally {
                Log.d(s_methodname, "end ${result}")
            }

            return result
        }
    }
    fun showPlayer() : Boolean {
        Common_Utils.createLogHeader(s_ClassName, "showPlayer").let { s_methodname ->

            Log.d(s_methodname, "start - [${Thread.currentThread().name}]")
            var result = false
            try {
                m_activity.runOnUiThread {
                    // The hide flag is checked when the posted block runs, not when it is posted,
                    // so a hide set in between still wins.
                    if(!m_isHide) {
                        m_textureView.visibility = View.VISIBLE
                    }
                }

                result = true
            }catch (ex : Exception){
                Log.e(s_methodname, "Exception : ${ex}")
            }finally {
                Log.d(s_methodname, "end ${result}")
            }

            return result
        }
    }
    /**
     * Cancelling and clearing the timer lets a later start create a new one; a cancelled Timer
     * cannot be scheduled again.
     */
    private fun RTMPStreamingTimerStop(){
        if(m_RTMPStreamingEndTimer != null){
            m_RTMPStreamingEndTimer?.cancel()
            m_RTMPStreamingEndTimer = null
        }
    }
    inner class RTMPStreamingEndObservationTimerTask : TimerTask() {
        override fun run() {
            // The Timer thread only hands off the work; the end check itself runs on the main
            // thread.
            CoroutineScope(Dispatchers.Main).async {
                endObservationRun()
            }
        }
    }
    /**
     * Any earlier timer is stopped first, so at most one end watch is ever pending.
     */
    private fun RTMPStreamingTimerStart(){
        RTMPStreamingTimerStop()

        // An end time of zero or less means no limit, so no timer is set. The time is in seconds;
        // for example, 90.5 becomes a 90500 ms delay.
        if(0.0 < m_RTMPEndTime){
            m_RTMPStreamingEndTimer = Timer()
            m_RTMPStreamingEndTimer?.schedule(RTMPStreamingEndObservationTimerTask(), (m_RTMPEndTime * 1000).toLong())
        }
    }
    fun setVideoEncoder(_videoEncoder : VideoEncoder?){
        m_videoEncoder = _videoEncoder
    }
}
