/*
 * Wraps a Media3 ExoPlayer for one VideoPlayer. It builds the player and its media source, shows
 * the video in a TextureView (or, for the Tracker player type, feeds frames to an ImageReader),
 * and reports startup, pause, stop and error events through the parent's callbacks. Control runs
 * from createPlayer or changeMovie through preparePlayer and getMediaSource into the player; the
 * player's listeners then drive setReady, retryPlayer/playerError and playStoped. A 33 ms
 * observation timer and a startup timeout timer run alongside, and reverse play is emulated by
 * seeks worked out from elapsed wall-clock time. The small classes at the end do all their work in
 * their constructors and are created on the main dispatcher, sharing fields such as m_isSeek,
 * m_isReverse, paused and the video size with the controller.
 */
package com.norrelix.plugin.videoplayer

import android.app.Activity
import android.app.Application
import android.app.Dialog
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.ImageFormat
import android.media.AudioAttributes
import android.media.AudioFocusRequest
import android.media.AudioManager
import android.media.Image
import android.media.ImageReader
import android.net.Uri
import android.os.Handler
import android.os.HandlerThread
import android.util.Log
import android.view.TextureView
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.ImageView
import android.widget.RelativeLayout

import androidx.media3.common.C
import androidx.media3.common.MediaItem
import androidx.media3.common.MimeTypes
import androidx.media3.common.PlaybackException
import androidx.media3.common.PlaybackParameters
import androidx.media3.common.Player
import androidx.media3.common.util.UnstableApi
import androidx.media3.common.util.Util
import androidx.media3.datasource.DataSource
import androidx.media3.datasource.DefaultDataSource
import androidx.media3.datasource.DefaultHttpDataSource
import androidx.media3.datasource.FileDataSource
import androidx.media3.exoplayer.DefaultRenderersFactory
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.SeekParameters
import androidx.media3.exoplayer.analytics.AnalyticsListener
import androidx.media3.exoplayer.dash.DashMediaSource
import androidx.media3.exoplayer.hls.HlsMediaSource
import androidx.media3.exoplayer.smoothstreaming.SsMediaSource
import androidx.media3.exoplayer.source.MediaSource
import androidx.media3.exoplayer.source.ProgressiveMediaSource
import androidx.media3.exoplayer.upstream.DefaultBandwidthMeter

import com.norrelix.plugin.fileservice.UrlInfo
import com.norrelix.plugin.rtmpstream.encoder.utils.yuv.NV21Utils
import com.norrelix.plugin.videoplayer.VideoPlayer_Content.ErrorCode
import com.norrelix.plugin.videoplayer.VideoPlayer_Content.Layers
import com.norrelix.plugin.videoplayer.VideoPlayer_Content.PauseCauseType

import java.io.InputStream
import java.io.InputStreamReader
import java.lang.reflect.InvocationTargetException
import java.lang.reflect.Method
import java.util.Date
import java.util.Locale
import java.util.Timer
import java.util.TimerTask

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex

/**
 * Holds one player and its views for the VideoPlayer passed in. Timers, ExoPlayer listeners,
 * ImageReader callbacks and public API calls all read and write the same fields here. Callers are
 * expected to run initView and createPlayer first and close last.
 */
class ExoPlayerController(_activity: Activity, _context: Context, _parentVideoPlayer: VideoPlayer) {

    /**
     * Playback settings read by almost every method: uri, autoPlay, timeouts, playerType, aspect,
     * start/end times, volume and alpha.
     */
    val m_parameter = PlayerController_Parameter()

    private val m_activity = _activity
    internal val m_parentVideoPlayer = _parentVideoPlayer

    internal var m_context: Context

    var m_baseRate = 1.0

    /**
     * State of emulated reverse play. Work means reversePlayLoop keeps seeking backwards. Cancel
     * is a request that the next reversePlayLoop call consumes by going back to Idle.
     */
    enum class ControlState{
        Idle,
        Work,
        Cancel
    }
    /**
     * Reverse play state: the rate, the position in seconds when reverse play began, and the
     * wall-clock start. The target position is currentTime minus elapsed seconds times rate.
     */
    var m_isReverse = ControlState.Idle
    var m_reversePlayRate = 0.0
    var m_reversePlayCurrentTime = 0.0
    var m_reversePlayStartTime = Common_Utils.getDateNow()

    /**
     * Set to run by setReady, and to error by playerError and the startup timeout. When a later
     * READY event finds error, onPlayerStatinfoChangedTask stops the player.
     */
    var m_startUpStatus = TargetController.StartUpStatus.booting

    var m_timer: Timer? = null

    val m_mutexIsSeek = Mutex()

    /**
     * A non-null value means the player is still starting up; isStartUp reads exactly that.
     */
    var m_startUpTimeoutTimer: Timer? = null

    init{
        m_context = _context
    }

    /**
     * Set once a token refresh has succeeded, so later live errors skip the refresh branch.
     * Nothing in this class sets it back to false.
     */
    var m_refreshToken_Retry = false

    /**
     * Handles an error reported by onPlayerError. For a live stream whose signature allows a token
     * refresh, and only while no refresh retry has happened yet, the refresh runs asynchronously
     * and the synchronous branch below is skipped. Otherwise, for a timeout-style IO error after
     * startup on a live playlist with an end time, the media source is rebuilt and prepared again.
     * playerError then reports to any callbacks still waiting.
     */
    @UnstableApi
    fun retryPlayer(error: PlaybackException){
        var isRetryFinish = true

        if (m_parameter.isLive && !m_refreshToken_Retry){

            val signature = m_parameter.signature
            // isRetryFinish = false hands the outcome to the coroutine: on success the source is
            // reloaded, and on failure playerError runs there on the main dispatcher.
            if (signature?.isRefreshTokenTry() == true){
                isRetryFinish = false
                // refreshToken runs on the Default dispatcher, off the main thread. Every call on
                // the player goes back to Dispatchers.Main, because ExoPlayer must be used from
                // the thread that built it.
                CoroutineScope(Dispatchers.Default).async{
                    Log.d("refreshToken","target url[${m_parameter.uri}]")
                    val refreshTokenResult = signature.refreshToken()
                    if (refreshTokenResult){
                        //リトライフラグ設定
                        m_refreshToken_Retry = true

                        val player = exoPlayer
                        if (player != null) {
                            CoroutineScope(Dispatchers.Main).launch {

                                val bandwidthMeter = DefaultBandwidthMeter.Builder(m_context).build()

                                val uri = Uri.parse(m_parameter.uri)
                                val mediaSource = getMediaSource(uri, bandwidthMeter)

                                // The position is read before setMediaSource, because setting a
                                // new source resets the position to the default start. Example: an
                                // error at 42 s reloads the source and calls seekTo(42000). At 0
                                // no seek is made.
                                val prevCurrentPosition = player.currentPosition

                                player.setMediaSource(mediaSource)

                                //ダウンロードエラーのリトライの場合は、途中からの再生
                                if (prevCurrentPosition > 0){
                                    player.seekTo(prevCurrentPosition)
                                }
                                player.playWhenReady = m_parameter.autoPlay
                                player.prepare()
                            }
                        }
                    }else{
                        CoroutineScope(Dispatchers.Main).launch {
                            playerError()
                        }
                    }
                }
            }
        }

        if (isRetryFinish){
            // Errors during the startup window (timeout timer still set) are left to playerError.
            // Only these three error codes trigger a reload.
            if (!isStartUp() && (error.errorCode == PlaybackException.ERROR_CODE_IO_UNSPECIFIED || error.errorCode == PlaybackException.ERROR_CODE_TIMEOUT ||
                        error.errorCode == PlaybackException.ERROR_CODE_IO_NETWORK_CONNECTION_TIMEOUT)){

                //再生時間持ちのURL
                val targetUrlInfo : UrlInfo? = m_parentVideoPlayer.m_targetUrlInfo
                // A reload needs all three: the URL info reported a live playlist, an end time is
                // set, and the stream is not the local-cache live state.
                if (targetUrlInfo != null && targetUrlInfo.wasLivePlaylist() &&
                    m_parameter.endTime > 0 && m_parameter.movieState != VideoPlayer.MovieStateSimple.Live_LocalCache) {

                    val player = exoPlayer
                    if (player != null) {

                        CoroutineScope(Dispatchers.Main).launch {

                            val bandwidthMeter = DefaultBandwidthMeter.Builder(m_context).build()

                            val uri = Uri.parse(m_parameter.uri)
                            val mediaSource = getMediaSource(uri, bandwidthMeter)

                            player.setMediaSource(mediaSource)

                            player.setWakeMode(C.WAKE_MODE_LOCAL)
                            // イヤフォンで音楽を聞いているときに急にスピーカーに切り替わると騒音なので…
                            player.setHandleAudioBecomingNoisy(true)
                            player.setVolume(this@ExoPlayerController.m_parameter.defaultVolume.toFloat())

                            player.prepare()

                            // Restarts the 33 ms observation timer for the reloaded source.
                            timerStart()
                        }
                    }
                }
            }
            // Once the startup callbacks have been used and cleared, playerError finds nothing to
            // report. It then only works out the error code and hides the indicators.
            playerError()
        }
    }

    //Player監視タイマー停止
    private fun timeStop(){
        // Timer.cancel stops future runs. A tick already running still finishes its launch onto
        // the main dispatcher.
        m_timer?.cancel()
        m_timer = null
    }

    //Player監視タイマー開始
    internal fun timerStart(){
        timeStop()
        m_timer = Timer()
        // The first run comes after 33 ms and the task repeats every 33 ms, about 30 ticks a
        // second. Any previous timer is cancelled first, so only one observation timer is live.
        m_timer?.schedule(PlayerObservationTimerTask(33L), 33, 33)
    }

    //Player起動監視タイマー停止
    private fun playerStartUpTimeoutTimerStop(){
        m_startUpTimeoutTimer?.cancel()
        m_startUpTimeoutTimer = null
    }

    //Player起動中か
    private fun isStartUp(): Boolean{
        return (m_startUpTimeoutTimer != null)
    }

