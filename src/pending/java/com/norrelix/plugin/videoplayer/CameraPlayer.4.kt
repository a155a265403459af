package com.norrelix.plugin.videoplayer

import android.graphics.ImageFormat
import android.graphics.Rect
import android.graphics.SurfaceTexture
import android.hardware.camera2.CameraAccessException
import android.hardware.camera2.CameraCaptureSession
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraManager
import android.hardware.camera2.CaptureRequest
import android.os.Handler
import android.util.Log
import android.util.Size
import com.norrelix.plugin.rtmpstream.rtmp.net.ossrs.rtmp.ConnectCheckerRtmp
import kotlin.math.abs

/**
 * Camera2 helper that picks one camera by facing, chooses a preview size and applies digital zoom
 * through a crop region. Zoom changes apply only while the state is Run.
 */
class CameraPlayer : ConnectCheckerRtmp {
    companion object {
        private val s_ClassName = CameraPlayer::class.java.name
    }

    enum class PositionInfo(val caseString: String) {
        Front("front"),
        Back("back")
    }

    enum class CameraState {
        Idle,
        StartUp,
        StartUpdate,
        Run,
        Retry,
        Error,
        Restart
    }

    private var m_backgroundHandler: Handler? = null
    private var m_bufferSizeH = 0
    private var m_bufferSizeW = 0
    private var m_cameraCaptureSession: CameraCaptureSession? = null
    private var m_previewRequestBuilder: CaptureRequest.Builder? = null
    private var m_position: PositionInfo? = null
    private var m_preset: String? = null
    private var m_nowZoom = 0f
    private var m_maxZoomUser = 0f
    private var m_cameraManager: CameraManager? = null
    private var m_startCameraID: String? = null
    private var m_cameraBaseOrientation = 0
    private var m_croppingType = 0
    private var m_maxZoom = 0f
    private var m_activeArraySize = Rect(0, 0, 0, 0)
    private var m_cameraState: CameraState? = null

    /**
     * Returns true only when a camera with the wanted facing exists and the preset matches one of
     * its SurfaceTexture output sizes. Any exception is logged and yields false.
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
                // Reset to neutral values so that keys the chosen camera does not report do not
                // inherit values from an earlier call.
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
                        // Only the first camera with the wanted facing is taken. Later cameras
                        // with the same facing are logged but never stored.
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
                    if (bMatchFacing) {
                        // A missing sensor orientation is treated as 0 degrees.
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
                        val sizes =
                            scaler.getOutputSizes(ImageFormat.JPEG)
                        for (size in sizes) {
                            Log.d(logHeader, "Map(JPEG) : " + size.width + " / " + size.height)
                        }
                        val size2 =
                            scaler.getOutputSizes(ImageFormat.YUV_420_888)
                        for (size in size2) {
                            Log.d(
                                logHeader,
                                "Map(YUV_420_888) : " + size.width + " / " + size.height
                            )
                        }
                        // Only SurfaceTexture sizes become candidates. The JPEG and YUV lists are
                        // only logged.
                        val size3 =
                            scaler.getOutputSizes(SurfaceTexture::class.java)
                        for (size in size3) {
                            Log.d(logHeader, "Map : " + size.width + " / " + size.height)
                            if (bMatchFacing) {
                                resultMaxSize.add(size)
                            }
                        }
                    }
                }
                if (camID != null) {
                    //結果リストが2つ以上の場合、サイズ大きい順にsort
                    if (resultMaxSize.size > 1) resultMaxSize.sortWith(
                        compareByDescending<Size> { it.width * it.height }
                    )

                    //プリセットが空の場合、適切なプリセットを選択
                    if (m_preset == null || m_preset!!.isEmpty()) {
                        // The search prefers the 16:9 size whose pixel area is closest to 1280x720
                        // (921600). A non-16:9 size is used only if no 16:9 size exists. For
                        // example, 1920x1080 is off by 1152000 and 1280x720 by 0, so 1280x720
                        // wins. If the candidate list is empty, indexing at idx 0 throws, and the
                        // method returns false.
                        var idx = 0
                        if (0 <= resultMaxSize.size - 1) {
                            var bMatchAspect = false
                            var prevSizeOffset = Int.MAX_VALUE
                            var i = 0
                            while (true) {
                                val nowSizeOffset =
                                    abs(resultMaxSize[i].width * resultMaxSize[i].height - 1280 * 720)
                                val nowAspect =
                                    resultMaxSize[i].width.toFloat() / resultMaxSize[i].height.toFloat()
                                // A tolerance of ±0.001 accepts sizes such as 1920x1080 or
                                // 1280x720 whose ratio is 16:9 within float rounding.
                                if (nowAspect in (16.0f / 9.0f - 0.001f)..(16.0f / 9.0f + 0.001f)) {
                                    // The first 16:9 size always replaces any earlier non-16:9
                                    // pick, even if that pick was closer in area.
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
                    var wParam = 0
                    var hParam = 0
                    var bFindSizeFlag = false
                    if (sp.size == 2) {
                        wParam = sp[0].toInt()
                        hParam = sp[1].toInt()
                        // Only an exact width and height match with a size from the chosen camera
                        // is accepted. A supplied preset is never adjusted to the nearest size.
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
     * Returns a crop centred in the active array, scaled down by the zoom factor. For example, an
     * array of 4000x3000 at zoom 2 gives a crop of 2000x1500, that is Rect(1000, 750, 3000, 2250).
     * Returns null when the camera has no digital zoom (max ≤ 1), so no crop is applied.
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
     * The crop is written into the builder even without a session, so a session started later
     * picks it up from the builder. The repeating request is replaced only when a session exists.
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
     * Relative zoom: the current factor is multiplied by the pinch scale. For example, 2.0 with a
     * scale of 1.5 gives 3.0 before clamping.
     */
    fun pinchToCamera(scale: Float) {
        val logHeader = Common_Utils.createLogHeader(s_ClassName, "pinchToCamera")
        Log.d(logHeader, "start - [" + Thread.currentThread().name + "]")

        var bRtn = false

        try {
            do {
                // Pinches outside the Run state are dropped rather than queued.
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
                // The user limit is applied after the hardware limit, so the lower of the two caps
                // the zoom.
                if (nowZoom > m_maxZoomUser) {
                    nowZoom = m_maxZoomUser
                }
                // The request is resent only when the factor actually changes, which avoids
                // resubmitting it on every pinch event at the limit.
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
     * Absolute zoom: scale is the target factor itself, clamped the same way as a pinch.
     */
    fun scaleSetCamera(
        scale: Float
    ) {
        val logHeader = Common_Utils.createLogHeader(s_ClassName, "scaleSetCamera")
        Log.d(logHeader, "start - [" + Thread.currentThread().name + "]")

        var bRtn = false

        try {
            do {
                // As with pinching, a call outside the Run state leaves the zoom untouched.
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



}
