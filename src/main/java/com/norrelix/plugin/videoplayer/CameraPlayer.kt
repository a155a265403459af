/*
 * Runs one Camera2 camera behind a TextureView, and from it records MP4 files through
 * MediaRecorder or streams RTMP by turning ImageReader frames into NV21 for a VideoEncoder.
 * initView picks the camera and buffer size (setCameraInfo) and lays out the views (setViewInfo).
 * The texture listener then drives cameraStartUpSteps, a step counter that pauses for permission
 * requests and resumes from onRequestPermissionResult. recordingSteps and rtmpStreamingSteps
 * follow the same pattern, and each mode change ends in reSession, which rebuilds the capture
 * session from the surfaces the recording and streaming flags call for. m_cameraState and a
 * one-permit semaphore around device open and close are shared by all paths.
 */
package com.norrelix.plugin.videoplayer

import android.Manifest
import android.app.Activity
import android.content.ContentUris
import android.content.ContentValues
import android.content.Context
import android.content.Context.CAMERA_SERVICE
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.ImageFormat
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.SurfaceTexture
import android.hardware.camera2.CameraAccessException
import android.hardware.camera2.CameraCaptureSession
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraDevice
import android.hardware.camera2.CameraManager
import android.hardware.camera2.CameraMetadata
import android.hardware.camera2.CaptureRequest
import android.hardware.camera2.params.OutputConfiguration
import android.hardware.camera2.params.SessionConfiguration
import android.media.Image
import android.media.ImageReader
import android.media.MediaRecorder
import android.os.Build
import android.os.Handler
import android.os.HandlerThread
import android.provider.MediaStore
import android.util.Log
import android.util.Size
import android.view.Surface
import android.view.TextureView
import android.view.View
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.ImageView
import android.widget.RelativeLayout
import androidx.core.app.ActivityCompat

import com.norrelix.plugin.fileservice.FileService
import com.norrelix.plugin.rtmpstream.encoder.Frame
import com.norrelix.plugin.rtmpstream.encoder.utils.yuv.NV21Utils
import com.norrelix.plugin.rtmpstream.encoder.video.VideoEncoder
import com.norrelix.plugin.rtmpstream.rtmp.net.ossrs.rtmp.ConnectCheckerRtmp
import com.norrelix.plugin.rtmpstream.rtplibrary.rtmp.RtmpCamera2
import com.norrelix.plugin.rtmpstream.rtplibrary.util.RecordController
import com.norrelix.plugin.videoplayer.Common_Utils.AddtionalCallback_Object
import com.norrelix.plugin.videoplayer.VideoPlayer_Content.ErrorCode
import com.norrelix.plugin.videoplayer.ViewController.TextureViewResult
import java.io.BufferedInputStream
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.io.InputStreamReader
import java.text.SimpleDateFormat
import java.util.ArrayList
import java.util.Calendar
import java.util.Date
import java.util.TimeZone
import java.util.Timer
import java.util.TimerTask
import java.util.concurrent.Semaphore
import java.util.concurrent.TimeUnit
import kotlin.jvm.internal.Ref
import kotlin.math.abs

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.delay
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

/**
 * Implements ConnectCheckerRtmp so the RTMP client can report connection success, failure,
 * disconnects and auth results back here, where they feed retryRTMP and the streaming step
 * counter. Each instance owns one TextureView, one ImageView and at most one open CameraDevice,
 * and identifies itself to the keep-screen helper by m_id.
 */