    //Player起動監視タイマー開始
    private fun playerStartUpTimeoutTimerStart(){
        // Any earlier timeout timer is cancelled first, so a changeMovie during startup restarts
        // the countdown.
        playerStartUpTimeoutTimerStop()

        //タイムアウト時間取得
        val startUpTime = (m_parameter.timeout * 1000).toLong()

        if (startUpTime > 0){
            m_startUpTimeoutTimer = Timer()
            m_startUpTimeoutTimer?.schedule(PlayerStartUpTimeoutTimerTask(), startUpTime)
        }
    }

    @UnstableApi
    fun initView() : Boolean{
        val functionName = "initView"
        var funcRet = false
        Log.d(Common_Utils.createLogHeader(s_ClassName, functionName), "start - [" + Thread.currentThread().name + "]")

        try{
            val parentView = m_parentVideoPlayer.parentView ?: return false

            if (m_parameter.playerType == PlayerController_Parameter.PlayerType.Normal){

                // ローディングのマスク
                if (m_indicatorMask != null){
                    m_indicatorMask!!.visibility = View.VISIBLE
                }else{
                    m_indicatorMask = RelativeLayout(m_activity)
                    m_indicatorMask!!.alpha = m_parameter.defaultAlpha
                    val maskParam = RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.MATCH_PARENT)
                    m_indicatorMask!!.layoutParams = maskParam
                    // Alpha 128 out of 255 gives a black layer of about 50 % over the stage.
                    m_indicatorMask!!.setBackgroundColor(Color.argb(128,0x00,0x00,0x00))
                    m_indicatorMask!!.z = Layers.LoadingIndicatorMask.z
                    parentView.addView(m_indicatorMask)
                }

                if (m_indicator != null){
                    //レイヤー作成済

                }else{
                    m_indicator = WebView(m_activity)
                    m_indicator!!.alpha = m_parameter.defaultAlpha

                    val indicator = m_indicator!!
                    indicator.webViewClient = WebViewClient()

                    val application : Application = m_activity.application
                    // The raw resource is looked up by name at run time. If it is missing, the id
                    // is 0, openRawResource throws Resources.NotFoundException, and the catch
                    // below returns false.
                    val resourceID: Int = application.resources.getIdentifier("videoplayer_puff", "raw", application.packageName)
                    val res =  application.resources
                    val puffStream: InputStream = res.openRawResource(resourceID)

                    val puffSvg = InputStreamReader(puffStream, "UTF-8").readText()

                    indicator.setBackgroundColor(Color.alpha(0))
                    //ローカルデータ読み込み
                    indicator.loadData(puffSvg,"image/svg+xml", "UTF-8")

                    // The indicator's layout size is scaled by the stage scale. setInitialScale
                    // takes a percentage, so a scale of 1.5 gives 150, which keeps the SVG filling
                    // the enlarged view.
                    val scale = parentView.getStageScale()
                    val indicatorParam = RelativeLayout.LayoutParams(
                        (Layers.LoadingIndicator.w  * scale).toInt(),
                        (Layers.LoadingIndicator.h  * scale).toInt())
                    indicatorParam.addRule(RelativeLayout.CENTER_IN_PARENT)
                    m_indicator!!.setInitialScale((scale * 100).toInt())
                    m_indicator!!.layoutParams = indicatorParam
                    m_indicator!!.z = Layers.LoadingIndicator.z
                    parentView.addView(m_indicator)
                }
            }

            // On activity start the texture view is attached to the player again. The key must
            // match the one close removes, otherwise the handlers outlive the player.
            Lifecycle_Util.addActivityStartedHandler("videoPlayer_Lifecycle_${m_parentVideoPlayer.m_id}",
                {
                    m_textureView?.let { exoPlayer?.setVideoTextureView(it) }
                })

            // On activity stop, unless background play is allowed, reverse play is cancelled and
            // playback is paused with the AppBackgrounding cause, which playStoped reports to
            // listeners.
            Lifecycle_Util.addActivityStoppedHandler("videoPlayer_Lifecycle_${m_parentVideoPlayer.m_id}",
                {
                    //動画バック再生なし
                    if (!m_parameter.isBackgroundPlayEnable){
                        actionsCancel()
                        pause(VideoPlayer_Content.PauseCauseType.AppBackgrounding.action)
                    }
                })

            funcRet = true
        }catch (e: Exception) {
            Log.e(Common_Utils.createLogHeader(s_ClassName, functionName), "Exception : "+ e)
            funcRet = false
        }finally {
            Log.d(Common_Utils.createLogHeader(s_ClassName, functionName), "end [" + funcRet +"]")
        }

