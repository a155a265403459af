/*
 * Ties one on-screen player target together. The constructor builds a view controller, a video
 * player, a canvas controller and a camera player under the same id, and hands both players the
 * shared file service. initView or initCameraView must run before anything else: each locks
 * m_startViewWaitLock, builds the view, then releases the lock so waiters can go on, and a
 * successful video view also starts a 100 ms seekbar timer. Repositioning and zooming go through
 * the view controller first and then resize the player and the canvas. startFullscreen rebuilds
 * the view as a landscape board of buttons, a header and a seekbar, then wires button actions,
 * player callbacks and lifecycle handlers to Ref holders they all share; the companion helpers are
 * the steps those actions call.
 */
package com.norrelix.plugin.videoplayer

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.graphics.Color
import android.util.Log
import android.view.Gravity
import android.view.View
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import com.norrelix.plugin.fileservice.FileService
import com.norrelix.plugin.fileservice.SignatureInfo
import com.norrelix.plugin.videoplayer.VideoPlayer_Content.ErrorCode
import java.util.Date
import java.util.Timer
import java.util.TimerTask
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex

/**
 * One player ("target") on the screen: owns its view, video player, camera player and canvas, and
 * runs the fullscreen player. Instances are kept in Common_Utils.s_targetControllerList.
 */
class TargetController(val m_id: String, val m_context: Context, val m_activity: Activity, val m_view: View) {

