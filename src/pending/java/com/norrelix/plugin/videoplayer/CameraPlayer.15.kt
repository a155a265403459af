package com.norrelix.plugin.videoplayer

import android.annotation.SuppressLint
import android.content.Context.CAMERA_SERVICE
import android.graphics.ImageFormat
import android.graphics.SurfaceTexture
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraManager
import android.hardware.camera2.CameraMetadata
import android.os.Build
import android.util.Log
import android.util.Size
import androidx.annotation.RequiresApi
import androidx.camera.camera2.interop.ExperimentalCamera2Interop
import com.norrelix.plugin.rtmpstream.rtmp.net.ossrs.rtmp.ConnectCheckerRtmp
import com.norrelix.plugin.videoplayer.VideoPlayer_Content.ErrorCode
import java.util.TimerTask
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async

@ExperimentalStdlibApi
@RequiresApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
@ExperimentalCamera2Interop
@SuppressLint("MissingPermission", "RestrictedApi", "UnsafeOptInUsageError")
class CameraPlayer : ConnectCheckerRtmp {

    companion object {
        private val s_ClassName = CameraPlayer::class.java.name

        /**
         * カメラ情報を取得するメソッド
         */
        fun getCameraInfo(_activity: Activity): Pair<ErrorCode, List<MutableMap<String, Any?>>> {

            // Starts as Internal so every path that never reaches success, including a missing
            // CameraManager, reports a failure.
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
                        // Only back and front lenses are listed; external or unreported facing
                        // skips the camera entirely, before any other characteristic is read.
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

                        // An unknown cropping type, or none reported (defaulted to 0), is reported
                        // as "center", same as CENTER_ONLY.
                        data["croppingType"] = when (cropType) {
                            CameraCharacteristics.SCALER_CROPPING_TYPE_CENTER_ONLY -> "center"
                            CameraCharacteristics.SCALER_CROPPING_TYPE_FREEFORM -> "freeform"
                            else -> "center"
                        }
                        // Stored as text; 1.0 stands in when the device does not report a maximum
                        // digital zoom.
                        data["maxZoom"] = maxZoom.toString()

                        // Set when no usable output sizes exist; such a camera is left out of the
                        // result even though its position and zoom were read.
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

                            if (presentList.size <= 0) {

                                // 解像度一覧が取得出来ない場合
                                isJudgmentSkip = true
                            } else {

                                // 幅の大きい順に並び替え
                                if (presentList.size > 1) {
                                    // Widest first, so a caller taking the first entry gets the
                                    // largest preview size; equal widths keep no particular height
                                    // order.
                                    presentList.sortWith(Comparator { lhs, rhs -> rhs.width.compareTo(lhs.width) })
                                }

                                // 解像度プリセット情報
                                val resolutionList: MutableList<Map<String, Any?>> = mutableListOf()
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

                    // Success only when at least one camera passed every check; an empty list
                    // leaves the code as Internal even though no error occurred.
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
                Log.e(methodHeader, "Exception : ${e}")
                // Cameras gathered before the exception stay in the returned list, so callers must
                // check the code rather than the list size.
                errorCode = ErrorCode.Exception

            } finally {

                Log.d(methodHeader, "end [$errorCode]")
            }

            // Always returns the list, possibly partial or empty, alongside the code.
            return Pair(errorCode, cameraInfoList)
        }
    }

    /**
     * タイマータスク(RTMPストリーミング終了監視)
     */
    inner class RTMPStreamingEndObservationTimerTask : TimerTask() {

        override fun run() {
            // Moves the end check from the timer thread onto the main thread; a new scope is
            // created on each tick and the Deferred is not kept.
            CoroutineScope(Dispatchers.Main).async {

                observeRtmpStreamingEnd(this@CameraPlayer)
            }
        }
    }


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