        return funcRet
    }

    @UnstableApi
    fun setAspectSize(){

        val parentView = m_parentVideoPlayer.parentView ?: return
        if (!m_isTextureViewPrepare){
            return
        }
        var size = parentView.getStageSize()
        val areaW = size.first
        val areaH = size.second

        // m_videoSizeW/H come from onVideoSizeChanged or startImageReader. The offsets are stored
        // so other code can read where the picture sits inside the stage.
        val moverSize = Common_Utils.getAspectRatioNewPosition(m_parameter.aspect, areaW, areaH, m_videoSizeW.toFloat(), m_videoSizeH.toFloat())
        m_offsetX = moverSize.offsetX
        m_offsetY = moverSize.offsetY

        if (m_textureView != null){
            val param = RelativeLayout.LayoutParams(moverSize.drawW.toInt(), moverSize.drawH.toInt())
            val margin = parentView.getStageMargin()
            // The fit offsets are added to all four stage margins. Example: stage margin left 10
            // and offsetX 40 give a left margin of 50.
            param.setMargins(
                (margin.left  + moverSize.offsetX ).toInt(),
                (margin.top   + moverSize.offsetY ).toInt(),
                (margin.right  + moverSize.offsetX).toInt(),
                (margin.bottom + moverSize.offsetY).toInt()
            )
            m_textureView!!.layoutParams = param
            val viewScale = parentView.getViewScale().toFloat()
            m_textureView!!.scaleX = viewScale
            m_textureView!!.scaleY = viewScale
        }

        //ステージリサイズ時の位置対応
        m_parentVideoPlayer.m_targetController.resetMovieSize_and_Resize()
    }

    @UnstableApi
    fun changeAspect(aspect: Int){

        m_parameter.aspect = aspect

        setAspectSize()
    }

    @UnstableApi
    fun resize() : Boolean{
        val functionName = "resize"
        var funcRet = false
        Log.d(Common_Utils.createLogHeader(s_ClassName, functionName), "start - [" + Thread.currentThread().name + "]")

        try{
            setAspectSize()

            funcRet = true
        }catch (e: Exception) {
            Log.e(Common_Utils.createLogHeader(s_ClassName, functionName), "Exception : " + e)
            funcRet = false
        }finally {
            Log.d(Common_Utils.createLogHeader(s_ClassName, functionName), "end [" + funcRet +"]")
        }
        return funcRet
    }

    /**
     * Builds the player for m_parameter.uri. The parent view is checked only as a precondition:
     * without it nothing is built and false is returned. An exception from preparePlayer is logged
     * and gives false.
     */
    fun createPlayer() : Boolean{
        val functionName = "createPlayer"
        var funcRet = false
        Log.d(Common_Utils.createLogHeader(s_ClassName, functionName), "start - [" + Thread.currentThread().name + "]")

        try{
            val parentView = m_parentVideoPlayer.parentView ?: return false

            val playUri = Uri.parse(m_parameter.uri)

            preparePlayer(playUri)

            funcRet = true
        }catch (e: Exception) {
            Log.e(Common_Utils.createLogHeader(s_ClassName, functionName), "Exception : " + e)
            funcRet = false
        }finally {
            Log.d(Common_Utils.createLogHeader(s_ClassName, functionName),
                "end [" + funcRet +"]")
        }

        return funcRet
    }

    var m_indicator: WebView? = null
    var m_indicatorMask: RelativeLayout? = null

    /**
     * Shows the mask and the indicator again. setReady and playerError hide them.
     */
    fun showIndicator(){
        if (m_indicatorMask != null) {
            m_indicatorMask!!.visibility = View.VISIBLE
        }

        if (m_indicator != null) {
            m_indicator!!.visibility = View.VISIBLE
        }
    }

    @UnstableApi
    fun changeMovie() : Boolean{
        val functionName = "changeMovie"
        var funcRet = false
        Log.d(Common_Utils.createLogHeader(s_ClassName, functionName), "start - [" + Thread.currentThread().name + "]")

        try{
            val player = exoPlayer
                ?: return false

            val playUri = Uri.parse(m_parameter.uri)

            showIndicator()

            val bandwidthMeter = DefaultBandwidthMeter.Builder(m_context).build()

            val mediaSource = getMediaSource(playUri, bandwidthMeter)

            // Stopping first drops the old source's loading and state before the new source is
            // attached.
            player.stop()
            player.setMediaSource(mediaSource)

            player.setWakeMode(C.WAKE_MODE_LOCAL)
            // イヤフォンで音楽を聞いているときに急にスピーカーに切り替わると騒音なので…
            player.setHandleAudioBecomingNoisy(true)
            player.setVolume(this.m_parameter.defaultVolume.toFloat())

            player.prepare()

            //デフォルトシーク時間の設定
            defalutSeek(player)

            //起動タイムアウト時間セット
            playerStartUpTimeoutTimerStart()

            //プレイ時実行
            player.playWhenReady = m_parameter.autoPlay

            // When the player will not start on its own, paused is set to record that state.
            if (!m_parameter.autoPlay){
                paused = true
            }

            funcRet = true
        }catch (e: Exception) {
            Log.e(Common_Utils.createLogHeader(s_ClassName, functionName), "Exception : " + e)
            funcRet = false
        }finally {
            Log.d(Common_Utils.createLogHeader(s_ClassName, functionName), "end [" + funcRet +"]")
        }
        return funcRet
    }

    fun hideVideoView(){
        if (m_textureView != null) {
            m_textureView!!.visibility = View.INVISIBLE
        }
    }

    fun showVideoView(){
        if (m_textureView != null) {
            m_textureView!!.visibility = View.VISIBLE
        }
    }

    /**
     * Runs on every STATE_READY. It stops the startup timer, resets the load-error policy's retry
     * count and works out the isLive flag. Each pending init or change-movie callback fires once
     * and is then cleared, so later READY events only reset the policy and hide the indicators.
     * For the Tracker type it starts the ImageReader and answers the completion handler.
     */
    private fun setReady() : Boolean{

        val functionName = "setReady"
        Log.d(Common_Utils.createLogHeader(s_ClassName, functionName), "start - [" + Thread.currentThread().name + "]")

        var funcRet = true

        try{
            //起動監視タイマー停止
            playerStartUpTimeoutTimerStop()

            //リトライ回数をリセット
            m_customPolicy.setWorkRetryCount(Int.MAX_VALUE)

            var islivePlaylist = "false"

            // Only DASH and HLS can be live. With auto-check on and state Live, the URL info
            // decides; otherwise Live or Live_LocalCache means live. Example: an HLS URL in the
            // Offline state reports "false".
            if (m_contentType == C.TYPE_DASH || m_contentType == C.TYPE_HLS){
                if (m_parameter.isAutoCheck && m_parameter.movieState == VideoPlayer.MovieStateSimple.Live) {
                    val targetUrlInfo : UrlInfo? = m_parentVideoPlayer.m_targetUrlInfo
                    if (targetUrlInfo != null && targetUrlInfo.isLivePlaylist()) {
                        islivePlaylist = "true"
                    }
                }else if (m_parameter.movieState == VideoPlayer.MovieStateSimple.Live ||
                    m_parameter.movieState == VideoPlayer.MovieStateSimple.Live_LocalCache) {
                    islivePlaylist = "true"
                }
            }

            if (m_parameter.playerType == PlayerController_Parameter.PlayerType.Normal){
                if (m_parentVideoPlayer.m_initCallbackInterface != null){

                    m_startUpStatus = TargetController.StartUpStatus.run

                    // The Offline state reports success without the isLive extra.
                    if (m_parameter.movieState == VideoPlayer.MovieStateSimple.Offline)
                    {
                        m_parentVideoPlayer.m_initCallbackInterface?.onSuccess(ErrorCode.Success,"", SendInfo(RepeatCode.End,SendBlock.Normal))
                    }else{
                        m_parentVideoPlayer.m_initCallbackInterface?.onSuccess(ErrorCode.Success,"", SendInfo(RepeatCode.End,SendBlock.Normal),
                            Common_Utils.AddtionalCallback_String("isLive" , islivePlaylist)
                        )
                    }

                    m_parentVideoPlayer.m_initCallbackInterface = null

                }

                if (m_parentVideoPlayer.m_changeMovieCallbackInterface != null) {

                    m_startUpStatus = TargetController.StartUpStatus.run

                    m_parentVideoPlayer.m_changeMovieCallbackInterface?.onSuccess(ErrorCode.Success, "", SendInfo(RepeatCode.End, SendBlock.Normal),
                        Common_Utils.AddtionalCallback_String("isLive" , islivePlaylist)
                    )

                    m_parentVideoPlayer.m_changeMovieCallbackInterface = null
                }
            }

            if (m_parameter.playerType == PlayerController_Parameter.PlayerType.Tracker){

                if (m_parentVideoPlayer.m_dupulicattePlayer_completionHandler != null){

                    // startImageReader returns true on success, so err holds the success flag.
                    val err = startImageReader()

                    if(err){

                        m_parentVideoPlayer.m_dupulicattePlayer_completionHandler?.invoke(true,"", ErrorCode.Success)
                    }else{

                        m_parentVideoPlayer.m_dupulicattePlayer_completionHandler?.invoke(false,"ImageReader起動失敗", ErrorCode.Internal)
                    }
                    m_parentVideoPlayer.m_dupulicattePlayer_completionHandler = null
                }
            }

            // いろんなインジケータ系を消す
            m_indicatorMask?.visibility = View.INVISIBLE

            m_indicator?.visibility = View.INVISIBLE

        }catch (e: Exception) {
            Log.e(Common_Utils.createLogHeader(s_ClassName, functionName), "Exception : " + e)

            funcRet = false
        }finally {
            Log.d(Common_Utils.createLogHeader(s_ClassName, functionName), "end")
        }

        return funcRet
    }

    // Trackerからのコールバック
    fun updateTrackerImage(bitmap: Bitmap?){

        if (VideoPlayer_Content.DEBUG_TrackerImage_Show && bitmap != null){
            CoroutineScope(Dispatchers.Main).async {
                //imageviewにセットする
                m_imageView?.setImageBitmap(bitmap)
            }
        }
    }

    // トラッカー用ImageReaderのコールバック
    private val mOnImageAvailableListener = ImageReader.OnImageAvailableListener { imageReader ->
        try{
            // acquireLatestImage returns the newest frame and discards older queued ones. It
            // returns null when no frame is ready, in which case the frame is skipped.
            val image = imageReader.acquireLatestImage() ?: return@OnImageAvailableListener

            val buffer0 = image.planes[0].buffer
            val buffer1 = image.planes[1].buffer
            val buffer2 = image.planes[2].buffer

            // The array length is the sum of the three planes' remaining bytes, so the planes sit
            // end to end in plane order 0, 2, 1.
            val buffer0_size = buffer0.remaining()
            val buffer1_size = buffer1.remaining()
            val buffer2_size = buffer2.remaining()

            val byteArray = ByteArray(buffer0_size + buffer1_size + buffer2_size)

            // Y, V, U の順に詰めてNV21にする
            buffer0.get(byteArray, 0, buffer0_size)
            buffer2.get(byteArray, buffer0_size, buffer2_size)
            buffer1.get(byteArray, buffer0_size + buffer2_size, buffer1_size)

            var converted: Bitmap? = null

            if (VideoPlayer_Content.DEBUG_TrackerImage_Show){
                //NV21からRGBに変換
                val rgb = NV21Utils.toARGB(byteArray, image.width, image.height)

                converted = Bitmap.createBitmap(image.width, image.height, Bitmap.Config.ARGB_8888)
                converted.setPixels(rgb, 0, image.width, 0, 0, image.width, image.height)
            }

            var mat: Any? = null
            val clsTrackingController = m_clsTrackingController
            // makeMat is called only when both the class and the method were found in the
            // constructor's reflective lookup. Otherwise mat stays null.
            if (clsTrackingController != null) {
                val makeMatMethod = m_makeMat_Method
                if (makeMatMethod != null) {
                    mat = makeMatMethod.invoke(clsTrackingController, image, byteArray) as Any
                }
            }

            // The image is closed before the hop to the main thread. The reader holds at most 3
            // images, and unclosed images would stop new frames from being acquired.
            image.close()

            CoroutineScope(Dispatchers.Main).async {
                imageAvailableTask(this@ExoPlayerController, mat, converted)
            }
        } catch (e: Exception) {
            Log.e("OnImageAvailable","Exception : " + e)
        }
    }

    // トラッカーを1フレーム分進める
    @Throws(IllegalAccessException::class, NoSuchMethodException::class, InvocationTargetException::class)
    private fun trackerNextFrameSeek() {
        val player = exoPlayer ?: return
        val trackingController = m_parentVideoPlayer.m_trackingController ?: return

        val getFrameRate = trackingController.javaClass.getMethod("getFrameRate")
        m_trackerCurrentPosition += getFrameRate.invoke(trackingController) as Long
        val changeTime = changeCurrentTime(m_trackerCurrentPosition, false)

        val checkEndTimeOver = trackingController.javaClass.getMethod("checkEndTimeOver", Double::class.java)
        if (checkEndTimeOver.invoke(trackingController, changeTime) as Boolean) {
            val endTime = trackingController.javaClass.getMethod("getEndTime").invoke(trackingController) as Double
            m_trackerCurrentPosition = changeTimeToCurrentPosition(endTime, false)
        }

        player.seekTo(m_trackerCurrentPosition)
    }

    @UnstableApi
    private fun startImageReader() : Boolean{
        val functionName = "startImageReader"
        Log.d(Common_Utils.createLogHeader(s_ClassName, functionName), "start - [" + Thread.currentThread().name + "]")

        var funcRet = false

        try{

            //二重起動の回避
            if(m_imgReader != null){
                return true
            }

            val player = exoPlayer ?: return false
            val movieInfo = player.videoFormat ?: return false

            m_trackerCurrentPosition = player.currentPosition
            Log.d("videoSize","w : ${movieInfo.width} h : ${movieInfo.height}")

            m_videoSizeW = (movieInfo.width * movieInfo.pixelWidthHeightRatio).toInt()
            m_videoSizeH = movieInfo.height

            // Trackerにサイズを渡す
            if (m_parentVideoPlayer.m_trackingController != null){
                // The aspect and display size go to the tracking controller by reflection, before
                // any frame arrives.
                m_parentVideoPlayer.m_trackingController?.javaClass?.getMethod("setimageSize", Int::class.java, Double::class.java, Double::class.java)
                    ?.invoke(m_parentVideoPlayer.m_trackingController,m_parameter.aspect,(m_videoSizeW).toDouble(),(m_videoSizeH).toDouble())
            }

            //ImageReader用のバックグラウンドハンドラ
            if (m_imageReaderBackgroundThread == null){
                m_imageReaderBackgroundThread = HandlerThread("TrackerBackground")
                m_imageReaderBackgroundThread!!.start()
                m_imageReaderBackgroundHandler = Handler(m_imageReaderBackgroundThread!!.looper)
            }

            //NV21(YUV420)経由
            //その為Formatは必ずYUV_420_888
            m_imgReader = ImageReader.newInstance(m_videoSizeW, m_videoSizeH, ImageFormat.YUV_420_888, 3)

            m_imgReader?.setOnImageAvailableListener(mOnImageAvailableListener, m_imageReaderBackgroundHandler)

            //ImageReaderのSurfaceに接続
            player.setVideoSurface(m_imgReader?.surface)

            // Debug only: an ImageView placed with the same fit and margin arithmetic as
            // setAspectSize, so the tracker's image lines up with the video area.
            if (VideoPlayer_Content.DEBUG_TrackerImage_Show){
                val parentView = m_parentVideoPlayer.parentView
                if (parentView != null) {
                    var size = parentView.getStageSize()
                    val areaW = size.first
                    val areaH = size.second

                    val moverSize = Common_Utils.getAspectRatioNewPosition(m_parameter.aspect,areaW,areaH,(m_videoSizeW).toFloat(),(m_videoSizeH).toFloat())

                    val view = ImageView(m_context)

                    val param = RelativeLayout.LayoutParams(moverSize.drawW.toInt(), moverSize.drawH.toInt())

                    val margin = parentView.getStageMargin()
                    param.setMargins(
                        (margin.left + moverSize.offsetX).toInt(),
                        (margin.top + moverSize.offsetY).toInt(),
                        (margin.right + moverSize.offsetX).toInt(),
                        (margin.bottom + moverSize.offsetY).toInt()
                    )

                    view.layoutParams = param

                    val viewScale = parentView.getViewScale().toFloat()
                    view.scaleX = viewScale
                    view.scaleY = viewScale

                    view.requestFocus()

                    parentView.addView(view as View)

                    m_imageView = view
                }
            }
            funcRet = true
        }catch (e: Exception) {
            Log.e(Common_Utils.createLogHeader(s_ClassName, functionName), "Exception : " + e)
            funcRet = false
        }finally {
            Log.d(Common_Utils.createLogHeader(s_ClassName, functionName), "end")
        }
        return funcRet
    }


    /**
     * Reports a startup failure to whichever callbacks are still pending, then hides the
     * indicators. The code is DownloadError, or NetworkError when Common_Utils.isReachabil is
     * false. Normal players mark the status as error and clear the init and change-movie callbacks
     * after calling them; Tracker players answer the completion handler with false.
     */
    private fun playerError() : Boolean{

        val functionName = "playerError"
        Log.d(Common_Utils.createLogHeader(s_ClassName, functionName), "start - [" + Thread.currentThread().name + "]")

        var funcRet = false

        try{
            //コードの分岐
            var code = ErrorCode.DownloadError

            if (!Common_Utils.isReachabil()){
                code = ErrorCode.NetworkError

            }

            if (m_parameter.playerType == PlayerController_Parameter.PlayerType.Normal){

                if (m_parentVideoPlayer.m_initCallbackInterface != null){

                    m_startUpStatus = TargetController.StartUpStatus.error

                    m_parentVideoPlayer.m_initCallbackInterface?.onError(code, "プレーヤ起動に失敗しました")

                    m_parentVideoPlayer.m_initCallbackInterface = null

                }

                if (m_parentVideoPlayer.m_changeMovieCallbackInterface != null) {

                    m_startUpStatus = TargetController.StartUpStatus.error

                    m_parentVideoPlayer.m_changeMovieCallbackInterface?.onError(code,"プレーヤ起動に失敗しました")

                    m_parentVideoPlayer.m_changeMovieCallbackInterface = null
                }
            } else if (m_parameter.playerType == PlayerController_Parameter.PlayerType.Tracker){
                if (m_parentVideoPlayer.m_dupulicattePlayer_completionHandler != null){

                    m_parentVideoPlayer.m_dupulicattePlayer_completionHandler?.invoke(false,"プレーヤ起動に失敗しました", code)
                    m_parentVideoPlayer.m_dupulicattePlayer_completionHandler = null
                }
            }


            // いろんなインジケータ系を消す
            m_indicatorMask?.visibility = View.INVISIBLE

            m_indicator?.visibility = View.INVISIBLE

            funcRet = true
        }catch (e: Exception) {
            Log.e(Common_Utils.createLogHeader(s_ClassName, functionName), "Exception : " + e)
            funcRet = false
        }finally {
            Log.d(Common_Utils.createLogHeader(s_ClassName, functionName), "end")
        }

        return funcRet
    }

    /**
     * Sends up to two notifications. The one-shot play callback fires only outside fullscreen and
     * is then cleared. The repeating listener event fires for every cause except SeekbarControl
     * and reports play false, rate 0.0 and the range-relative time. Returns true only when the
     * one-shot callback fired.
     */
    fun playStoped(cause : String) : Boolean{
        val functionName = "playStoped"

        var funcRet = false

        Log.d(Common_Utils.createLogHeader(s_ClassName, functionName), "start - [" + Thread.currentThread().name + "]")

        try {

            if (m_parentVideoPlayer.m_parentView?.m_isFullscreen != true && m_parentVideoPlayer.m_playPlayerCallback != null) {

                // reachEnd is "true" only when cause is exactly the string "reach end".
                val reachEnd: String = if (cause == "reach end") {
                    "true"
                } else {
                    "false"
                }

                m_parentVideoPlayer.m_playPlayerCallback?.onSuccess(
                    ErrorCode.Success, "success",
                    SendInfo(RepeatCode.End, SendBlock.Normal),
                    Common_Utils.AddtionalCallback_String("reachEnd", reachEnd),
                    Common_Utils.AddtionalCallback_String("playStoped", "true"),
                    Common_Utils.AddtionalCallback_String("reason", cause)
                )

                m_parentVideoPlayer.m_playPlayerCallback = null

                funcRet = true
            }

            //Seeking以外は全部停止扱い
            if (cause != VideoPlayer_Content.PauseCauseType.SeekbarControl.action) {
                if (m_parentVideoPlayer.m_playerEventListener != null) {
                    // Range-relative time. Without a player, getCurrentTime gives (false, 0.0) and
                    // "0.0" is sent.
                    val currentTime = getCurrentTime(false)
                    m_parentVideoPlayer.m_playerEventListener?.onSuccess(
                        ErrorCode.Success, "callListener",
                        SendInfo(RepeatCode.Repeat, SendBlock.Listener1),
                        Common_Utils.AddtionalCallback_String("target", m_parentVideoPlayer.m_id),
                        Common_Utils.AddtionalCallback_String("cause", cause),
                        Common_Utils.AddtionalCallback_String("play", "false"),
                        Common_Utils.AddtionalCallback_String("pause", "true"),
                        Common_Utils.AddtionalCallback_String("rate", "0.0"),
                        Common_Utils.AddtionalCallback_String("currentTime", currentTime.second.toString())
                    )
                }
            }
        }catch (e: Exception) {
            Log.e(Common_Utils.createLogHeader(s_ClassName, functionName), "Exception : $e")
            funcRet = false
        }finally {
            Log.d(Common_Utils.createLogHeader(s_ClassName, functionName), "end")
        }
        return funcRet
    }

    @UnstableApi
    private fun setupAudio() : Boolean{

        m_activity.volumeControlStream = AudioManager.STREAM_MUSIC

        val result = audioManager.requestAudioFocus(m_focusRequest)
        return result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED
    }

    // region AudioFocus
    @UnstableApi
    private val audioManager =
        _activity.getSystemService(Context.AUDIO_SERVICE) as AudioManager

    /**
     * Focus changes are not acted on here.
     */
    private val audioFocusChangeListener = AudioManager.OnAudioFocusChangeListener { _ ->
    }

    /**
     * Permanent focus with game usage and music content type. Delayed gain is accepted, so
     * requestAudioFocus can return AUDIOFOCUS_REQUEST_DELAYED, which setupAudio treats as false.
     */
    @UnstableApi
    private val m_focusRequest =
        AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN)
            .apply {
                setAudioAttributes(
                    AudioAttributes.Builder().run {
                        setUsage(AudioAttributes.USAGE_GAME)
                        setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                        build()
                    }
                )
                setAcceptsDelayedFocusGain(true)
                setOnAudioFocusChangeListener(audioFocusChangeListener)
            }.build()
    // endregion AudioFocus

    var m_isTextureViewPrepare = false

    /**
     * Runs on the Timer thread when startup takes longer than m_parameter.timeout. It sends
     * TimeoutError to any pending init or change-movie callback and marks the status as error. The
     * player is not stopped here; onPlayerStatinfoChangedTask stops it on the next READY.
     */
    inner class PlayerStartUpTimeoutTimerTask : TimerTask() {
        override fun run() {

            if (m_parentVideoPlayer.m_initCallbackInterface != null){

                m_startUpStatus = TargetController.StartUpStatus.error

                m_parentVideoPlayer.m_initCallbackInterface?.onError(ErrorCode.TimeoutError,"起動時Timeout")

                m_parentVideoPlayer.m_initCallbackInterface = null

            }

            if (m_parentVideoPlayer.m_changeMovieCallbackInterface != null) {

                m_startUpStatus = TargetController.StartUpStatus.error

                m_parentVideoPlayer.m_changeMovieCallbackInterface?.onError(ErrorCode.TimeoutError,"起動時Timeout")

                m_parentVideoPlayer.m_changeMovieCallbackInterface = null
            }
        }
    }

    @UnstableApi
    internal fun defalutSeek(player: ExoPlayer){

        //デフォルトシーク時間の設定
        var isEnable:Boolean = false
        var seekTime:Double = 0.0

        //defaultCurrentTime指定
        var defaultCurrentTime = this.m_parameter.defaultCurrentTime
        if (defaultCurrentTime != null){
            seekTime = defaultCurrentTime
            isEnable = true
        }

        //Range Time指定
        if (this.m_parameter.startTime > 0 || this.m_parameter.endTime > 0){
            isEnable = true
        }

        //フルスクリーン表示のとき
        val parentView = m_parentVideoPlayer.m_parentView
        if (parentView != null){
            if (parentView.m_isFullscreen) {
                isEnable = true
            }
        }

        //ライブの場合のみ
        if (this.m_parameter.movieState == VideoPlayer.MovieStateSimple.Live ||
            m_parameter.movieState == VideoPlayer.MovieStateSimple.Live_LocalCache){

        }else{
            //ライブ以外の場合
            isEnable = false
        }

        // EXACT stays in force for every later seekTo on this player, including reverse play and
        // tracker seeks.
        player.setSeekParameters(SeekParameters.EXACT)

        var defalutTime:Long =((seekTime + this.m_parameter.parseStartTime ) * 1000.0).toLong()

        // For live streams with the nudge enabled, a target of exactly 0 becomes 1 ms.
        if (defalutTime == 0L && isEnable) {
            defalutTime = 1L
        }

        //再生時間がある場合は、その範囲内に収める
        val targetUrlInfo = m_parentVideoPlayer.m_targetUrlInfo
        if (targetUrlInfo?.isLivePlaylist() == true) {
            val movieDurationInfo = targetUrlInfo.duration

            if (movieDurationInfo.first && defalutTime > movieDurationInfo.second * 1000) {
                defalutTime = (movieDurationInfo.second * 1000).toLong()
            }
        }

        player.seekTo(defalutTime)

    }


    /**
     * Display width in pixels, after the pixel aspect ratio is applied, and height. Set by
     * onVideoSizeChanged and startImageReader, and read by the layout and tracker code.
     */
    var m_videoSizeW = 0
    var m_videoSizeH = 0

    var m_imageView: ImageView? = null

    /**
     * Where the fitted picture sits inside the stage, as set by setAspectSize.
     */
    var m_offsetX = 0f
    var m_offsetY = 0f

    //トラッカー用ImageReader
    var m_imgReader: ImageReader? = null

    // トラッカー用スレッド
    private var m_imageReaderBackgroundThread: HandlerThread? = null
    private var m_imageReaderBackgroundHandler: Handler? = null

    /**
     * Tracker position in player milliseconds. startImageReader sets it and trackerNextFrameSeek
     * moves it forward.
     */
    var m_trackerCurrentPosition: Long = 0

    var m_textureView: TextureView? = null


    /**
     * A single load-error policy shared by every source that getMediaSource builds. setReady
     * resets its retry count.
     */
    @UnstableApi
    private val m_customPolicy: CustomPolicy = CustomPolicy()

    @UnstableApi
    private fun preparePlayer(uri: Uri): Unit {

        setupAudio()
        val bandwidthMeter = DefaultBandwidthMeter.Builder(m_context).build()

        val builder = DefaultRenderersFactory(m_context).setEnableAudioTrackPlaybackParams(true)

        exoPlayer = ExoPlayer.Builder(m_context, builder).build()
        if (exoPlayer != null) {
            exoPlayer!!.addListener(playerEventListener)
            exoPlayer!!.addAnalyticsListener(analyticsListener)
        }else {
            return
        }

        val parentView = m_parentVideoPlayer.parentView
        if (parentView != null) {
            // Cleared so setAspectSize does nothing until the flag is set to true again.
            m_isTextureViewPrepare = false

            if (m_parameter.playerType == PlayerController_Parameter.PlayerType.Normal) {

                m_textureView = TextureView(m_context)

                m_textureView!!.alpha = m_parameter.defaultAlpha

                var size = parentView.getStageSize()
                val w = size.first
                val h = size.second
                // The texture view starts at the full stage size. setAspectSize reshapes it once
                // the video size is known.
                val param = RelativeLayout.LayoutParams(w, h)

                val margin = parentView.getStageMargin()

                param.setMargins(margin.left.toInt(), margin.top.toInt(),
                    margin.right.toInt(), margin.bottom.toInt())

                m_textureView!!.layoutParams = param

                val viewScale = parentView.getViewScale().toFloat()

                m_textureView!!.scaleX = viewScale
                m_textureView!!.scaleY = viewScale

                m_textureView!!.requestFocus()

                parentView.addView(m_textureView as View)

                //TextureViewに接続
                exoPlayer!!.setVideoTextureView(m_textureView)

            }
        }

        val mediaSource = getMediaSource(
            uri, bandwidthMeter
        )

        exoPlayer!!.setMediaSource(mediaSource)

        exoPlayer!!.setWakeMode(C.WAKE_MODE_LOCAL)

        //イヤフォンで音楽を聞いているときに、急にスピーカーに切り替わると想定外なので
        exoPlayer!!.setHandleAudioBecomingNoisy(true)

        //ボリューム
        exoPlayer!!.setVolume(this.m_parameter.defaultVolume.toFloat())

        exoPlayer!!.prepare()

        //デフォルトシーク時間の設定
        defalutSeek(exoPlayer!!)

        // The observation timer starts before the startup timeout, and both run before
        // playWhenReady is set, so the first ticks and any timeout report already see a prepared
        // player.
        timerStart()

        //起動タイムアウト時間セット
        playerStartUpTimeoutTimerStart()

        //プレイ時実行
        exoPlayer!!.playWhenReady = m_parameter.autoPlay

        if (!m_parameter.autoPlay){
            paused = true
        }

    }

    //region Buffering・listener系

    internal fun getMediaSource(uri: Uri, bandwidthMeter: DefaultBandwidthMeter): MediaSource {
        val dataSourceFactory: DataSource.Factory
        var downloadSource = ""
        var localMode: Boolean = true
        var isOfflineMode: Boolean = false

        for (uri_param in uri.toString().split("?")) {
            val param = uri_param.lowercase(Locale.ROOT)
            if (param.startsWith("http")) {
                if (!Common_Utils.isHLS(param)) {
                    downloadSource = Common_Utils.getUrlFileName(uri_param)
                    localMode = false
                }
            } else if (param.startsWith("isoffline")) {
                isOfflineMode = true
            }
        }

        //ローカル保存ファイルの場合
        if(!localMode && isOfflineMode) {
            var downloadVideoFilePath = m_parentVideoPlayer.m_fileService?.fileExists(downloadSource)

            if (downloadVideoFilePath != null) {
                // Uri.parse treats "%" as the start of an escape. A file named a%20b.mp4 would
                // otherwise be read as "a b.mp4", so "%" is escaped as "%25".
                val fileUrl = Uri.parse(downloadVideoFilePath.replace("%", "%25"))
                return ProgressiveMediaSource.Factory(FileDataSource.Factory()).createMediaSource(MediaItem.fromUri(fileUrl))
            }
            //ファイルが無い場合
            return ProgressiveMediaSource.Factory(FileDataSource.Factory()).createMediaSource(MediaItem.fromUri("missingError.mp4"))
        }

        val userAgent: String = Util.getUserAgent(m_activity, m_activity.application.packageName)

        val connectTimeout:Int = m_parameter.connectTimeout

        // Connect and read timeouts come from m_parameter. Cross-protocol redirects are allowed,
        // so http to https redirects are followed. The bandwidth meter sees every transfer.
        val httpDataSourceFactory = DefaultHttpDataSource.Factory().apply {
            setUserAgent(userAgent)
            setTransferListener(bandwidthMeter)
            setConnectTimeoutMs(connectTimeout)

            val readTimeout:Int = m_parameter.readTimeout

            setReadTimeoutMs(readTimeout)
            setAllowCrossProtocolRedirects(true)

            //Cookie付与
            val info = m_parameter.signature
            if (info != null){
                var cookieCode = info.cookieCode
                if (cookieCode.isNotEmpty()){
                    // When the signature has a non-empty cookie, it is sent as a Cookie header on
                    // every HTTP request of this source, including manifest and segment loads.
                    setDefaultRequestProperties(mapOf("Cookie" to cookieCode))
                }
            }
        }

        // DefaultDataSource passes http(s) URIs to the HTTP factory above and handles file, asset
        // and content URIs itself.
        dataSourceFactory = DefaultDataSource.Factory(m_activity, httpDataSourceFactory).apply {
            setTransferListener(bandwidthMeter)
        }

        // URIで判別
        val source: MediaSource

        // The type is inferred from the URI, mainly its extension. Example: a path ending in .m3u8
        // gives C.TYPE_HLS. Any type not listed falls back to a progressive source.
        m_contentType = Util.inferContentType(uri)

        source = when (m_contentType) {
            C.TYPE_SS -> SsMediaSource.Factory(dataSourceFactory)
                .setLoadErrorHandlingPolicy(m_customPolicy)
                .createMediaSource(MediaItem.fromUri(uri))
            C.TYPE_DASH -> {
                DashMediaSource.Factory(dataSourceFactory)
                    .setLoadErrorHandlingPolicy(m_customPolicy)
                    .createMediaSource(MediaItem.fromUri(uri))
            }
            C.TYPE_HLS -> {
                HlsMediaSource.Factory(dataSourceFactory)
                    .setLoadErrorHandlingPolicy(m_customPolicy)
                    .createMediaSource(MediaItem.fromUri(uri))
            }
            else -> {
                ProgressiveMediaSource.Factory(dataSourceFactory)
                    .setLoadErrorHandlingPolicy(m_customPolicy)
                    .createMediaSource(MediaItem.fromUri(uri))
            }
        }

        return source
    }

    //endregion

    fun close() : Boolean{

        val functionName = "close"
        Log.d(Common_Utils.createLogHeader(s_ClassName, functionName), "start - [" + Thread.currentThread().name + "]")

        var funcRet = false

        try{
            Lifecycle_Util.removeActivityStartedHandler("videoPlayer_Lifecycle_${m_parentVideoPlayer.m_id}")
            Lifecycle_Util.removeActivityStoppedHandler("videoPlayer_Lifecycle_${m_parentVideoPlayer.m_id}")

            //タイマー停止
            timeStop()

            //起動監視タイマー停止
            playerStartUpTimeoutTimerStop()

            //audioの終了
            audioManager.abandonAudioFocusRequest(m_focusRequest)

            //終了
            exoPlayer?.release()
            exoPlayer = null

            val parentView = m_parentVideoPlayer.parentView
            if (parentView != null) {
                if (m_textureView != null){
                    parentView.removeView(m_textureView as View)
                }
                //インジケータを削除する
                if (m_indicator != null){
                    parentView.removeView(m_indicator)
                }

                //mask
                if (m_indicatorMask != null){
                    parentView.removeView(m_indicatorMask as View)
                }
            }
            m_textureView = null
            m_indicator = null
            m_indicatorMask = null

            dialog?.dismiss()

            //トラッカー用スレッド破棄
            if (m_imageReaderBackgroundThread != null){

                m_imageReaderBackgroundThread?.quitSafely()

                try {
                    m_imageReaderBackgroundThread?.join()
                    m_imageReaderBackgroundThread = null
                    m_imageReaderBackgroundHandler = null

                } catch (e: InterruptedException) {
                    Log.e(
                        Common_Utils.createLogHeader(s_ClassName, functionName),
                        "Exception : $e"
                    )
                }
            }

            funcRet = true
        }catch (e: Exception) {
            Log.e(Common_Utils.createLogHeader(s_ClassName, functionName), "Exception : " + e)
            funcRet = false
        }finally {
            Log.d(Common_Utils.createLogHeader(s_ClassName, functionName),
                "end [" + funcRet +"]")
        }
        return funcRet
    }

    /**
     * Only sets a request flag. reversePlayLoop sees Cancel, returns to Idle and stops seeking.
     */
    fun actionsCancel() {
        m_isReverse = ControlState.Cancel
    }

    /**
     * Performs one step of reverse play. It is called from reversePlay, from every STATE_READY,
     * and from the observation task after a skip, so each finished seek leads to the next one. The
     * target is the starting position minus elapsed seconds times rate. Example: start 20.0 s,
     * rate 2.0, 1.5 s elapsed gives seekTo(17000). At or before the movie start it seeks to the
     * start, reports ReachBegin and goes Idle.
     */
    fun reversePlayLoop() {

        if (m_isReverse == ControlState.Cancel) {
            m_isReverse = ControlState.Idle
        }
        if (m_isReverse != ControlState.Work) {
            return
        }

        val exoPlayer = exoPlayer ?: return

        // span is elapsed wall-clock seconds since m_reversePlayStartTime.
        val now = Common_Utils.getDateNow()
        val span = Common_Utils.getDateSpan_Millsec(
            m_reversePlayStartTime,
            now
        ) / 1000.0
        var currentTime = m_reversePlayCurrentTime - span * (m_reversePlayRate)

        if (exoPlayer.isCurrentMediaItemSeekable) {
            val movieStartTime = getMovieStartTime()
            if (movieStartTime >= currentTime) {
                // 動画開始時間以前の場合は開始位置で停止する
                exoPlayer.seekTo((movieStartTime * 1000.0).toLong())
                playStoped(PauseCauseType.ReachBegin.action)
                m_isReverse = ControlState.Idle
            } else {

                exoPlayer.seekTo((currentTime * 1000.0).toLong())
            }
        } else {
            Log.d("seekcheck", "isCurrentWindowSeekable false")
        }
    }

    /**
     * Starts reverse play at the given rate. It cancels any running reverse play, pauses with the
     * ApiControl cause, records the position in seconds and sets Work. The start time is set 100
     * ms in the past so the first step already moves: at rate 1.0 the first target is 0.1 s
     * earlier. Listeners get play true with rate -rate, and the first loop step runs at once.
     */
    fun reversePlay(rate: Double): Boolean {
        var funcRet = false
        Log.d(
            Common_Utils.createLogHeader(s_ClassName, "revercePlay"),
            "start - [" + Thread.currentThread()
                .name + "]"
        )

        try {
            if (exoPlayer == null) {
                funcRet = false
                return funcRet
            }

            //一旦既存の動作をキャンセル
            actionsCancel()

            //一旦停止
            pause(PauseCauseType.ApiControl.action)

            var currentTimeSeconds: Double? =
                if (exoPlayer != null) exoPlayer!!.currentPosition.toDouble() else null
            if (currentTimeSeconds == null){
                funcRet = false
                return funcRet
            }

            //Seconds
            currentTimeSeconds = currentTimeSeconds!! / 1000.0

            // Set straight to Work, which replaces the Cancel written by actionsCancel just above.
            m_isReverse = ControlState.Work

            m_reversePlayRate = rate
            m_reversePlayCurrentTime = currentTimeSeconds
            m_reversePlayStartTime = Common_Utils.dateAdd_Millsec(Common_Utils.getDateNow(), -100)

            if (m_parentVideoPlayer.m_playerEventListener != null) {
                // The reported time is relative to parseStartTime. Example: position 17.0 s with
                // parseStartTime 5.0 reports "12.0".
                val currentTime = m_parameter.parseStartTime
                m_parentVideoPlayer.m_playerEventListener?.onSuccess(ErrorCode.Success, "callListener",
                    SendInfo(RepeatCode.Repeat, SendBlock.Listener1),
                    Common_Utils.AddtionalCallback_String("target", m_parentVideoPlayer.m_id),
                    Common_Utils.AddtionalCallback_String("cause", PauseCauseType.ApiControl.action),
                    Common_Utils.AddtionalCallback_String("play", "true"),
                    Common_Utils.AddtionalCallback_String("pause", "false"),
                    Common_Utils.AddtionalCallback_String("rate", (-rate).toString()),
                    Common_Utils.AddtionalCallback_String(
                        "currentTime",
                        (currentTimeSeconds - currentTime).toString()
                    )
                )
            }

            //逆再生の制御を開始する
            reversePlayLoop()

            funcRet = true
            return funcRet

        } catch (e: Exception) {
            Log.e(
                Common_Utils.createLogHeader(s_ClassName, "revercePlay"),
                "Exception : $e"
            )
        } finally {
            Log.d(
                Common_Utils.createLogHeader(s_ClassName, "revercePlay"),
                "end $funcRet"
            )
        }
        return funcRet
    }

    data class GetStatusResult(var status:String, var playbackRate: Double, var volume:Double)

    /**
     * Builds a comma-joined status. The first part is "play" while the player is playing,
     * "reverse" while reverse play is working, or "pause" otherwise; ",seek" is added while
     * m_isSeek is set. Example: a paused player mid-seek gives "pause,seek". Without a player the
     * status is "" or "seek", and rate and volume are 0.0.
     */
    fun getStatus() :  GetStatusResult{
        //play,pause,seek,reverse
        var rtn = GetStatusResult("", 0.0, 0.0)

        if (exoPlayer != null){
            if (exoPlayer!!.isPlaying){

                rtn.status = addStatus(rtn,"play")
                rtn.playbackRate = exoPlayer!!.playbackParameters.speed.toDouble()
            }else if (m_isReverse == ControlState.Work){

                rtn.status = addStatus(rtn,"reverse")
                rtn.playbackRate = -m_reversePlayRate
            }else{
                rtn.status = addStatus(rtn,"pause")
            }
            rtn.volume = exoPlayer!!.volume.toDouble()
        }

        if (m_isSeek){
            rtn.status = addStatus(rtn,"seek")
        }

        return rtn
    }

    private fun addStatus(rtn: GetStatusResult, value: String): String{
        return if (rtn.status.isEmpty()){
            value
        }else{
            "${rtn.status},${value}"
        }
    }

    fun setBaseRate(rate: Double) {
        m_baseRate = rate
    }

    /**
     * Sets only the speed, so pitch stays at the player's default. isPlay then resumes through
     * play(), which still honours the end-time limit.
     */
    fun changeRate(rate: Double, isPlay : Boolean) {

        exoPlayer!!.setPlaybackParameters(PlaybackParameters(rate.toFloat()))

        if (isPlay) {
            play()
        }
    }

    /**
     * The inverse of changeCurrentTime: it turns range-relative or absolute seconds into player
     * milliseconds. Example: startTime 100, parseStartTime 5 and absolute 130 give 130-100+5 = 35
     * s, so 35000. In relative mode 30 gives 35000 too.
     */
    fun changeTimeToCurrentPosition(seekTime: Double, isAbsolute: Boolean): Long {
        val endTimeStamp: Double

        // isAbsolute = 絶対時間かどうか

        if (!isAbsolute) {
            //range時間
            endTimeStamp = seekTime + m_parameter.parseStartTime
        }else {
            var onlySeekTime = seekTime - m_parameter.startTime
            endTimeStamp = onlySeekTime + m_parameter.parseStartTime
        }
        return (endTimeStamp * 1000.0).toLong()
    }

    var m_seekRetrytimer: Timer? = null
    @UnstableApi
    fun seek(time:Long){

        val exoPlayer = exoPlayer ?: return

        if (m_seekRetrytimer != null){
            m_seekRetrytimer!!.cancel()
            m_seekRetrytimer = null
        }

        if (exoPlayer.isCurrentMediaItemSeekable) {
            m_isSeek = true
            exoPlayer.seekTo(time)

            //逆再生実行中は、その時間から起動
            if (m_isReverse == ControlState.Work){
                m_reversePlayCurrentTime = time / 1000.0
                m_reversePlayStartTime = Common_Utils.getDateNow()
            }

            val timer = Timer()
            timer.schedule(object : TimerTask() {
                override fun run() {
                    CoroutineScope(Dispatchers.Main).async {
                        seekRunTask(this@ExoPlayerController)
                    }
                }
            }, 100)
        } else {
            Log.d("seekcheck", "isCurrentWindowSeekable false")

            // シーク可能になるまでリトライする
            val timer = Timer()
            timer.schedule(object : TimerTask() {
                override fun run() {
                    CoroutineScope(Dispatchers.Main).async {
                        val player = this@ExoPlayerController.exoPlayer
                        if (player != null && player.isCurrentMediaItemSeekable) {

                            timer.cancel()
                            m_seekRetrytimer = null

                            m_isSeek = true
                            player.seekTo(time)
                        }
                    }
                }
            }, 100, 100)
            m_seekRetrytimer = timer
        }

    }

    /**
     * The cause is recorded only when the player was set to play. onPlayWhenReadyChanged reads it
     * for a user-request pause and then clears it. A null cause, or a call while already paused,
     * leads to no playStoped report from the listener.
     */
    fun pause(causeString: String?){

        val exoPlayer = exoPlayer
            ?: return

        paused = true

        if (exoPlayer.playWhenReady){
            m_pauseCauseString = causeString
        }

        exoPlayer.playWhenReady = false
    }

    /**
     * Set by pause, changeMovie and preparePlayer when not auto-playing, and cleared by play and
     * stop.
     */
    internal var paused: Boolean = false

    /**
     * Set by seek and cleared by seekRunTask. Each observation tick also recomputes it. getStatus
     * reads it.
     */
    var m_isSeek = false

    var m_pauseCauseString  : String? = null

    @UnstableApi
    fun play(){

        if (isEndTimeLimit()){

            val currentTimeSeconds = exoPlayer?.currentPosition
            if (currentTimeSeconds != null  && (getMovieEndTime() <= currentTimeSeconds.toDouble() / 1000 ) ){
                //終了時間を過ぎている場合は再生しない
                playStoped(PauseCauseType.ReachEnd.action)
                return
            }
        }

        exoPlayer?.also {
            paused = false
            it.playWhenReady = true
        }
    }
    fun stop() {
        paused = false

        exoPlayer!!.stop()
    }

    /**
     * Returns (true, seconds) when a player exists, otherwise (false, 0.0). Absolute time is the
     * default.
     */
    fun getCurrentTime(isAbsolute: Boolean = true): Pair<Boolean, Double> {
        val funcName = Common_Utils.createLogHeader(s_ClassName, "getCurrentTime")
        var funcRet = false
        var currentTime = 0.0

        try {
            exoPlayer?.also {
                currentTime = changeCurrentTime(it.currentPosition, isAbsolute)
                funcRet = true
            }
        } catch (e: Exception) {
            Log.e(funcName, "Exception : $e")
        }
        return Pair(funcRet, currentTime)
    }

    /**
     * Reverse play reports the negated rate. Otherwise the speed is reported only while
     * playWhenReady is true, and a paused player reports (true, 0.0).
     */
    fun getPlayRate(): Pair<Boolean, Double> {
        val funcName = Common_Utils.createLogHeader(s_ClassName, "getPlayRate")
        var funcRet = false
        var rate = 0.0

        try {
            if (m_isReverse == ControlState.Work) {
                rate = -m_reversePlayRate
                funcRet = true
            } else {
                exoPlayer?.also {
                    if (it.playWhenReady) {
                        rate = it.playbackParameters.speed.toDouble()
                    }
                    funcRet = true
                }
            }
        } catch (e: Exception) {
            Log.e(funcName, "Exception : $e")
        }
        return Pair(funcRet, rate)
    }

    /**
     * Converts player milliseconds to seconds. Example: 35000 ms with startTime 100 and
     * parseStartTime 5 gives 130.0 absolute and 30.0 relative.
     */
    fun changeCurrentTime(currentPosition: Long, isAbsolute: Boolean = true): Double {
        return if (isAbsolute) {
            currentPosition / 1000.0 + m_parameter.startTime - m_parameter.parseStartTime
        } else {
            currentPosition / 1000.0 - m_parameter.parseStartTime
        }
    }

    /**
     * Stamped by onEvents when a position jump happens while the player is idle or buffering. The
     * observation task reads it.
     */
    var m_lastSeekTime: Date = Common_Utils.getDateMin()
        public get
        public set

    /**
     * Read by seekRunTask to decide whether the tracker needs checkReset after a seek.
     */
    var m_trackerStart = false

    /**
     * C.TYPE_* value written by getMediaSource and read by setReady.
     */
    private var m_contentType = 0

    /**
     * Each tick on the Timer thread launches onto the main dispatcher, where playerObservationTask
     * and then observePlayerTick get this task. Those calls happen only while a player exists; a
     * tick without a player just sets beforeNull.
     */
    inner class PlayerObservationTimerTask(_period: Long) : TimerTask() {
        val period = _period                        //Timerの間隔
        /**
         * Double.MIN_VALUE is the smallest positive double, not a negative number, so this
         * starting value already passes a > 0.0 test.
         */
        var beforeTime: Double = Double.MIN_VALUE   //前回の時刻
        var beforeNull = true
        override fun run() {
            if (exoPlayer != null) {
                CoroutineScope(Dispatchers.Main).launch {
                    playerObservationTask(this@ExoPlayerController, this@PlayerObservationTimerTask)
                    observePlayerTick(this@PlayerObservationTimerTask)
                }
            } else {
                beforeNull = true
            }
        }
    }

    /**
     * Null before preparePlayer and after close. Most public methods return early or report false
     * while it is null.
     */
    internal var exoPlayer: ExoPlayer? = null
    private var dialog: Dialog? = null
    private var controllerVisibility = 0

    private val playerEventListener = object : Player.Listener {

        override fun onPlaybackParametersChanged(playbackParameters: PlaybackParameters) {
            Log.d("seekcheck", "onPlaybackParametersChanged")
            Log.i(TAG, "Playback parameters changed")
        }

        // Every playback error goes to retryPlayer, which decides between reloading the source and
        // reporting the error.
        override fun onPlayerError(error: PlaybackException) {

            error.printStackTrace()

            Log.d("seekcheck", "onPlayerError type [" + error.errorCode + "] [" + error + "]")

            retryPlayer(error)

            super.onPlayerError(error)
        }

        @UnstableApi
        override fun onPlayWhenReadyChanged(playWhenReady: Boolean, reason: Int) {

            if (!playWhenReady) {

                m_parentVideoPlayer.keepScreenOff()

                var causeType:String? = PauseCauseType.Etc.action

                when (reason) {
                    Player.PLAY_WHEN_READY_CHANGE_REASON_USER_REQUEST -> {
                        Log.d("onPlayWhenReadyChanged", "reason[USER_REQUEST]")
                        causeType = m_pauseCauseString
                    }
                    Player.PLAY_WHEN_READY_CHANGE_REASON_AUDIO_FOCUS_LOSS -> {
                        Log.d("onPlayWhenReadyChanged", "reason[AUDIO_FOCUS_LOSS]")
                        causeType = PauseCauseType.RemoveHeadphone.action
                    }
                    Player.PLAY_WHEN_READY_CHANGE_REASON_AUDIO_BECOMING_NOISY -> {
                        Log.d("onPlayWhenReadyChanged", "reason[AUDIO_BECOMING_NOISY]")
                        causeType = PauseCauseType.RemoveHeadphone.action
                    }
                    Player.PLAY_WHEN_READY_CHANGE_REASON_END_OF_MEDIA_ITEM -> {
                        Log.d("onPlayWhenReadyChanged", "reason[END_OF_MEDIA_ITEM]")
                        causeType = PauseCauseType.ReachEnd.action
                    }
                    Player.PLAY_WHEN_READY_CHANGE_REASON_REMOTE -> {
                        Log.d("onPlayWhenReadyChanged", "reason[REMOTE]")
                    }
                    else -> {
                        Log.d("onPlayWhenReadyChanged", "reason[" + reason + "]")
                    }
                }

                if (causeType != null){
                    this@ExoPlayerController.playStoped(causeType)
                }

            } else {

                m_parentVideoPlayer.keepScreenON()

                if (exoPlayer != null && m_parentVideoPlayer.m_playerEventListener != null){
                    val currentTime = getCurrentTime(false)
                    m_parentVideoPlayer.m_playerEventListener?.onSuccess(ErrorCode.Success, "callListener",
                        SendInfo(RepeatCode.Repeat, SendBlock.Listener1),
                        Common_Utils.AddtionalCallback_String("target", m_parentVideoPlayer.m_id),
                        Common_Utils.AddtionalCallback_String("cause", PauseCauseType.ApiControl.action),
                        Common_Utils.AddtionalCallback_String("play", "true"),
                        Common_Utils.AddtionalCallback_String("pause", "false"),
                        Common_Utils.AddtionalCallback_String("rate", exoPlayer!!.playbackParameters.speed.toString()),
                        Common_Utils.AddtionalCallback_String(
                            "currentTime",
                            currentTime.second.toString()
                        ))
                }
            }
            // Cleared after each change so an old cause is not applied to a later pause.
            m_pauseCauseString = null
        }

        override fun onPlaybackStateChanged(playbackState: Int) {
            super.onPlaybackStateChanged(playbackState)
        }

        override fun onShuffleModeEnabledChanged(shuffleModeEnabled: Boolean) {
        }

        override fun onIsLoadingChanged(isLoading: Boolean) {
        }

        @Deprecated("exo player 2.18.1 after")
        override fun onPlayerStateChanged(playWhenReady: Boolean, playbackState: Int) {
            Log.d("seekcheck", "onPlayerStateChanged playbackState[" + playbackState + "]" )

            when (playbackState) {
                Player.STATE_READY -> {

                    //プレイヤーの起動完了
                    setReady()

                    //逆再生の処理実行
                    reversePlayLoop()

                    CoroutineScope(Dispatchers.Main).async {
                        onPlayerStatinfoChangedTask(this@ExoPlayerController)
                        handlePlayerStateChanged()
                    }
                }
                Player.STATE_BUFFERING -> {
                    CoroutineScope(Dispatchers.Main).async {
                        showSeekIndicator()
                    }
                }
                Player.STATE_ENDED -> {

                    m_parentVideoPlayer.keepScreenOff()

                    playStoped(PauseCauseType.ReachEnd.action)

                    pause(null)

                }
            }
        }

        override fun onRepeatModeChanged(newRepeatMode: Int) {
            Log.d("seekcheck", "onRepeatModeChanged")
        }

        // The video size is applied once the first frame is on screen.
        override fun onRenderedFirstFrame() {
            applyVideoSize()
        }

        // A position jump seen while idle or buffering is taken as a seek, and its wall-clock time
        // is stored in m_lastSeekTime.
        override fun onEvents(player: Player, events: Player.Events) {

            if (events.contains(Player.EVENT_POSITION_DISCONTINUITY)){
                //Seeked

                val playbackState = player.playbackState

                if (playbackState == Player.STATE_IDLE || playbackState == Player.STATE_BUFFERING) {

                    if (m_isReverse == ControlState.Work) {
                        Log.d("seekcheck", "onSeekProcessed")
                    }

                    m_lastSeekTime = Common_Utils.getDateNow()
                }
            }

        }
    }
    @UnstableApi
    private val analyticsListener = object : AnalyticsListener {

        // Stores the display width, which includes the pixel aspect ratio, and the height. The
        // layout is then redone on the main dispatcher through onVideoSizeChangedTask. A zero
        // width or height is ignored so the last good size stays.
        @Deprecated("Deprecated in Java")
        override fun onVideoSizeChanged(eventTime: AnalyticsListener.EventTime,
                                        width: Int,
                                        height: Int,
                                        unappliedRotationDegrees: Int,
                                        pixelWidthHeightRatio: Float) {

            if (width == 0 || height == 0){
                return
            }

            m_videoSizeW = (width * pixelWidthHeightRatio).toInt()
            m_videoSizeH = height

            CoroutineScope(Dispatchers.Main).launch {

                onVideoSizeChangedTask(this@ExoPlayerController)
            }
        }
    }

    /**
     * Applies the alpha to whichever of the video view, indicator and mask exist.
     */
    fun setAlpha(alpha: Float){

        if( m_textureView != null) {
            m_textureView!!.alpha = alpha
        }

        if( m_indicator != null) {
            m_indicator!!.alpha = alpha
        }

        if( m_indicatorMask != null) {
            m_indicatorMask!!.alpha = alpha
        }
    }

    @UnstableApi
    fun setVolume(volume: Double): Boolean {
        var funcLogHeader = "setVolume"
        val funcName = Common_Utils.createLogHeader(s_ClassName, funcLogHeader)
        var funcRet = false

        Log.d(funcName, "start - [" + Thread.currentThread().name + "]")

        try {
            exoPlayer?.also {
                it.volume = volume.toFloat()

                funcRet = true
            }
        } catch (e: Exception) {
            Log.e(funcName, "Exception : $e")
        } finally {
            Log.d(funcName, "end $funcRet")
        }
        return funcRet
    }

    /**
     * Duration in seconds measured from parseStartTime. Example: parseStartTime 5 and parseEndTime
     * 65 give 60. Without an end time it is the player duration minus parseStartTime. Returns
     * (false, 0.0) when there is no player. noLog turns off the start and end logs.
     */
    fun getMovieDuration(noLog: Boolean = false): Pair<Boolean,Double>{

        val functionName = "getMovieDuration"

        var rtn: Pair<Boolean,Double> = Pair(false,0.0)

        if (!noLog) {
            Log.d(
                Common_Utils.createLogHeader(s_ClassName, functionName),
                "start - [" + Thread.currentThread().name + "]"
            )
        }

        var funcRet = false

        try{

            exoPlayer?.also {

                var value: Double

                if (m_parameter.parseEndTime > 0) {
                    value = m_parameter.parseEndTime - m_parameter.parseStartTime
                }else {
                    value = it.duration / 1000.0 - m_parameter.parseStartTime
                }

                rtn = Pair(true,value)

                funcRet = true
            }

        }catch (e: Exception) {
            Log.e(Common_Utils.createLogHeader(s_ClassName, functionName), "Exception : " + e)
        }finally {
            if (!noLog) {
                Log.d(
                    Common_Utils.createLogHeader(s_ClassName, functionName),
                    "end ${funcRet}"
                )
            }
        }

        return rtn
    }

    /**
     * Earliest playable position in player seconds. Example: parseStartTime 5 and range start 10
     * give 15.
     */
    fun getMovieStartTime(): Double {
        return m_parameter.parseStartTime + m_parameter.timeRange.start
    }

    fun isEndTimeLimit(): Boolean {
        return m_parameter.parseEndTime > 0 || m_parameter.timeRange.end > 0
    }

    /**
     * The earlier of parseEndTime and parseStartTime plus range end. Example: parseEndTime 65,
     * parseStartTime 5 and range end 40 give min(65, 45) = 45. With neither set it returns
     * Double.MAX_VALUE, and play() only checks it when isEndTimeLimit is true.
     */
    fun getMovieEndTime(): Double {
        //終了時間とTimeRangeの終了のうち早い方を返す

        var rtn = Double.MAX_VALUE

        if (m_parameter.parseEndTime > 0) {
            rtn = m_parameter.parseEndTime
        }
        if (m_parameter.timeRange.end > 0){
            val rangeTime = m_parameter.parseStartTime + m_parameter.timeRange.end

            if (rangeTime < rtn) {
                rtn = rangeTime
            }
        }

        return rtn
    }

    companion object
    {
        val s_ClassName: String = ExoPlayerController::class.java.name

        const val TAG = "ExoPlayerPlugin"

        @UnstableApi
        private fun inferSubtitleType(uri: Uri): String {
            val uriPath = uri.path?.lowercase(Locale.ROOT)
            return if (uriPath?.endsWith(".vtt")!!){
                MimeTypes.TEXT_VTT
            } else{
                MimeTypes.APPLICATION_SUBRIP
            }
        }
    }

    private var m_makeMat_Method: Method? = null

    private var m_clsTrackingController: Class<*>? = null
    /**
     * Looks up TrackingController and its makeMat(Image, ByteArray) method by reflection. If
     * either is missing, a warning is logged, both fields stay null, and frames go to the tracker
     * without a matrix. This block must stay below the two declarations: Kotlin runs initializers
     * in source order, so a later "= null" would overwrite the lookup.
     */
    init{
        try{
            m_clsTrackingController = Class.forName("com.norrelix.plugin.videoplayer.TrackingController")
            m_makeMat_Method = m_clsTrackingController!!.getMethod("makeMat", Image::class.java, ByteArray::class.java)
        }catch (e: Exception){
            Log.w("TrackingController",e.toString() )
        }
    }

}