    companion object {
        /**
         * The fully qualified class name, used as the fallback log header in isPlayerStart and
         * changeMovie.
         */
        val s_ClassName: String = TargetController::class.java.name

        // シークバー更新間隔(ms)
        private const val SEEKBAR_UPDATE_INTERVAL = 100L

        // フルスクリーンのボタン列の高さ・ボタン画像の大きさ・ボタン間隔(dp)
        private const val FULLSCREEN_BOARD_H = 60.0
        /**
         * The image is drawn at 40 inside a 60 cell, so at base scale makePadding leaves (60 - 40)
         * / 2 = 10 on each side.
         */
        private const val FULLSCREEN_IMAGE_SIZE = 40.0
        /**
         * Gap between buttons in a row; startFullscreen splits it in half as the left and right
         * margin of each button and adds the whole gap to the row width.
         */
        private const val FULLSCREEN_SPACE = 12.0

        // 画面構築前に要求されたレイヤー生成（initViewで実行）
        private val s_scheduleLaunchLayerList = mutableListOf<ScheduleLaunchLayerItem>()

        /**
         * Queues a layer asked for before the target's view exists; initView creates it and answers
         * its callback.
         */
        fun addScheduleLaunchLayer(item: ScheduleLaunchLayerItem) {
            // Adding and extracting lock the same list, so an item queued while initView drains
            // the queue is either taken in that pass or left for the next one.
            synchronized(s_scheduleLaunchLayerList) {
                s_scheduleLaunchLayerList.add(item)
            }
        }

        /**
         * Takes the queued layers of the target out of the queue, in the order they were asked for.
         */
        fun extractAndRemoveScheduleLaunchLayer(id: String): List<ScheduleLaunchLayerItem> {
            synchronized(s_scheduleLaunchLayerList) {
                // filter keeps insertion order, so the caller gets the target's layers in the
                // order they were queued.
                val items = s_scheduleLaunchLayerList.filter { it.id == id }
                // Removal happens inside the same lock as the filter, so no item can be handed out
                // twice.
                s_scheduleLaunchLayerList.removeAll(items)
                return items
            }
        }

        /**
         * Shows a message with an OK button on the controller's activity. The dialog is registered
         * with Common_Utils, so removeAllAlertDialog can close it.
         */
        fun showPopup(controller: TargetController, message: String) {
            // The builder and show() must run on the UI thread, so the whole dialog setup is
            // posted there.
            controller.m_activity.runOnUiThread {
                val dialog = AlertDialog.Builder(controller.m_activity)
                    .setMessage(message)
                    .setPositiveButton("OK", null)
                    .create()
                // Unregisters the dialog once it closes by any means, so the Common_Utils list
                // only holds dialogs that are still open.
                dialog.setOnDismissListener { Common_Utils.removeAlertDialog(it) }
                Common_Utils.addAlertDialog(dialog)
                dialog.show()
            }
        }

        /**
         * Padding that centres an image of the given design size in a square button cell of the
         * base height, scaled to the board's current height.
         */
        fun makePadding(boardSizeH: Ref.DoubleRef, baseH: Double, size: SizeD): PaddingD {
            // Worked example: board height 90 px and base 60 give scale 1.5; a 40 x 40 image then
            // gets (60 - 40) / 2 * 1.5 = 15 px on every side.
            val scale = boardSizeH.element / baseH
            val paddingX = (baseH - size.width) / 2.0 * scale
            val paddingY = (baseH - size.height) / 2.0 * scale
            return PaddingD(paddingX, paddingY, paddingX, paddingY)
        }

        //#region fullscreen helpers
        /** 再生：再生ボタンを選択状態、スローボタンを解除して基本レートで再生 */
        fun playAction(playPauseButton: CustomImageButton, slowButton: CustomImageButton, controller: TargetController) {
            // Play and slow exclude each other: starting play always clears the slow toggle.
            playPauseButton.isSelected = true
            slowButton.isSelected = false
            controller.m_videoPlayer.playPlayer()
        }

        /** 一時停止：再生ボタンを解除して一時停止 */
        fun pauseAction(playPauseButton: CustomImageButton, controller: TargetController) {
            // Only the play toggle is cleared; the slow toggle keeps its state.
            playPauseButton.isSelected = false
            controller.m_videoPlayer.pausePlayer()
        }

        /**
         * Same behaviour as pauseAction, under the name the fullscreen button actions use.
         */
        fun setFullscreenPauseAction(playPauseButton: CustomImageButton, controller: TargetController) =
            pauseAction(playPauseButton, controller)

        /**
         * Lets the controls and the header fade out again, unless one of the buttons is selected
         * (the stopwatch board is open).
         */
        fun setFullscreenFadeoutOn(
            stopwatchButton: CustomImageButton,
            prevFrameButton: CustomImageButton,
            nextFrameButton: CustomImageButton,
            nextVideoButton: CustomImageButton,
            prevVideoButton: CustomImageButton,
            isButtonDisplayFadeout: Ref.BooleanRef,
            controller: TargetController,
            isHeaderDisplayFadeout: Ref.BooleanRef
        ) {
            // An open stopwatch board or any other selected button keeps the controls and header
            // on screen.
            if (listOf(stopwatchButton, prevFrameButton, nextFrameButton, nextVideoButton, prevVideoButton).any { it.isSelected }) {
                return
            }
            // Both flags are written before updateFullscreenFadeout, which reads them to set the
            // three fullscreen layers.
            isButtonDisplayFadeout.element = true
            isHeaderDisplayFadeout.element = true
            controller.updateFullscreenFadeout(isButtonDisplayFadeout, isHeaderDisplayFadeout)
        }

        /** 操作ボタン・ヘッダを表示したままにする */
        fun setFullscreenFadeoutOff(
            isButtonDisplayFadeout: Ref.BooleanRef,
            controller: TargetController,
            isHeaderDisplayFadeout: Ref.BooleanRef
        ) {
            // Clearing both flags keeps the buttons, seekbar and header visible until
            // setFullscreenFadeoutOn runs.
            isButtonDisplayFadeout.element = false
            isHeaderDisplayFadeout.element = false
            controller.updateFullscreenFadeout(isButtonDisplayFadeout, isHeaderDisplayFadeout)
        }

        /** ストップウォッチ停止：開始ボタンを解除して表示を0に戻す */
        fun setFullscreenStopwatchOff(
            stopwatchStartButton: CustomImageButton,
            fullscreenPlayState: Ref.ObjectRef<FullscreenPlayState>,
            stopwatchTextH: TextView,
            stopwatchTextM: TextView,
            stopwatchTextS: TextView,
            stopwatchTextMS: TextView
        ) {
            // Deselecting the start button marks the stopwatch as not running for the other
            // fullscreen actions.
            stopwatchStartButton.isSelected = false
            // Clears the last time, so getStopwatchTime reports 0 until the stopwatch is started
            // again.
            fullscreenPlayState.element.stopwatchStop()
            updateViewStopWatchTime(stopwatchTextH, stopwatchTextM, stopwatchTextS, stopwatchTextMS, 0.0)
        }

        /** ストップウォッチを現在の再生位置から計測し直す */
        fun resetStopWatchTime(
            controller: TargetController,
            fullscreenPlayState: Ref.ObjectRef<FullscreenPlayState>,
            stopwatchStartButton: CustomImageButton,
            stopwatchTextH: TextView,
            stopwatchTextM: TextView,
            stopwatchTextS: TextView,
            stopwatchTextMS: TextView
        ) {
            // The same absolute time base as the player time callback that drives the stopwatch.
            val (ret, currentTime) = controller.m_videoPlayer.getCurrentTimeSync(true, true)
            // When the position cannot be read, the start button is deselected and the stored
            // start time is left as it was.
            if (!ret) {
                stopwatchStartButton.isSelected = false
                return
            }
            // Kept on the controller so setFullscreenSendPlayState can subtract it from the last
            // stopwatch time.
            controller.m_fullscreenStopWatchStartTime = currentTime
            // The last time equals the start time here, so the elapsed time starts at exactly 0.
            fullscreenPlayState.element.stopwatchUpdateLastTime(currentTime)
            updateViewStopWatchTime(stopwatchTextH, stopwatchTextM, stopwatchTextS, stopwatchTextMS, 0.0)
        }

        /** 経過秒を 時・分・秒・ミリ秒 で表示（負の値は0） */
        fun updateViewStopWatchTime(
            stopwatchTextH: TextView,
            stopwatchTextM: TextView,
            stopwatchTextS: TextView,
            stopwatchTextMS: TextView,
            elapsed: Double
        ) {
            // Worked example: elapsed 3725.5 s gives 3725500 ms, shown as 01, 02, 05 and 500.
            // Hours do not wrap, so more than 99 hours prints three digits; zero or negative input
            // shows all zeros.
            val totalMS = if (elapsed > 0.0) (elapsed * 1000.0).toLong() else 0L
            stopwatchTextH.text = String.format("%02d", totalMS / 3600000L)
            stopwatchTextM.text = String.format("%02d", totalMS / 60000L % 60L)
            stopwatchTextS.text = String.format("%02d", totalMS / 1000L % 60L)
            stopwatchTextMS.text = String.format("%03d", totalMS % 1000L)
        }

        /**
         * Reports what was watched of the list item at index since the last report, through the
         * fullscreen callback, which stays open.
         */
        fun setFullscreenSendPlayState(
            isSendPlayState: Boolean,
            fullscreenPlayState: Ref.ObjectRef<FullscreenPlayState>,
            callbackInterface: ApiCallbackInterface,
            controller: TargetController,
            index: Int
        ) {
            // With play-state sending off, nothing is reported and the view time keeps
            // accumulating.
            if (!isSendPlayState) {
                return
            }
            // The callback is answered with RepeatCode.Repeat, so it stays open for later reports
            // and for the final one when fullscreen ends.
            val playState = fullscreenPlayState.element
            // takeViewTime resets its counter, so each report covers only the time since the
            // previous one.
            callbackInterface.onSuccess(
                ErrorCode.Success,
                "playState",
                SendInfo(RepeatCode.Repeat, SendBlock.Listener1),
                Common_Utils.AddtionalCallback_String("listIndex", index.toString()),
                Common_Utils.AddtionalCallback_String("pitchId", controller.getFullscreenList(index, "pitchId") ?: ""),
                Common_Utils.AddtionalCallback_String("viewTime", playState.takeViewTime().toString()),
                Common_Utils.AddtionalCallback_String("stopwatchTime", playState.getStopwatchTime(controller.m_fullscreenStopWatchStartTime).toString())
            )
        }

        /**
         * Moves the fullscreen player to the next list item (isNext) or the previous one; endFlag
         * wraps around to the first item. The change itself runs on the main thread afterwards.
         */
        fun changeMovie(
            controller: TargetController,
            listSize: Int,
            nowLivePlay: Ref.BooleanRef,
            isChangeMovieRun: Ref.BooleanRef,
            fullscreenPlayState: Ref.ObjectRef<FullscreenPlayState>,
            isLivePlay: Ref.BooleanRef,
            livePlayButton: CustomImageButton,
            baseLivePlayButtonWidth: Int,
            baseLivePlayButtonHeight: Int,
            headerDisplayMode: Ref.ObjectRef<HeaderDisplayMode>,
            topTextView: Ref.ObjectRef<TextView>,
            nowPlaylistID: Ref.ObjectRef<String>,
            playPauseButton: CustomImageButton,
            nextVideoButton: CustomImageButton,
            nextFrameButton: CustomImageButton,
            fileService: FileService,
            headerString: String?,
            prevVideoButton: CustomImageButton,
            stopwatchStartButton: CustomImageButton,
            stopwatchTextH: TextView,
            stopwatchTextM: TextView,
            stopwatchTextS: TextView,
            stopwatchTextMS: TextView,
            isSendPlayState: Boolean,
            callbackInterface: ApiCallbackInterface,
            titleViewList: Ref.ObjectRef<MutableList<TextView>>,
            paramViewList: Ref.ObjectRef<MutableList<TextView>>,
            videoFrameRate: Ref.DoubleRef,
            isNext: Boolean,
            endFlag: Boolean = false
        ) {
            // Worked example: at index 2, next gives 3 and previous gives 1; with endFlag the
            // index is always 0, whatever isNext is.
            val index = if (endFlag) 0 else if (isNext) controller.m_fullscreenTargetIndex + 1 else controller.m_fullscreenTargetIndex - 1
            // An index outside the list ends the call before any state is touched, so the first
            // and last items simply do not move further.
            if (index < 0 || listSize <= index) {
                return
            }
            // 移動前の動画の再生状態を送信
            setFullscreenSendPlayState(isSendPlayState, fullscreenPlayState, callbackInterface, controller, controller.m_fullscreenTargetIndex)
            // The report is sent while m_fullscreenTargetIndex still points at the old item, so
            // its watch time and stopwatch time belong to the movie being left; then the stopwatch
            // is cleared.
            setFullscreenStopwatchOff(stopwatchStartButton, fullscreenPlayState, stopwatchTextH, stopwatchTextM, stopwatchTextS, stopwatchTextMS)
            // From here on, the header, the buttons and the frame rate already show the new item,
            // even if its url turns out to be missing below.
            controller.m_fullscreenTargetIndex = index
            controller.setFullscreenItemView(index, listSize, isLivePlay, livePlayButton, baseLivePlayButtonWidth,
                baseLivePlayButtonHeight, headerDisplayMode, topTextView, nextVideoButton, nextFrameButton, prevVideoButton,
                titleViewList, paramViewList, videoFrameRate)
            // Leaving the previous movie also ends any jump to the live edge that was in progress.
            nowLivePlay.element = false
            val item = controller.m_fullscreenList[index]
            // An item without a string url is logged and skipped; the player keeps its current
            // movie.
            val url = item["url"] as? String ?: run {
                Log.e(headerString, "url がありません [$index]")
                return
            }
            // A missing playlist id becomes an empty string.
            nowPlaylistID.element = item["play_list_id"] as? String ?: ""
            // The new movie starts playing only if the current one was playing.
            controller.m_videoPlayer.m_player?.m_parameter?.autoPlay = playPauseButton.isSelected
            // Raised before the coroutine is launched and handed to changeMovieStarter, together
            // with nowPlaylistID, so code that shares these holders can see that a movie change is
            // under way.
            isChangeMovieRun.element = true
            // Each value goes in a fresh Ref holder. The timestamps, current time and frame rate
            // come from the list item, while the volume and signature come from the player's
            // current parameters, with a volume of 1.0 when it has none.
            CoroutineScope(Dispatchers.Main).launch {
                changeMovieStarter(
                    controller,
                    Ref.ObjectRef<String>().also { it.element = url },
                    Ref.ObjectRef<VideoPlayer.MovieState>().also { it.element = getFullscreenMovieState(item) },
                    // The list items come from the same service, so the current signature is reused.
                    Ref.ObjectRef<SignatureInfo?>().also { it.element = controller.m_videoPlayer.m_player?.m_parameter?.signature },
                    Ref.DoubleRef().also { it.element = (item["timestamp"] as? Double) ?: 0.0 },
                    Ref.DoubleRef().also { it.element = (item["end_timestamp"] as? Double) ?: 0.0 },
                    Ref.ObjectRef<Double>().also { it.element = controller.m_videoPlayer.m_player?.m_parameter?.defaultVolume ?: 1.0 },
                    Ref.ObjectRef<Double>().also { it.element = (item["currentTime"] as? Double) ?: 0.0 },
                    Ref.ObjectRef<Double>().also { it.element = videoFrameRate.element },
                    Ref.BooleanRef(),
                    nowPlaylistID,
                    isChangeMovieRun,
                    headerString ?: s_ClassName
                )
            }
        }

        internal fun getFullscreenMovieState(item: Map<String, Any?>): VideoPlayer.MovieState {
            // A missing or unknown movieType, including a non-string value, gives
            // MovieState.Normal.
            return when (item["movieType"] as? String) {
                VideoPlayer_Content.MovieType.LIVE.Name -> VideoPlayer.MovieState.Live
                VideoPlayer_Content.MovieType.AUTO.Name -> VideoPlayer.MovieState.AutoCheck
                else -> VideoPlayer.MovieState.Normal
            }
        }
        //#endregion
    }

