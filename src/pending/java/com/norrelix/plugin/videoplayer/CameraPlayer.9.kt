package com.norrelix.plugin.videoplayer

import android.Manifest
import android.app.Activity
import android.content.ContentUris
import android.content.Context
import android.content.pm.PackageManager
import android.media.MediaRecorder
import android.os.Build
import android.provider.MediaStore
import android.util.Log
import androidx.core.app.ActivityCompat
import com.norrelix.plugin.fileservice.FileService
import com.norrelix.plugin.rtmpstream.rtmp.net.ossrs.rtmp.ConnectCheckerRtmp
import com.norrelix.plugin.videoplayer.VideoPlayer_Content.ErrorCode
import java.io.File
import java.io.IOException
import java.text.SimpleDateFormat
import java.util.Date
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async

class CameraPlayer(private val m_context: Context, private val m_activity: Activity) : ConnectCheckerRtmp {
    private val s_ClassName = CameraPlayer::class.java.getName()!!
    enum class eCameraCallType { Recording, RTMP, Any }
    enum class ReSessionType { Recodeing, RTMP, Update, Start, None }
    enum class eCheckPermission_Result { Error, Success, Wait }

    private var m_bufferSizeH                         : Int               = 0
    private var m_bufferSizeW                         : Int               = 0
    private var m_cameraBaseOrientation               : Int               = 0
    private var m_fileService                         : FileService?      = null
    var m_isRecording                                 : Boolean           = false
    private var m_mediaRecorder                       : MediaRecorder?    = null
    private var m_recordingStep                       : Int               = 0
    var m_saveAppFolder                               : Boolean           = false
    var m_savePhoto                                   : Boolean           = false
    private var m_startRecordingCallbackInterface     : ApiCallbackInterface? = null
    private var m_recordingFilePath                   : String            = ""
    private var m_recordingFileName                   : String            = ""
    private var m_recordingTempFilePath               : String            = ""
    private var m_useCamera                           : Boolean           = false
    private var m_useMicrophone                       : Boolean           = false
    private var m_orientation                         : OrientationInfo
    var m_fileName                                    : String?           = null
    private val mediaRecorder_onErrorListener         : MediaRecorder.OnErrorListener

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
                    // Every option is reset to its default before the map is read, so values from
                    // an earlier call never carry over.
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
                    // At least one destination, app folder or gallery, is required.
                    if (m_savePhoto == false && m_saveAppFolder == false) {
                        callbackInterface.onError(ErrorCode.Argument, "saveAppFolder savePhoto いずれも無効です")
                        false
                    } else {
                        m_recordingStep = 0
                        m_startRecordingCallbackInterface = callbackInterface
                        recordingSteps()
                        // The value returned here is always false whenever recording proceeds; the
                        // outcome reaches the caller only through the callback.
                        false
                    }
                }
            }
            catch (e: Exception) {
                Log.e(logHeader, "Exception : ${e}")
                callbackInterface.onError(ErrorCode.Exception, "${e}")
                // Any exception clears m_isRecording so that a new start is allowed.
                m_isRecording = false
                (false)
            }
            finally {
                Log.d(logHeader, "end ${false}")
            }
        }
    }
    /**
     * m_isRecording guards against a second success callback if this is reached more than once for
     * one start.
     */
    fun sendStartRecodingSuccess() {
        if(!m_isRecording) {
            m_isRecording = true
            m_startRecordingCallbackInterface?.onSuccess(ErrorCode.Success, "録画起動が完了しました", SendInfo(RepeatCode.Repeat, SendBlock.Normal), Common_Utils.AddtionalCallback_String("filePath", m_recordingFilePath))
            recordingTimerStart()
        }
    }
    /**
     * isSuspension and suspensionStateCode are unused here; they exist so this matches the
     * signature shared with checkPermissionFunc and checkDuplicatePhotoFunc.
     */
    fun sendStartRecodingError(code: ErrorCode, detail: String, isSuspension:Boolean = false, suspensionStateCode:String = "") {
        m_startRecordingCallbackInterface?.onError(code, detail)
        m_isRecording = false
    }
    fun checkPermission_WRITE_EXTERNAL_STORAGE(callType: eCameraCallType = eCameraCallType.Recording): eCheckPermission_Result {
        val funcName = "checkPermission_WRITE_EXTERNAL_STORAGE"
        val logHeader = Common_Utils.createLogHeader(s_ClassName, funcName)
        // Errors go to the pending startRecording callback when recording, and to the generic
        // permission handler for other call types.
        val sendErrorFunc =
            if     (callType == eCameraCallType.Recording) { this::sendStartRecodingError }
            else                                           { this::checkPermissionFunc }
        // From Android 13 (TIRAMISU) WRITE_EXTERNAL_STORAGE is no longer granted, so
        // READ_MEDIA_VIDEO is checked instead.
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
    fun checkDuplicatePhoto(callType: eCameraCallType = eCameraCallType.Recording): Boolean {
        val funcName = "checkDuplicatePhoto"
        val logHeader = Common_Utils.createLogHeader(s_ClassName, funcName)
        val sendErrorFunc =
            if     (callType == eCameraCallType.Recording) { this::sendStartRecodingError }
            else                                           { this::checkDuplicatePhotoFunc }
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
        // The final name has second precision, while the temp file below adds milliseconds, e.g.
        // 20240101_120000 versus 20240101_120000123.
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
        // The recording is written to the temp folder first; m_recordingFilePath is its
        // destination.
        m_recordingTempFilePath = "${cameraTempFolder}/${packageName}_${datetime_detail}_temp.mp4"
        if (m_fileName.isNullOrEmpty()) {
            m_recordingFileName = "${packageName}_${datetime}.mp4"
        }
        else {
            // A caller-supplied name is used as given with ".mp4" appended, so the duplicate
            // checks below decide whether it may be used.
            m_recordingFileName = "${m_fileName}.mp4"
        }
        m_recordingFilePath = "${cameraFoldfer}/${m_recordingFileName}"
        // m_fileName comes from the caller's options, so the joined path is resolved to its
        // canonical form before any file is written under it.
        if(!isInsideFolder("${cameraFoldfer}", m_recordingFilePath)) {
            Log.e(logHeader, "error : ファイル名が不正です")
            sendErrorFunc.invoke(ErrorCode.Argument, "ファイル名が不正です", false, "")
            return (false)
        }
        // The app folder is only checked for a clash when it will be saved there.
        if(m_saveAppFolder && File(m_recordingFilePath).exists()) {
            Log.e(logHeader, "error : ローカルファイル名が重複しています")
            sendErrorFunc.invoke(ErrorCode.Internal, "ローカル保存ファイル名重複", false, "")
            return (false)
        }
        if(m_savePhoto) {
            val projection = arrayOf(MediaStore.Video.Media._ID, MediaStore.Video.Media.DISPLAY_NAME)
            val selection = "${MediaStore.Video.Media.DISPLAY_NAME} = ?"
            val selectionArgs = arrayOf(m_recordingFileName)
            // A gallery clash is found by matching DISPLAY_NAME against the final file name across
            // the whole external video collection.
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
                    // The cursor is closed on both the clash path and the no-match path before
                    // returning.
                    close()
                    return (false)
                }
                close()
            }
        }
        return (true)
    }
    private fun isInsideFolder(folder: String, path: String): Boolean {
        val base = File(folder).canonicalFile.toPath()
        val target = File(path).canonicalFile.toPath()
        // The folder itself does not count as inside, so a name that resolves to the camera folder
        // is rejected as well as one that climbs out of it with "..".
        return target != base && target.startsWith(base)
    }
    @Throws(IOException::class)
    fun createMediaRecorder() {
        //MediaRecorderの作成
        @Suppress("DEPRECATION")
        val mediaRecorder =
            if  (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.S) MediaRecorder(m_context)
            else                                                                        MediaRecorder()
        // Audio and video sources must be set before setOutputFormat, and the encoders and sizes
        // after it, as MediaRecorder requires.
        if(m_useMicrophone) {
            mediaRecorder.setAudioSource(MediaRecorder.AudioSource.MIC)  //音源
        }
        if(m_useCamera) {
            mediaRecorder.setVideoSource(MediaRecorder.VideoSource.SURFACE) //映像
        }
        mediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4)
        mediaRecorder.setOutputFile(m_recordingTempFilePath)
        if(m_useCamera) {
            // 10000 * 1000 gives a video bit rate of 10 Mbit/s.
            mediaRecorder.setVideoEncodingBitRate(10000 * 1000)
            mediaRecorder.setVideoFrameRate(30)
            mediaRecorder.setVideoSize(m_bufferSizeW, m_bufferSizeH)
            mediaRecorder.setVideoEncoder(MediaRecorder.VideoEncoder.H264)//映像
        }
        if(m_useMicrophone) {
            mediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC)
        }
        // A base orientation of 270 keeps 0 and 180 as they are but flips 90 and 270 by half a
        // turn, e.g. an angle of 90 becomes (90 + 180) % 360 = 270.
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
        // The error listener is attached only after prepare succeeds, and m_mediaRecorder is
        // assigned only once start succeeds, so a throw leaves it unset.
        mediaRecorder.prepare()
        mediaRecorder.setOnErrorListener(mediaRecorder_onErrorListener)
        mediaRecorder.start()
        m_mediaRecorder = mediaRecorder
    }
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
                    // Step 0 only asks for storage permission when the video also goes to the
                    // gallery; a recording kept only in the app folder skips it.
                    val state = checkPermission_WRITE_EXTERNAL_STORAGE()
                    if (state == eCheckPermission_Result.Error) {
                        //Trueにしない
                        return (false)
                    }
                    else if (state == eCheckPermission_Result.Wait) {
                        // Returning true here means the request is pending;
                        // onRequestPermissionResult is registered to carry on from step 1.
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
                // With a camera the success callback waits for reSession to rebuild the session
                // around the recorder's surface, so result stays false here; audio-only recording
                // reports success at once.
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
}
