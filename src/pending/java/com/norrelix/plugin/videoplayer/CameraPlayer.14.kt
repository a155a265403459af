package com.norrelix.plugin.videoplayer

import android.util.Log
import android.view.View
import android.webkit.WebView
import android.widget.RelativeLayout
import com.norrelix.plugin.rtmpstream.rtmp.net.ossrs.rtmp.ConnectCheckerRtmp
import com.norrelix.plugin.rtmpstream.rtplibrary.rtmp.RtmpCamera2
import java.util.Date
import java.util.TimerTask
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async

class CameraPlayer : ConnectCheckerRtmp {
    var m_indicator: WebView? = null
    var m_indicatorMask: RelativeLayout? = null

    enum class SuspensionStateCode(val code: String) {
        CameraRestart("vp_073_suspend001"),     //RTMP配信中にカメラ再起動した場合
        AppSleep("vp_073_suspend002"),          //RTMP配信中にアプリがスリープになった場合
        ConnectionError("vp_073_suspend003")    //RTMP配信中にサーバーとの接続が切れた場合
    }

    private var m_isRTMPStartUp = false                                         //RTMP配信が既に起動されているか？
    internal var m_RTMPRetryCount = 0
    private var m_rtmpCamera2: RtmpCamera2? = null

    private var m_retryStartTime: Date? = null                                  //リトライ開始時間
    private var m_RTMPRetryTime = 0.0                                           //リトライタイム
    private var m_RTMPCallbackInterface: ApiCallbackInterface? = null

    private fun retryRTMP(message: String){
        val m_tag : String = Common_Utils.createLogHeader(s_ClassName, "retryRTMP")

        var isError = false
        if(!m_isRTMPStartUp) {
            // Before the first successful connection, retries are limited by count: the 11th
            // failure in a row gives up and reports an error.
            if (m_RTMPRetryCount < 10) {
                ++m_RTMPRetryCount
                val retryCount = m_RTMPRetryCount
                val rtmpCamera2 = m_rtmpCamera2
                if(rtmpCamera2 != null){
                    // The indicator is shown only once per run of retries, on the first attempt.
                    // Later attempts leave it as it is.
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
            if(!rtmpCamera2.isStreaming) {
                sendRTMPError(VideoPlayer_Content.ErrorCode.Internal, message, true,
                    SuspensionStateCode.ConnectionError.code
                )
                return
            }

            var isRetry = false
            // Once streaming has started, retries are limited by time instead of count. A retry
            // time of zero or less means the first drop is reported as an error at once.
            if(m_RTMPRetryTime > 0.0){
                // The window opens at the first failure after startup. The count is reset and the
                // Retry status is sent only here, so listeners get one Retry notice per outage and
                // not one per attempt.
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
                // Clearing the start time forces the error branch below when no retry time is set.
                m_retryStartTime = null
            }

            val startTime = m_retryStartTime
            if(startTime == null) {
                isError = true
            }
            else{
                val now = Date()
                // Elapsed time is in seconds so it can be compared with m_RTMPRetryTime. For
                // example, 4500 ms gives 4.5, which is still inside a 5.0 window.
                val time = (now.time - startTime.time) / 1000.0
                if(time <= m_RTMPRetryTime) {
                    ++m_RTMPRetryCount
                    val rtmpCamera = m_rtmpCamera2
                    if(rtmpCamera != null){
                        //インダケーター作成
                        CoroutineScope(Dispatchers.Main).async {
                            // isRetry is true only on the attempt that opened the window, so the
                            // step can tell the first retry from later ones.
                            retryRTMPStep(isRetry, m_tag, rtmpCamera)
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
        // Every path that gives up ends here with a ConnectionError suspension. The indicator was
        // already hidden in the branch above.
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
        val m_tag : String = Common_Utils.createLogHeader(s_ClassName, "onConnectionSuccessRtmp")

        Log.d(m_tag, "RTMP接続に成功しました")

        //RTMP配信が起動されていなければ、RTMP配信共通の処理を開始
        if(!m_isRTMPStartUp)
        {
            rtmpStreamingSteps()
        }

        // Any success ends the current outage, so both the count and the retry window are reset.
        m_RTMPRetryCount = 0
        // Recovery is sent only when a time-based retry window was open. A first connection, or
        // one that came through count-based retries, gets no Recovery notice.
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
        // This is set after the window checks, so a later failure goes to the time-based retry
        // path.
        m_isRTMPStartUp = true

        //RTMP配信開始コールバック
        sendStartRTMPSuccess()
    }

    /**
     * RTMP接続に失敗した場合の処理
     */
    override fun onConnectionFailedRtmp(reason: String) {
        val m_tag : String = Common_Utils.createLogHeader(s_ClassName, "onConnectionFailedRtmp")

        Log.d(m_tag, "RTMP接続に失敗しました")
        // Connection failures, disconnects and auth errors all share the same retry policy. The
        // message is passed on only if the retries give up.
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

    companion object {
        private val s_ClassName = CameraPlayer::class.java.name
    }

    enum class eCameraCallType {
        Recording,
        RTMP,
        Any
    }

    //録画経過時間の通知
    inner class recordingObservationTimerTask : TimerTask() {
        override fun run() {
            // The elapsed time is a float in seconds from the recording start, for example 12.25
            // after 12250 ms. The callback runs on the Timer thread, not the main thread.
            val currentTime = (Date().time - m_recordingStartTime.time) / 1000.0f
            m_startRecordingCallbackInterface?.onSuccess(
                VideoPlayer_Content.ErrorCode.Success,
                "currentTimeListener",
                SendInfo(
                    RepeatCode.Repeat,
                    SendBlock.Listener1
                ),
                Common_Utils.AddtionalCallback_String(
                    "currentTime",
                    currentTime.toString()
                )
            )
        }
    }

    //録画終了の監視
    inner class recordingEndObservationTimerTask : TimerTask() {
        override fun run() {
            // A TimerTask runs on the Timer's own thread, so stopping is posted to the main
            // thread.
            CoroutineScope(Dispatchers.Main).async {
                stopRecording()
            }
        }
    }

    /**
     * The angle is in degrees, with landscaperight as 0. Each turn of the device adds 90.
     */
    enum class OrientationInfo(val caseString: String, val angle: Int) {
        Portrait("portrait", 90),
        PortraitUpsideDown("portraitupsidedown", 270),
        LandscapeRight("landscaperight", 0),
        LandscapeLeft("landscapeleft", 180)
    }

    enum class PositionInfo(val caseString: String) {
        Front("front"),
        Back("back")
    }

    /**
     * These are the lifecycle states of the camera session.
     */
    enum class CameraState {
        Idle,
        StartUp,
        StartUpdate,
        Run,
        Retry,
        Error,
        Restart
    }

    enum class ReSessionType {
        Recodeing,
        RTMP,
        Update,
        Start,
        None
    }

    enum class eCheckPermission_Result {
        Error,
        Success,
        Wait
    }

    data class RecordingResult(var isError: Boolean, var errorMessage: String)
    private var m_recordingStartTime = Date()

    private var m_startRecordingCallbackInterface: ApiCallbackInterface? = null


}