    /**
     * Start-up state of a target.
     */
    enum class StartUpStatus {
        booting,
        run,
        error
    }

    /**
     * Chooses which player isPlayerStart and resizeAll use; it is set by initView or
     * initCameraView.
     */
    enum class PlayerType {
        Video,
        Camera
    }

    // フルスクリーンで動画の終端に達した時の動作
    enum class DigestType {
        /**
         * Read from the "digestType" option by startFullscreen; a missing or unknown name gives
         * none.
         */
        none,
        digest,
        loopOne,
        loopAll
    }

    // フルスクリーンのヘッダ表示
    enum class HeaderDisplayMode {
        /**
         * none hides the title; title shows only the title; param shows the title and every title
         * and value pair (setFullscreenItemView). startFullscreen uses title when the option is
         * missing or unknown.
         */
        none,
        title,
        param
    }

    /**
     * Measures how long the fullscreen player is on screen and keeps the last stopwatch time.
     */
    class FullscreenPlayState {
        /**
         * Null while no measurement is running; viewStart and viewStop switch between the two
         * states.
         */
        private var m_viewStartDate: Date? = null
        private var m_viewTime = 0.0
        private var m_stopwatchLastTime: Double? = null

        fun viewStart() {
            // A second viewStart while measuring keeps the first start time, so no time is counted
            // twice or lost.
            if (m_viewStartDate == null) {
                m_viewStartDate = Common_Utils.getDateNow()
            }
        }

        fun viewStop() {
            m_viewStartDate?.let {
                // Whole elapsed seconds, with milliseconds as the fraction; a stop without a start
                // adds nothing.
                m_viewTime += (Common_Utils.getDateNow().time - it.time) / 1000.0
            }
            m_viewStartDate = null
        }

        /** Seconds on screen since the last call; a running measurement goes on. */
        fun takeViewTime(): Double {
            // Worked example: started at 0 s, a call at 5 s returns 5 and restarts from 5 s; a
            // call at 8 s then returns 3.
            m_viewStartDate?.let {
                val now = Common_Utils.getDateNow()
                m_viewTime += (now.time - it.time) / 1000.0
                m_viewStartDate = now
            }
            // The total is handed out and reset, so the next call starts counting from zero.
            val viewTime = m_viewTime
            m_viewTime = 0.0
            return viewTime
        }

        /**
         * Updated with the player's current time while the stopwatch runs; resetStopWatchTime also
         * sets it to the new start.
         */
        fun stopwatchUpdateLastTime(time: Double) {
            m_stopwatchLastTime = time
        }

        fun stopwatchStop() {
            m_stopwatchLastTime = null
        }

        fun getStopwatchTime(startTime: Double): Double {
            // Elapsed playback seconds since startTime, or 0 while the stopwatch is stopped.
            return m_stopwatchLastTime?.let { it - startTime } ?: 0.0
        }
    }

    /**
     * Each component gets the same id, context and activity; the view controller and the video
     * player also get this controller.
     */
    val m_viewController = ViewController(m_id, m_context, m_activity, m_view, this)
    val m_videoPlayer = VideoPlayer(m_id, m_context, m_activity, this)
    val m_canvasController = CanvasController(m_id, m_context, m_activity)
    val m_cameraPlayer = CameraPlayer(m_id, m_context, m_activity)
    /**
     * Stays null until loadTrackingController sets it; startTracking takes null to mean tracking
     * is not available.
     */
    var m_trackingController: Any? = null
    /**
     * Set by initView or initCameraView and read wherever the video and camera players are handled
     * differently.
     */
    var m_playerType = PlayerType.Video

    // ビュー生成完了まで施錠（checkViewSetUp はこれで待つ）
    val m_startViewWaitLock = Mutex(true)