// Player監視タイマーからの定期処理
class playerObservationTask(_controller :ExoPlayerController, _timerTask :ExoPlayerController.PlayerObservationTimerTask) {

    private val controller: ExoPlayerController         //Controllerクラス
    private val timerTask: ExoPlayerController.PlayerObservationTimerTask //呼び出し元TimerTaskクラス

    /**
     * A Unit getter used as a procedure. Every read runs the whole check again, so only the init
     * block should read it.
     */
    val exoPlayer_getCurrentTime_PromiseCompletionSource: Unit
    get()
    {
        try {

            val exoPlayer = controller.exoPlayer ?: return

            val timeSeconds = exoPlayer.currentPosition.toDouble()
            var duration = (timeSeconds / 1000.0)

            // The seek stamp is converted to seconds, and the window is ±0.05 s around it.
            // m_isSeek is true only while the position in seconds falls inside that window.
            val lastSeek = controller.m_lastSeekTime.time.toDouble() / 1000.0
            val lastSeekBefore = lastSeek - 0.050
            val lastSeekAfter = lastSeek + 0.050

            controller.m_isSeek = duration in lastSeekBefore..lastSeekAfter

            when (controller.m_isReverse) {
                com.norrelix.plugin.videoplayer.ExoPlayerController.ControlState.Cancel -> {
                    //なにもしない
                }

                com.norrelix.plugin.videoplayer.ExoPlayerController.ControlState.Work -> {
                    //逆再生中にスキップされた場合の対応

                    val timeGap: Double

                    // A gap above 2 s means playback moved forward away from the reverse-play
                    // baseline. Example: baseline 20.0 and position 23.0 give 3.0, so the next
                    // reverse step runs.
                    timeGap = duration - controller.m_reversePlayCurrentTime

                    if (timeGap > 2) {
                        //スキップしている可能性が高いので、逆再生を再開
                        controller.reversePlayLoop()
                    }
                }

                else -> {
                    // When playback reaches position zero from a later position in normal state,
                    // the player is paused with a null cause. That null cause keeps the pause
                    // listener from reporting it, so the only stop event sent is ReachBegin. A
                    // player that sits at zero (paused, or just started there) reports nothing.
                    if (duration <= 0.0 && exoPlayer.isPlaying && !timerTask.beforeNull && timerTask.beforeTime > 0.0){
                        //動画の始まりなので停止させる
                        controller.pause(null)
                        controller.playStoped(PauseCauseType.ReachBegin.action)

                        return
                    }
                }
            }

        } catch (e: Exception) {
            Log.e("Timer_Interval", "Exception : $e")
        }
    }

