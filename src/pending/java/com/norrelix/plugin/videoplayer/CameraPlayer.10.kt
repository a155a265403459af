package com.norrelix.plugin.videoplayer

import android.content.ContentUris
import android.content.ContentValues
import android.content.Context
import android.media.MediaRecorder
import android.provider.MediaStore
import android.util.Log
import com.norrelix.plugin.rtmpstream.rtmp.net.ossrs.rtmp.ConnectCheckerRtmp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import java.io.BufferedInputStream
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream

class CameraPlayer(
    private val m_context: Context
) : ConnectCheckerRtmp {

    companion object {
        private val s_ClassName = CameraPlayer::class.java.name
    }

    // 個別パラメータ
    private lateinit var m_recordingFilePath: String
    private lateinit var m_recordingTempFilePath: String
    private lateinit var m_recordingFileName: String
    private var m_savePhoto: Boolean = false
    private var m_saveAppFolder: Boolean = false

    private var m_startRecordingCallbackInterface: ApiCallbackInterface? = null

    private var m_mediaRecorder: MediaRecorder? = null

    /**
     * When gallery saving is off, this returns a non-error result with an empty message.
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
                    // A missing or zero-length temp file writes nothing and leaves the result as
                    // not an error.
                    if (_videoFile.length() > 0) {
                        val contentValues = ContentValues().apply {
                            put(MediaStore.MediaColumns.DISPLAY_NAME, m_recordingFileName)
                            put(MediaStore.MediaColumns.MIME_TYPE, "video/mp4")
                        }
                        val _collection =
                            MediaStore.Video.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY)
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
                // The exception text is passed back to the caller as the error message sent to the
                // listener.
                _result.errorMessage = e.toString()
                Log.e(logHeader, "Exception : " + e)

                try {
                    // 例外発生時は保存データの削除
                    var projection = arrayOf(MediaStore.Video.Media._ID, MediaStore.Video.Media.DISPLAY_NAME)
                    var arg = arrayOf(m_recordingFileName)
                    // Cleanup deletes only the first gallery row whose display name matches the
                    // recording file name.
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

    private fun savePhotoFileWrite(_videoFile: File, it: FileOutputStream) {
        BufferedInputStream(FileInputStream(_videoFile)).use { bufIn ->
            val fileSize = 64 * 1024 * 1024
            // The buffer is 64 * 1024 * 1024 = 67,108,864 bytes, allocated once per copy.
            val buffer1 = ByteArray(fileSize)
            while (true) {
                val _readSize = bufIn.read(buffer1, 0, buffer1.size)
                // A return value of -1 marks end of stream. Each smaller read writes only the
                // bytes actually read.
                if (_readSize == -1) return
                it.write(buffer1, 0, _readSize)
            }
        }
    }

    /**
     * The temp file is removed on every successful path, so the next recording starts without a
     * leftover file.
     */
    fun saveAndDeleteAppFolder(): Boolean {
        val logHeader = Common_Utils.createLogHeader(s_ClassName, "deleteAppFolder")
        try {
            if (m_saveAppFolder == true) {
                var _saveFile = File(m_recordingTempFilePath)
                if (_saveFile.exists() == true) {
                    if (_saveFile.length() > 0) {
                        // If the rename succeeds, the temp path no longer exists and the delete
                        // below does nothing. If the app folder copy is off, or the rename returns
                        // false, the temp file is deleted.
                        _saveFile.renameTo(File(m_recordingFilePath))
                    }
                }
            }
            var _file = File(m_recordingTempFilePath)
            if (_file.exists() == true) {
                _file.delete()
            }
            // This returns true whether or not the rename succeeded, because renameTo reports
            // failure through its return value rather than by throwing.
            return true
        } catch (e: Exception) {
            Log.e(logHeader, "Exception : " + e)
        }
        return false
    }

    /**
     * The lock covers only creating the coroutine. The body runs later on Dispatchers.Default,
     * after this method has returned.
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
                    // The flag is cleared before stopping, so a second call that arrives after
                    // this point skips the stop sequence.
                    m_isRecording = false
                    m_mediaRecorder?.let {
                        recordingTimerStop()
                        // The recorder is stopped and then reset, not released, so the same
                        // instance can be reused for the next recording.
                        it.stop()
                        it.reset()
                        // The gallery copy reads the temp file, so it must run before
                        // saveAndDeleteAppFolder, which moves or deletes that file.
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
                // A suspend failure takes priority over a gallery error. Only an error status
                // carries a "message" entry.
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
                // This runs in finally, so the listener is notified even when stopping throws. If
                // no callback interface is set, nothing is sent.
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

}