class CameraPlayer (_id: String,
                    _context: Context,
                    _activity: Activity) : ConnectCheckerRtmp {
    /**
     * s_ClassName feeds every log header built with Common_Utils.createLogHeader, and
     * getCameraInfo can be called without an instance.
     */
    companion object {
        private val s_ClassName = CameraPlayer::class.java.name

        /**
         * カメラ情報を取得するメソッド
         */
        fun getCameraInfo(_activity: Activity): Pair<ErrorCode, List<MutableMap<String, Any?>>> {

            // Builds one map per camera that faces back or front and reports at least one
            // SurfaceTexture output size; all other cameras are skipped. errorCode starts as
            // Internal and turns into Success only when the list ends non-empty, so an empty list
            // never comes with Success.
            var errorCode = ErrorCode.Internal
            val cameraInfoList: MutableList<MutableMap<String, Any?>> = mutableListOf()

            val functionName = "getCameraInfo"
            val methodHeader = Common_Utils.createLogHeader(s_ClassName, functionName)
            Log.d(methodHeader, "start - [${Thread.currentThread().name}]")

            try {

                // CamerManagerクラス生成
                val cameraManger =
                    _activity.getSystemService(CAMERA_SERVICE) as CameraManager?

                // カメラマネージャーが取得出来る場合のみ処理を行う
                cameraManger?.let { manager ->

                    // 端末が保有する有効なカメラIDのリストを取得する
                    val cameras: Array<String> = manager.cameraIdList

                    // カメラID毎に取得処理を行う
                    for (cameraID in cameras) {

                        // カメラID単位のマップを生成
                        val data: MutableMap<String, Any?> = mutableMapOf()

                        // 端末が保有するカメラの情報を取得する
                        val info: CameraCharacteristics = manager.getCameraCharacteristics(cameraID)
                        Log.d(methodHeader, "camera name : $info")

                        // カメラID
                        data["cameraID"] = cameraID

                        // カメラの向きが取得出来る場合のみ処理を行う
                        val facingDirection = info.get(CameraCharacteristics.LENS_FACING)
                        // Both checks compare against the LENS_FACING constants; a camera
                        // reporting external or no facing takes the continue branch and
                        // contributes neither a map nor a log of its sizes.
                        if (facingDirection != null && facingDirection == CameraMetadata.LENS_FACING_BACK) {
                            Log.d(methodHeader, "Facing : BACK")
                            data["position"] = "back"
                        } else if (facingDirection != null && facingDirection == CameraMetadata.LENS_FACING_FRONT) {
                            Log.d(methodHeader, "Facing : FRONT")
                            data["position"] = "front"
                        } else {

                            // サポートしていないカメラの向きの場合は何もしない
                            continue
                        }

                        // センサーシフトクロッピングの有無議取得する
                        val cropType =
                            info.get(CameraCharacteristics.SCALER_CROPPING_TYPE) ?: 0

                        // 最大ズーム倍率を取得する
                        val maxZoom = info.get(CameraCharacteristics.SCALER_AVAILABLE_MAX_DIGITAL_ZOOM) ?: 1.0f

                        // A missing cropping key reads as 0, and every value other than FREEFORM
                        // falls to "center", so only FREEFORM sensors report "freeform".
                        data["croppingType"] = when (cropType) {
                            CameraCharacteristics.SCALER_CROPPING_TYPE_CENTER_ONLY -> "center"
                            CameraCharacteristics.SCALER_CROPPING_TYPE_FREEFORM -> "freeform"
                            else -> "center"
                        }
                        // maxZoom goes out as text from Float.toString, so a reading of 8.0f
                        // appears as "8.0" and a missing key gives "1.0".
                        data["maxZoom"] = maxZoom.toString()

                        // Set when no usable size list exists; a skipped camera still made its
                        // lookups, but its map is dropped instead of added.
                        var isJudgmentSkip: Boolean = false

                        // ストリームコンフィグラインマップを取得する
                        info.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP)?.let { map ->

                            // 解像度プリセット情報
                            val presentList: MutableList<Size> = mutableListOf()

                            // デバッグ用
                            for (size in map.getOutputSizes(ImageFormat.JPEG)) {
                                Log.d(methodHeader, "Map(JPEG) : " + size.width + " / " + size.height)
                            }
                            for (size in map.getOutputSizes(ImageFormat.YUV_420_888)) {
                                Log.d(methodHeader, "Map(YUV_420_888) : " + size.width + " / " + size.height)
                            }
                            // デバッグ用

                            // 利用可能な出力サイズの一覧を取得する
                            for (size in map.getOutputSizes(SurfaceTexture::class.java)) {
                                Log.d(methodHeader, "Map : " + size.width + " / " + size.height)
                                presentList.add(size)
                            }

                            // Only sizes offered for SurfaceTexture output count toward the preset
                            // list; the JPEG and YUV sizes above are logged but never returned.
                            if (presentList.size <= 0) {

                                // 解像度一覧が取得出来ない場合
                                isJudgmentSkip = true
                            } else {

                                // 幅の大きい順に並び替え
                                if (presentList.size > 1) {
                                    // Sorts by width alone, largest first; sortWith is stable, so
                                    // equal widths keep the map's order, e.g. 1920x1080, 1280x720,
                                    // 1920x1440 becomes 1920x1080, 1920x1440, 1280x720.
                                    presentList.sortWith(Comparator { lhs, rhs -> rhs.width.compareTo(lhs.width) })
                                }

                                // 解像度プリセット情報
                                val resolutionList: MutableList<Map<String, Any?>> = mutableListOf()
                                // Each entry carries the preset string in the WxH form that
                                // setCameraInfo later splits on 'x' (width 1280 and height 720
                                // give "1280x720"), plus the two numbers separately.
                                for (size in presentList) {
                                    resolutionList.add(
                                        mapOf(
                                            "preset" to "${size.width}x${size.height}",
                                            "width" to size.width,
                                            "height" to size.height)
                                    )
                                }
                                if (resolutionList.size > 0) {

                                    // 解像度一覧を追加
                                    data["resolutions"] = resolutionList
                                } else {

                                    // 解像度一覧が取得出来ない場合
                                    isJudgmentSkip = true
                                }
                            }
                        } ?: run {

                            // ストリームコンフィグラインマップ情報取得に失敗した場合
                            isJudgmentSkip = true
                        }

                        // 判定スキップ
                        if (isJudgmentSkip) {

                            // 何もしない
                        } else {

                            // カメラ情報を追加
                            cameraInfoList.add(data)
                        }
                    }

                    // Success needs at least one qualifying camera; a device whose cameras are all
                    // external or lack SurfaceTexture sizes returns Internal with an empty list.
                    if (cameraInfoList.size > 0) {

                        // エラーコード更新：成功
                        errorCode = ErrorCode.Success
                    }
                } ?: kotlin.run {

                    // カメラマネージャー取得に失敗した場合
                    Log.e(methodHeader, "error : カメラ情報取得に失敗しました")
                    errorCode = ErrorCode.Internal
                }

            } catch (e: Exception) {
                // Any exception, such as CameraAccessException from getCameraCharacteristics,
                // yields ErrorCode.Exception while keeping the cameras already collected, so the
                // returned list can be partial.
                Log.e(methodHeader, "Exception : ${e}")
                errorCode = ErrorCode.Exception

            } finally {

                Log.d(methodHeader, "end [$errorCode]")
            }

            return Pair(errorCode, cameraInfoList)
        }
    }

    /**
     * Caller-supplied identifier, passed to the keep-screen helper when streaming starts and when
     * it is closed.
     */
    val m_id: String = _id
    private val m_context: Context = _context
    private val m_activity: Activity = _activity

    /**
     * Created with the constructor context; setViewInfo adds it to the parent layout and installs
     * surfaceTextureListener, whose availability callback starts the camera, so initView's start
     * waits until the view is attached.
     */
    val m_textureView: TextureView = TextureView(m_context)
    /**
     * Frame source for RTMP: reSession adds its surface only while streaming or when building the
     * RTMP session, and mOnImageAvailableListener consumes its images.
     */
    internal var m_ImageReader: ImageReader? = null

    /**
     * Set through setParentView; setViewInfo lays out nothing and returns false while it is null,
     * and close removes the views from it.
     */
    private var m_parentView: ViewController.CustomRelativeLayout? = null

    internal var m_cameraDevice: CameraDevice? = null
    /**
     * One permit guarding device open and close: cameraStartUpSteps takes it before openCamera and
     * onOpened gives it back, while close and changeOptionCameraDevice take it before closing so
     * they wait out an open in progress.
     */
    internal val m_cameraOpenCloseLock = Semaphore(1)
    /**
     * Kept after reSession so updateZoom can change SCALER_CROP_REGION and resubmit the repeating
     * request without rebuilding the session.
     */
    private var m_previewRequestBuilder: CaptureRequest.Builder? = null
    internal var m_cameraCaptureSession: CameraCaptureSession? = null
    private var m_cameraManager: CameraManager? = null
    /**
     * Two Timers created by recordingTimerStart: the first repeats the elapsed-time listener, the
     * second fires once at m_endTime; recordingTimerStop cancels both.
     */
    private var m_recordingCurrentTimer: Timer? = null
    private var m_recordingEndTimer: Timer? = null
    /**
     * Next step recordingSteps will run, 0 to 2; it advances before each step so a call that
     * pauses for a permission answer resumes at the following step.
     */
    private var m_recordingStep: Int = 0
    private var m_recordingStartTime: Date = Date()
    /**
     * Elapsed-time callbacks per second while recording; 0 disables them. startRecording defaults
     * it to 30, while streaming with recording sets 0.
     */
    var m_listenerFrameRate: Double = 0.0
    /**
     * Auto-stop delay in seconds; 0 or less means no end timer.
     */
    var m_endTime: Double = 0.0
    var m_useCamera:Boolean = true
    var m_useMicrophone:Boolean = true
    var m_orientation:OrientationInfo = OrientationInfo.Portrait
    var m_position:PositionInfo = PositionInfo.Back
    var m_preset: String = ""
    var m_fileName: String = ""
    /**
     * SENSOR_ORIENTATION in degrees of the chosen camera; a value of 270 makes createMediaRecorder
     * and initRtmpCamera2 turn portrait angles by 180.
     */
    var m_cameraBaseOrientation: Int = 0
    /**
     * Layout mode for setViewInfo: 3, set by the "resize" option, fills the stage and crops; any
     * other value fits the whole image inside it.
     */
    var m_aspect: Int = 0
    /**
     * Camera ID chosen by setCameraInfo and opened by cameraStartUpSteps; changeOptionCameraDevice
     * compares it before and after to decide on a restart.
     */
    var m_startCameraID: String = ""
    /**
     * Next step of cameraStartUpSteps: 0 camera permission, 1 microphone permission, 2 open the
     * device; CameraRetry sets 2 to skip the permission checks.
     */
    private var m_startUpStep: Int = 0

    /**
     * Recorder built by createMediaRecorder; reSession adds its surface only while recording or
     * when building the Recodeing session, so a stopped and reset recorder stays out of later
     * sessions.
     */
    internal var m_mediaRecorder: MediaRecorder? = null
    /**
     * HandlerThread and its Handler for camera work; updateZoom passes the handler to
     * setRepeatingRequest. startBackGroundThread creates them once, stopBackGroundThread quits and
     * clears them.
     */
    private var m_backgroundThread: HandlerThread? = null
    internal var m_backgroundHandler: Handler? = null
    /**
     * Final recording path and name, plus the temporary file the recorder writes to;
     * checkDuplicatePhoto fills all three before a recording or a streamed recording starts.
     */
    var m_recordingFilePath: String = ""
    var m_recordingFileName: String = ""
    var m_recordingTempFilePath: String = ""
    private var m_videoEncoder: VideoEncoder? = null

    /**
     * Zoom state: m_maxZoom is the hardware maximum read by setCameraInfo, m_nowZoom the current
     * factor, and m_maxZoomUser an extra cap of 8 applied to pinch and scale input.
     */
    var m_maxZoom: Float = 1.0f
    var m_nowZoom: Float = 1.0f
    var m_maxZoomUser: Float = 8.0f

    /**
     * Callbacks kept per operation so late events reach the right caller: recording, option
     * change, streaming and initial start.
     */
    private var m_startRecordingCallbackInterface: ApiCallbackInterface? = null
    var m_changeOptionCallbackInterface: ApiCallbackInterface? = null
    private var m_RTMPCallbackInterface: ApiCallbackInterface? = null
    var m_initCallbackInterface: ApiCallbackInterface? = null

    /**
     * Set when the camera side of streaming is up; sendStartRTMPSuccess waits for it whenever the
     * camera is used.
     */
    internal var m_isCameraStartUp: Boolean = false
    /**
     * When true, frames are also shown through m_ImageView, and while streaming the TextureView is
     * hidden in favour of that view.
     */
    internal var m_isImageViewShow: Boolean = false
    /**
     * Becomes true on the first successful RTMP connection; retryRTMP counts plain reconnects
     * before that and uses the m_RTMPRetryTime window after it.
     */
    private var m_isRTMPStartUp: Boolean = false
    var m_isRecording: Boolean = false
    /**
     * Set when CameraRetry is asked to run while the activity is in the background;
     * ForegroundCallback then runs the retry.
     */
    var m_isRestartWait: Boolean = false
    /**
     * Toggled by the lifecycle callbacks registered in initView; CameraRetry only flags a retry
     * while it is true.
     */
    var m_isBackground: Boolean = false
    var m_isHide: Boolean = false
    /**
     * Whether step 2 of cameraStartUpSteps must open the device; when false, that step reports
     * success without reopening.
     */
    var m_isCameraReset: Boolean = false

    var m_cameraState: CameraState = CameraState.Idle

    /**
     * RTMP client created by initRtmpCamera2 and dropped in closeRTMPStreaming, so each stream
     * gets a new one.
     */
    private var m_rtmpCamera2: RtmpCamera2? = null
    /**
     * True only after sendStartRTMPSuccess has reported a started stream; suspendRTMPStreamingStep
     * sends its final status listener only while it is set.
     */
    var m_isRTMPStreaming = false
    /**
     * Streaming with a simultaneous recording, chosen when saveAppFolder or savePhoto is passed to
     * startRTMPStreaming.
     */
    var m_RTMPAndRecording = false

    /**
     * Stream defaults that startRTMPStreaming resets on each call: 1,000,000 bit/s, a 10-second
     * retry window and no end time.
     */
    private var m_RTMPBitrate: Int = 1000000
    private var m_RTMPRetryTime: Double = 10.0
    private var m_RTMPUrl: String = ""
    /**
     * Time of the first frame handed to the encoder; frame timecodes are measured from it, and
     * initRtmpCamera2 clears it for each new client.
     */
    var m_RTMPFirstSendTime: Date?  = null
    private var m_RTMPStreamingEndTimer: Timer? = null
    private var m_RTMPEndTime: Double = 0.0

    /**
     * Output frame size of the stream; mOnImageAvailableListener scales and crops camera frames to
     * exactly this size.
     */
    private var m_RTMPHeight: Int = 0
    private var m_RTMPWidth: Int = 0
    /**
     * Camera buffer size from the chosen preset, used for the texture buffer, the recorder video
     * size and the reported resolution.
     */
    var m_bufferSizeH: Int = 0
    var m_bufferSizeW: Int = 0
    var m_croppingType: Int = 0
    var m_x: Double = 0.0
    var m_y: Double = 0.0
    var m_w: Double = 0.0
    var m_h: Double = 0.0
    /**
     * Rotation applied to the TextureView, set by setViewInfo from m_orientation and returned with
     * the view by getTextureView.
     */
    var m_viewAngle: Double = 0.0
    /**
     * Offset of the view inside the stage computed in setViewInfo; negative in fill mode when the
     * view is larger than the stage.
     */
    var m_offsetX: Float = 0f
    var m_offsetY: Float = 0f

    /**
     * Rotation in degrees attached to each encoded frame, computed in initRtmpCamera2.
     */
    private var m_RTMPAngle: Int = 0
    /**
     * Next step of rtmpStreamingSteps, reset to 0 by startRTMPStreaming.
     */
    private var m_RTMPSteps: Int = 0
    /**
     * Start of the current reconnect window once the stream was up; null when no retry is under
     * way.
     */
    private var m_retryStartTime: Date? = null
    /**
     * m_RTMPRetryCount counts RTMP reconnects, while m_retryCount counts camera restarts in
     * CameraRetry, limited to 3.
     */
    internal var m_RTMPRetryCount: Int = 0
    var m_retryCount: Int = 0
    /**
     * Loading indicator: a WebView showing an SVG over a translucent mask, both created once by
     * setViewInfo and hidden once the camera runs.
     */
    var m_indicator: WebView? = null
    var m_indicatorMask: RelativeLayout? = null
    /**
     * Surface wrapping the TextureView's SurfaceTexture for the current session; reSession
     * releases it before making a new one.
     */
    var m_viewSurface: Surface? = null
    /**
     * Timecode options: sending puts milliseconds since the first frame into each Frame, showing
     * draws a clock onto the frame pixels.
     */
    var m_RTMPSendTimecode: Boolean = false
    var m_RTMPShowTimecode: Boolean = false
    /**
     * Where a finished recording goes: savePhoto into the MediaStore video collection,
     * saveAppFolder by renaming into the camera folder; startRecording requires at least one.
     */
    var m_savePhoto: Boolean = false
    var m_saveAppFolder: Boolean = false

    /**
     * Active sensor area of the chosen camera; getCropRegion centres its zoom window on it.
     */
    var m_activeArraySize: Rect = Rect(0, 0, 0, 0)
    /**
     * Created on the first timecode frame and set to UTC, so the drawn clock does not follow the
     * device time zone.
     */
    var timecodeCalendar: Calendar? = null
    fun setFileService(fileService: FileService?) {
        m_fileService = fileService
    }

    fun setParentView(parentView: ViewController.CustomRelativeLayout?) {
        m_parentView = parentView
    }

    /**
     * angle is the rotation used for recorder hints and stream frames; caseString is matched
     * against the lowercased orientation option.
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

    /**
     * StartUp and StartUpdate are waited on by cameraStartUpWait and canCameraExit; Retry and
     * Restart mark CameraRetry paths; only Run enables zoom and getTextureView.
     */
    enum class CameraState {
        Idle, StartUp, StartUpdate, Run, Retry, Error, Restart
    }

    /**
     * Codes sent as suspensionStateCode in the streaming status listener when a stream is cut
     * short.
     */
    enum class SuspensionStateCode(val code: String) {
        CameraRestart("vp_073_suspend001"),     //RTMP配信中にカメラ再起動した場合
        AppSleep("vp_073_suspend002"),          //RTMP配信中にアプリがスリープになった場合
        ConnectionError("vp_073_suspend003")    //RTMP配信中にサーバーとの接続が切れた場合
    }

    /**
     * Tells reSession which surfaces to add and sendError which callback receives a failure; None
     * rebuilds quietly with no callback.
     */
    enum class ReSessionType
    {
        Recodeing,
        RTMP,
        Update,
        Start,
        None,
    }

    /**
     * Chooses which error sink and next step a storage permission answer leads to; Any behaves
     * like RTMP.
     */
    enum class eCameraCallType
    {
        Recording,
        RTMP,
        Any
    }

    /**
     * Wait means a permission request is pending and onRequestPermissionResult will continue the
     * steps.
     */
    enum class eCheckPermission_Result {
        Error,
        Success,
        Wait
    }

    /**
     * Cancels both recording timers; recordingTimerStart calls it first so an earlier run never
     * leaves a second timer firing.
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
        recordingTimerStop()
        // A rate of 0, as set for recording during streaming, leaves the listener timer off.
        if (m_listenerFrameRate > 0) {
            m_recordingStartTime = Date()
            // Period in whole milliseconds: a rate of 30 gives 1000/30 = 33.3, truncated to 33, so
            // about 30.3 callbacks a second.
            val period = (1000 / m_listenerFrameRate).toLong()
            m_recordingCurrentTimer = Timer()
            m_recordingCurrentTimer?.schedule(recordingObservationTimerTask(), period, period)
        }
        if (m_endTime > 0) {
            m_recordingEndTimer = Timer()
            // One-shot delay in milliseconds, e.g. an endTime of 10.5 seconds schedules the task
            // 10500 ms later.
            m_recordingEndTimer?.schedule(recordingEndObservationTimerTask(), (m_endTime * 1000).toLong())
        }
    }

    /**
     * Alternate display used when m_isImageViewShow is set; showImageBitmap updates it from frames
     * on the main dispatcher.
     */
    private val m_ImageView: ImageView = ImageView(m_activity)
    var m_fileService: FileService? = null
    /**
     * Runs on the Timer's own thread; elapsed seconds are computed as a Float from
     * m_recordingStartTime, so 2500 ms after start reports "2.5".
     */
    internal inner class recordingObservationTimerTask : TimerTask() {
        override fun run() {
            val sub = Date().time - m_recordingStartTime.time
            val time = sub / 1000.0f
            m_startRecordingCallbackInterface?.onSuccess(VideoPlayer_Content.ErrorCode.Success,
                    "currentTimeListener",
                    SendInfo(RepeatCode.Repeat, SendBlock.Listener1),
                    Common_Utils.AddtionalCallback_String("currentTime", time.toString())
            )
        }
    }

    /**
     * Moves the end handling from the Timer thread onto the main dispatcher before calling
     * recordingEndObservation.
     */
    internal inner class recordingEndObservationTimerTask : TimerTask() {
        override fun run() {
            CoroutineScope(Dispatchers.Main).async {
                recordingEndObservation()
            }
        }
    }

    /**
     * onSurfaceTextureAvailable is what starts the camera, because reSession needs the
     * SurfaceTexture it wraps into the preview Surface.
     */
    private val surfaceTextureListener = object : TextureView.SurfaceTextureListener {
        override fun onSurfaceTextureAvailable(surface: SurfaceTexture, width: Int, height: Int) {
            cameraStartUpSteps()
        }

        override fun onSurfaceTextureSizeChanged(surface: SurfaceTexture, width: Int, height: Int) {
        }

        // Every destruction of the texture is reported as an init error through the initial
        // callback; returning false tells the view not to release the SurfaceTexture itself.
        override fun onSurfaceTextureDestroyed(surface: SurfaceTexture): Boolean {
            m_initCallbackInterface?.onError(VideoPlayer_Content.ErrorCode.Internal,
                    "TextureViewの生成に失敗しました")
            return false
        }

        override fun onSurfaceTextureUpdated(surface: SurfaceTexture) {
        }
    }
    /**
     * Passed to every recorder in createMediaRecorder; it takes no action on errors.
     */
    private val mediaRecorder_onErrorListener: MediaRecorder.OnErrorListener = object : MediaRecorder.OnErrorListener {
        override fun onError(mr: MediaRecorder?, what: Int, extra: Int) {
        }
    }
    /**
     * Passed to startRecord when streaming with recording; status changes are not acted on.
     */
    private val recordControllerListener: RecordController.Listener = object : RecordController.Listener {
        override fun onStatusChange(status: RecordController.Status?) {
        }
    }
    /// OnImageAvailableListener
    internal val mOnImageAvailableListener = ImageReader.OnImageAvailableListener { reader ->
        // 取得タイムスタンプ
        val imageAvailableDate = Date()

        // Per frame: converts YUV_420_888 to ARGB, optionally shows it, fits it to the stream
        // size, optionally stamps a clock, converts to NV21 and hands it to the encoder when
        // running. Any exception is only logged, and the image is closed in finally so the
        // reader's limited buffer queue keeps flowing.
        var acquiredImage: Image? = null
        try {
            val image = reader.acquireNextImage()
            acquiredImage = image

            // 元サイズ
            val srcWidth = image.width
            val srcHeight = image.height

            // YUV_420_888→ARGBデータに
            var argbData = Common_Utils.yuv420_to_ARGB(image)

            // The bitmap is built on the reader's thread and only the setImageBitmap call is moved
            // to the main dispatcher.
            if (m_isImageViewShow) {
                // ImageViewに表示する
                val imageBitmap = Bitmap.createBitmap(srcWidth, srcHeight, Bitmap.Config.ARGB_8888)
                imageBitmap!!.setPixels(argbData, 0, srcWidth, 0, 0, srcWidth, srcHeight)
                CoroutineScope(Dispatchers.Main).async {
                    // UIスレッドに変換
                    // メイン処理
                    showImageBitmap(imageBitmap)
                }

            }

            // 配信する
            var createBitmap: Bitmap
            // Three cases for reaching the stream size: an exact match copies, the same aspect
            // scales, and a different aspect scales to cover and crops the centre.
            if (srcWidth == m_RTMPWidth && srcHeight == m_RTMPHeight) {
                // サイズが同じ場合 マットの調整不要
                createBitmap = Bitmap.createBitmap(srcWidth, srcHeight, Bitmap.Config.ARGB_8888)
                createBitmap.setPixels(argbData, 0, srcWidth, 0, 0, srcWidth, srcHeight)
            } else {
                val srcRatio = srcWidth.toFloat() / srcHeight
                val destRatio = m_RTMPWidth.toFloat() / m_RTMPHeight
                // Ratios within 0.001 count as equal, e.g. 1280x720 (1.7778) into 960x540 (1.7778)
                // scales directly without cropping.
                if (srcRatio - 0.001f <= destRatio && destRatio <= srcRatio + 0.001f) {
                    // 縦横比が同じ場合 マットの調整不要
                    val bitmap = Bitmap.createBitmap(srcWidth, srcHeight, Bitmap.Config.ARGB_8888)
                    bitmap.setPixels(argbData, 0, srcWidth, 0, 0, srcWidth, srcHeight)
                    createBitmap = Bitmap.createScaledBitmap(
                        bitmap,
                        m_RTMPWidth,
                        m_RTMPHeight,
                        true
                    )
                } else {
                    // マットを調整する
                    val scaleValueW = (m_RTMPWidth.toFloat() / srcWidth.toFloat())
                    val scaleValueH = (m_RTMPHeight.toFloat() / srcHeight.toFloat())
                    var width = m_RTMPWidth
                    var height = m_RTMPHeight
                    if (scaleValueW >= scaleValueH) {
                        // 高さの倍数優先
                        width = m_RTMPWidth
                        height = (srcHeight * scaleValueW).toInt()
                    } else {
                        // 高さの幅優先
                        width = (srcWidth * scaleValueH).toInt()
                        height = m_RTMPHeight
                    }

                    // Xの真ん中.toPixels
                    val viewActualBoundsLeft = (m_RTMPWidth.toFloat() - width) / 2

                    // Yの真ん中.toPixels
                    val viewActualBoundsTop = (m_RTMPHeight.toFloat() - height) / 2

                    // 調整したImageBitmap
                    val adjustedBitmapTmp =
                        Bitmap.createBitmap(srcWidth, srcHeight, Bitmap.Config.ARGB_8888)
                    adjustedBitmapTmp.setPixels(argbData, 0, srcWidth, 0, 0, srcWidth, srcHeight)
                    val adjustedBitmap = Bitmap.createScaledBitmap(
                        adjustedBitmapTmp,
                        width,
                        height,
                        true
                    )

                    // クロップ処理
                    createBitmap = Bitmap.createBitmap(
                        adjustedBitmap,
                        -viewActualBoundsLeft.toInt(),
                        -viewActualBoundsTop.toInt(),
                        m_RTMPWidth,
                        m_RTMPHeight,
                        null,
                        true
                    )
                }
            }

            // The clock is UTC wall time of the frame's arrival, not time since the stream began.
            if (m_RTMPShowTimecode) {
                if (timecodeCalendar == null) {
                    timecodeCalendar = Calendar.getInstance()
                    timecodeCalendar?.timeZone = TimeZone.getTimeZone("UTC")
                }
                timecodeCalendar?.let { instance ->
                    instance.time = imageAvailableDate
                    // Milliseconds are snapped to a 30 fps frame: 517 ms gives frame 15 and back
                    // to 500 ms, 999 ms gives frame 29 and 966 ms, so the text reads like
                    // 12:34:56.500(15).
                    var msec: Int = instance.get(Calendar.MILLISECOND)
                    // 30フレーム化
                    var frame: Int = msec * 30 / 1000
                    // フレーム化→ミリ秒化
                    msec =  frame * 1000 / 30
                    var sec: Int = instance.get(Calendar.SECOND)
                    var min: Int = instance.get(Calendar.MINUTE)
                    var hour: Int = instance.get(Calendar.HOUR_OF_DAY)
                    val strTimecode = "%02d:%02d:%02d.%03d(%02d)".format(hour, min, sec, msec, frame)
                    // 画面左上に描画
                    val canvas = Canvas(createBitmap)
                    var textBound = Rect()
                    showTimecodeTextPaint.getTextBounds(strTimecode, 0, strTimecode.length, textBound)
                    // The box is the text bounds moved to the drawing origin (50,50) and padded by
                    // 2 pixels; getTextBounds measures from the baseline, so its top is negative
                    // and the box extends above 50.
                    canvas.drawRect((textBound.left + 50 - 2).toFloat(), (textBound.top + 50 - 2).toFloat(), (textBound.right + 50 + 2).toFloat(), (textBound.bottom + 50 + 2).toFloat(), showTimecodeBGPaint);
                    canvas.drawText(strTimecode, 50F, 50F, showTimecodeTextPaint);
                }
            }

            // NV21変換
            val NV21 = NV21Utils.getNV21(m_RTMPWidth, m_RTMPHeight, createBitmap)
            // Frames are dropped until the encoder is set and running; the first frame sent fixes
            // m_RTMPFirstSendTime.
            if(m_videoEncoder != null && m_videoEncoder!!.isRunning()) {
                if (m_RTMPFirstSendTime == null) {
                    m_RTMPFirstSendTime = Calendar.getInstance().also { calendar ->
                        calendar.time = imageAvailableDate
                    }.time
                }
                m_RTMPFirstSendTime?.let {
                    // Milliseconds since the first sent frame, e.g. 33 for the next frame at 30
                    // fps; it goes into the Frame only with m_RTMPSendTimecode, otherwise -1 is
                    // sent.
                    val imageAvailableSinceEPOCH = imageAvailableDate.time - it.time
                    m_rtmpCamera2?.setFrameDate(imageAvailableDate)
                    m_videoEncoder!!.inputYUVData(Frame(
                        NV21,
                        m_RTMPAngle,
                        false,
                        ImageFormat.NV21,
                        if(m_RTMPSendTimecode) imageAvailableSinceEPOCH else -1
                    )
                    )
                }
            }

        } catch (e: Exception) {
            Log.e("OnImageAvailable", "Exception : $e")
        } finally {
            acquiredImage?.close()
        }
    }

    /**
     * Paints for the timecode overlay: white 32 px text on a black box.
     */
    val showTimecodeBGPaint = Paint().apply {
        color = Color.BLACK
        isAntiAlias = true
    }
    val showTimecodeTextPaint = Paint().apply {
        color = Color.WHITE
        textSize = 32f
        isAntiAlias = true
    }

    /**
     * Runs when the stream end timer fires: stops streaming as a time-over, not a suspension, and
     * if a stream was actually stopped and the camera is used, rebuilds the session without the
     * ImageReader.
     */
    private suspend fun runRtmpStreamingEndObservation(){
        val result = suspendRTMPStreaming(false, true).await()
        if(result.isStop) {
            if (m_useCamera) {
                reSession(ReSessionType.None)
            }
        }
    }


    /**
     * Closes and forgets the device, releases the open lock, and suspends recording and streaming
     * with the AppSleep code. A camera that was running or restarting goes to Retry and
     * CameraRetry; one still starting up goes to Error.
     */
    private suspend fun handleCameraDisconnected(headerString:String,sendCallbackInterface: ApiCallbackInterface?) {
        Log.e(headerString,"error : カメラが切断されました")
        sendCallbackInterface?.onError(VideoPlayer_Content.ErrorCode.Internal,"カメラが切断されました")
        m_cameraDevice?.close()
        m_cameraDevice = null
        m_cameraOpenCloseLock.release()
        suspendAll(true, false, SuspensionStateCode.AppSleep.code).await()
        if(m_cameraState == CameraState.Run || m_cameraState == CameraState.Restart){
            m_cameraState = CameraState.Retry
            this@CameraPlayer.CameraRetry()
        }else{
            m_cameraState = CameraState.Error
        }
    }
    /**
     * Same sequence as handleCameraDisconnected, with a start-failure message to the callback.
     */
    private suspend fun handleCameraError(headerString:String,sendCallbackInterface: ApiCallbackInterface?) {
        Log.e(headerString,"error : カメラのエラーを検出しました")
        sendCallbackInterface?.onError(VideoPlayer_Content.ErrorCode.Internal,"カメラ起動に失敗しました")
        m_cameraDevice?.close()
        m_cameraDevice = null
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
        /**
         * These function objects let permission and error paths pick the continuation and error
         * sink by call type while sharing one function type.
         */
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
            // Orders by width plus height, largest first, by negating the sums: 1920x1080 (3000)
            // comes before 1280x720 (2000).
            return compareValues(-(o.width+o.height), -(o1.width+o1.height))
        }
    }
    class PermissionRtmpErrorFunc(private val receiver: CameraPlayer): (ErrorCode,String,Boolean,String) -> Unit {
        /**
         * Adapters matching the four-argument error type; the RTMP ones route to sendRTMPError,
         * the recording ones to sendStartRecodingError.
         */
        override fun invoke(code: ErrorCode, detail: String, isSuspension: Boolean, suspensionStateCode: String) {
            receiver.sendRTMPError(code,detail,isSuspension,suspensionStateCode)
        }
    }
    class PermissionStartRecordingErrorFunc(private val receiver: CameraPlayer): (ErrorCode,String,Boolean,String) -> Unit {
        override fun invoke(code: ErrorCode, detail: String, isSuspension: Boolean, suspensionStateCode: String) {
            receiver.sendStartRecodingError(code,detail,isSuspension,suspensionStateCode)
        }
    }
    class RequestPermissionRtmpErrorFunc(private val receiver: CameraPlayer): (ErrorCode,String,Boolean,String) -> Unit {
        override fun invoke(code: ErrorCode, detail: String, isSuspension: Boolean, suspensionStateCode: String) {
            receiver.sendRTMPError(code,detail,isSuspension,suspensionStateCode)
        }
    }
    class DuplicatePhotoRtmpErrorFunc(private val receiver: CameraPlayer): (ErrorCode,String,Boolean,String) -> Unit {
        override fun invoke(code: ErrorCode, detail: String, isSuspension: Boolean, suspensionStateCode: String) {
            return receiver.sendRTMPError(code,detail,isSuspension,suspensionStateCode)
        }
    }
    class DuplicatePhotoStartRecordingErrorFunc(private val receiver: CameraPlayer): (ErrorCode,String,Boolean,String) -> Unit {
        override fun invoke(code: ErrorCode, detail: String, isSuspension: Boolean, suspensionStateCode: String) {
            return receiver.sendStartRecodingError(code,detail,isSuspension,suspensionStateCode)
        }
    }
    class MediaRecorderErrorListener() : MediaRecorder.OnErrorListener {
        override fun onError(mr: MediaRecorder?, what: Int, extra: Int) {
            // Only logs the what and extra codes reported by the recorder.
            Log.d("onError","mediaRecorder_onErrorListener " + what + " " + extra)
        }
    }

    class BackgroundCallback(private val cameraPlayer: CameraPlayer): () -> Unit {
        override fun invoke() {
            cameraPlayer.m_isBackground = true
        }
    }
    class ForegroundCallback(private val cameraPlayer: CameraPlayer): () -> Unit {
        override fun invoke() {
            // Coming back to the foreground runs a camera retry that was deferred while in the
            // background.
            cameraPlayer.m_isBackground = false
            if(cameraPlayer.m_isRestartWait){
                cameraPlayer.CameraRetry()
            }
        }
    }

    /**
     * Returns a Deferred on the main dispatcher whose true only means setup succeeded; the camera
     * start result comes later through callbackInterface once the texture is available. Requires a
     * file service, resets options to defaults, applies the caller's, stops any recording or
     * streaming, starts the background thread, picks the camera and lays out the views.
     */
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
                // Defaults are restored before setOptions so options from an earlier initView or
                // option change do not carry over.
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

                setOptions(options)

                if (m_useCamera || m_useMicrophone) {
                    // Stops recording and streaming as a camera restart before starting over.
                    suspendAll(isSuspension = true, isTimeOver = false, suspensionStateCode = SuspensionStateCode.CameraRestart.code).await()
                } else {
                    Log.e(s_MethodName, "error : カメラ・マイクいずれも起動しません")
                    Log.d(s_MethodName, "end [false]")
                    return@async false
                }

                startBackGroundThread()

                // Starting at step 0 re-checks permissions, and m_isCameraReset true makes step 2
                // open the device.
                m_startUpStep = 0

                m_isCameraReset = true
                m_cameraState = CameraState.StartUp

                // A null service makes this cast throw, which the catch reports as false.
                m_cameraManager = m_activity.getSystemService(Context.CAMERA_SERVICE) as CameraManager

                // Fails when no camera matches m_position or the preset is not offered by the
                // chosen camera.
                if(!setCameraInfo()) {
                    m_cameraState = CameraState.Error
                    Log.d(s_MethodName, "end [false]")
                    return@async false
                }

                //Viewの設定
                if(!setViewInfo(false, true)) {
                    m_cameraState = CameraState.Error
                    Log.d(s_MethodName, "end [false]")
                    return@async false
                }

                //ライフサイクル系イベントの登録
                Lifecycle_Util.addActivityStartedHandler("camera_Lifecycle", ForegroundCallback(this@CameraPlayer))
                Lifecycle_Util.addActivityStoppedHandler("camera_Lifecycle", BackgroundCallback(this@CameraPlayer))

                // Stored last, after every failure path, so a failed setup leaves any previous
                // callback in place.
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

    /**
     * Reports the buffer size chosen by setCameraInfo as the resolution, e.g. width 1280 and
     * height 720.
     */
    fun sendInitCameraDeviceSuccess() {
        m_initCallbackInterface?.onSuccess(
                VideoPlayer_Content.ErrorCode.Success,
                "カメラ起動が完了しました",
                SendInfo(
                        repeat = RepeatCode.End,
                        SendBlock.Normal
                ),
                Common_Utils.AddtionalCallback_Object("resolution", mapOf("width" to m_bufferSizeW, "height" to m_bufferSizeH))
        )

    }

    fun sendInitCameraDeviceError(code: VideoPlayer_Content.ErrorCode, detail: String) {
        m_initCallbackInterface?.onError(code, detail)
    }

    /**
     * Unchecked casts: a value of the wrong type throws ClassCastException to the caller. An
     * aspect other than "resize" leaves m_aspect alone, and zoom must arrive as a Float.
     */
    fun setOptions(options: Map<String, Any>?) {
        options?.let { options ->
            options["aspect"]?.also {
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
                // Matched case-insensitively through lowercase, e.g. "Portrait" selects Portrait;
                // a string with no match keeps the previous value.
                OrientationInfo.values().firstOrNull { it.caseString == orientation }?.also { found -> m_orientation = found }
            }

            options["position"]?.also {
                val position = (it as String).lowercase()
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
                m_nowZoom = it as Float
            }

        }
    }

    /**
     * Picks the first camera whose facing matches m_position, stores its sensor orientation,
     * cropping type, maximum zoom and active array, and collects its SurfaceTexture sizes. An
     * empty preset is replaced by the size nearest 1280x720, preferring 16:9, and the preset must
     * then be one of those sizes. A true result sets m_bufferSizeW and m_bufferSizeH.
     */
    fun setCameraInfo(): Boolean {
        val logHeader = Common_Utils.createLogHeader(s_ClassName, "setCameraInfo")
        Log.d(logHeader, "start - [" + Thread.currentThread().name + "]")
        var ret = false
        try {
            var exit = false
            val cameraManager = m_cameraManager
            if (cameraManager != null) {
                var camID: String? = null
                val resultMaxSize: MutableList<Size> = ArrayList()
                m_maxZoom = 1.0f
                m_croppingType = 0
                m_activeArraySize = Rect(0, 0, 0, 0)
                for (searchID in cameraManager.cameraIdList) {
                    val cameraStatus = cameraManager.getCameraCharacteristics(searchID)
                    Log.d(logHeader, "camera name : $cameraStatus")
                    //カメラ向きを確認の上、適したカメラ情報を取得
                    var bMatchFacing = false
                    if (cameraStatus.get(CameraCharacteristics.LENS_FACING) == CameraCharacteristics.LENS_FACING_BACK) {
                        Log.d(logHeader, "Facing : BACK")
                        // camID == null keeps the first camera of the wanted facing, so later
                        // cameras facing the same way are only logged.
                        if (m_position == PositionInfo.Back && camID == null) {
                            bMatchFacing = true
                            camID = searchID
                            m_startCameraID = searchID
                        }
                    } else if (cameraStatus.get(CameraCharacteristics.LENS_FACING) == CameraCharacteristics.LENS_FACING_FRONT) {
                        Log.d(logHeader, "Facing : FRONT")
                        if (m_position == PositionInfo.Front && camID == null) {
                            bMatchFacing = true
                            camID = searchID
                            m_startCameraID = searchID
                        }
                    }

                    val orientation =
                        cameraStatus.get(CameraCharacteristics.SENSOR_ORIENTATION)
                    Log.d(logHeader, "SENSOR_ORIENTATION : $orientation")
                    // The size list is cleared only for the matching camera, so it ends up holding
                    // that camera's sizes alone.
                    if (bMatchFacing) {
                        m_cameraBaseOrientation = orientation ?: 0
                        resultMaxSize.clear()
                    }

                    val type =
                        cameraStatus.get(CameraCharacteristics.SCALER_CROPPING_TYPE)
                    if (type != null) {
                        if (bMatchFacing) {
                            m_croppingType = type
                        }
                        Log.d(logHeader, "SCALER_CROPPING_TYPE : $m_croppingType")
                    }

                    val max =
                        cameraStatus.get(CameraCharacteristics.SCALER_AVAILABLE_MAX_DIGITAL_ZOOM)
                    if (max != null) {
                        if (bMatchFacing) {
                            m_maxZoom = max
                        }
                        Log.d(logHeader, "SCALER_AVAILABLE_MAX_DIGITAL_ZOOM : $m_maxZoom")
                    }

                    val arraySize =
                        cameraStatus.get(CameraCharacteristics.SENSOR_INFO_ACTIVE_ARRAY_SIZE)
                    if (arraySize != null) {
                        if (bMatchFacing) {
                            m_activeArraySize = arraySize
                        }
                        Log.d(logHeader, "SENSOR_INFO_ACTIVE_ARRAY_SIZE : $m_activeArraySize")
                    }

                    val hardLevel =
                        cameraStatus.get(CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL)
                    if (hardLevel != null) {
                        when (hardLevel) {
                            CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL_FULL -> Log.d(
                                logHeader,
                                "INFO_SUPPORTED_HARDWARE_LEVEL : INFO_SUPPORTED_HARDWARE_LEVEL_FULL"
                            )

                            CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL_3 -> Log.d(
                                logHeader,
                                "INFO_SUPPORTED_HARDWARE_LEVEL : INFO_SUPPORTED_HARDWARE_LEVEL_3"
                            )

                            CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL_LIMITED -> Log.d(
                                logHeader,
                                "INFO_SUPPORTED_HARDWARE_LEVEL : INFO_SUPPORTED_HARDWARE_LEVEL_LIMITED"
                            )

                            CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL_LEGACY -> Log.d(
                                logHeader,
                                "INFO_SUPPORTED_HARDWARE_LEVEL : INFO_SUPPORTED_HARDWARE_LEVEL_LEGACY"
                            )

                            CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL_EXTERNAL -> Log.d(
                                logHeader,
                                "INFO_SUPPORTED_HARDWARE_LEVEL : INFO_SUPPORTED_HARDWARE_LEVEL_EXTERNAL"
                            )
                        }
                    }

                    val scaler =
                        cameraStatus.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP)
                    if (scaler != null) {
                        val jpegSizes =
                            scaler.getOutputSizes(ImageFormat.JPEG)
                        for (size in jpegSizes) {
                            Log.d(logHeader, "Map(JPEG) : " + size.width + " / " + size.height)
                        }
                        val yuvSizes =
                            scaler.getOutputSizes(ImageFormat.YUV_420_888)
                        for (size in yuvSizes) {
                            Log.d(
                                logHeader,
                                "Map(YUV_420_888) : " + size.width + " / " + size.height
                            )
                        }
                        val textureSizes =
                            scaler.getOutputSizes(SurfaceTexture::class.java)
                        for (size in textureSizes) {
                            Log.d(logHeader, "Map : " + size.width + " / " + size.height)
                            if (bMatchFacing) {
                                resultMaxSize.add(size)
                            }
                        }
                    }
                }
                // Sizes are sorted by area, largest first, before the nearest-size search and the
                // preset check.
                if (camID != null) {
                    //結果リストが2つ以上の場合、サイズ大きい順にsort
                    if (resultMaxSize.size > 1) resultMaxSize.sortWith(
                        compareByDescending<Size> { it.width * it.height }
                    )

                    //プリセットが空の場合、適切なプリセットを選択
                    if (m_preset == null || m_preset!!.isEmpty()) {
                        // Keeps the size whose area is closest to 1280x720 = 921600, but once a
                        // 16:9 size is seen only 16:9 sizes can win. Example 1920x1440, 1920x1080,
                        // 1280x720, 640x480: 1920x1440 is taken first as non-16:9, 1920x1080
                        // replaces it as the first 16:9, then 1280x720 (offset 0) replaces that.
                        var idx = 0
                        // With no sizes the loop is skipped, idx stays 0 and the indexing below
                        // throws; the catch turns that into false.
                        if (0 <= resultMaxSize.size - 1) {
                            var bMatchAspect = false
                            var prevSizeOffset = Int.MAX_VALUE
                            var i = 0
                            while (true) {
                                val nowSizeOffset =
                                    abs(resultMaxSize[i].width * resultMaxSize[i].height - 1280 * 720)
                                val nowAspect =
                                    resultMaxSize[i].width.toFloat() / resultMaxSize[i].height.toFloat()
                                // 16:9 is 1.7778; a tolerance of 0.001 accepts 1280x720 and
                                // 1920x1080 but not 1440x1080 (1.3333).
                                if (nowAspect in (16.0f / 9.0f - 0.001f)..(16.0f / 9.0f + 0.001f)) {
                                    if (!bMatchAspect || prevSizeOffset > nowSizeOffset) {
                                        bMatchAspect = true
                                        prevSizeOffset = nowSizeOffset
                                        idx = i
                                    }
                                } else if (!bMatchAspect && prevSizeOffset > nowSizeOffset) {
                                    prevSizeOffset = nowSizeOffset
                                    idx = i
                                }
                                if (i == resultMaxSize.size - 1) break
                                i++
                            }
                        }
                        m_preset =
                            resultMaxSize[idx].width.toString() + "x" + resultMaxSize[idx].height
                    }

                    //入力プリセットが妥当か確認
                    val sp: List<String> =
                        m_preset!!.split('x')
                    // The preset must split on lowercase 'x' into exactly two parts and be listed
                    // for the camera: "1280x720" passes if offered, "1280X720" has one part and
                    // fails, and a non-number throws NumberFormatException, caught as false.
                    var wParam = 0
                    var hParam = 0
                    var bFindSizeFlag = false
                    if (sp.size == 2) {
                        wParam = sp[0].toInt()
                        hParam = sp[1].toInt()
                        for (psize in resultMaxSize) {
                            if (wParam == psize.width && hParam == psize.height) {
                                bFindSizeFlag = true
                                break
                            }
                        }
                    }
                    if (bFindSizeFlag) {
                        m_bufferSizeW = wParam
                        m_bufferSizeH = hParam
                        ret = true
                    } else {
                        Log.e(logHeader, "error : 適合するサイズがありません")
                    }
                } else {
                    Log.e(logHeader, "error : 対象のカメラIDが見つかりませんでした")
                }
            } else {
                exit = true
            }

            if (exit) {
                Log.e(logHeader, "error : カメラ情報取得に失敗しました")
            }
        } catch (e: Exception) {
            Log.e(logHeader, "Exception : $e")
        } finally {
            Log.d(logHeader, "end [$ret]")
        }
        return ret
    }

    /**
     * Centres a window of the active array shrunk by the zoom factor, after clamping m_nowZoom
     * itself to 1..m_maxZoom. Example: an active array of 4000x3000 at zoom 2 gives a 2000x1500
     * window, Rect(1000, 750, 3000, 2250). Returns null when the camera has no digital zoom, so no
     * crop is set.
     */
    fun getCropRegion(): Rect? {
        if (m_maxZoom > 1.0f) {
            //最大で「最大ズーム率」倍までズームイン
            if (m_nowZoom < 1.0f) m_nowZoom = 1.0f
            if (m_nowZoom > m_maxZoom) m_nowZoom = m_maxZoom
            val cropW: Float =
                m_activeArraySize.width() / m_nowZoom
            val cropH: Float =
                m_activeArraySize.height() / m_nowZoom
            val ret =
                Rect(
                    (m_activeArraySize.centerX() - cropW / 2).toInt(),
                    (m_activeArraySize.centerY() - cropH / 2).toInt(),
                    (m_activeArraySize.centerX() + cropW / 2).toInt(),
                    (m_activeArraySize.centerY() + cropH / 2).toInt()
                )

            Log.d(
                "getCropRegion", "left[" + ret.left + "] right[" + ret.right + "] top["
                        + ret.top + "] bottom[" + ret.bottom + "]"
            )
            return ret
        }
        return null
    }

    /**
     * Needs both the request builder and a session; before reSession has built them the new
     * m_nowZoom is only stored, and reSession reads it through getCropRegion when it next builds a
     * session. Without digital zoom nothing changes.
     */
    @Throws(CameraAccessException::class)
    fun updateZoom() {

        // プレビューのイベント登録する
        if (m_previewRequestBuilder != null) {
            val reg = getCropRegion()
            if (reg != null) {
                // プレビューの設定を更新する
                m_previewRequestBuilder!!.set(CaptureRequest.SCALER_CROP_REGION, reg)
                if (m_cameraCaptureSession != null) {
                    // プレビューの繰り返し処理を登録する
                    m_cameraCaptureSession!!.setRepeatingRequest(
                        m_previewRequestBuilder!!.build(),
                        object : CameraCaptureSession.CaptureCallback() {},
                        m_backgroundHandler
                    )
                }
            }
        }
    }

    /**
     * Relative zoom from a pinch, ignored unless the camera is in Run. The factor multiplies the
     * current zoom and is clamped to 1 and to both maxima: from 2, a scale of 1.5 gives 3; from 3,
     * a scale of 5 gives 15, cut to a hardware maximum of 10 and then to the cap of 8. The request
     * is resent only when the value changed.
     */
    fun pinchToCamera(scale: Float) {
        val logHeader = Common_Utils.createLogHeader(s_ClassName, "pinchToCamera")
        Log.d(logHeader, "start - [" + Thread.currentThread().name + "]")

        var bRtn = false

        try {
            do {
                if (m_cameraState !=
                    CameraState.Run
                ) {
                    break
                }

                var nowZoom = m_nowZoom
                nowZoom *= scale
                if (nowZoom < 1.0f) {
                    nowZoom = 1.0f
                }
                if (nowZoom > m_maxZoom) {
                    nowZoom = m_maxZoom
                }
                if (nowZoom > m_maxZoomUser) {
                    nowZoom = m_maxZoomUser
                }
                if (m_nowZoom != nowZoom) {
                    m_nowZoom = nowZoom
                    updateZoom()
                }

                bRtn = true
            } while (false)
        } catch (e: Exception) {
            Log.e(logHeader, "Exception : $e")
        } finally {
            Log.d(logHeader, "end [$bRtn]")
        }
    }
    
    /**
     * Absolute zoom: the given factor replaces the current one, with the same Run check and clamps
     * as pinchToCamera, so 0.5 becomes 1.
     */
    fun scaleSetCamera(
        scale: Float
    ) {
        val logHeader = Common_Utils.createLogHeader(s_ClassName, "scaleSetCamera")
        Log.d(logHeader, "start - [" + Thread.currentThread().name + "]")

        var bRtn = false

        try {
            do {
                if (m_cameraState !=
                    CameraState.Run
                ) {
                    break
                }

                var nowZoom = scale
                if (nowZoom < 1.0f) {
                    nowZoom = 1.0f
                }
                if (nowZoom > m_maxZoom) {
                    nowZoom = m_maxZoom
                }
                if (nowZoom > m_maxZoomUser) {
                    nowZoom = m_maxZoomUser
                }
                if (m_nowZoom != nowZoom) {
                    m_nowZoom = nowZoom
                    updateZoom()
                }

                bRtn = true
            } while (false)
        } catch (e: Exception) {
            Log.e(logHeader, "Exception : $e")
        } finally {
            Log.d(logHeader, "end [$bRtn]")
        }
    }

    /**
     * Sizes and places the TextureView, and the ImageView when shown, inside the parent stage,
     * rotates it to the orientation, and with update false adds the views. Returns false without a
     * parent view. isShowIndicator shows the loading mask and indicator, creating them on first
     * use.
     */
    fun setViewInfo(update: Boolean, isShowIndicator: Boolean): Boolean {
        val funcName = "setViewInfo"
        val TAG = Common_Utils.createLogHeader(s_ClassName, funcName)
        Log.d(TAG, "start - [${Thread.currentThread().name}]")
        var ret = false

        try {
            var bufferW = m_bufferSizeW
            var bufferH = m_bufferSizeH
            // Camera buffers are landscape, so portrait orientations swap width and height for
            // layout; the angle is the view's rotation: portrait 0, upside down 180, landscape
            // right 270, landscape left 90.
            when(m_orientation) {
                OrientationInfo.Portrait -> {
                    bufferW = m_bufferSizeH
                    bufferH = m_bufferSizeW
                    m_viewAngle = 0.0
                }
                OrientationInfo.PortraitUpsideDown -> {
                    bufferW = m_bufferSizeH
                    bufferH = m_bufferSizeW
                    m_viewAngle = 180.0
                }
                OrientationInfo.LandscapeRight -> {
                    m_viewAngle = 270.0
                }
                OrientationInfo.LandscapeLeft -> {
                    m_viewAngle = 90.0
                }
            }
            ret = false
            m_parentView?.run {
                val stageSize = getStageSize()
                var w = stageSize.first
                var h = stageSize.second
                when(m_aspect) {
                    // Fill mode scales by the larger factor so the view covers the stage and the
                    // excess falls outside. Example: a 1000x1000 stage with a portrait 720x1280
                    // buffer gives scaleW 1.389 and scaleH 0.781, so the view becomes 1000x1777.
                    3 -> {
                        val scaleW = w.toFloat()/bufferW.toFloat()
                        val scaleH = h.toFloat()/bufferH.toFloat()
                        if (scaleW >= scaleH) {
                            h = (scaleW * bufferH.toFloat()).toInt()
                        } else {
                            w = (scaleH * bufferW.toFloat()).toInt()
                        }
                        // A landscape view is rotated by 90 or 270 degrees, so its unrotated size
                        // must be the swap of the area it covers on screen.
                        if (m_orientation == OrientationInfo.LandscapeRight
                            || m_orientation == OrientationInfo.LandscapeLeft) {
                            val tmp = h
                            h = w
                            w = tmp
                        }
                        // Centre offsets; in the example the top offset is (1000-1777)/2 = -388,
                        // moving the view up so its middle shows.
                        m_offsetX = (stageSize.first.toFloat()-w.toFloat()) / 2.0f
                        m_offsetY = (stageSize.second.toFloat()-h.toFloat()) / 2.0f
                        val layoutParams = RelativeLayout.LayoutParams(w, h)
                        val margin = getStageMargin()
                        // All four margins get the offset, added to the stage's own margins.
                        layoutParams.setMargins(
                            (margin.left+m_offsetX).toInt(),
                            (margin.top+m_offsetY).toInt(),
                            (margin.right+m_offsetX).toInt(),
                            (margin.bottom+m_offsetY).toInt())
                        m_textureView.layoutParams = layoutParams
                        // The view is scaled about its centre by getViewScale after layout; the
                        // same layout and scale are copied to the ImageView when it is shown.
                        val scale = getViewScale()
                        m_textureView.scaleX = scale.toFloat()
                        m_textureView.scaleY = scale.toFloat()
                        m_textureView.rotation = m_viewAngle.toFloat()

                        if (m_isImageViewShow) {
                            m_ImageView.layoutParams = layoutParams
                            m_ImageView.scaleX = scale.toFloat()
                            m_ImageView.scaleY = scale.toFloat()
                            m_ImageView.visibility = View.INVISIBLE
                        }
                    }
                    else -> {
                        // Fit mode starts from the stage size, fits the buffer inside it keeping
                        // its aspect ratio, then halves the leftover for centring. Example: a
                        // 1000x1000 stage and a 720x1280 portrait buffer give ratio 1.778; 1000
                        // wide would need 1777 high, so the height is cut to 1000 and the width to
                        // 562, leaving offsets of 219 and 0.
                        m_offsetX = w.toFloat()
                        m_offsetY = h.toFloat()
                        val ratio = bufferH.toDouble() / bufferW.toDouble()
                        var newW = w
                        var newH = (w.toDouble() * ratio).toInt()
                        if (h <= newH) {
                            newH = h
                            newW = (h.toDouble() / ratio).toInt()
                        }
                        if (m_orientation == OrientationInfo.LandscapeRight
                            || m_orientation == OrientationInfo.LandscapeLeft) {
                            val temp = newH
                            newH = newW
                            newW = temp
                        }
                        m_offsetX -= newW.toFloat()
                        m_offsetY -= newH.toFloat()
                        m_offsetX /= 2.0f
                        m_offsetY /= 2.0f
                        val layoutParams = RelativeLayout.LayoutParams(newW, newH)
                        val margin = getStageMargin()
                        layoutParams.setMargins(
                            (margin.left + m_offsetX).toInt(),
                            (margin.top + m_offsetY).toInt(),
                            (margin.right + m_offsetX).toInt(),
                            (margin.bottom + m_offsetY).toInt())
                        m_textureView.layoutParams = layoutParams
                        val scale = getViewScale()
                        m_textureView.scaleX = scale.toFloat()
                        m_textureView.scaleY = scale.toFloat()
                        // Both branches apply the rotation angle to the texture view.
                        m_textureView.rotation = m_viewAngle.toFloat()

                        if (m_isImageViewShow) {
                            m_ImageView.layoutParams = layoutParams
                            m_ImageView.scaleX = scale.toFloat()
                            m_ImageView.scaleY = scale.toFloat()
                            m_ImageView.visibility = View.INVISIBLE
                        }
                    }
                }

                // On an update the views are already children of the parent; only the first call
                // adds them and installs the listener that starts the camera.
                if (!update) {
                    m_textureView.visibility = View.VISIBLE
                    m_textureView.surfaceTextureListener = surfaceTextureListener
                    addView(m_textureView)
                    if (m_isImageViewShow) {
                        addView(m_ImageView)
                    }
                }

                if (isShowIndicator) {
                    // The mask and indicator are built once and afterwards only made visible
                    // again; cameraStartUpSteps and changeOptionCameraDevice hide them once the
                    // camera runs.
                    if (m_indicatorMask != null) {
                        m_indicatorMask!!.visibility = View.VISIBLE
                    } else {
                        m_indicatorMask = RelativeLayout(m_activity).apply {
                            layoutParams = RelativeLayout.LayoutParams(
                                RelativeLayout.LayoutParams.MATCH_PARENT,
                                RelativeLayout.LayoutParams.MATCH_PARENT)
                            setBackgroundColor(Color.argb(128, 0, 0, 0))
                            z = VideoPlayer_Content.Layers.LoadingIndicatorMask.z
                        }
                        addView(m_indicatorMask)
                    }

                    if (m_indicator != null) {
                        m_indicator!!.visibility = View.VISIBLE
                    } else {
                        // The indicator is a WebView rendering the SVG text of the raw resource
                        // videoplayer_puff over a transparent background, sized from the layer
                        // constants times the stage scale and centred in the parent.
                        m_indicator = WebView(m_activity).apply {
                            webViewClient = WebViewClient()
                            // rawリソース videoplayer_puff の中身を読み出す
                            val application = m_activity.application
                            val packageName: String = application.packageName
                            val resources = application.resources
                            val inputStream: InputStream = resources.openRawResource(
                                resources.getIdentifier("videoplayer_puff", "raw", packageName)
                            ) // ファイル名をセット
                            val svgData = InputStreamReader(inputStream, "UTF-8").readText()
                            setBackgroundColor(Color.alpha(0))
                            loadData(svgData, "image/svg+xml", "UTF-8")

                            val scaleTmp = getStageScale()

                            layoutParams = RelativeLayout.LayoutParams(
                                (VideoPlayer_Content.Layers.LoadingIndicator.w*scaleTmp).toInt(),
                                (VideoPlayer_Content.Layers.LoadingIndicator.h*scaleTmp).toInt()
                            )

                            (layoutParams as RelativeLayout.LayoutParams).addRule(RelativeLayout.CENTER_IN_PARENT)
                            // setInitialScale takes a percentage, so a stage scale of 1.5 gives
                            // 150.
                            setInitialScale((scaleTmp*100).toInt())
                            z = VideoPlayer_Content.Layers.LoadingIndicator.z
                        }
                        addView(m_indicator)
                    }
                }

                ret = true
            }
            // ret is still false here only when there was no parent view.
            if (!ret) {
                Log.e(TAG, "error : ビュー設定に失敗しました")
            }
        } catch(e: Exception) {
            Log.e(TAG, "Exception : $e")
            ret = false
        } finally {
            Log.d(TAG, "end [$ret]")
        }
        return ret
    }

    // カメラ起動
    fun cameraStartUpSteps() : Boolean
    {
        // Resumable start sequence, entered from the texture callback, from
        // onRequestPermissionResult after each permission answer, and from CameraRetry at step 2.
        // Returns true only when it stops to wait for a permission answer; the outcome arrives
        // through a callback, the option-change one during StartUpdate and the init one otherwise.
        var     bRet                    = false
        val     strLogHeader            = Common_Utils.createLogHeader(s_ClassName, "cameraStartUpSteps")
        Log.d( strLogHeader, "start - [${Thread.currentThread().name}]" )

        val cbiLocal = if (m_cameraState == CameraState.StartUpdate) { m_changeOptionCallbackInterface }
                       else                                          { m_initCallbackInterface  }
        val reSessionType = if (m_cameraState == CameraState.StartUpdate) { ReSessionType.Update }
                            else                                          { ReSessionType.Start  }
        try {
            if ( m_startUpStep == 0 )
            {
                // The step advances before its check, so the permission answer that re-enters
                // continues with the next step instead of asking again.
                m_startUpStep++

                if ( m_isHide ) {
                    m_textureView.visibility = View.INVISIBLE
                }

                // カメラ権限設定
                if ( m_useCamera && ActivityCompat.checkSelfPermission( m_context, Manifest.permission.CAMERA ) != PackageManager.PERMISSION_GRANTED ) {
                    // Once the request is registered the method returns true and the rest waits
                    // for onRequestPermissionResult; a failed registration ends the start in
                    // Error.
                    if ( Common_Utils.requestPermission( VideoPlayer_Content.REQUESTCODE_CAMERA_PERMISSION, listOf(
                            Manifest.permission.CAMERA) ) { requestCode, permissions -> onRequestPermissionResult( requestCode, permissions ) } == false ) {
                        Log.e( strLogHeader, "error : コールバック登録に失敗しました" )
                        cbiLocal?.onError( VideoPlayer_Content.ErrorCode.Internal, "コールバック登録に失敗しました")
                        m_cameraState = CameraState.Error
                        return bRet
                    }

                    bRet = true
                    return bRet
                }
            }
            if ( m_startUpStep == 1 )
            {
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

                    m_retryCount = 0
                    m_cameraState = CameraState.Run
                }
                else
                {
                    m_cameraManager?.run {
                        // Waits up to 2.5 seconds for an earlier open or close to finish; on
                        // timeout only an error callback is sent and the state is left as it was.
                        if (!m_cameraOpenCloseLock.tryAcquire( 2500, TimeUnit.MILLISECONDS )) {
                            Log.e( strLogHeader, "error : カメラ起動でタイムアウト" )
                            cbiLocal?.onError( VideoPlayer_Content.ErrorCode.Internal, "カメラ起動でタイムアウト")
                        } else {
                            val player = this@CameraPlayer
                            try {
                            // A null handler delivers the state callbacks on the looper of the
                            // calling thread.
                            openCamera(m_startCameraID, object : CameraDevice.StateCallback() {

                                // The permit is returned as soon as the device exists, then
                                // reSession builds the Start or Update session around it.
                                override fun onOpened( camera: CameraDevice ) {
                                    m_cameraDevice = camera
                                    m_cameraOpenCloseLock.release()

                                    player.reSession( reSessionType )
                                }

                                override fun onDisconnected( camera: CameraDevice ) {
                                    // Disconnect and error handling run as coroutines on the main
                                    // dispatcher because they await suspendAll.
                                    CoroutineScope(Dispatchers.Main).async {
                                        player.handleCameraDisconnected( strLogHeader, cbiLocal )
                                    }
                                }

                                override fun onError( camera: CameraDevice, error: Int ) {
                                    CoroutineScope(Dispatchers.Main).async {
                                        player.handleCameraError( strLogHeader, cbiLocal )
                                    }
                                }
                            }, null)
                            } catch (eOpen: Exception) {
                                // If openCamera itself throws, no state callback will return the
                                // permit, so it is released here before the outer catch reports
                                // the error.
                                m_cameraOpenCloseLock.release()
                                throw eOpen
                            }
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
        // Reopens the camera after a disconnect or error, at most three times until a start
        // reaches Run and resets m_retryCount. While in the background the retry is only flagged
        // for ForegroundCallback. Each attempt fetches a fresh CameraManager and enters
        // cameraStartUpSteps at step 2, skipping permission checks, with state Restart so the init
        // callback gets the outcome.
        val strLogHeader: String = Common_Utils.createLogHeader(s_ClassName, "CameraRestart")
        Log.d(strLogHeader, "start - [${Thread.currentThread().name}]")
        try {
            if (m_isBackground) {
                m_isRestartWait = true
                return
            }

            m_isRestartWait = false
            if (m_retryCount < 3) {
                Log.d(strLogHeader, "retry start [$m_retryCount]")
                m_retryCount++
                m_cameraManager = null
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
        // Continues whichever step sequence asked for the permission. An absent or empty result
        // array counts as a denial, as does a first entry other than PERMISSION_GRANTED.
        if ( requestCode == VideoPlayer_Content.REQUESTCODE_CAMERA_PERMISSION)
        {
            val cbi = if (m_cameraState == CameraState.StartUpdate) { m_changeOptionCallbackInterface }
                      else                                          { m_initCallbackInterface }

            if ( grantResults == null || grantResults.isEmpty() || grantResults[0] != PackageManager.PERMISSION_GRANTED ) {
                cbi?.onError(VideoPlayer_Content.ErrorCode.PermissionError, "カメラ利用許可がありません")
                m_cameraState = CameraState.Error
                return
            }

            // The step counter already points past the camera check, so this moves on to the
            // microphone check.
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
            // callType picks the sink and continuation: Recording resumes recordingSteps and
            // reports to the recording callback, anything else resumes rtmpStreamingSteps and
            // reports to the streaming callback.
            val sendErrorFunc = if (callType == eCameraCallType.Recording) {::sendStartRecodingError } else {RequestPermissionRtmpErrorFunc(this)}
            val nextStepFunc  = if (callType == eCameraCallType.Recording) {RecordingStepsFunc(this)  } else {RtmpStreamingStepsFunc(this)}

            if ( grantResults == null || grantResults.isEmpty() || grantResults[0] != PackageManager.PERMISSION_GRANTED ) {
                sendErrorFunc( VideoPlayer_Content.ErrorCode.PermissionError, "ストレージ操作許可がありません", false, ""  )
                return
            }
            nextStepFunc()?: run {
                sendErrorFunc( VideoPlayer_Content.ErrorCode.PermissionError, "ストレージ操作許可がありません", false, ""  )
                return
            }
        }
    }

    //! 背景スレッド起動
    private fun startBackGroundThread() {
        // Creates the thread and its handler only once; later calls keep the running thread.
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

        // quitSafely lets already queued messages run before the looper stops, and join waits for
        // the thread to end before the references are cleared.
        m_backgroundThread!!.quitSafely()
        try {
            m_backgroundThread!!.join()
            m_backgroundThread = null
            m_backgroundHandler = null
        } catch ( eE : InterruptedException ) {
            Log.e( strLogHeader, "Exception : $eE" )
        }
    }

    /**
     * Shuts the player down on the main dispatcher: stops recording and streaming as a camera
     * restart, waits for the open lock, unregisters the lifecycle handlers, closes the session
     * before the device, removes views, stops the background thread and returns to Idle. Gives
     * true on success and false after any exception.
     */
    fun close(): Deferred<Boolean> {

        return CoroutineScope(Dispatchers.Main).async {
            val _LOG_HEAD_STR = Common_Utils.createLogHeader(s_ClassName, "exitPlayer(CAMERA)")
            Log.d(_LOG_HEAD_STR, "start - [" + Thread.currentThread().name + "]")
            try {
                suspendAll(true, false, SuspensionStateCode.CameraRestart.code).await()


                // The blocking acquire runs on the IO dispatcher so the main thread is not held
                // while an open in progress hands back the permit.
                withContext(Dispatchers.IO) { m_cameraOpenCloseLock.acquire() }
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

                stopBackGroundThread()

                m_indicator = null
                m_indicatorMask = null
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

    /**
     * Replaces the capture session with one whose targets match the mode. The ImageReader joins
     * while streaming or for RTMP; the TextureView surface joins unless the ImageView stands in
     * for it while streaming; the recorder surface joins while recording or for Recodeing. Returns
     * false with no callback when no device is open; other failures go to sendError and set Error.
     */
    fun reSession(type: ReSessionType): Boolean {
        val _LOG_HEAD_STR: String = Common_Utils.createLogHeader(s_ClassName, "reSession")
        Log.d(_LOG_HEAD_STR, "start - [" + Thread.currentThread().name + "] type [" + type.name + "]")
        var isSuccess = false
        try {
            // カメラセッションを閉じ、キャプチャリクエストの準備をします。
            closeSession()
            val camera = m_cameraDevice ?: return false

            val surfaces = ArrayList<Surface>().apply {
                val surfaceTexture = m_textureView.surfaceTexture
                // The preset size becomes the texture buffer size; a SurfaceTexture that is not
                // yet available makes this a no-op.
                surfaceTexture?.setDefaultBufferSize(m_bufferSizeW, m_bufferSizeH)
                // The previous wrapper is released because a new Surface is created for each
                // session.
                m_viewSurface?.release()
                m_viewSurface = null

                if (m_isRTMPStreaming || type == ReSessionType.RTMP) {
                    m_ImageReader?.apply {
                        add(surface)
                    }
                }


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

                // An active recorder is paused while its surface moves to the new session.
                m_mediaRecorder?.also {
                    if (m_isRecording) {
                        it.pause()
                    }
                    if (m_isRecording || type == ReSessionType.Recodeing) {
                        add(it.surface)
                    }
                }
            }

            // TEMPLATE_RECORD serves preview, recording and streaming alike.
            m_previewRequestBuilder = camera.createCaptureRequest(CameraDevice.TEMPLATE_RECORD)
            val previewRequestBuilder = m_previewRequestBuilder!!
            surfaces.forEach {
                previewRequestBuilder.addTarget(it)
            }

            // The crop region is computed once here and handed to ReSessionCallback inside a
            // mutable holder.
            val lMaxDigitalZoom = Ref.ObjectRef<Rect?>()
            lMaxDigitalZoom.element = getCropRegion()

            val callback = ReSessionCallback(this, _LOG_HEAD_STR, type, camera, previewRequestBuilder, lMaxDigitalZoom)

            // Each surface becomes an OutputConfiguration, and the session callback runs on the
            // activity's main executor.
            val sessionConfig = SessionConfiguration(
                    SessionConfiguration.SESSION_REGULAR,
                    surfaces.map { OutputConfiguration(it) },
                    m_activity.mainExecutor,
                    callback
            )

            camera.createCaptureSession(sessionConfig)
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
     * Maps a session type to the callback that owns it; None has no caller to tell.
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

    /**
     * Applies new options to a running camera, restoring the old ones and reporting an error when
     * camera and microphone would both be off. The camera is reopened only when its ID, either use
     * flag, the preset, the orientation or the aspect changed; isHide and zoom alone are applied
     * in place. Its log header is labelled startRecording.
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
                // A new preset that the chosen camera does not offer also lands here, leaving
                // state Error.
                callbackInterface.onError(ErrorCode.Internal, "カメラ情報の取得に失敗")
                m_cameraState = CameraState.Error
                result = false
                return@async result
            }

            // 再起動の要否を判定
            m_isCameraReset = false
            // Example: changing only zoom from 1 to 2 skips the restart and calls updateZoom;
            // switching position from back to front changes m_startCameraID and forces a reopen.
            if (!((orgStartCameraID == m_startCameraID) &&
                    (orgUseCamera == m_useCamera) &&
                    (orgUseMicrophone == m_useMicrophone) &&
                    (orgPreset == m_preset) &&
                    (orgOrientation == m_orientation) &&
                    (orgAspect == m_aspect))) {
                // カメラの再起動
                m_isCameraReset = true
            }

            // A restart stops recording and streaming, closes the device under the open lock,
            // updates the layout and re-runs start-up from step 0.
            if (m_isCameraReset) {
                // カメラリセットに伴う諸所リソース停止
                suspendAll(true, false, SuspensionStateCode.CameraRestart.code).await()
                if (m_isCameraReset) {
                    // カメラを閉じる
                    withContext(Dispatchers.IO) { m_cameraOpenCloseLock.acquire() }
                    closeSession()
                    closeCameraDevice()
                    m_cameraOpenCloseLock.release()

                    // カメラの起動をオフにした場合はビューを隠す
                    if (orgUseCamera != m_useCamera && !m_useCamera) {
                        m_textureView.visibility = View.INVISIBLE
                    } else if (m_useCamera && !m_isHide) {
                        m_textureView.visibility = View.VISIBLE
                    }
                }

                // ビューのセットアップ
                if (m_isCameraReset || orgIsHide != m_isHide || orgOrientation != m_orientation ||
                        orgPreset != m_preset || orgAspect != m_aspect) {
                    if (!setViewInfo(true, true)) {
                        callbackInterface.onError(ErrorCode.Internal, "ビューの更新に失敗")
                        m_cameraState = CameraState.Error
                        result = false
                        return@async result
                    }
                }

                // Stored before starting so cameraStartUpSteps, running in StartUpdate, sends its
                // outcome to this callback.
                m_changeOptionCallbackInterface = callbackInterface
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

            // Without a restart the camera keeps running, so success is reported at once with the
            // buffer size.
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
    /**
     * Starts recording on the Default dispatcher, refused while already recording or streaming.
     * Options reset to defaults (no file name, no end time, 30 listener callbacks a second, no
     * targets) before the caller's are cast in, and savePhoto or saveAppFolder must be set. The
     * Deferred yields false in every branch; the outcome reaches callbackInterface.
     */
    suspend fun startRecording(callbackInterface: ApiCallbackInterface, options: Map<String, Any>): Deferred<Boolean> {
        val funcName = "startRecording"
        return CoroutineScope(Dispatchers.Default).async {
            val logHeader = Common_Utils.createLogHeader(s_ClassName, funcName)
            Log.d(logHeader, "start - [${Thread.currentThread().name}]")
            try {
                if(m_isRecording) {
                    callbackInterface.onError(ErrorCode.Internal, "録画中です")
                    (false)
                }
                else if(m_isRTMPStreaming) {
                    callbackInterface.onError(ErrorCode.Internal, "配信中に録画を開始することはできません")
                    (false)
                }
                else {
                    m_fileName            = ""
                    m_endTime             = 0.0
                    m_listenerFrameRate   = 30.0
                    m_savePhoto           = false
                    m_saveAppFolder       = false
                    (options["endTime"]            ?: null)?.also { value -> m_endTime           = value as Double }
                    (options["listenerFrameRate"]  ?: null)?.also { value -> m_listenerFrameRate = value as Double }
                    (options["savePhoto"]          ?: null)?.also { value -> m_savePhoto         = value as Boolean }
                    (options["saveAppFolder"]      ?: null)?.also { value -> m_saveAppFolder     = value as Boolean }
                    (options["fileName"]           ?: null)?.also { value -> m_fileName          = value as String }
                    if (m_savePhoto == false && m_saveAppFolder == false) {
                        callbackInterface.onError(ErrorCode.Argument, "saveAppFolder savePhoto いずれも無効です")
                        false
                    } else {
                        // The callback is stored before the steps run because permission answers,
                        // the session and the timers report to it later.
                        m_recordingStep = 0
                        m_startRecordingCallbackInterface = callbackInterface
                        recordingSteps()
                        false
                    }
                }
            }
            catch (e: Exception) {
                Log.e(logHeader, "Exception : ${e}")
                callbackInterface.onError(ErrorCode.Exception, "${e}")
                m_isRecording = false
                (false)
            }
            finally {
                Log.d(logHeader, "end ${false}")
            }
        }
    }
    /**
     * The m_isRecording check makes the success report and timer start happen once per recording.
     */
    fun sendStartRecodingSuccess() {
        if(!m_isRecording) {
            m_isRecording = true
            m_startRecordingCallbackInterface?.onSuccess(ErrorCode.Success, "録画起動が完了しました", SendInfo(RepeatCode.Repeat, SendBlock.Normal), Common_Utils.AddtionalCallback_String("filePath", m_recordingFilePath))
            recordingTimerStart()
        }
    }
    /**
     * The suspension parameters let it stand in for the four-argument error type used by the
     * permission and duplicate checks.
     */
    fun sendStartRecodingError(code: ErrorCode, detail: String, isSuspension:Boolean = false, suspensionStateCode:String = "") {
        m_startRecordingCallbackInterface?.onError(code, detail)
        m_isRecording = false
    }
    /**
     * Checks the media permission for the API level: READ_MEDIA_VIDEO from TIRAMISU on,
     * WRITE_EXTERNAL_STORAGE before. A missing permission starts a request whose answer goes to
     * onRequestPermissionResult with callType, and Wait is returned.
     */
    fun checkPermission_WRITE_EXTERNAL_STORAGE(callType: eCameraCallType = eCameraCallType.Recording): eCheckPermission_Result {
        val funcName = "checkPermission_WRITE_EXTERNAL_STORAGE"
        val logHeader = Common_Utils.createLogHeader(s_ClassName, funcName)
        val sendErrorFunc =
            if     (callType == eCameraCallType.Recording) { this::sendStartRecodingError }
            else                                           { PermissionRtmpErrorFunc(this) }
        val permissionName = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            Manifest.permission.READ_MEDIA_VIDEO
        } else {
            Manifest.permission.WRITE_EXTERNAL_STORAGE
        }
        return if(ActivityCompat.checkSelfPermission(m_context, permissionName) != PackageManager.PERMISSION_GRANTED) {
            if (!Common_Utils.requestPermission(VideoPlayer_Content.REQUESTCODE_WRITE_EXTERNAL_STORAGE_PERMISSION
                , listOf(permissionName)
                , { requestCode: Int, grantResults: IntArray -> onRequestPermissionResult(requestCode, grantResults, callType) })) {

                Log.e(logHeader, "error : コールバック登録に失敗しました")
                sendErrorFunc.invoke(ErrorCode.Internal, "コールバック登録に失敗しました", false, "")
                (eCheckPermission_Result.Error)
            } else {
                (eCheckPermission_Result.Wait)
            }
        }
        else {
            (eCheckPermission_Result.Success)
        }
    }
    /**
     * Builds the temporary and final paths for a recording and rejects names that leave the camera
     * folder or already exist in the app folder or the MediaStore video collection. Failures go to
     * the recording or streaming error sink chosen by callType and return false.
     */
    fun checkDuplicatePhoto(callType: eCameraCallType = eCameraCallType.Recording): Boolean {
        val funcName = "checkDuplicatePhoto"
        val logHeader = Common_Utils.createLogHeader(s_ClassName, funcName)
        val sendErrorFunc =
            if     (callType == eCameraCallType.Recording) { this::sendStartRecodingError }
            else                                           { DuplicatePhotoRtmpErrorFunc(this) }
        val fileService = m_fileService
        if(fileService == null) {
            Log.e(logHeader, "error : fileServiceが非登録")
            sendErrorFunc.invoke(ErrorCode.Internal, "fileServiceが非登録", false, "")
            return (false)
        }
        val cameraFoldfer = fileService.cameraFolder
        if(!Common_Utils.createDir(cameraFoldfer)) {
            Log.e(logHeader, "error : cameraフォルダ生成失敗")
            sendErrorFunc.invoke(ErrorCode.Internal, "cameraフォルダ生成失敗", false, "")
            return (false)
        }
        // Second-resolution stamp for default names and millisecond stamp for temporary names,
        // both in SimpleDateFormat's default locale and time zone.
        val dataFormat_DateTime = SimpleDateFormat("yyyyMMdd_HHmmss")
        val dateNow = Date()
        val datetime = dataFormat_DateTime.format(dateNow)
        val packageName = m_activity.getApplication().packageName
        val dataFormat_DateTime_detail = SimpleDateFormat("yyyyMMdd_HHmmssSSS")
        val datetime_detail = dataFormat_DateTime_detail.format(dateNow)
        val cameraTempFolder = fileService.cameraTempFolder
        if(!Common_Utils.createDir(cameraTempFolder)) {
            Log.e(logHeader, "error : cameratempフォルダ生成失敗")
            sendErrorFunc.invoke(ErrorCode.Internal, "cameraTempフォルダ生成失敗", false, "")
            return (false)
        }
        // Temporary file in cameraTempFolder named from the package and the millisecond stamp; the
        // recorder writes here and savePhoto and saveAndDeleteAppFolder move it afterwards.
        m_recordingTempFilePath = "${cameraTempFolder}/${packageName}_${datetime_detail}_temp.mp4"
        // Without fileName the final name is the package name plus the second stamp; with one it
        // is that name plus .mp4.
        if (m_fileName.isNullOrEmpty()) {
            m_recordingFileName = "${packageName}_${datetime}.mp4"
        }
        else {
            m_recordingFileName = "${m_fileName}.mp4"
        }
        m_recordingFilePath = "${cameraFoldfer}/${m_recordingFileName}"
        // A fileName such as "../other" resolves outside cameraFolder and is rejected as an
        // argument error.
        if(!isInsideFolder("${cameraFoldfer}", m_recordingFilePath)) {
            Log.e(logHeader, "error : ファイル名が不正です")
            sendErrorFunc.invoke(ErrorCode.Argument, "ファイル名が不正です", false, "")
            return (false)
        }
        // App-folder duplicates are checked only when saving there, gallery duplicates only when
        // saving to the gallery.
        if(m_saveAppFolder && File(m_recordingFilePath).exists()) {
            Log.e(logHeader, "error : ローカルファイル名が重複しています")
            sendErrorFunc.invoke(ErrorCode.Internal, "ローカル保存ファイル名重複", false, "")
            return (false)
        }
        if(m_savePhoto) {
            // Looks for a video with the same DISPLAY_NAME; any hit refuses the name.
            val projection = arrayOf(MediaStore.Video.Media._ID, MediaStore.Video.Media.DISPLAY_NAME)
            val selection = "${MediaStore.Video.Media.DISPLAY_NAME} = ?"
            val selectionArgs = arrayOf(m_recordingFileName)
            val query = m_context.contentResolver.query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, projection, selection, selectionArgs,null)
            query?.apply {
                if (moveToFirst()) {
                    val id = getColumnIndex(projection[0]).let { columnIndex ->
                        getLong(columnIndex)
                    }
                    val contentUri = ContentUris.withAppendedId(
                        MediaStore.Video.Media.EXTERNAL_CONTENT_URI, id
                    )
                    Log.e(logHeader, "contentUri : ${contentUri}")
                    Log.e(logHeader, "error : ギャラリーのファイル名が重複しています")
                    sendErrorFunc.invoke(ErrorCode.Internal, "ギャラリーの保存ファイル名重複", false, "")
                    close()
                    return (false)
                }
                close()
            }
        }
        return (true)
    }
    /**
     * Canonical paths resolve ".." and links before comparing; Path.startsWith compares whole name
     * parts, so /a/bc is not inside /a/b, and the folder itself does not count as inside.
     */
    private fun isInsideFolder(folder: String, path: String): Boolean {
        val base = File(folder).canonicalFile.toPath()
        val target = File(path).canonicalFile.toPath()
        return target != base && target.startsWith(base)
    }
    /**
     * Configures and starts a MediaRecorder writing H264 video and AAC audio, as enabled, into the
     * temporary MP4. Calls follow the recorder's required order: sources, output format, output
     * file and encoder settings, then prepare and start. Video comes from a surface that reSession
     * adds to the capture session afterwards.
     */
    @Throws(IOException::class)
    fun createMediaRecorder() {
        //MediaRecorderの作成
        @Suppress("DEPRECATION")
        val mediaRecorder =
            if  (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.S) MediaRecorder(m_context)
            else                                                                        MediaRecorder()
        if(m_useMicrophone) {
            mediaRecorder.setAudioSource(MediaRecorder.AudioSource.MIC)  //音源
        }
        if(m_useCamera) {
            mediaRecorder.setVideoSource(MediaRecorder.VideoSource.SURFACE) //映像
        }
        mediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4)
        mediaRecorder.setOutputFile(m_recordingTempFilePath)
        if(m_useCamera) {
            // 10,000,000 bit/s at 30 fps, sized to the camera buffer.
            mediaRecorder.setVideoEncodingBitRate(10000 * 1000)
            mediaRecorder.setVideoFrameRate(30)
            mediaRecorder.setVideoSize(m_bufferSizeW, m_bufferSizeH)
            mediaRecorder.setVideoEncoder(MediaRecorder.VideoEncoder.H264)//映像
        }
        if(m_useMicrophone) {
            mediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC)
        }
        // With a sensor at 270 degrees the portrait hints turn by 180: Portrait 90 becomes 270 and
        // upside down 270 becomes 90, while landscape angles 0 and 180 pass through.
        if(m_cameraBaseOrientation == 270) {
            if(m_orientation.angle == 0 || m_orientation.angle == 180) {
                mediaRecorder.setOrientationHint(m_orientation.angle)
            }
            else {
                val angle = (m_orientation.angle + 180) % 360
                mediaRecorder.setOrientationHint(angle)
            }
        }
        else {
            mediaRecorder.setOrientationHint(m_orientation.angle)
        }
        mediaRecorder.prepare()
        mediaRecorder.setOnErrorListener(mediaRecorder_onErrorListener)
        mediaRecorder.start()
        m_mediaRecorder = mediaRecorder
    }
    /**
     * Resumable recording start: step 0 checks the storage permission when saving to the gallery,
     * step 1 builds and checks paths, step 2 creates the recorder. Returns true when waiting for a
     * permission answer or after an audio-only start; with a camera it returns false after asking
     * reSession for a Recodeing session.
     */
    fun recordingSteps(): Boolean {
        var result = false
        val funcName = "recordingSteps"
        val logHeader = Common_Utils.createLogHeader(s_ClassName, funcName)
        Log.d(logHeader, "start - [${Thread.currentThread().name}]")
        // m_recordingStep advances with each step, so a later call continues where this one stopped
        try {
            if(m_recordingStep == 0) {
                m_recordingStep ++
                if(m_savePhoto) {
                    val state = checkPermission_WRITE_EXTERNAL_STORAGE()
                    if (state == eCheckPermission_Result.Error) {
                        //Trueにしない
                        return (false)
                    }
                    else if (state == eCheckPermission_Result.Wait) {
                        return (true)
                    }
                }
            }
            if(m_recordingStep == 1) {
                m_recordingStep ++
                if (!checkDuplicatePhoto()) {
                    return (false)
                }
            }
            if(m_recordingStep == 2) {
                m_recordingStep ++
                createMediaRecorder()
                if(m_useCamera) {
                    reSession(ReSessionType.Recodeing)
                }
                else {
                    sendStartRecodingSuccess()
                    result = true
                }
            }
        }
        catch (e: Exception) {
            Log.e(logHeader, "Exception : ${e}")
            sendStartRecodingError(ErrorCode.Exception, "${e}")
        }
        finally {
            Log.d(logHeader, "end [${result}]")
        }
        return (result)
    }

    /**
     * Copies the temporary recording into the MediaStore video collection under
     * m_recordingFileName when gallery saving is on. A missing or empty temporary file is skipped
     * without error. On any exception the result carries the message, and the inserted entry is
     * looked up by name and deleted.
     */
    fun savePhoto(): RecordingResult {
        val _result = RecordingResult(false,"")
        val logHeader = Common_Utils.createLogHeader(s_ClassName, "savePhoto")
        if (m_savePhoto == true) {
            var fileReadEndFlg = false
            var fileReadResult = false
            // ファイルの読み取りが完了する前に保存処理が入るとクラッシュするため待機処理追加
            val fileLock = Mutex()
            CoroutineScope(Dispatchers.Default).async {
                fileLock.withLock {
                    fileReadEndFlg = false
                    fileReadResult = false
                }
            }

            try {
                val _videoFile = File(m_recordingTempFilePath)
                if (_videoFile.exists() == true) {
                    if (_videoFile.length() > 0) {
                        val contentValues = ContentValues().apply {
                            put(MediaStore.MediaColumns.DISPLAY_NAME, m_recordingFileName)
                            put(MediaStore.MediaColumns.MIME_TYPE, "video/mp4")
                        }
                        val _collection =
                            MediaStore.Video.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY)
                        // A null insert result throws here and takes the cleanup path.
                        val _item =
                            m_context.contentResolver.insert(_collection, contentValues)!!
                        m_context.contentResolver.openFileDescriptor(_item, "w", null)
                            .use {
                                FileOutputStream(it!!.fileDescriptor).use {
                                    savePhotoFileWrite(_videoFile, it)
                                }
                            }
                    }
                }


            } catch (e: Exception) {
                _result.isError = true
                _result.errorMessage = e.toString()
                Log.e(logHeader, "Exception : " + e)

                try {
                    // 例外発生時は保存データの削除
                    var projection = arrayOf(MediaStore.Video.Media._ID, MediaStore.Video.Media.DISPLAY_NAME)
                    var arg = arrayOf(m_recordingFileName)
                    m_context.contentResolver.query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
                        projection,
                        MediaStore.Video.Media.DISPLAY_NAME + " = ?",
                        arg,
                        null)?.apply {
                        if (moveToFirst()) {
                            var idIdx = getColumnIndex(projection[0])
                            val uri = ContentUris.withAppendedId(
                                MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
                                getLong(idIdx)
                            )
                            m_context.contentResolver.delete(uri, null, null)
                            Log.d(logHeader, "deleted media file : " + uri)
                        }
                        close()
                    }
                } catch (e: Exception) {
                    Log.e(logHeader, "file delete exception : " + e)
                }
            }finally {
                CoroutineScope(Dispatchers.Default).async {
                    fileLock.withLock {
                        fileReadEndFlg = true
                        fileReadResult = true
                    }
                }
            }
        }

        return _result
    }

    /**
     * Streams the file through a 64 MiB buffer until read returns -1.
     */
    private fun savePhotoFileWrite(_videoFile: File, it: FileOutputStream) {
        BufferedInputStream(FileInputStream(_videoFile)).use { bufIn ->
            val fileSize = 64 * 1024 * 1024
            val buffer1 = ByteArray(fileSize)
            while (true) {
                val _readSize = bufIn.read(buffer1, 0, buffer1.size)
                if (_readSize == -1) return
                it.write(buffer1, 0, _readSize)
            }
        }
    }

    /**
     * Moves a non-empty temporary file to m_recordingFilePath when app-folder saving is on, then
     * deletes the temporary file if it still exists, which covers gallery-only saves. Returns
     * false only when an exception occurs.
     */
    fun saveAndDeleteAppFolder(): Boolean {
        val logHeader = Common_Utils.createLogHeader(s_ClassName, "deleteAppFolder")
        try {
            if (m_saveAppFolder == true) {
                var _saveFile = File(m_recordingTempFilePath)
                if (_saveFile.exists() == true) {
                    if (_saveFile.length() > 0) {
                        _saveFile.renameTo(File(m_recordingFilePath))
                    }
                }
            }
            var _file = File(m_recordingTempFilePath)
            if (_file.exists() == true) {
                _file.delete()
            }
            return true
        } catch (e: Exception) {
            Log.e(logHeader, "Exception : " + e)
        }
        return false
    }

    /**
     * Stops an active recording on the Default dispatcher, saves it to the gallery and the app
     * folder, and always sends a final statusListener to the recording callback. When nothing was
     * recording isSuspendSuccess stays false, so that message carries status error.
     */
    @Synchronized
    fun suspendRecording(isSuspension: Boolean, isTimeOver: Boolean):Deferred<SuspendRecordingResult>  {
        return CoroutineScope(Dispatchers.Default).async {
            val userSuspend = if (isSuspension == true) "true" else "false"
            val result = SuspendRecordingResult(false,false, RecordingResult(false, ""))
            val logHeader = Common_Utils.createLogHeader(s_ClassName, "suspendRecording")
            Log.d(logHeader,"start - ["+Thread.currentThread().name+"]")

            try {
                if (m_isRecording) {
                    // The flag is cleared before stopping so other paths see the recording as over
                    // at once.
                    m_isRecording = false
                    m_mediaRecorder?.let {
                        recordingTimerStop()
                        // stop finalises the temporary file and reset returns the recorder to its
                        // initial state before the file is moved.
                        it.stop()
                        it.reset()
                        result.isSaveGalleryResult = savePhoto()
                        saveAndDeleteAppFolder()
                        result.isSuspendSuccess = true
                    }
                }
            } catch (e: Exception) {
                e.printStackTrace()
                Log.e(logHeader, "Exception : " + e)
                result.isSuspendSuccess = false
            }finally {
                Log.d(logHeader,"end "+ result)

                var status = ""
                var errorMessage = ""
                // Status order: a failed suspension first, then a gallery error with its message,
                // else success; message is added only for errors.
                if (result.isSuspendSuccess == false) {
                    status = "error"
                    errorMessage = "アプリフォルダ保存に失敗"
                }else {
                    if (result.isSaveGalleryResult.isError == true) {
                        status = "error"
                        errorMessage = result.isSaveGalleryResult.errorMessage
                    }else {
                        status = "success"
                    }
                }
                val _timeOver = if (isTimeOver == true) "true" else "false"
                // 結果送信
                val additionList = ArrayList<Common_Utils.AddtionalCallback>()
                additionList.add(
                    Common_Utils.AddtionalCallback_String(
                        "status",
                        status
                    )
                )
                if (status == "error") {
                    additionList.add(
                        Common_Utils.AddtionalCallback_String(
                            "message",
                            errorMessage
                        )
                    )
                }
                additionList.add(
                    Common_Utils.AddtionalCallback_String(
                        "timeOver",
                        _timeOver
                    )
                )
                additionList.add(
                    Common_Utils.AddtionalCallback_String(
                        "suspension",
                        userSuspend
                    )
                )
                m_startRecordingCallbackInterface?.onSuccess(
                    VideoPlayer_Content.ErrorCode.Success,
                    "statusListener",
                    SendInfo(
                        RepeatCode.End,
                        SendBlock.Listener2
                    ),
                    *additionList.toTypedArray()
                )
            }
            result
        }
    }

    /**
     * Stops recording as a user stop and, once stopped, rebuilds the session without the recorder
     * surface; gives Success, Internal when nothing was stopped, or Exception.
     */
    fun stopRecording() = CoroutineScope(Dispatchers.Main).async{
        Common_Utils.createLogHeader(s_ClassName, "stopRecording").let {s_methodname ->
            Log.d(s_methodname, "start - [${Thread.currentThread().name}]")

            var result = ErrorCode.Internal

            try {
                if(suspendRecording(false, false).await().isSuspendSuccess){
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
    /**
     * Stops recording first, then streaming, each sending its own final status. Only a
     * non-suspension stop rebuilds the session here; suspension callers go on to close or reopen
     * the camera. The result is true when either one was stopped.
     */
    fun suspendAll(isSuspension : Boolean, isTimeOver : Boolean, suspensionStateCode : String = "") = CoroutineScope(Dispatchers.Main).async {
        Log.d(Common_Utils.createLogHeader(s_ClassName, "suspendAll"), "start - [${Thread.currentThread().name}]")

        val recodeResult = suspendRecording(isSuspension, isTimeOver).await()
        val rtmpResult = suspendRTMPStreaming(isSuspension, isTimeOver, suspensionStateCode).await()

        if( !isSuspension ){
            if ((recodeResult.isSuspendSuccess || rtmpResult.isStop) && m_useCamera) {
                reSession(ReSessionType.None)
            }
        }

        recodeResult.isSuspendSuccess || rtmpResult.isStop
    }
    /**
     * Returns the view with its offsets and angle only while running with a visible camera, else
     * null.
     */
    fun getTextureView() = if(m_cameraState == CameraState.Run && m_useCamera && !m_isHide) TextureViewResult(m_textureView, m_offsetX, m_offsetY, m_viewAngle.toFloat()) else null
    /**
     * Re-lays out the views without re-adding them or showing the indicator; a file service must
     * be set.
     */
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
     * Polls every 200 ms: true once Run is reached, false after 5 seconds still starting, or at
     * once when the state is neither starting nor Run. Example: Run reached 1.2 seconds in returns
     * true on the seventh check.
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
     * Idle gives false; a starting camera is waited on for up to 5 seconds in 200 ms steps and
     * counts as closable once it leaves the start states, unless it went Idle; any other state
     * gives true at once.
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
    /**
     * The visibility change is posted to the UI thread, so true means posted, not yet applied.
     */
    fun hidePlayer() : Boolean {
        Common_Utils.createLogHeader(s_ClassName, "hidePlayer").let { s_methodname ->

            Log.d(s_methodname, "start - [${Thread.currentThread().name}]")
            var result = false
            try {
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
                    // A view hidden by the isHide option stays hidden.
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
    private fun RTMPStreamingTimerStop(){
        if(m_RTMPStreamingEndTimer != null){
            m_RTMPStreamingEndTimer?.cancel()
            m_RTMPStreamingEndTimer = null
        }
    }
    /**
     * Timer-thread task that moves the timed stream end onto the main dispatcher.
     */
    inner class RTMPStreamingEndObservationTimerTask : TimerTask() {
        override fun run() {
            CoroutineScope(Dispatchers.Main).async {
                runRtmpStreamingEndObservation()
            }
        }
    }
    /**
     * A fresh one-shot timer for the stream's end time in seconds, e.g. 60.0 fires after 60000 ms;
     * 0 means no limit.
     */
    private fun RTMPStreamingTimerStart(){
        RTMPStreamingTimerStop()

        if(0.0 < m_RTMPEndTime){
            m_RTMPStreamingEndTimer = Timer()
            m_RTMPStreamingEndTimer?.schedule(RTMPStreamingEndObservationTimerTask(), (m_RTMPEndTime * 1000).toLong())
        }
    }
    fun setVideoEncoder(_videoEncoder : VideoEncoder?){
        m_videoEncoder = _videoEncoder
    }

    /// RTMPストリーミングを起動する
    /// @param url サーバーアドレス
    /// @param key キー
    /// @param options オプション
    ///	width 幅
    ///	height 高さ
    ///	bitrate ビデオバットレート(ビット)
    ///	endTime 録画の終了時間
    ///	retryTime 再試行までの待ち時間
    ///	saveAppFolder アプリ内に保存「true or false」
    ///	savePhoto カメラロールに保存「true or false」
    ///	fileName ファイル名
    ///	sendTimecode タイムコードを送信するか「true or false」
    ///	showTimecode 画像にタイムコードを表示するか「true or false」
    /// @retval 配信の起動OK(true)またはNG(false)
    public fun startRTMPStreaming(callbackInterface: ApiCallbackInterface, url: String, key: String, options: Map<String, Any>): Deferred<Boolean> {
        // Refused while streaming, for audio only and while recording. Options reset then are read
        // with unchecked casts; saveAppFolder or savePhoto turn on a parallel recording that
        // reuses the recording fields. The Deferred is true once the steps have been started;
        // later failures reach the callback through sendRTMPError.
        return CoroutineScope(Dispatchers.Default).async {
            val logHeader: String = Common_Utils.createLogHeader(
                s_ClassName, "startRTMPStreaming"
            )
            var message: String = "start" + " - " + "[" + Thread.currentThread().name + "]"
            Log.d(logHeader, message)
            var result = false
            try {
                // 配信中の再起動は無効
                if (m_isRTMPStreaming) {
                    callbackInterface.onError(ErrorCode.Internal, "RTMP配信起動済みです")
                    return@async false
                }
                // カメラから情報取得できない場合、音声のみ配信不可
                if (! m_useCamera && m_useMicrophone)
                {
                    // 音声のみなので配信不可
                    callbackInterface.onError(ErrorCode.Internal, "音声のみの配信は禁止です")
                    return@async false
                }
                // 録画中
                if (m_isRecording) {
                    // 録画中の配信開始は無効
                    callbackInterface.onError(
                        ErrorCode.Internal,
                        "録画中の配信開始は禁止です"
                    )
                    return@async false
                }

                // 録画中配信有無
                // オプション情報取得
                this@CameraPlayer.m_RTMPAndRecording = false
                var saveAppFolder = false
                var savePhoto = false
                m_RTMPSendTimecode = false
                m_RTMPShowTimecode = false
                options["saveAppFolder"]?.let { value ->
                    saveAppFolder = value as Boolean
                }
                options["savePhoto"]?.let { value ->
                    savePhoto = value as Boolean
                }
                options["sendTimecode"]?.let { value ->
                    m_RTMPSendTimecode = value as Boolean
                }
                options["showTimecode"]?.let { value ->
                    m_RTMPShowTimecode = value as Boolean
                }
                if(saveAppFolder || savePhoto)
                {
                    // 録画中配信する
                    this@CameraPlayer.m_RTMPAndRecording = true
                }

                m_isCameraStartUp = false
                m_isRTMPStartUp = false
                m_RTMPCallbackInterface = callbackInterface
                m_RTMPWidth = 960
                // The default height keeps the camera aspect at width 960: a 1280x720 buffer gives
                // 960 x 0.5625 = 540.
                m_RTMPHeight = (m_RTMPWidth * (m_bufferSizeH.toDouble() / m_bufferSizeW)).toInt()
                m_RTMPBitrate = 1_000_000
                m_RTMPEndTime = 0.0
                m_RTMPRetryTime = 10.0

                // オプションがあれば取得する
                options["width"]?.let { value ->
                    m_RTMPWidth = value as Int
                }
                options["height"]?.let { value ->
                    m_RTMPHeight = value as Int
                }
                options["bitrate"]?.let { value ->
                    m_RTMPBitrate = value as Int
                }
                options["endTime"]?.let { value ->
                    m_RTMPEndTime = value as Double
                }
                options["retryTime"]?.let {
                        value -> m_RTMPRetryTime = value as Double
                }

                // 録画の準備
                if (m_RTMPAndRecording) {
                    // 同時録画準備
                    this@CameraPlayer.m_fileName = ""
                    this@CameraPlayer.m_endTime = 0.0
                    this@CameraPlayer.m_listenerFrameRate = 0.0
                    this@CameraPlayer.m_saveAppFolder = saveAppFolder
                    this@CameraPlayer.m_savePhoto = savePhoto

                    // オプションがあれば取得する
                    options["fileName"]?.let { value ->
                        // ファイル名
                        this@CameraPlayer.m_fileName = value as String
                    }
                }




                m_RTMPUrl = url

                // URL正規化
                if (! m_RTMPUrl.endsWith('/')) {
                    m_RTMPUrl =  m_RTMPUrl + "/"
                }

                m_RTMPUrl = m_RTMPUrl + key

                ///// 続いてRTCMPStreamingの起動処理
                /// 初期化
                m_RTMPRetryCount = 0
                m_RTMPSteps = 0

                // 画面キープ設定
                Common_Utils.changeKeepScreen(m_activity.window, true, m_id)

                rtmpStreamingSteps()

                result = true
                return@async result
            } catch (e: Exception) {
                // エラーコード送信
                message = "Exception : " + e
                Log.e(logHeader, message)
                sendRTMPError(ErrorCode.Exception, e.toString())
                return@async false
            } finally {
                message = "end $result"
                Log.d(logHeader, message)
            }
        }
    }



    /// 配信に使用する変数・オブジェクトを初期化
    /// @retval 初期化OK(true)またはNG(false)
    fun initRtmpCamera2(): Boolean {
        // Builds the RTMP client once per stream, preparing audio when the microphone is used and
        // video at the stream size, 30 fps, the bitrate and the frame angle when the camera is
        // used. A preparation failure goes through sendRTMPError, which also tears down streaming
        // state, and returns false. An existing client is kept as is.
        val logHeader: String = Common_Utils.createLogHeader(s_ClassName, "initRtmpCamera2")
        var message: String = "start" + " - " + "[" + Thread.currentThread().name + "]"
        Log.d(logHeader, message)
        var result = false
        try {
            // RtmpCamera2
            if (m_rtmpCamera2 == null) {
                var rtmpCamera2 = RtmpCamera2(m_context, this@CameraPlayer)

                // 配信の基準時間
                m_RTMPFirstSendTime = null

                rtmpCamera2.setLogs(false)

                // タイムコードを送信するか
                rtmpCamera2.setSendTimecode(m_RTMPSendTimecode)


                // / Create Microphone
                if (m_useMicrophone) {
                    if ( ! rtmpCamera2.prepareAudio()) {
                        // 初期化に失敗しました
                        // 送信メソッド
                        sendRTMPError(ErrorCode.Internal, "マイク初期化に失敗しました")
                        return false
                    }
                }


                if (m_useCamera) {
                    // 向き計算ロジック
                    m_RTMPAngle = m_orientation.angle

                    // Same 180-degree turn as for recording on a 270-degree sensor: Portrait 90
                    // becomes 270, landscape 0 and 180 stay.
                    if (m_cameraBaseOrientation == 270 && m_orientation.angle != 0 && m_orientation.angle != 180) {
                        // 横向きセンサー: 180度反転
                        m_RTMPAngle = (m_orientation.angle + 180) % 360
                    }


                    if ( ! rtmpCamera2.prepareVideo(m_RTMPWidth, m_RTMPHeight, 30, m_RTMPBitrate, m_RTMPAngle)) {
                        // 初期化に失敗しました
                        sendRTMPError(ErrorCode.Internal, "ビデオ初期化に失敗しました")
                        return false
                    }

                }
                m_rtmpCamera2 = rtmpCamera2

            }

            result = true
            return result
        } catch (e: Exception) {
            message = "Exception : " + e
            Log.e(logHeader, message)
            // 送信メソッド
            sendRTMPError(ErrorCode.Exception, e.toString())
            return false
        } finally {
            message = "end $result"
            Log.d(logHeader, message)
        }
    }

    /**
     * Resumable stream start. Steps 0, 1 and 3 call the method again at once; step 2 starts the
     * connection and stops, and onConnectionSuccessRtmp re-enters for step 3 while the stream is
     * not yet up; step 4 starts the camera side on the main dispatcher through the overload taking
     * the client. Returns true when waiting or after a started step, false on failure.
     */
    fun rtmpStreamingSteps():Boolean{
        val methodName = "rtmpStreamingSteps"
        val TAG = Common_Utils.createLogHeader(s_ClassName, methodName)
        Log.d(TAG, "start - [" + Thread.currentThread().name + "] step count[" + m_RTMPSteps + "]")
        var endMessage = "end false"
        return try {
            try {
                var result = false
                when (m_RTMPSteps) {
                    0 -> {
                        m_RTMPSteps++
                        if(m_savePhoto){
                            if(m_RTMPAndRecording){
                                // Storage permission matters only when the parallel recording
                                // saves to the gallery.
                                val resultPermission = checkPermission_WRITE_EXTERNAL_STORAGE(eCameraCallType.RTMP)
                                when(resultPermission){
                                    eCheckPermission_Result.Error ->{
                                        result = false
                                        return result
                                    }
                                    eCheckPermission_Result.Wait ->{
                                        result = true
                                        return result
                                    }
                                    else -> {}
                                }
                            }
                        }
                        result = rtmpStreamingSteps()
                    }
                    // 起動処理②　保存する写真の重複確認
                    1 -> {
                        // RTMP配信用の初期化前に、保存する写真重複確認を行う
                        m_RTMPSteps++
                        if (m_RTMPAndRecording) {
                            // Paths are built and checked before the client exists so the recorder
                            // has a temporary file to write into.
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
                        // Connection results arrive through the ConnectCheckerRtmp overrides on
                        // this class.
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
                        val rtmpCamera2Fix = m_rtmpCamera2
                        if (rtmpCamera2Fix != null) {
                            // カメラの起動はメインスレッドで行う
                            CoroutineScope(Dispatchers.Main).async {
                                rtmpStreamingSteps(rtmpCamera2Fix)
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
        // User stop on the main dispatcher: Success when a running stream was stopped, then the
        // session is rebuilt without the ImageReader when the camera is used.
        return CoroutineScope(Dispatchers.Main).async {
            var errorCode = VideoPlayer_Content.ErrorCode.Internal
            val methodName = "stopRTMPStreaming"
            val TAG = Common_Utils.createLogHeader(s_ClassName, methodName)
            Log.d(TAG, "start - [" + Thread.currentThread().name + "]")
            try {
                try {
                    val executeResult = suspendRTMPStreaming().await()
                    if(executeResult.isStop){
                        errorCode = VideoPlayer_Content.ErrorCode.Success
                    }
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
        // Clears the flag first, then turns keep-screen off, cancels the end timer and stops and
        // drops the client; with nothing running it only clears flags.
        m_isRTMPStreaming = false
        Common_Utils.changeKeepScreen(m_activity.window,false,m_id)
        RTMPStreamingTimerStop()
        val rtmpCamera2Fix = m_rtmpCamera2
        if (rtmpCamera2Fix != null) {
            rtmpCamera2Fix.stopStream()
            m_rtmpCamera2 = null
        }

    }

    /**
     * RTMP配信を中断・停止し、録音中の場合は写真保存を行う
     */
    fun suspendRTMPStreamingStep(isSuspension: Boolean = false,isTimeOver:Boolean = false,suspensionStateCode: String = ""): SuspendRecordingResult {
        // Stops any parallel recording and saves it, sends the final statusListener only if the
        // stream had fully started, then always closes streaming. isSuspendSuccess starts true and
        // turns false only when recording was planned but no client exists; isStop is true only
        // when a started stream was ended.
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
                stopResult.isSuspendSuccess = false
            }
            m_RTMPAndRecording = false
        }
        if (m_isRTMPStreaming) {
            val cbFix = m_RTMPCallbackInterface
            if (cbFix != null) {
                var errCode = VideoPlayer_Content.ErrorCode.Success
                var status = "error"
                var errorMessage = ""
                // Error code order: an app-folder failure as SaveStorageError, then a gallery
                // failure as SavePhotoError with its message, else Success.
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
                // A state code is sent only for suspensions; user stops send an empty one.
                remarks.add(Common_Utils.AddtionalCallback_String("suspensionStateCode",if(!isSuspension){ "" }else{ suspensionStateCode }))
                remarks.add(Common_Utils.AddtionalCallback_String("isContinue","false"))
                val sendInfo = SendInfo(RepeatCode.End, SendBlock.Listener1)
                cbFix.onSuccess(errCode,"statusListener",sendInfo,*remarks.toTypedArray())
            }
            stopResult.isStop = true
        }
        closeRTMPStreaming()
        return stopResult
    }

    /**
     * Wraps the synchronous step on the Default dispatcher and flags an error when either save
     * failed.
     */
    fun suspendRTMPStreaming(isSuspension: Boolean = false,isTimeOver:Boolean = false,suspensionStateCode: String = ""): Deferred<SuspendRTMPResult> = CoroutineScope(Dispatchers.Default).async {
        val result = SuspendRTMPResult(false,false)
        val stopResult = suspendRTMPStreamingStep(isSuspension,isTimeOver,suspensionStateCode)
        result.isStop = stopResult.isStop
        if(stopResult.isSaveGalleryResult.isError || !stopResult.isSuspendSuccess){
            result.isError = true
        }
        result
    }

    /**
     * RTMP配信開始成功をWebに通知
     */
    fun sendStartRTMPSuccess(){
        // Needs both the connection and, if the camera is used, the camera side; it can be called
        // after each part comes up and only the call finding both ready reports, once per stream
        // because of m_isRTMPStreaming.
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
        if(!m_isRTMPStreaming){
            m_isRTMPStreaming = true
            // The end timer starts at the first report, so endTime counts from a working stream.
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
        // Tears streaming down first; if that already sent a final statusListener, the plain error
        // is suppressed so the caller gets one terminal message.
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
        // True for a normal recording, or for a parallel recording whose client reports recording.
        var isRecording = m_RTMPAndRecording &&  m_rtmpCamera2?.isRecording == true
        if(m_isRecording){
            isRecording = true
        }
        return isRecording
    }

    /**
     * Before the first connection: up to 10 reconnects, showing the indicator on the first, then
     * an error. After it: the first failure opens a window of m_RTMPRetryTime seconds and sends a
     * Retry status, each failure inside the window retries, and failures after it or with a window
     * of 0 end the stream as a ConnectionError suspension. Example: window 10 with failures at 0,
     * 4 and 11 seconds retries twice, then stops.
     */
    private fun retryRTMP(message: String){
        val m_tag : String = Common_Utils.createLogHeader(s_ClassName, "retryRTMP")

        var isError = false
        if(!m_isRTMPStartUp) {
            if (m_RTMPRetryCount < 10) {
                ++m_RTMPRetryCount
                val retryCount = m_RTMPRetryCount
                val rtmpCamera2 = m_rtmpCamera2
                if(rtmpCamera2 != null){
                    if(retryCount == 1){
                        CoroutineScope(Dispatchers.Main).async {
                            m_indicatorMask?.visibility = View.VISIBLE
                            m_indicator?.visibility = View.VISIBLE
                        }
                    }
                    Log.w(
                        m_tag,
                        "RTMP接続リトライ ${m_RTMPRetryCount}回目"
                    )
                    //RTMP再接続
                    rtmpCamera2.reConnect(300)
                }else{
                    isError = true
                }
            } else {
                isError = true
            }
            if(isError){
                //インダケーター削除
                CoroutineScope(Dispatchers.Main).async {
                    m_indicatorMask?.visibility = View.INVISIBLE
                    m_indicator?.visibility = View.INVISIBLE
                }
            }
        }
        else{
            val rtmpCamera2 = m_rtmpCamera2
            if(rtmpCamera2 == null){
                sendRTMPError(VideoPlayer_Content.ErrorCode.Internal, message, true,
                    SuspensionStateCode.ConnectionError.code
                )
                return
            }
            // A client that is no longer streaming cannot reconnect, so the stream ends.
            if(!rtmpCamera2.isStreaming) {
                sendRTMPError(VideoPlayer_Content.ErrorCode.Internal, message, true,
                    SuspensionStateCode.ConnectionError.code
                )
                return
            }

            var isRetry = false
            if(m_RTMPRetryTime > 0.0){
                if(m_retryStartTime == null) {
                    m_RTMPRetryCount = 0
                    m_retryStartTime = Date()
                    m_RTMPCallbackInterface?.onSuccess(
                        VideoPlayer_Content.ErrorCode.Retry,
                        "statusListener",
                        SendInfo(
                            RepeatCode.Repeat,
                            SendBlock.Listener1
                        ),
                        Common_Utils.AddtionalCallback_String(
                            "status",
                            "statusNotification"
                        ),
                        Common_Utils.AddtionalCallback_String(
                            "timeOver",
                            "false"
                        ),
                        Common_Utils.AddtionalCallback_String(
                            "suspension",
                            "false"
                        ),
                        Common_Utils.AddtionalCallback_String(
                            "suspensionStateCode",
                            ""
                        ),
                        Common_Utils.AddtionalCallback_String(
                            "isContinue",
                            "true"
                        )
                    )
                    isRetry = true
                }
            }
            else{
                m_retryStartTime = null
            }

            val startTime = m_retryStartTime
            if(startTime == null) {
                isError = true
            }
            else{
                val now = Date()
                val time = (now.time - startTime.time) / 1000.0
                // Window check in seconds since the first failure; the count was reset when the
                // window opened.
                if(time <= m_RTMPRetryTime) {
                    ++m_RTMPRetryCount
                    val rtmpCamera = m_rtmpCamera2
                    if(rtmpCamera != null){
                        //インダケーター作成
                        CoroutineScope(Dispatchers.Main).async {
                            retryRtmpAttempt(isRetry, m_tag, rtmpCamera)
                        }
                    }
                    else{
                        isError = true
                    }
                }
                else{
                    isError = true
                }
            }
            if(isError){
                //インダケーター削除
                CoroutineScope(Dispatchers.Main).async {
                    m_indicatorMask?.visibility = View.INVISIBLE
                    m_indicator?.visibility = View.INVISIBLE
                }
            }
        }
        // Errors from both phases end here as a suspension with the ConnectionError code.
        if(isError) {
            sendRTMPError(VideoPlayer_Content.ErrorCode.Internal, message, true,
                SuspensionStateCode.ConnectionError.code
            )
            return
        }
    }


    //=================================================================================================================
    //ConnectCheckerRtmp
    //=================================================================================================================
    /**
     * RTMP接続が確立
     */
    override fun onConnectionSuccessRtmp() {
        // Before start-up this continues the step sequence to the recording and camera steps.
        // After a retry it sends Recovery and hides the indicator. The counter and window reset,
        // start-up is marked, and sendStartRTMPSuccess reports if the camera side is ready too.
        val m_tag : String = Common_Utils.createLogHeader(s_ClassName, "onConnectionSuccessRtmp")

        Log.d(m_tag, "RTMP接続に成功しました")

        //RTMP配信が起動されていなければ、RTMP配信共通の処理を開始
        if(!m_isRTMPStartUp)
        {
            rtmpStreamingSteps()
        }

        m_RTMPRetryCount = 0
        if(m_retryStartTime != null) {
            m_RTMPCallbackInterface?.onSuccess(
                VideoPlayer_Content.ErrorCode.Recovery,
                "statusListener",
                SendInfo(
                    RepeatCode.Repeat,
                    SendBlock.Listener1
                ),
                Common_Utils.AddtionalCallback_String(
                    "status",
                    "statusNotification"
                ),
                Common_Utils.AddtionalCallback_String(
                    "timeOver",
                    "false"
                ),
                Common_Utils.AddtionalCallback_String(
                    "suspension",
                    "false"
                ),
                Common_Utils.AddtionalCallback_String(
                    "suspensionStateCode",
                    ""
                ),
                Common_Utils.AddtionalCallback_String(
                    "isContinue",
                    "true"
                )
            )
            //インダケーター削除
            CoroutineScope(Dispatchers.Main).async {
                m_indicatorMask?.visibility = View.INVISIBLE
                m_indicator?.visibility = View.INVISIBLE
            }
        }
        m_retryStartTime = null
        m_isRTMPStartUp = true

        //RTMP配信開始コールバック
        sendStartRTMPSuccess()
    }

    /**
     * RTMP接続に失敗した場合の処理
     */
    override fun onConnectionFailedRtmp(reason: String) {
        // Connection failure, disconnect and auth failure all funnel into retryRTMP with their own
        // message.
        val m_tag : String = Common_Utils.createLogHeader(s_ClassName, "onConnectionFailedRtmp")

        Log.d(m_tag, "RTMP接続に失敗しました")
        retryRTMP("RTMP接続に失敗しました")
    }

    /**
     * サーバーから切断された場合
     */
    override fun onDisconnectRtmp() {
        val m_tag : String = Common_Utils.createLogHeader(s_ClassName, "onDisconnectRtmp")

        Log.d(m_tag, "RTMPサーバー切断しました")
        retryRTMP("RTMPサーバー切断しました")
    }

    /**
     * サーバー認証に失敗した場合
     */
    override fun onAuthErrorRtmp() {
        val m_tag : String = Common_Utils.createLogHeader(s_ClassName, "onAuthErrorRtmp")

        Log.d(m_tag, "RTMPサーバー認証に失敗しました")
        retryRTMP("RTMPサーバー認証に失敗しました")
    }

    /**
     * サーバー認証に成功した場合の処理
     */
    override fun onAuthSuccessRtmp() {
        // Only logged; the stream waits for onConnectionSuccessRtmp.
        val m_tag : String = Common_Utils.createLogHeader(s_ClassName, "onAuthSuccessRtmp")

        Log.d(m_tag, "RTMPサーバー認証に成功しました")
    }

    /**
     *  帯域変更の情報が取得できた場合の処理
     *
     * @param bitrate ビットレート情報
     */
    override fun onNewBitrateRtmp(bitrate: Long) {
    }

    /**
     * Gallery save outcome filled in by savePhoto: isError with the exception text as
     * errorMessage.
     */
    data class RecordingResult(var isError: Boolean, var errorMessage: String)

    /**
     * 録画一時停止 非同期結果情報
     */
    data class SuspendRecordingResult(
        var isStop: Boolean,
        var isSuspendSuccess: Boolean,
        var isSaveGalleryResult: RecordingResult
    )

    /**
     * RTMP処理 非同期結果情報
     */
    data class SuspendRTMPResult(
        var isStop: Boolean,
        var isError: Boolean
    )
}