    init {
        controller = _controller
        timerTask = _timerTask

        exoPlayer_getCurrentTime_PromiseCompletionSource

    }
}

/**
 * Redoes the texture-view layout after a video size change, but only while a parent view exists.
 * Errors are logged.
 */
class onVideoSizeChangedTask(_controller :ExoPlayerController) {
    private val controller: ExoPlayerController         //Controllerクラス

    init {
        controller = _controller

        try {
            if (controller.m_parentVideoPlayer.parentView != null){
                //リサイズ
                controller.setAspectSize()
            }

        } catch (e: Exception) {
            Log.e("Timer_Interval", "Exception : $e")
        }finally {
            Log.d("onVideoSizeChangedTask", "end")
        }
    }
}

/**
 * Runs on the main dispatcher 100 ms after seek(). It clears m_isSeek, and when tracking has
 * started it passes the absolute time to the tracker's checkReset by reflection. Without a player
 * the !! operator throws and the error is logged.
 */
class seekRunTask(_controller :ExoPlayerController) {
    private val controller: ExoPlayerController         //Controllerクラス

    init {
        controller = _controller

        try {
            controller.m_isSeek = false

            if (controller.m_trackerStart)
            {

                var changeTime = controller.changeCurrentTime(controller.exoPlayer!!.currentPosition, true)

                controller.m_parentVideoPlayer.m_trackingController?.javaClass?.getMethod("checkReset", Double::class.java)
                    ?.invoke(controller.m_parentVideoPlayer.m_trackingController,changeTime)
            }

        } catch (e: Exception) {
            Log.e("Timer_Interval", "Exception : $e")
        }
    }
}

