package com.norrelix.plugin.videoplayer

import android.app.Activity
import android.util.Log
import com.norrelix.plugin.rtmpstream.rtmp.net.ossrs.rtmp.ConnectCheckerRtmp
import com.norrelix.plugin.rtmpstream.rtplibrary.rtmp.RtmpCamera2
import com.norrelix.plugin.rtmpstream.rtplibrary.util.RecordController
import java.util.ArrayList
import java.util.Date
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async

class CameraPlayer(_id:String,_activity:Activity) : ConnectCheckerRtmp {
    companion object {
        private val s_ClassName: String = CameraPlayer::class.java.name
    }

    enum class ReSessionType {Recodeing,RTMP,Update,Start,None}
    enum class eCheckPermission_Result {Error,Success,Wait}
    enum class eCameraCallType {Recording,RTMP,Any}

    private val m_id: String                  = _id
    private val m_activity: Activity          = _activity

    private var m_isCameraStartUp          = false
    private var m_isRecording              = false
    private var m_isRTMPStartUp            = false
    private var m_isRTMPStreaming          = false
    private var m_savePhoto                = false
    private var m_recordingFilePath:String?=null
    private var m_recordingTempFilePath:String?=null
    var m_retryStartTime:Date?             = null

    //region RTMP関連
    var m_useCamera                        = false

    private var m_RTMPUrl:String?                = null
    private var m_RTMPAndRecording               = false                    // RTMP配信と録音を同時に行うか
    private var m_rtmpCamera2:RtmpCamera2?       = null
    private var m_RTMPCallbackInterface:ApiCallbackInterface? = null
    private var m_RTMPSteps: Int                 = 0                        // RTMP配信の各工程のどの部分にいるか

    private val recordControllerListener: RecordController.Listener? = null


    fun rtmpStreamingSteps():Boolean{
        val methodName = "rtmpStreamingSteps"
        val TAG = Common_Utils.createLogHeader(s_ClassName, methodName)
        Log.d(TAG, "start - [" + Thread.currentThread().name + "] step count[" + m_RTMPSteps + "]")
        var endMessage = "end false"
        return try {
            try {
                var result = false
                // Each step increments m_RTMPSteps before doing its work, so re-entering this
                // method resumes at the next step. An early return or an async hand-off therefore
                // never repeats a finished step.
                when (m_RTMPSteps) {
                    0 -> {
                        m_RTMPSteps++
                        if(m_savePhoto){
                            if(m_RTMPAndRecording){
                                val resultPermission = checkPermission_WRITE_EXTERNAL_STORAGE(eCameraCallType.RTMP)
                                when(resultPermission){
                                    eCheckPermission_Result.Error ->{
                                        result = false
                                        return result
                                    }
                                    // Wait returns true with the counter already at 1, so a later
                                    // call picks up at the duplicate check instead of asking for
                                    // permission again.
                                    eCheckPermission_Result.Wait ->{
                                        result = true
                                        return result
                                    }
                                    else -> {}
                                }
                            }
                        }
                        // Steps 0, 1, 3 and 4 fall through by recursing into the next step. Steps
                        // 2, 4 and the else branch return without recursing, so a single call
                        // never runs past step 2.
                        result = rtmpStreamingSteps()
                    }
                    // 起動処理②　保存する写真の重複確認
                    1 -> {
                        // RTMP配信用の初期化前に、保存する写真重複確認を行う
                        m_RTMPSteps++
                        if (m_RTMPAndRecording) {
                            if(!checkDuplicatePhoto(eCameraCallType.RTMP)) {
                                result = false
                                return result
                            }
                        }
                        result = rtmpStreamingSteps()
                    }
                    // 起動処理③　RTMP関連初期化
                    2 -> {
                        m_RTMPSteps++
                        if (!initRtmpCamera2()) {
                            result = false
                            return result
                        }
                        // The call stops after the stream is started and returns true without
                        // recursing. Step 3 runs only when this method is called again.
                        m_rtmpCamera2?.startStream(m_RTMPUrl)
                        result = true
                    }
                    // 起動処理④　録音開始するか確認
                    3 -> {
                        m_RTMPSteps++
                        if (m_RTMPAndRecording) {
                            // 録音開始
                            m_rtmpCamera2?.startRecord(m_recordingTempFilePath, recordControllerListener)
                        }
                        result = rtmpStreamingSteps()
                    }

                    // 起動処理⑤　カメラ使用するか確認
                    4 -> {
                        m_RTMPSteps++
                        if (!m_useCamera) {
                            endMessage = "end true"
                            result = true
                            return result
                        }
                        // The property is captured in a local so the coroutine below keeps this
                        // instance even if closeRTMPStreaming sets m_rtmpCamera2 to null
                        // meanwhile.
                        val rtmpCamera2Fix = m_rtmpCamera2
                        if (rtmpCamera2Fix != null) {
                            // カメラの起動はメインスレッドで行う
                            CoroutineScope(Dispatchers.Main).async {
                                startRTMPStreaming4(rtmpCamera2Fix, this@CameraPlayer)
                            }
                            endMessage = "end true"
                            result = true
                            return result
                        }
                    }
                    else -> {
                        endMessage = "end true"
                        result = true
                    }
                }
                result
            } catch (e: Exception) {
                Log.e(TAG, "Exception : $e")
                // sendRTMPError tears down the stream and recording. The caller still gets false.
                sendRTMPError(VideoPlayer_Content.ErrorCode.Exception, e.toString())
                false
            }
        }finally {
            Log.d(TAG, endMessage)
        }
    }

