package com.norrelix.plugin.videoplayer

import android.graphics.Bitmap
import android.media.MediaRecorder
import android.util.Log
import android.util.Size
import com.norrelix.plugin.videoplayer.VideoPlayer_Content.ErrorCode

class CameraPlayer {
    private suspend fun runRtmpStreamingEndObservation(){
        val result = suspendRTMPStreaming(false, true).await()
        // A session is rebuilt only when streaming actually stopped and the camera is in use.
        // Otherwise the current session is left as it is.
        if(result.isStop) {
            if (m_useCamera) {
                reSession(ReSessionType.None)
            }
        }
    }


    private suspend fun handleCameraDisconnected(headerString:String,sendCallbackInterface: ApiCallbackInterface?) {
        Log.e(headerString,"error : カメラが切断されました")
        sendCallbackInterface?.onError(VideoPlayer_Content.ErrorCode.Internal,"カメラが切断されました")
        m_cameraDevice?.close()
        m_cameraDevice = null
        // The open/close lock is released here because a disconnected device never reaches the
        // normal close path, and a later open would otherwise wait on it forever.
        m_cameraOpenCloseLock.release()
        // Everything is suspended and awaited before the state is read, so a retry only begins
        // once the old session has stopped.
        suspendAll(true, false, SuspensionStateCode.AppSleep.code).await()
        // Retry applies only when the camera was running or restarting. From any other state the
        // failure is final and the state becomes Error.
        if(m_cameraState == CameraState.Run || m_cameraState == CameraState.Restart){
            m_cameraState = CameraState.Retry
            this@CameraPlayer.CameraRetry()
        }else{
            m_cameraState = CameraState.Error
        }
    }
    private suspend fun handleCameraError(headerString:String,sendCallbackInterface: ApiCallbackInterface?) {
        Log.e(headerString,"error : カメラのエラーを検出しました")
        sendCallbackInterface?.onError(VideoPlayer_Content.ErrorCode.Internal,"カメラ起動に失敗しました")
        m_cameraDevice?.close()
        m_cameraDevice = null
        // The lock is released for the same reason as on disconnect, because the failed device
        // will not release it itself.
        m_cameraOpenCloseLock.release()
        suspendAll(true, false, SuspensionStateCode.AppSleep.code).await()
        if(m_cameraState == CameraState.Run  || m_cameraState == CameraState.Restart){
            m_cameraState = CameraState.Retry
            this@CameraPlayer.CameraRetry()
        }else{
            m_cameraState = CameraState.Error
        }
    }
    private fun showImageBitmap(bitmap: Bitmap) {
        m_ImageView.setImageBitmap(bitmap)
    }
    ///////////////////////////
    //callbackのみのimplement //
    ///////////////////////////

    class RtmpStreamingStepsFunc(private val receiver: CameraPlayer): () -> Boolean {
        override fun invoke(): Boolean {
            return receiver.rtmpStreamingSteps()
        }
    }
    class RecordingStepsFunc(private val receiver: CameraPlayer): () -> Boolean {
        override fun invoke(): Boolean {
            return receiver.recordingSteps()
        }
    }
    //幅+高さの大きい順に並べる
    class SizeComparator : Comparator<Size> {
        override fun compare(o: Size, o1: Size): Int {
            // Both sums are negated so that the larger width+height sorts first. For example,
            // 1920x1080 (3000) comes before 1280x720 (2000), and equal sums compare as equal.
            return compareValues(-(o.width+o.height), -(o1.width+o1.height))
        }
    }
    class PermissionRtmpErrorFunc(private val receiver: CameraPlayer): (ErrorCode,String,Boolean,String) -> Unit {
        override fun invoke(arg1: ErrorCode, arg2: String, arg3: Boolean, arg4: String) {
            receiver.sendRTMPError(arg1,arg2,arg3,arg4)
        }
    }
    class PermissionStartRecordingErrorFunc(private val receiver: CameraPlayer): (ErrorCode,String,Boolean,String) -> Unit {
        override fun invoke(arg1: ErrorCode, arg2: String, arg3: Boolean, arg4: String) {
            receiver.sendStartRecodingError(arg1,arg2,arg3,arg4)
        }
    }
    class RequestPermissionRtmpErrorFunc(private val receiver: CameraPlayer): (ErrorCode,String,Boolean,String) -> Unit {
        override fun invoke(arg1: ErrorCode, arg2: String, arg3: Boolean, arg4: String) {
            receiver.sendRTMPError(arg1,arg2,arg3,arg4)
        }
    }
    class DuplicatePhotoRtmpErrorFunc(private val receiver: CameraPlayer): (ErrorCode,String,Boolean,String) -> Unit {
        override fun invoke(arg1: ErrorCode, arg2: String, arg3: Boolean, arg4: String) {
            return receiver.sendRTMPError(arg1,arg2,arg3,arg4)
        }
    }
    class DuplicatePhotoStartRecordingErrorFunc(private val receiver: CameraPlayer): (ErrorCode,String,Boolean,String) -> Unit {
        override fun invoke(arg1: ErrorCode, arg2: String, arg3: Boolean, arg4: String) {
            return receiver.sendStartRecodingError(arg1,arg2,arg3,arg4)
        }
    }
    class MediaRecorderErrorListener() : MediaRecorder.OnErrorListener {
        override fun onError(mr: MediaRecorder?, what: Int, extra: Int) {
            Log.d("onError","mediaRecorder_onErrorListener " + what + " " + extra)
        }
    }

    class BackgroundCallback(private val cameraPlayer: CameraPlayer): () -> Unit {
        override fun invoke() {
            // This flag is set before any retry check, so that a retry started while in the
            // background can see it and wait.
            cameraPlayer.m_isBackground = true
        }
    }
    class ForegroundCallback(private val cameraPlayer: CameraPlayer): () -> Unit {
        override fun invoke() {
            cameraPlayer.m_isBackground = false
            // A retry that was held back while in the background runs here, once the app is back
            // in the foreground.
            if(cameraPlayer.m_isRestartWait){
                cameraPlayer.CameraRetry()
            }
        }
    }
}