    /**
     * Null while no seekbar updates are scheduled.
     */
    private var m_seekbarTimer: Timer? = null

    // フルスクリーン
    var m_fullscreenList: List<Map<String, Any?>> = listOf()
    /**
     * Index into m_fullscreenList of the movie now shown; changeMovie keeps it inside 0 until the
     * list size minus 1.
     */
    var m_fullscreenTargetIndex = 0
    var m_fullscreenDigestType = DigestType.none
    /**
     * Player time at which the stopwatch was last started, as read in resetStopWatchTime.
     */
    var m_fullscreenStopWatchStartTime = 0.0
    var anglePresetListParam: List<Any> = listOf()
    /**
     * Set by startFullscreen to its end action; exitFullscreen reads null as no fullscreen being
     * open.
     */
    private var m_fullscreenEndFunc: (() -> Unit)? = null

    init {
        // The same file service instance is handed to both players, so they work on the same
        // storage.
        val fileService = Common_Utils.getFileService()
        m_videoPlayer.setFileService(fileService)
        m_cameraPlayer.setFileService(fileService)
    }

    /**
     * Builds the view (origin x, y and size w, h in the WebView, in pixels), the video player and
     * the canvas of a movie player (startPlayer, offlinePlayer, playRecordingData); the movie
     * itself is started with m_videoPlayer.createPlayer afterwards. Errors are answered through
     * callbackInterface.
     */
    fun initView(
        callbackInterface: ApiCallbackInterface,
        options: Map<String, Any>?,
        x: Double, y: Double, w: Double, h: Double
    ): Deferred<Boolean> = CoroutineScope(Dispatchers.Main).async {
        // The mutex is created locked. If an earlier init already released it, tryLock locks it
        // again; if it is still locked, tryLock just returns false and the lock stays held.
        m_startViewWaitLock.tryLock()
        m_playerType = PlayerType.Video
        // The position and size are passed twice.
        val ret = initViewInitView(this@TargetController, callbackInterface, options,
            x, y, w, h, x, y, w, h, Ref.BooleanRef())
        // Waiters (checkViewSetUp) go on whether or not the view could be built.
        if (m_startViewWaitLock.isLocked) {
            // Mutex.unlock throws when the mutex is not locked, so the unlock is guarded by
            // isLocked.
            m_startViewWaitLock.unlock()
        }
        // The seekbar timer runs only for a video view that was built; the camera path never
        // starts it.
        if (ret) {
            startSeekbarTimer()
        }
        return@async ret
    }

    /**
     * Builds the view, the camera and the canvas of a camera player (initCameraDevice); the
     * camera answers callbackInterface.
     */
    fun initCameraView(
        callbackInterface: ApiCallbackInterface,
        options: Map<String, Any>?,
        x: Double, y: Double, w: Double, h: Double
    ): Deferred<Boolean> = CoroutineScope(Dispatchers.Main).async {
        // Same locking as initView, so checkViewSetUp waits for a camera view in the same way.
        m_startViewWaitLock.tryLock()
        m_playerType = PlayerType.Camera
        val ret = InitViewCameraAction(this@TargetController, callbackInterface,
            x, y, w, h, options, x, y, w, h, Ref.BooleanRef()).invoke()
        // Released whatever the result, so waiters do not hang when the camera view fails.
        if (m_startViewWaitLock.isLocked) {
            m_startViewWaitLock.unlock()
        }
        return@async ret
    }

    /**
     * Closes the players and tracking; unless onlyPlayerStop, also the seekbar timer, the canvas
     * and the view (exitPlayer).
     */
    fun close(onlyPlayerStop: Boolean = false): Deferred<Boolean> = CoroutineScope(Dispatchers.Main).async {
        // Runs on the main thread, because it tears down views.
        return@async closeTarget(onlyPlayerStop)
    }

    /**
     * True from the start of initView or initCameraView until the view build has finished.
     */
    fun isViewStartWait(): Boolean {
        return m_startViewWaitLock.isLocked
    }

    /**
     * True when the target's player runs; otherwise the failure is logged and, when a callback is
     * given, answered through it.
     */
    fun isPlayerStart(callbackInterface: ApiCallbackInterface?, logHeader: String?): Boolean {
        // Asks only the player that matches the current player type.
        val isStart = if (m_playerType == PlayerType.Camera) m_cameraPlayer.isStart() else m_videoPlayer.isStart()
        if (!isStart) {
            Log.e(logHeader ?: Common_Utils.createLogHeader(s_ClassName, "isPlayerStart"), "プレーヤ未起動")
            // The failure is answered through the callback only when one is given; the log entry
            // is always written.
            callbackInterface?.onError(ErrorCode.Internal, "プレーヤ未起動")
        }
        return isStart
    }

    // 全コンポーネントのサイズを再計算
    fun resizeAll(): Boolean {
        // The player and the canvas are resized as separate steps, so the canvas is resized even
        // when the player resize fails.
        val playerResult = if (m_playerType == PlayerType.Camera) m_cameraPlayer.resize() else m_videoPlayer.resize()
        val canvasResult = m_canvasController.resize()
        return playerResult && canvasResult
    }

    // 動画の表示位置・サイズが変わった時にキャンバスを合わせる
    fun resetMovieSize_and_Resize() {
        // The canvas result is ignored here.
        m_canvasController.resize()
    }

    fun changeDisplayPosition(to: Map<String, Any>): Deferred<Boolean> = CoroutineScope(Dispatchers.Main).async {
        // && stops early: when the view controller fails to move the view, nothing is resized and
        // the result is false.
        return@async m_viewController.changeDisplayPosition(to) && resizeAll()
    }

    fun ZoomDisplay(scale: Double, displayPosition: Map<String, Any>): Deferred<Boolean> = CoroutineScope(Dispatchers.Main).async {
        // Same order as changeDisplayPosition: zoom the view first, then resize the player and
        // canvas to match.
        return@async m_viewController.ZoomDisplay(scale, displayPosition) && resizeAll()
    }

    /**
     * The camera player's current zoom factor.
     */
    val cameraZoom: Float
        get() = m_cameraPlayer.m_nowZoom

    fun scaleSetCamera(scale: Float) {
        m_cameraPlayer.scaleSetCamera(scale)
    }

    fun pinchToCamera(scale: Float) {
        m_cameraPlayer.pinchToCamera(scale)
    }

    //#region seekbar timer
    private fun startSeekbarTimer() {
        // Cancels any earlier timer first, so repeated initView calls do not stack timers.
        stopSeekbarTimer()
        m_seekbarTimer = Timer()
        // java.util.Timer fires on its own background thread, first after 100 ms and then every
        // 100 ms.
        m_seekbarTimer?.schedule(object : TimerTask() {
            override fun run() {
                // Each tick starts a new coroutine on the main thread, because seekbarUpdateTick
                // works with views.
                CoroutineScope(Dispatchers.Main).launch {
                    seekbarUpdateTick()
                }
            }
        }, SEEKBAR_UPDATE_INTERVAL, SEEKBAR_UPDATE_INTERVAL)
    }