    /**
     * RTMP配信停止
     */
    fun stopRTMPStreaming(): Deferred<VideoPlayer_Content.ErrorCode>{
        return CoroutineScope(Dispatchers.Main).async {
            var errorCode = VideoPlayer_Content.ErrorCode.Internal
            val methodName = "stopRTMPStreaming"
            val TAG = Common_Utils.createLogHeader(s_ClassName, methodName)
            Log.d(TAG, "start - [" + Thread.currentThread().name + "]")
            try {
                try {
                    // suspendRTMPStreaming runs on Dispatchers.Default. This coroutine waits for
                    // it on Main and then re-establishes the session there.
                    val executeResult = suspendRTMPStreaming().await()
                    if(executeResult.isStop){
                        errorCode = VideoPlayer_Content.ErrorCode.Success
                    }
                    // A re-session only happens when a live stream was actually stopped and the
                    // camera was in use.
                    if(executeResult.isStop && m_useCamera){
                        reSession(ReSessionType.None)
                    }
                } catch (e: Exception) {
                    Log.e(TAG, "Exception : $e")
                    errorCode = VideoPlayer_Content.ErrorCode.Exception
                }
                return@async errorCode
            } finally {
                Log.d(TAG, "end ${errorCode}")
            }
        }
    }

    /**
     * RTMP配信したリソース開放処理
     */
    @Synchronized
    fun closeRTMPStreaming() {
        // The flag is cleared first, so a concurrent sendStartRTMPSuccess sees the stream as not
        // running. The method is synchronized against other closeRTMPStreaming calls only.
        m_isRTMPStreaming = false
        Common_Utils.changeKeepScreen(m_activity.window,false,m_id)
        RTMPStreamingTimerStop()
        val rtmpCamera2Fix = m_rtmpCamera2
        if (rtmpCamera2Fix != null) {
            rtmpCamera2Fix.stopStream()
            // m_rtmpCamera2 is set to null after stopStream, so a second close is a no-op for the
            // camera.
            m_rtmpCamera2 = null
        }

    }

    /**
     * RTMP配信を中断・停止し、録音中の場合は写真保存を行う
     */
    fun suspendRTMPStreamingStep(isSuspension: Boolean = false,isTimeOver:Boolean = false,suspensionStateCode: String = ""): SuspendRecordingResult {
        // The defaults mean not stopped, suspend succeeded, and no gallery error. These are the
        // results if nothing was recording or streaming.
        val stopResult: SuspendRecordingResult = SuspendRecordingResult(false,true,RecordingResult(false,""))
        if (m_RTMPAndRecording) {
            // RTMPからカメラの処理が始まっている場合、録音処理は保持している
            val rtmpCameraFix = m_rtmpCamera2
            if(rtmpCameraFix!= null){
                // 録音中なら録音停止
                if (rtmpCameraFix.isRecording){
                    rtmpCameraFix.stopRecord()
                    stopResult.isSaveGalleryResult = savePhoto()
                    saveAndDeleteAppFolder()
                }
            }else{
                // Recording was requested but no camera object exists, so there is no recorded
                // data to save. This is reported as a storage save failure.
                stopResult.isSuspendSuccess = false
            }
            // m_RTMPAndRecording is cleared even on failure, so a repeated call will not try to
            // stop or save the recording twice.
            m_RTMPAndRecording = false
        }
        if (m_isRTMPStreaming) {
            val cbFix = m_RTMPCallbackInterface
            if (cbFix != null) {
                var errCode = VideoPlayer_Content.ErrorCode.Success
                var status = "error"
                var errorMessage = ""
                // A suspend failure outranks a gallery save error, so only one error code is ever
                // sent.
                if(!stopResult.isSuspendSuccess){
                    errCode = VideoPlayer_Content.ErrorCode.SaveStorageError
                    errorMessage = "アプリフォルダ保存に失敗"
                }
                else if (stopResult.isSaveGalleryResult.isError) {
                    errCode = VideoPlayer_Content.ErrorCode.SavePhotoError
                    errorMessage = stopResult.isSaveGalleryResult.errorMessage
                } else {
                    errCode = VideoPlayer_Content.ErrorCode.Success
                    status = "success"
                }
                val remarks: ArrayList<Common_Utils.AddtionalCallback> =  ArrayList()
                remarks.add(Common_Utils.AddtionalCallback_String("status",status))
                if(status ==  "error"){
                    remarks.add(Common_Utils.AddtionalCallback_String("message",errorMessage))
                }
                remarks.add(Common_Utils.AddtionalCallback_String("timeOver",isTimeOver.toString()))
                remarks.add(Common_Utils.AddtionalCallback_String("suspension",isSuspension.toString()))
                // The state code is sent only for a suspension. Otherwise it is an empty string,
                // whatever was passed in.
                remarks.add(Common_Utils.AddtionalCallback_String("suspensionStateCode",if(!isSuspension){ "" }else{ suspensionStateCode }))
                remarks.add(Common_Utils.AddtionalCallback_String("isContinue","false"))
                val sendInfo = SendInfo(RepeatCode.End, SendBlock.Listener1)
                cbFix.onSuccess(errCode,"statusListener",sendInfo,*remarks.toTypedArray())
            }
            // isStop is true only when a stream was live. sendRTMPError uses it to avoid sending
            // onError after the End listener callback has already gone out.
            stopResult.isStop = true
        }
        // Resources are always released, even when no stream or recording was active.
        closeRTMPStreaming()
        return stopResult
    }

