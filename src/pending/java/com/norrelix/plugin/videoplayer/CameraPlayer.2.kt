package com.norrelix.plugin.videoplayer

import android.app.Activity
import android.content.Context
import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.SurfaceTexture
import android.hardware.camera2.CameraCaptureSession
import android.hardware.camera2.CameraDevice
import android.hardware.camera2.CameraManager
import android.hardware.camera2.CaptureRequest
import android.media.ImageReader
import android.media.MediaRecorder
import android.os.Handler
import android.os.HandlerThread
import android.view.Surface
import android.view.TextureView
import android.webkit.WebView
import android.widget.ImageView
import android.widget.RelativeLayout

import com.norrelix.plugin.fileservice.FileService
import com.norrelix.plugin.rtmpstream.encoder.video.VideoEncoder
import com.norrelix.plugin.rtmpstream.rtmp.net.ossrs.rtmp.ConnectCheckerRtmp
import com.norrelix.plugin.rtmpstream.rtplibrary.rtmp.RtmpCamera2
import com.norrelix.plugin.rtmpstream.rtplibrary.util.RecordController
import java.util.Calendar
import java.util.Date
import java.util.Timer
import java.util.TimerTask
import java.util.concurrent.Semaphore

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.async

class CameraPlayer (_id: String,
                    _context: Context,
                    _activity: Activity) : ConnectCheckerRtmp {
    companion object {
        private val s_ClassName: String = CameraPlayer::class.java.name
    }

    val m_id: String = _id
    private val m_context: Context = _context
    private val m_activity: Activity = _activity

    val m_textureView: TextureView = TextureView(m_context)
    private var m_ImageReader: ImageReader? = null

    private var m_parentView: ViewController.CustomRelativeLayout? = null

    private var m_cameraDevice: CameraDevice? = null
    /**
     * One permit, so only one open or close of the camera device can be in progress at a time.
     */
    private val m_cameraOpenCloseLock = Semaphore(1)
    private var m_previewRequestBuilder: CaptureRequest.Builder? = null
    private var m_cameraCaptureSession: CameraCaptureSession? = null
    private var m_cameraManager: CameraManager? = null
    private var m_recordingCurrentTimer: Timer? = null
    private var m_recordingEndTimer: Timer? = null
    private var m_recordingStep: Int = 0
    private var m_recordingStartTime: Date = Date()
    var m_listenerFrameRate: Double = 0.0
    var m_endTime: Double = 0.0
    var m_useCamera:Boolean = true
    var m_useMicrophone:Boolean = true
    var m_orientation:OrientationInfo = OrientationInfo.Portrait
    var m_position:PositionInfo = PositionInfo.Back
    var m_preset: String = ""
    var m_fileName: String = ""
    var m_cameraBaseOrientation: Int = 0
    var m_aspect: Int = 0
    var m_startCameraID: String = ""
    private var m_startUpStep: Int = 0

    private var m_mediaRecorder: MediaRecorder? = null
    private var m_backgroundThread: HandlerThread? = null
    internal var m_backgroundHandler: Handler? = null
    var m_recordingFilePath: String = ""
    var m_recordingFileName: String = ""
    var m_recordingTempFilePath: String = ""
    private var m_videoEncoder: VideoEncoder? = null

    var m_maxZoom: Float = 1.0f
    var m_nowZoom: Float = 1.0f
    /**
     * Zoom limit set by the caller, kept separate from m_maxZoom.
     */
    var m_maxZoomUser: Float = 8.0f

    private var m_startRecordingCallbackInterface: ApiCallbackInterface? = null
    var m_changeOptionCallbackInterface: ApiCallbackInterface? = null
    private var m_RTMPCallbackInterface: ApiCallbackInterface? = null
    var m_initCallbackInterface: ApiCallbackInterface? = null

    internal var m_isCameraStartUp: Boolean = false
    private var m_isImageViewShow: Boolean = false
    private var m_isRTMPStartUp: Boolean = false
    var m_isRecording: Boolean = false
    var m_isRestartWait: Boolean = false
    var m_isBackground: Boolean = false
    var m_isHide: Boolean = false
    var m_isCameraReset: Boolean = false

    var m_cameraState: CameraState = CameraState.Idle

    private var m_rtmpCamera2: RtmpCamera2? = null
    var m_isRTMPStreaming = false
    var m_RTMPAndRecording = false

    /**
     * Default RTMP bitrate in bits per second, here 1,000,000.
     */
    private var m_RTMPBitrate: Int = 1000000
    /**
     * Retry time in seconds.
     */
    private var m_RTMPRetryTime: Double = 10.0
    private var m_RTMPUrl: String = ""
    var m_RTMPFirstSendTime: Date?  = null
    private var m_RTMPStreamingEndTimer: Timer? = null
    private var m_RTMPEndTime: Double = 0.0

    private var m_RTMPHeight: Int = 0
    private var m_RTMPWidth: Int = 0
    var m_bufferSizeH: Int = 0
    var m_bufferSizeW: Int = 0
    var m_croppingType: Int = 0
    var m_x: Double = 0.0
    var m_y: Double = 0.0
    var m_w: Double = 0.0
    var m_h: Double = 0.0
    var m_viewAngle: Double = 0.0
    var m_offsetX: Float = 0f
    var m_offsetY: Float = 0f

    private var m_RTMPAngel: Int = 0
    private var m_RTMPSteps: Int = 0
    private var m_retryStartTime: Date? = null
    internal var m_RTMPRetryCount: Int = 0
    var m_retryCount: Int = 0
    var m_indicator: WebView? = null
    var m_indicatorMask: RelativeLayout? = null
    var m_viewSurface: Surface? = null
    var m_RTMPSendTimecode: Boolean = false
    var m_RTMPShowTimecode: Boolean = false
    var m_savePhoto: Boolean = false
    var m_saveAppFolder: Boolean = false

    var m_activeArraySize: Rect = Rect(0, 0, 0, 0)
    var timecodeCalendar: Calendar? = null
    fun setFileService(fileService: FileService?) {
        m_fileService = fileService
    }

    fun setParentView(parentView: ViewController.CustomRelativeLayout?) {
        m_parentView = parentView
    }

    /**
     * angle holds the rotation in degrees associated with each orientation; Portrait is 90,
     * LandscapeRight is 0.
     */
    enum class OrientationInfo(val caseString:String, val angle: Int) {
        Portrait("portrait", 90),
        PortraitUpsideDown("portraitupsidedown", 270),
        LandscapeRight("landscaperight", 0),
        LandscapeLeft("landscapeleft", 180)
    }

    enum class PositionInfo(val caseString:String) {
        Front("front"),
        Back("back")
    }

    enum class CameraState {
        Idle, StartUp, StartUpdate, Run, Retry, Error, Restart
    }

    /**
     * Both timers are cancelled and cleared independently; calling this when neither is running
     * does nothing.
     */
    private fun recordingTimerStop() {
        if (m_recordingCurrentTimer != null){
            m_recordingCurrentTimer?.cancel()
            m_recordingCurrentTimer = null
        }
        if (m_recordingEndTimer != null) {
            m_recordingEndTimer?.cancel()
            m_recordingEndTimer = null
        }
    }

    // Starts the elapsed-time listener timer and, if an end time is set, the auto-stop timer
    private fun recordingTimerStart() {
        // Cancels both earlier timers first so a restart never leaves a second listener or
        // auto-stop timer running on the old schedule.
        recordingTimerStop()
        if (m_listenerFrameRate > 0) {
            m_recordingStartTime = Date()
            // Timer period in milliseconds from a rate in callbacks per second, truncated to a
            // whole number; a rate of 30 gives 1000 / 30 = 33 ms, and any rate above 1000 gives 0,
            // which Timer.schedule rejects.
            val period = (1000 / m_listenerFrameRate).toLong()
            m_recordingCurrentTimer = Timer()
            m_recordingCurrentTimer?.schedule(recordingObservationTimerTask(), period, period)
        }
        if (m_endTime > 0) {
            m_recordingEndTimer = Timer()
            // One-shot delay in milliseconds from m_endTime in seconds; 12.5 gives 12500 ms. The
            // auto-stop timer is only armed when m_endTime is above zero.
            m_recordingEndTimer?.schedule(recordingEndObservationTimerTask(), (m_endTime * 1000).toLong())
        }
    }

    /**
     * Built from the activity instead of m_context; the preview still image shown before recording
     * starts.
     */
    private val m_ImageView: ImageView = ImageView(m_activity)
    var m_fileService: FileService? = null
    /**
     * Runs on the Timer's own thread, not the main thread, so the callback receives currentTime
     * from a background thread at each period.
     */
    internal inner class recordingObservationTimerTask : TimerTask() {
        override fun run() {
            // Elapsed time is measured from m_recordingStartTime, which is reset only when the
            // listener timer is started, so the reported value restarts at zero on each
            // recordingTimerStart call.
            val sub = Date().time - m_recordingStartTime.time
            // Reported in seconds as a float; 2500 ms elapsed gives "2.5".
            val time = sub / 1000.0f
            m_startRecordingCallbackInterface?.onSuccess(VideoPlayer_Content.ErrorCode.Success,
                    "currentTimeListener",
                    SendInfo(RepeatCode.Repeat, SendBlock.Listener1),
                    Common_Utils.AddtionalCallback_String("currentTime", time.toString())
            )
        }
    }

    /**
     * Timer threads cannot touch views, so the end-of-recording work is handed to the main
     * dispatcher.
     */
    internal inner class recordingEndObservationTimerTask : TimerTask() {
        override fun run() {
            CoroutineScope(Dispatchers.Main).async {
                recordingEndObservationTimerTaskRun(this@CameraPlayer)
            }
        }
    }

    private val surfaceTextureListener = object : TextureView.SurfaceTextureListener {
        override fun onSurfaceTextureAvailable(surface: SurfaceTexture, width: Int, height: Int) {
            cameraStartUpSteps()
        }

        override fun onSurfaceTextureSizeChanged(surface: SurfaceTexture, width: Int, height: Int) {
        }

        // Returning false means this listener takes over releasing the SurfaceTexture instead of
        // the TextureView doing it.
        override fun onSurfaceTextureDestroyed(surface: SurfaceTexture): Boolean {
            m_initCallbackInterface?.onError(VideoPlayer_Content.ErrorCode.Internal,
                    "TextureViewの生成に失敗しました")
            return false
        }

        override fun onSurfaceTextureUpdated(surface: SurfaceTexture) {
        }
    }
    private val mediaRecorder_onErrorListener: MediaRecorder.OnErrorListener = object : MediaRecorder.OnErrorListener {
        override fun onError(mr: MediaRecorder?, what: Int, extra: Int) {
        }
    }
    private val recordControllerListener: RecordController.Listener = object : RecordController.Listener {
        override fun onStatusChange(status: RecordController.Status?) {
        }
    }
    internal val mOnImageAvailableListener: ImageReader.OnImageAvailableListener = ImageReader.OnImageAvailableListener { reader ->
        val image = reader.acquireLatestImage()
        // Only plane 0 is read, so the whole encoded picture is expected there, as with a
        // JPEG-format reader; BitmapFactory returns null if the bytes do not decode.
        val buffer = image.planes[0].buffer
        val ba = ByteArray(buffer.remaining())

        buffer.get(ba)
        val bitmap = BitmapFactory.decodeByteArray(ba, 0, ba.size)
        // The image is closed right after its bytes are copied, so the reader's buffer slot is
        // freed before the bitmap reaches the UI.
        image.close()

        // View updates must happen on the main thread, while this listener runs on the reader's
        // handler thread.
        GlobalScope.async(Dispatchers.Main) {
            m_ImageView.setImageBitmap(bitmap)

            // The ImageView is added to the parent only once, and never while recording or RTMP
            // streaming is active, so a still frame does not cover live capture.
            if (!m_isImageViewShow && !(m_isRecording || m_isRTMPStreaming)) {
                m_isImageViewShow = true
                try {
                    // An exception from addView, for example when the view already has a parent,
                    // is ignored so that frame delivery carries on.
                    m_parentView?.addView(m_ImageView)
                } catch (ex: Exception) {

                }
            }
        }
    }

    val showTimecodeBGPaint = Paint().apply {
        color = Color.BLACK
        isAntiAlias = true
    }
    val showTimecodeTextPaint = Paint().apply {
        color = Color.WHITE
        textSize = 32f
        isAntiAlias = true
    }
}