    fun stopSeekbarTimer() {
        // A cancelled java.util.Timer cannot be scheduled again, so the field is cleared and
        // startSeekbarTimer makes a new one.
        m_seekbarTimer?.cancel()
        m_seekbarTimer = null
    }
    //#endregion

    //#region tracking
    /**
     * startTracking: loads the optional TrackingController and feeds it from a duplicate player
     * started at startTime. False when tracking is not available or not prepared; a failure of the
     * duplicate player is answered through the callback.
     */
    fun startTracking(
        rectList: List<Map<String, Any>>,
        options: Map<String, Any?>,
        startTime: Double?,
        callbackInterface: ApiCallbackInterface
    ): Boolean {
        val logHeader = Common_Utils.createLogHeader(s_ClassName, "startTracking")
        // Loading can throw; any exception is logged and reported as false, without calling the
        // callback.
        try {
            loadTrackingController(this, rectList, options, callbackInterface)
        } catch (e: Exception) {
            Log.e(logHeader, "Exception : $e")
            return false
        }
        // No exception, but no controller was set: tracking is not available and the duplicate
        // player is not started.
        if (m_trackingController == null) {
            return false
        }
        // The duplicate player reports later; only a failure reaches the callback, and its error
        // code and detail are passed through.
        m_videoPlayer.makePlayerDupulicate(startTime) { isSuccess, detail, errorCode ->
            if (!isSuccess) {
                callbackInterface.onError(errorCode, detail)
            }
        }
        // True means tracking was set up and the duplicate player was asked to start, not that it
        // has started.
        return true
    }

    /** stopTracking */
    suspend fun stopTracking(isPlayerStop: Boolean): Boolean {
        return startTrackingSuspend(this, isPlayerStop)
    }
    //#endregion

    //#region fullscreen
    fun setFullscreenEndFunc(endFunc: (() -> Unit)?) {
        // Passing null clears the end function, so exitFullscreen then returns false.
        m_fullscreenEndFunc = endFunc
    }

    /** exitFullscreen: false when no fullscreen is open */
    fun exitFullscreen(): Boolean {
        // With no end function stored there is nothing to end, and the call returns false.
        val endFunc = m_fullscreenEndFunc ?: return false
        endFunc.invoke()
        return true
    }

    /**
     * fullscreenNativePlayer: shows the running movie fullscreen in landscape with the player
     * controls, and keeps callbackInterface open until the fullscreen ends (back key or
     * exitFullscreen), when the play status is answered.
     * options: "list" the movies that can be moved between (each with "url", "pitchId",
     * "play_list_id", "movieType" (VideoPlayer_Content.MovieType name), "timestamp", "end_timestamp",
     * "currentTime", "framerate", "title", "params" [{"title", "value"}]), "index" the list item
     * that is playing, "digestType" (DigestType name), "headerDisplayMode" (HeaderDisplayMode name),
     * "anglePreset", "isSendPlayState".
     */
    fun startFullscreen(callbackInterface: ApiCallbackInterface, options: Map<String, Any?>): Boolean {
        val headerString = Common_Utils.createLogHeader(s_ClassName, "startFullscreen")
        Log.d(headerString, "start - [${Thread.currentThread().name}]")
        // Fullscreen needs a running player; isPlayerStart has already answered the callback.
        if (!isPlayerStart(callbackInterface, headerString)) {
            return false
        }
        // The file service is fetched up front because changeMovie and the end-of-movie callback
        // take it.
        val fileService = Common_Utils.getFileService() ?: run {
            callbackInterface.onError(ErrorCode.Internal, "fileServiceの取得失敗")
            return false
        }
        // The frame gives the screen size, which is used to lay out the landscape view.
        val frame = Common_Utils.getViewFrameLayout(m_view) ?: run {
            callbackInterface.onError(ErrorCode.Internal, callbackInterface.apiInfo.japanese + " に失敗しました")
            return false
        }
        // A missing or non-list value gives an empty list; the element types are not checked by
        // this cast.
        m_fullscreenList = options["list"] as? List<Map<String, Any?>> ?: listOf()
        m_fullscreenTargetIndex = options["index"] as? Int ?: 0
        // Matched by enum name; a missing or unknown value gives DigestType.none.
        m_fullscreenDigestType = DigestType.values().firstOrNull { it.name == options["digestType"] } ?: DigestType.none
        anglePresetListParam = options["anglePreset"] as? List<Any> ?: listOf()
        // Turns the play-state reports through the open callback on or off; off when missing.
        val isSendPlayState = options["isSendPlayState"] as? Boolean ?: false
        val headerDisplayMode = Ref.ObjectRef<HeaderDisplayMode>().also {
            it.element = HeaderDisplayMode.values().firstOrNull { mode -> mode.name == options["headerDisplayMode"] } ?: HeaderDisplayMode.title
        }
        // Kept so the end action can be given the aspect setting from before resize(0).
        val beforeAspect = m_videoPlayer.m_player?.m_parameter?.aspect

        // 画面を横向きの全面表示にする（回転前の縦横を入れ替えた大きさ）
        val screenW = maxOf(frame.width, frame.height).toDouble()
        // The longer side becomes the width, so the view is sized for landscape before the
        // rotation takes effect. A 1080 x 1920 portrait frame gives 1920 x 1080.
        val screenH = minOf(frame.width, frame.height).toDouble()
        // The current layout is backed up before other views are hidden and the view is rebuilt to
        // cover the screen.
        m_viewController.backupLayoutParam()
        m_viewController.hideAnyView()
        m_canvasController.hideAllLayer()
        Common_Utils.changeOrientation(Common_Utils.OrientationType.LANDSCAPE, m_activity)
        Common_Utils.hideNavigationBar(m_activity)
        if (!m_viewController.createView(0.0, 0.0, screenW, screenH, null, null, true)) {
            callbackInterface.onError(ErrorCode.Internal, callbackInterface.apiInfo.japanese + " に失敗しました")
            return false
        }
        // 全体が見える縦横比で表示
        m_videoPlayer.resize(0)
        // The canvas is resized after the player, so it follows the player's new size.
        m_canvasController.resize()
        // Three separate layers, so the buttons, the header and the seekbar can each be faded on
        // their own.
        m_viewController.initLayer(VideoPlayer_Content.CANVASLAYER_FULLSCREEN_NAME, VideoPlayer_Content.CANVASLAYER_FULLSCREEN_OPTION, false)
        m_viewController.initLayer(VideoPlayer_Content.CANVASLAYER_FULLSCREEN_HEADER_NAME, VideoPlayer_Content.CANVASLAYER_FULLSCREEN_OPTION, false)
        m_viewController.initLayer(VideoPlayer_Content.CANVASLAYER_FULLSCREEN_SEEKBAR_NAME, VideoPlayer_Content.CANVASLAYER_FULLSCREEN_SEEKBAR_OPTION, false)
        val buttonLayer = m_viewController.getLayer(VideoPlayer_Content.CANVASLAYER_FULLSCREEN_NAME)
        val headerLayer = m_viewController.getLayer(VideoPlayer_Content.CANVASLAYER_FULLSCREEN_HEADER_NAME)
        // Only the button and header layers are used directly below.
        if (buttonLayer == null || headerLayer == null) {
            callbackInterface.onError(ErrorCode.Internal, callbackInterface.apiInfo.japanese + " に失敗しました")
            return false
        }

        // ボタン（レイヤーはステージ単位なので、画面上の大きさにステージ倍率を掛ける）
        val stageScale = m_viewController.getMainReactiveView()?.getStageScale() ?: 1.0
        // Board height in stage units. Worked example: 60 dp, display ratio 2.0 and stage scale
        // 1.5 give 180.
        val boardSizeH = Ref.DoubleRef().also { it.element = FULLSCREEN_BOARD_H * Common_Utils.m_displayRatio * stageScale }
        // Each button gets a normal and a touching image, plus a selected image only when it is a
        // toggle; all of them are named after its tag and scaled to boardSizeH.
        val makeButton = { tag: String, isToggle: Boolean ->
            val imageSize = SizeD(FULLSCREEN_IMAGE_SIZE, FULLSCREEN_IMAGE_SIZE)
            val resource = { name: String -> mutableListOf(ResourceInfo(headerString, boardSizeH, FULLSCREEN_BOARD_H, name, imageSize)) }
            CustomImageButton(m_activity, ButtonInfo(tag, SizeD(FULLSCREEN_BOARD_H, FULLSCREEN_BOARD_H),
                resource("videoplayer_fullscreen_$tag"),
                if (isToggle) resource("videoplayer_fullscreen_${tag}_selected") else null,
                resource("videoplayer_fullscreen_${tag}_touching"),
                true))
        }
        // The stopwatch start button is made here too, but it goes on the stopwatch board, not in
        // a row.
        val playPauseButton = makeButton("play", true)
        val slowButton = makeButton("slow", true)
        val livePlayButton = makeButton("live", false)
        val prevVideoButton = makeButton("prev_video", false)
        val nextVideoButton = makeButton("next_video", false)
        val prevFrameButton = makeButton("prev_frame", false)
        val nextFrameButton = makeButton("next_frame", false)
        val stopwatchButton = makeButton("stopwatch", true)
        val stopwatchStartButton = makeButton("stopwatch_start", true)
        // Three rows at the bottom: the stopwatch button on the left, movie and frame stepping
        // around play in the centre, slow and live on the right.
        val blocks = listOf(
            Pair(BlockInfo(0.0, FULLSCREEN_SPACE, listOf(stopwatchButton.m_buttonInfo)), RelativeLayout.ALIGN_PARENT_LEFT),
            Pair(BlockInfo(0.0, FULLSCREEN_SPACE, listOf(prevVideoButton, prevFrameButton, playPauseButton, nextFrameButton, nextVideoButton).map { it.m_buttonInfo }), RelativeLayout.CENTER_HORIZONTAL),
            Pair(BlockInfo(0.0, FULLSCREEN_SPACE, listOf(slowButton, livePlayButton).map { it.m_buttonInfo }), RelativeLayout.ALIGN_PARENT_RIGHT)
        )
        // Used to find the view for each ButtonInfo by identity while the rows are filled.
        val buttons = listOf(stopwatchButton, prevVideoButton, prevFrameButton, playPauseButton, nextFrameButton, nextVideoButton, slowButton, livePlayButton)
        // Design units to stage units; with the 180 board height from above, scale is 3.
        val scale = boardSizeH.element / FULLSCREEN_BOARD_H
        for ((block, rule) in blocks) {
            val row = LinearLayout(m_activity)
            row.orientation = LinearLayout.HORIZONTAL
            for (buttonInfo in block.buttonInfos) {
                val button = buttons.first { it.m_buttonInfo === buttonInfo }
                // Worked example at scale 3: each 60 x 60 button becomes 180 x 180 with 18 px
                // margins on each side.
                val param = LinearLayout.LayoutParams((buttonInfo.viewSize.width * scale).toInt(), (buttonInfo.viewSize.height * scale).toInt())
                param.setMargins((block.space * scale / 2.0).toInt(), 0, (block.space * scale / 2.0).toInt(), 0)
                row.addView(button, param)
                // Each button adds (60 + 12) * 3 = 216 to the row width, so the centre row of five
                // is 1080 wide, the margins included.
                block.width += (buttonInfo.viewSize.width + block.space) * scale
            }
            // The row is exactly as wide as its buttons and as high as the board, which lets the
            // alignment rule place it left, centre or right.
            val rowParam = RelativeLayout.LayoutParams(block.width.toInt(), boardSizeH.element.toInt())
            rowParam.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM)
            rowParam.addRule(rule)
            buttonLayer.layout.addView(row, rowParam)
            buttonLayer.addSubViewItems(row)
        }
        // Saved before any change, because setFullscreenItemView shrinks the live button to 0 x 0
        // for non-live movies and restores it from these values.
        val baseLivePlayButtonWidth = livePlayButton.layoutParams.width
        val baseLivePlayButtonHeight = livePlayButton.layoutParams.height