    fun suspendRTMPStreaming(isSuspension: Boolean = false,isTimeOver:Boolean = false,suspensionStateCode: String = ""): Deferred<SuspendRTMPResult> = CoroutineScope(Dispatchers.Default).async {
        val result = SuspendRTMPResult(false,false)
        val stopResult = suspendRTMPStreamingStep(isSuspension,isTimeOver,suspensionStateCode)
        result.isStop = stopResult.isStop
        // Either a gallery save error or a failed suspend marks the whole result as an error.
        // isStop is carried over independently.
        if(stopResult.isSaveGalleryResult.isError || !stopResult.isSuspendSuccess){
            result.error = true
        }
        result
    }

    /**
     * RTMP配信開始成功をWebに通知
     */
    fun sendStartRTMPSuccess(){
        // Success is reported only once both sides are ready: the RTMP connection and, when the
        // camera is used, the camera. Whichever event comes last triggers the notification.
        if(!m_isRTMPStartUp){
            return
        }
        if(m_useCamera && !m_isCameraStartUp){
            return
        }
        val cbFix = m_RTMPCallbackInterface
        if (cbFix == null) {
            return
        }
        // The m_isRTMPStreaming guard makes repeated calls send the success callback and start the
        // timer only once per stream.
        if(!m_isRTMPStreaming){
            m_isRTMPStreaming = true
            RTMPStreamingTimerStart()
            if(m_RTMPAndRecording){
                cbFix.onSuccess(VideoPlayer_Content.ErrorCode.Success,"RTMP配信に成功",
                        SendInfo(RepeatCode.Repeat,SendBlock.Normal),Common_Utils.AddtionalCallback_String("filePath",m_recordingFilePath)
                )
            }
            else{
                cbFix.onSuccess(VideoPlayer_Content.ErrorCode.Success,"RTMP配信に成功",
                        SendInfo(RepeatCode.Repeat,SendBlock.Normal)
                )
            }
        }
    }

    /**
     * RTMP配信エラーをWebに通知
     */
    fun sendRTMPError(code: VideoPlayer_Content.ErrorCode,detail: String,isSuspension: Boolean = false,suspensionStateCode: String = ""){
        // Streaming is stopped before the error is reported. If a live stream was stopped, the End
        // status callback already carried the outcome, so onError is skipped.
        val stopResult = suspendRTMPStreamingStep(isSuspension,false,suspensionStateCode)
        if(stopResult.isStop){
            return
        }
        val cbFix = m_RTMPCallbackInterface
        if (cbFix != null) {
            cbFix.onError(code, detail)
        }
    }

    /**
     * 録音中かどうか
     */
    fun isRecording(): Boolean {
        // The result is true when RTMP is recording through the camera object, or when
        // m_isRecording is set by the non-RTMP recording path.
        var isRecording = m_RTMPAndRecording &&  m_rtmpCamera2?.isRecording == true
        if(m_isRecording){
            isRecording = true
        }
        return isRecording
    }
    //endregion
}