/**
 * Runs after each READY. When startup was already reported as failed, for example by the timeout
 * task, the player is stopped so it does not keep playing unseen.
 */
class onPlayerStatinfoChangedTask(_controller :ExoPlayerController) {
    private val controller: ExoPlayerController         //Controllerクラス

    init {
        controller = _controller

        try {

            if (controller.exoPlayer != null && controller.m_startUpStatus == TargetController.StartUpStatus.error){
                controller.stop()
            }

        } catch (e: Exception) {
            Log.e("Timer_Interval", "Exception : $e")
        }
    }
}


/**
 * Receives one tracker frame on the main dispatcher and hands it to the tracking controller's
 * setupImage by reflection, with the reader size, a time in seconds and the display size. Outside
 * debug mode the time is absolute: position 12500 ms with startTime 100 gives 112.5. In debug mode
 * the raw player seconds are used, and the bitmap is also shown in m_imageView.
 */
class imageAvailableTask(_controller :ExoPlayerController, _mat: Any?, _converted: Bitmap?) {
    private val controller: ExoPlayerController         //Controllerクラス

    init {
        controller = _controller

        try {
            val exoPlayer = _controller.exoPlayer
            if (exoPlayer != null && controller.m_parentVideoPlayer.m_targetController != null) {
                //Trackerへ画像を渡す

                var imgCurrentTime = 0.0
                if (VideoPlayer_Content.DEBUG_TrackerImage_Show ) {
                    imgCurrentTime = (exoPlayer.currentPosition.toDouble() / 1000.0)
                } else {
                    imgCurrentTime = (exoPlayer.currentPosition.toDouble() / 1000 + controller.m_parameter.startTime)
                }

                controller.m_parentVideoPlayer.m_trackingController!!.javaClass.getMethod("setupImage",
                    Any::class.java,
                    Int::class.java,
                    Int::class.java,
                    Double::class.java,
                    Int::class.java,
                    Int::class.java).invoke(
                    controller.m_parentVideoPlayer.m_trackingController,
                    _mat,
                    controller.m_imgReader!!.width,
                    controller.m_imgReader!!.height,
                    imgCurrentTime,
                    controller.m_videoSizeW,
                    controller.m_videoSizeH)
            }

            if (VideoPlayer_Content.DEBUG_TrackerImage_Show){

                if (controller.m_imageView != null){
                    //imageviewにセットする
                    controller.m_imageView?.setImageBitmap(_converted)
                }
            }

        } catch (e: Exception) {
            Log.e("Timer_Interval", "Exception : $e")
        }

    }

}