        // ストップウォッチボード（ストップウォッチボタンの上）
        val stopwatchTexts = List(4) { TextView(m_activity).also { it.setTextColor(Color.WHITE) } }
        val (stopwatchTextH, stopwatchTextM, stopwatchTextS, stopwatchTextMS) = stopwatchTexts
        val stopwatchRow = LinearLayout(m_activity)
        stopwatchRow.orientation = LinearLayout.HORIZONTAL
        stopwatchRow.gravity = Gravity.CENTER_VERTICAL
        stopwatchRow.addView(stopwatchStartButton, LinearLayout.LayoutParams(boardSizeH.element.toInt(), boardSizeH.element.toInt()))
        stopwatchTexts.forEachIndexed { i, textView ->
            stopwatchRow.addView(textView)
            // Separators go between the texts only: ':' after hours and minutes, '.' after
            // seconds, which shows as 00:00:00.000.
            if (i < stopwatchTexts.size - 1) {
                stopwatchRow.addView(TextView(m_activity).also { it.text = if (i < 2) ":" else "."; it.setTextColor(Color.WHITE) })
            }
        }
        val stopwatchBoardLayout = RelativeLayout(m_activity)
        stopwatchBoardLayout.setBackgroundColor(Color.argb(128, 0, 0, 0))
        stopwatchBoardLayout.addView(stopwatchRow)
        // Hidden until it is opened; it is added to the button layer, so it fades with the
        // controls.
        stopwatchBoardLayout.visibility = View.INVISIBLE
        val boardParam = RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, boardSizeH.element.toInt())
        boardParam.addRule(RelativeLayout.ALIGN_PARENT_LEFT)
        boardParam.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM)
        // Lifted two board heights from the bottom, so it sits above the button row.
        boardParam.bottomMargin = (boardSizeH.element * 2).toInt()
        buttonLayer.layout.addView(stopwatchBoardLayout, boardParam)
        updateViewStopWatchTime(stopwatchTextH, stopwatchTextM, stopwatchTextS, stopwatchTextMS, 0.0)

        // ヘッダ（タイトルと項目一覧）
        val topTextView = Ref.ObjectRef<TextView>().also { it.element = TextView(m_activity) }
        // The title view is the first child of the header; the title and value pairs follow it.
        topTextView.element.setTextColor(Color.WHITE)
        val titleViewList = Ref.ObjectRef<MutableList<TextView>>().also { it.element = mutableListOf() }
        val paramViewList = Ref.ObjectRef<MutableList<TextView>>().also { it.element = mutableListOf() }
        val header = LinearLayout(m_activity)
        header.orientation = LinearLayout.HORIZONTAL
        header.setBackgroundColor(Color.argb(128, 0, 0, 0))
        header.addView(topTextView.element)
        // Sized for the item with the most params, so every item fits; items with fewer get blank
        // texts in the extra views.
        val paramCount = m_fullscreenList.maxOfOrNull { (it["params"] as? List<*>)?.size ?: 0 } ?: 0
        repeat(paramCount) {
            val titleView = TextView(m_activity).also { it.setTextColor(Color.LTGRAY) }
            val paramView = TextView(m_activity).also { it.setTextColor(Color.WHITE) }
            titleViewList.element.add(titleView)
            paramViewList.element.add(paramView)
            header.addView(titleView)
            header.addView(paramView)
        }
        // The header spans the full width at the top, one board height tall.
        val headerParam = RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, boardSizeH.element.toInt())
        headerParam.addRule(RelativeLayout.ALIGN_PARENT_TOP)
        headerLayer.layout.addView(header, headerParam)
        headerLayer.addSubViewItems(header)

        // シークバー（ボタンの上、画面の座標で指定）
        val barH = FULLSCREEN_BOARD_H * Common_Utils.m_displayRatio
        // In screen pixels, not stage units. Worked example with display ratio 2 on 1920 x 1080:
        // barH 120 gives x 120, y 900, width 1680 and height 60.
        m_canvasController.drawSeekbar(
            mapOf("x" to barH, "y" to screenH - barH * 1.5),
            mapOf("width" to screenW - barH * 2, "height" to barH * 0.5),
            null, null, null, null,
            mapOf("layerName" to VideoPlayer_Content.CANVASLAYER_FULLSCREEN_SEEKBAR_NAME),
            null
        )

        // 状態
        val isFinish = Ref.BooleanRef()
        // Shared by the button actions and the player callbacks through these Ref holders, so a
        // change made by one is seen by all of them.
        val isChangeMovieRun = Ref.BooleanRef()
        val nowLivePlay = Ref.BooleanRef()
        val isLivePlay = Ref.BooleanRef()
        // Both fade-out flags start on; opening the stopwatch board or touching the frame buttons
        // turns them off.
        val isButtonDisplayFadeout = Ref.BooleanRef().also { it.element = true }
        val isHeaderDisplayFadeout = Ref.BooleanRef().also { it.element = true }
        val nowPlaylistID = Ref.ObjectRef<String>().also { it.element = getFullscreenList(m_fullscreenTargetIndex, "play_list_id") ?: "" }
        // Starts from the player's frame rate, or 30 when it has none; setFullscreenItemView
        // overrides it with the item's "framerate".
        val videoFrameRate = Ref.DoubleRef().also { it.element = m_videoPlayer.m_player?.m_parameter?.framerate ?: 30.0 }
        val fullscreenPlayState = Ref.ObjectRef<FullscreenPlayState>().also { it.element = FullscreenPlayState() }
        // Selected only when the player exists and is not paused.
        playPauseButton.isSelected = m_videoPlayer.m_player?.paused == false
        // Without a list there is no item to show, so the header and the live button keep their
        // first state.
        if (m_fullscreenList.isNotEmpty()) {
            setFullscreenItemView(m_fullscreenTargetIndex, m_fullscreenList.size, isLivePlay, livePlayButton, baseLivePlayButtonWidth,
                baseLivePlayButtonHeight, headerDisplayMode, topTextView, nextVideoButton, nextFrameButton, prevVideoButton,
                titleViewList, paramViewList, videoFrameRate)
        }

        // ボタン操作
        playPauseButton.m_clickAction = PlayPauseToggle(playPauseButton, slowButton, this)
        val slowOn = FullscreenRateAction(videoFrameRate, this, playPauseButton, isButtonDisplayFadeout, isHeaderDisplayFadeout)
        val slowOff = FullscreenFadeoutOnAction(playPauseButton, this, stopwatchButton, prevFrameButton, nextFrameButton,
            nextVideoButton, prevVideoButton, isButtonDisplayFadeout, isHeaderDisplayFadeout)
        // One button with two actions, chosen by its state after the click: selected turns slow
        // play on, deselected goes back and lets the controls fade out.
        slowButton.m_clickAction = { if (it.isSelected) slowOn(it) else slowOff(it) }
        // コマ送り・コマ戻しは押している間だけスロー再生
        nextFrameButton.m_touchDownAction = FullscreenRateAction(videoFrameRate, this, playPauseButton, isButtonDisplayFadeout, isHeaderDisplayFadeout)
        // Letting go of next-frame lets the controls fade out again.
        nextFrameButton.m_touchUpAction = FullscreenFadeoutOnAction(playPauseButton, this, stopwatchButton, prevFrameButton,
            nextFrameButton, nextVideoButton, prevVideoButton, isButtonDisplayFadeout, isHeaderDisplayFadeout)
        // Previous-frame steps back a frame while it is held and pauses when it is let go.
        prevFrameButton.m_touchDownAction = RewindOneFrame(videoFrameRate, this, playPauseButton, isButtonDisplayFadeout, isHeaderDisplayFadeout)
        prevFrameButton.m_touchUpAction = PauseAndFadeOut(playPauseButton, this, stopwatchButton, prevFrameButton,
            nextFrameButton, nextVideoButton, prevVideoButton, isButtonDisplayFadeout, isHeaderDisplayFadeout)
        // A single closure serves both movie buttons, so they share the same holders and only
        // isNext differs.
        val changeMovieAction = { isNext: Boolean ->
            changeMovie(this, m_fullscreenList.size, nowLivePlay, isChangeMovieRun, fullscreenPlayState, isLivePlay, livePlayButton,
                baseLivePlayButtonWidth, baseLivePlayButtonHeight, headerDisplayMode, topTextView, nowPlaylistID, playPauseButton,
                nextVideoButton, nextFrameButton, fileService, headerString, prevVideoButton, stopwatchStartButton, stopwatchTextH,
                stopwatchTextM, stopwatchTextS, stopwatchTextMS, isSendPlayState, callbackInterface, titleViewList, paramViewList,
                videoFrameRate, isNext)
        }
        nextVideoButton.m_clickAction = { changeMovieAction(true) }
        prevVideoButton.m_clickAction = { changeMovieAction(false) }
        // ライブの最新位置へ（再生中なら再生を続ける）
        val resumePlay = PlayOnSelect(playPauseButton, slowButton, this)
        // Marks the live jump before the coroutine runs; changeMovie clears it again.
        livePlayButton.m_clickAction = { button ->
            nowLivePlay.element = true
            CoroutineScope(Dispatchers.Main).launch {
                // The end of the movie is used as the live edge; when the duration cannot be read,
                // no seek is made.
                val (ret, duration) = m_videoPlayer.getMovieDuration().await()
                if (ret) {
                    m_videoPlayer.seekPlayer(duration, false)
                }
                // Runs even when the seek was skipped.
                resumePlay(button)
            }
        }
        // The toggle also gets the other buttons and the fade-out flags, as setFullscreenFadeoutOn
        // needs them.
        stopwatchButton.m_clickAction = StopwatchBoardToggle(stopwatchBoardLayout, isButtonDisplayFadeout, this, isHeaderDisplayFadeout,
            stopwatchButton, prevFrameButton, nextFrameButton, nextVideoButton, prevVideoButton, stopwatchStartButton,
            fullscreenPlayState, stopwatchTextH, stopwatchTextM, stopwatchTextS, stopwatchTextMS)
        stopwatchStartButton.m_clickAction = StopwatchStartToggle(fullscreenPlayState, this, stopwatchStartButton,
            stopwatchTextH, stopwatchTextM, stopwatchTextS, stopwatchTextMS)
        // The player's time callback feeds the stopwatch while it runs.
        m_videoPlayer.setPlayerTimeCallback(StopwatchTimeUpdate(stopwatchStartButton, this, fullscreenPlayState,
            stopwatchTextH, stopwatchTextM, stopwatchTextS, stopwatchTextMS))

        // 動画の終端・一時停止の検知
        m_videoPlayer.addPlayerEventListener(DigestPlayCallback(isFinish, isChangeMovieRun, this, m_fullscreenList.size,
            playPauseButton, nowLivePlay, fullscreenPlayState, isLivePlay, livePlayButton, baseLivePlayButtonWidth,
            baseLivePlayButtonHeight, headerDisplayMode, topTextView, nowPlaylistID, nextVideoButton, nextFrameButton,
            fileService, headerString, prevVideoButton, stopwatchStartButton, stopwatchTextH, stopwatchTextM, stopwatchTextS,
            stopwatchTextMS, isSendPlayState, callbackInterface, titleViewList, paramViewList, videoFrameRate, slowButton))

        // 終了処理
        val endAction = FullscreenEndAction(isFinish, fullscreenPlayState, this, headerString, callbackInterface, beforeAspect,
            playPauseButton, slowButton, nowLivePlay, stopwatchStartButton, stopwatchTextH, stopwatchTextM, stopwatchTextS,
            stopwatchTextMS, isSendPlayState)
        // The back key and exitFullscreen run the same end action.
        setFullscreenEndFunc(endAction)
        Common_Utils.setBackPressEvent { endAction() }
        // Hides the navigation bar again each time the window regains focus.
        Common_Utils.setWindowFocusChangedEvent { hasFocus ->
            if (hasFocus) {
                Common_Utils.hideNavigationBar(m_activity)
            }
        }
        // Both handlers share the "fullscreen_Lifecycle" key and the same play state, so they can
        // follow the activity going to the background and coming back.
        Lifecycle_Util.addActivityStartedHandler("fullscreen_Lifecycle", FullscreenStartAction(fullscreenPlayState))
        Lifecycle_Util.addActivityStoppedHandler("fullscreen_Lifecycle", FullscreenStopAction(fullscreenPlayState))

        // Viewing time starts only after every step above has succeeded.
        fullscreenPlayState.element.viewStart()
        Log.d(headerString, "end [true]")
        return true
    }

    fun getFullscreenList(index: Int, key: String): String? {
        // Null for an index outside the list, a missing key or a value that is not a String.
        return m_fullscreenList.getOrNull(index)?.get(key) as? String
    }

    // フェードアウト設定をフルスクリーン用レイヤーに反映
    private fun updateFullscreenFadeout(isButtonDisplayFadeout: Ref.BooleanRef, isHeaderDisplayFadeout: Ref.BooleanRef) {
        // The seekbar layer follows the button flag, so the bar fades together with the buttons;
        // the header has its own flag.
        m_viewController.initLayer(VideoPlayer_Content.CANVASLAYER_FULLSCREEN_NAME,
            mapOf("isFadeout" to isButtonDisplayFadeout.element), true)
        m_viewController.initLayer(VideoPlayer_Content.CANVASLAYER_FULLSCREEN_SEEKBAR_NAME,
            mapOf("isFadeout" to isButtonDisplayFadeout.element), true)
        m_viewController.initLayer(VideoPlayer_Content.CANVASLAYER_FULLSCREEN_HEADER_NAME,
            mapOf("isFadeout" to isHeaderDisplayFadeout.element), true)
    }

    /**
     * Shows the list item at index: header texts, which buttons apply, the frame rate.
     */
    internal fun setFullscreenItemView(
        index: Int,
        listSize: Int,
        isLivePlay: Ref.BooleanRef,
        livePlayButton: CustomImageButton,
        baseLivePlayButtonWidth: Int,
        baseLivePlayButtonHeight: Int,
        headerDisplayMode: Ref.ObjectRef<HeaderDisplayMode>,
        topTextView: Ref.ObjectRef<TextView>,
        nextVideoButton: CustomImageButton,
        nextFrameButton: CustomImageButton,
        prevVideoButton: CustomImageButton,
        titleViewList: Ref.ObjectRef<MutableList<TextView>>,
        paramViewList: Ref.ObjectRef<MutableList<TextView>>,
        videoFrameRate: Ref.DoubleRef
    ) {
        // The index must be inside m_fullscreenList; the callers check this before they call.
        val item = m_fullscreenList[index]
        // Worked example with three items: index 0 disables previous, index 2 disables next, and
        // index 1 enables both.
        prevVideoButton.setButtonEnabled(0 < index)
        nextVideoButton.setButtonEnabled(index < listSize - 1)
        // A live movie has no frames to step through but can jump to the live edge.
        isLivePlay.element = (item["movieType"] as? String) == VideoPlayer_Content.MovieType.LIVE.Name
        // Next-frame is turned off for live movies; previous-frame keeps its state.
        nextFrameButton.setButtonEnabled(!isLivePlay.element)
        // The params are assigned back so the new size is applied; a width and height of 0 hides
        // the live button for movies that are not live.
        livePlayButton.layoutParams = livePlayButton.layoutParams.also {
            it.width = if (isLivePlay.element) baseLivePlayButtonWidth else 0
            it.height = if (isLivePlay.element) baseLivePlayButtonHeight else 0
        }
        (item["framerate"] as? Double)?.let { videoFrameRate.element = it }
        // ヘッダ
        topTextView.element.text = item["title"] as? String ?: ""
        // A missing or non-list "params" leaves every title and value pair blank.
        val params = item["params"] as? List<Map<String, Any?>> ?: listOf()
        titleViewList.element.forEachIndexed { i, textView ->
            textView.text = params.getOrNull(i)?.get("title") as? String ?: ""
        }
        paramViewList.element.forEachIndexed { i, textView ->
            textView.text = params.getOrNull(i)?.get("value") as? String ?: ""
        }
        // The pairs show only in param mode; otherwise they are made invisible, not removed, so
        // the header layout keeps its space.
        val paramVisibility = if (headerDisplayMode.element == HeaderDisplayMode.param) View.VISIBLE else View.INVISIBLE
        (titleViewList.element + paramViewList.element).forEach { it.visibility = paramVisibility }
        // The title is visible in both title and param mode.
        topTextView.element.visibility = if (headerDisplayMode.element == HeaderDisplayMode.none) View.INVISIBLE else View.VISIBLE
    }
    //#endregion
}
