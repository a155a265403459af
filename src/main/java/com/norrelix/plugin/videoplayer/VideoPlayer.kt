/*
 * Wraps one ExoPlayerController (m_player) and an optional muted copy (m_playerTracker), and
 * exposes API operations that mostly run on the main dispatcher and return Deferred results. The
 * usual order is setFileService, then initView to build the controller, then createPlayer or
 * changeMovie to load content, then play, pause, seek, rate and volume calls, which delegate to
 * the controller. Caller times are relative and are shifted into the controller's timeline by
 * parseStartTime and startTime. A java.util.Timer polls the current time, and a lock-guarded list
 * of named time events drives checkPlayerEvent, which either pauses at a mark or notifies the
 * single event listener. close stops the timer, clears events, ends any pending play callback,
 * closes both controllers and clears the keep-screen flag.
 */
package com.norrelix.plugin.videoplayer

import android.app.Activity
import android.content.Context
import android.util.Log
import com.norrelix.plugin.fileservice.FileService
import com.norrelix.plugin.fileservice.SignatureInfo
import com.norrelix.plugin.fileservice.UrlInfo
import java.util.Date
import java.util.Timer
import java.util.TimerTask
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.launch

/**
 * The constructor arguments are copied into the read-only fields m_id, m_context, m_activity and
 * m_targetController by the init block below.
 */
class VideoPlayer (_id: String,
                   _context: Context,
                   _activity: Activity,
                   _parent: TargetController) {

    companion object {
        /**
         * Passed as the class part of the log header in every method, so all log lines from this
         * class share one tag prefix.
         */
        internal val s_ClassName = VideoPlayer::class.java.name
    }

    /**
     * A named time mark. When isPause is true, checkPlayerEvent seeks to the mark and pauses with
     * the name as the cause; when false, it notifies m_playerEventListener. The fields are mutable
     * so addPlayerEvent can update an existing mark in place, keyed by name.
     */
    inner class PlayerEventItem(var name: String, var time: Double, var isPause: Boolean) {

    }

    /**
     * Scheduled by setCurrentTimeListener on the Timer thread. It holds the caller's callback and
     * a stored time that starts at -1.0, and it passes itself to notifyCurrentTime so that
     * function can read both on each tick.
     */
    inner class getCurrentTimerTask (apiCallbackInterface: ApiCallbackInterface) : TimerTask() {
        var m_currentTimeListenerCallback = apiCallbackInterface
        var m_beforeTime: Double = -1.0

        override fun run() {
            // m_player is read once into a local, so the null check and the value handed to the
            // coroutine are the same object even if the field is reassigned meanwhile.
            val player = m_player
            if (player == null) {
                return
            }

            val videoPlayer = this@VideoPlayer
            // Timer ticks run on a background thread, so each tick launches a fresh
            // main-dispatcher coroutine before touching the player.
            CoroutineScope(Dispatchers.Main).launch {
                notifyCurrentTime(player, this@getCurrentTimerTask, videoPlayer)
            }
        }
    }

    /**
     * changeMovie takes this full set, including AutoCheck. createPlayer takes MovieStateSimple
     * and gets auto-check as a separate flag instead.
     */
    enum class MovieState {
        Normal,
        Live,
        Live_LocalCache,
        Offline,
        AutoCheck
    }

    enum class MovieStateSimple {
        Normal,
        Live,
        Live_LocalCache,
        Offline
    }

    val m_id                                    : String
    private val m_context                       : Context
    private val m_activity                      : Activity

    /**
     * Completion for makePlayerDupulicate. Each failure path there and in closePlayerDupulicate
     * invokes it once with an error code and then sets it to null, so one stored handler is not
     * reported twice.
     */
    var m_dupulicattePlayer_completionHandler: ((Boolean, String, VideoPlayer_Content.ErrorCode) -> Unit)? = null

    /**
     * initView, resize and makePlayerDupulicate return early with an error log while this is null,
     * so it must be set before any of them.
     */
    var m_fileService: FileService? = null
    fun setFileService(fileService: FileService?) {
        m_fileService = fileService
    }

    /**
     * Kept as Any?; this class only stores it and never reads it.
     */
    var m_trackingController                    : Any? = null
    fun setTrackingController(trackingController: Any?) {
        m_trackingController = trackingController
    }

    // 再生プレイヤー
    var m_player: ExoPlayerController? = null
    // 同画面トラッカー
    var m_playerTracker: ExoPlayerController? = null

    /**
     * Backing field for the parentView property below, which reads and writes it directly.
     */
    var m_parentView: ViewController.CustomRelativeLayout? = null

    var parentView: ViewController.CustomRelativeLayout? get() {
        return m_parentView
    }
    set(_parentView) {
        m_parentView  = _parentView
    }

    /**
     * Read by updateFramerate: for non-live content, this URL info is handed to
     * updateFramerateBody to work out the framerate off the main thread.
     */
    var m_targetUrlInfo                         : UrlInfo? = null
    /**
     * A one-shot flag. updateFramerate does nothing while it is false, and it resets the flag to
     * false before doing any work.
     */
    var m_recheckFramerate                      : Boolean = false

    // イベントコール関連
    var m_initCallbackInterface                 : ApiCallbackInterface? = null

    val m_targetController                      : TargetController

    // タイマー
    var m_getCurrentTimeTimer                   : Timer? = Timer()
    /**
     * Stored here for the change-movie flow; it is not read by any method in this class body.
     */
    var m_changeMovieCallbackInterface          : ApiCallbackInterface? = null
    /**
     * The single listener notified by checkPlayerEvent for non-pause events.
     * addPlayerEventListener replaces it rather than adding a second one.
     */
    var m_playerEventListener                   : ApiCallbackInterface? = null
    /**
     * Event marks, unique by name because of how addPlayerEvent inserts them. Every add, remove,
     * clear and check synchronizes on m_playerEventItems_Sync, because checkPlayerEvent can run
     * from the timer path while API calls change the list.
     */
    var m_playerEventItems                      : MutableList<PlayerEventItem> = mutableListOf()
    val m_playerEventItems_Sync                 : Any = Any()
    /**
     * Playlist id passed in through createPlayer and changeMovie.
     */
    var m_play_list_id                          : String? = null
    /**
     * Pending play callback. It is completed with RepeatCode.End and then cleared, either by close
     * (reason "exit", playStoped "true") or by beforeCallbackPlayPlayer (reason "overwrite",
     * playStoped "false").
     */
    var m_playPlayerCallback                    : ApiCallbackInterface? = null
    /**
     * Set by setPlayerTimeCallback and invoked through sendPlayerTimeCallback.
     */
    var m_playerTimeCallbackHandler             : ((Double) -> Unit)? = null

    // プレイ中のスリープを防ぐかどうか
    var m_noSleepDuringPlay                     = true
    /**
     * This only affects keepScreenON. keepScreenOff always clears the flag, whatever this value
     * is.
     */
    fun setNoSleepDuringPlay(noSleepDuringPlay: Boolean) {
        m_noSleepDuringPlay = noSleepDuringPlay
    }

    /**
     * Assigns the constructor arguments to the val fields declared above. They are never
     * reassigned later.
     */
    init {
        m_id                        = _id
        m_context                   = _context
        m_activity                  = _activity
        m_targetController          = _parent
    }

    // 初期化
    fun initView(x: Double, y: Double, w: Double, h: Double): Boolean {
        // Returns true only when the file service is set and a new controller was built. Any
        // exception is logged and turns into false.
        val headerStr = Common_Utils.createLogHeader(s_ClassName, "initView")
        Log.d(headerStr, "start - [${Thread.currentThread().name}]")
        var ret = false
        try {

            if (m_fileService == null) {
                Log.e(Common_Utils.createLogHeader(s_ClassName, "initView"),
                    "error : ファイルサービスが設定されていません")
                return false
            }

            // 見た目作成
            m_player?.close()
            // The previous controller is closed before it is replaced, so repeated initView calls
            // do not leave an old controller open. The geometry is written into m_parameter before
            // the controller's own initView is called.
            m_player = ExoPlayerController(m_activity, m_context, this)
            m_player!!.m_parameter.x = x
            m_player!!.m_parameter.y = y
            m_player!!.m_parameter.w = w
            m_player!!.m_parameter.h = h
            m_player!!.initView()
            ret = true
            return ret

        } catch (e: Exception) {
            Log.e(headerStr, "Exception : $e")
            return false

        } finally {
            Log.d(headerStr, "end [$ret]")
        }
    }

    // 終了
    fun close(): Boolean {
        // The log header names this method "exitPlayer(VIDEO)" rather than "close".
        val headerStr = Common_Utils.createLogHeader(s_ClassName, "exitPlayer(VIDEO)")
        Log.d(headerStr, "start - [${Thread.currentThread().name}]")
        var ret = false
        try {
            // The timer is stopped first so no tick runs against a controller that is being
            // closed. Events are cleared next, and then the pending play callback is ended with
            // reason "exit" and nulled so it cannot complete again.
            currentTimeTimerStop()
            removeAllPlayerEvent()
            m_playPlayerCallback?.onSuccess(VideoPlayer_Content.ErrorCode.Success,"success",
                SendInfo(RepeatCode.End, SendBlock.Normal),
                Common_Utils.AddtionalCallback_String("reachEnd", "false"),
                Common_Utils.AddtionalCallback_String("playStoped", "true"),
                Common_Utils.AddtionalCallback_String("reason", "exit"))
            m_playPlayerCallback = null

            // The controllers are closed but m_player is not set to null, so isStart still returns
            // true after close.
            m_player?.close()
            m_playerTracker?.close()

            // This runs regardless of m_noSleepDuringPlay, so the screen flag is always released
            // on close.
            keepScreenOff()

            ret = true
            return ret

        } catch (e: Exception) {
            Log.e(headerStr, "Exception : $e")
            return false

        } finally {
            Log.d(headerStr, "end ${ret}")
        }
    }

    /**
     * Returns a result only when the controller has a texture view and reports it as prepared. The
     * result also carries the controller's x and y offsets. In every other case it returns null.
     */
    fun getTextureView() : ViewController.TextureViewResult? {
        m_player?.m_textureView?.let { view ->
            m_player?.let { player ->
                if (player.m_isTextureViewPrepare == true) {
                    return ViewController.TextureViewResult(view, player.m_offsetX, player.m_offsetY)
                }
            }
        }
        return null
    }

    /**
     * Calls changeAspect only when an aspect is given and differs from the current one, then
     * returns the controller's resize result. It returns false when there is no controller, when
     * the file service is missing, or when an exception occurs.
     */
    fun resize(aspect: Int? = null): Boolean {
        val headerStr = Common_Utils.createLogHeader(s_ClassName, "resize")
        Log.d(headerStr, "start - [${Thread.currentThread().name}]")
        var ret = false
        try {

            if (m_fileService == null) {
                Log.e(Common_Utils.createLogHeader(s_ClassName, "resize"),
                    "error : ファイルサービスが設定されていません")
                return false
            }

            ret = m_player?.let {
                if (aspect != null && it.m_parameter.aspect != aspect) {
                    it.changeAspect(aspect)
                }
                it.resize()
            } ?: false
            return ret

        } catch (e: Exception) {
            Log.e(headerStr, "Exception : $e")
            return false

        } finally {
            Log.d(headerStr, "end [$ret]")
        }
    }

    // 動画の作成
    // 非同期実行
    fun createPlayer(callbackInterface: ApiCallbackInterface,
                     urlInfo: UrlInfo,
                     movieState: VideoPlayer.MovieStateSimple,
                     isOffline: Boolean,
                     isAutoCheck: Boolean,
                     starttime: Double,
                     endtime: Double,
                     defaultVolume: Double?,
                     defaultCurrentTime: Double?,
                     framerate: Double?,
                     aspect: String?,
                     timeout: Double?,
                     alpha: Float?,
                     isBackgroundPlayEnable: Boolean?,
                     play_list_id: String? = null) :
        Deferred<Boolean> = CoroutineScope(Dispatchers.Main).async {

            // Runs createPlayerBody on the main dispatcher, and the Deferred completes with its
            // Boolean result. The arguments are passed in a different order than this signature
            // declares them, so keep the two in step when adding parameters.
            return@async createPlayerBody(urlInfo, starttime, endtime,
                movieState, isOffline, play_list_id, isAutoCheck, defaultVolume, defaultCurrentTime,
                aspect, timeout, alpha, isBackgroundPlayEnable, callbackInterface)
    }

    // 動画の変更
    // 非同期実行
    fun changeMovie(callbackInterface: ApiCallbackInterface,
                    url: String,
                    movieState: VideoPlayer.MovieState,
                    signature: SignatureInfo?,
                    starttime: Double,
                    endtime: Double,
                    defaultVolume: Double?,
                    defaultCurrentTime: Double?,
                    framerate: Double?,
                    timeout: Double?,
                    isBackgroundPlayEnable: Boolean?,
                    cancelFlag: ChangeMovieCancelFlag,
                    isOldType: Boolean = false,
                    isAutoCheck: Boolean = false,
                    isRecordingItem: Boolean = false,
                    play_list_id: String? = null) :
            Deferred<Boolean> = CoroutineScope(Dispatchers.Main).async {

        // Runs changeMovieCore on the main dispatcher and returns its result. As with
        // createPlayer, the argument order differs from this signature's order.
        return@async changeMovieCore(url, isRecordingItem, callbackInterface, movieState,
            signature, isOldType, starttime, endtime, cancelFlag, play_list_id, isAutoCheck, defaultVolume, defaultCurrentTime,
            timeout,  isBackgroundPlayEnable)
    }

    // 動画の作成状況
    fun isStart(): Boolean {
        // Becomes true once initView has assigned a controller.
        return m_player != null
    }

    // プレーヤーインジケータ表示
    fun showIndicator() {
        m_player?.showIndicator()
    }

    // プレイヤー用再生
    // 非同期実行
    fun playPlayer(): Deferred<Boolean> = CoroutineScope(Dispatchers.Main).async {
        val headerStr = Common_Utils.createLogHeader(s_ClassName, "playPlayer")
        Log.d(headerStr, "start - [${Thread.currentThread().name}]")
        var ret = false
        try {
            // Pending controller actions are cancelled first, then playback resumes by restoring
            // m_baseRate. Without a controller, the !! throws, the exception is caught, and the
            // result is false.
            m_player!!.actionsCancel()
            m_player!!.changeRate(m_player!!.m_baseRate, true)
            ret = true
            return@async ret

        } catch (e: Exception) {
            Log.e(headerStr, "Exception : $e")
            return@async false

        } finally {
            Log.d(headerStr, "end ${ret}")
        }
    }

    // プレイヤー用一時停止
    // 非同期実行
    fun pausePlayer(): Deferred<Boolean> = CoroutineScope(Dispatchers.Main).async {
        val headerStr = Common_Utils.createLogHeader(s_ClassName, "pausePlayer")
        Log.d(headerStr, "start - [${Thread.currentThread().name}]")
        var ret = false
        try {
            // Pauses with the ApiControl cause after cancelling pending actions. It returns false,
            // through the caught exception, when there is no controller.
            m_player!!.actionsCancel()
            m_player!!.pause(VideoPlayer_Content.PauseCauseType.ApiControl.action)
            ret = true
            return@async ret

        } catch (e: Exception) {
            Log.e(headerStr, "Exception : $e")
            return@async false

        } finally {
            Log.d(headerStr, "end ${ret}")
        }
    }

    // 再生レート変更
    // 非同期実行
    fun changeRatePlayer(rate: Double, isBase: Boolean, isPlay: Boolean = false): Deferred<Boolean> = CoroutineScope(Dispatchers.Main).async {
        // changeRatePlayerBody takes isPlay before isBase, which is the reverse of this
        // signature's order.
        return@async changeRatePlayerBody(rate, isPlay, isBase)
    }

    // 再生位置設定
    // 非同期実行
    fun seekPlayer_to_MainThread(seekTime: Double, isAbsolute: Boolean): Deferred<Boolean> = CoroutineScope(Dispatchers.Main).async {
        // This is the main-thread wrapper around seekPlayer; its log header reuses the name
        // "seekPlayer".
        val headerStr = Common_Utils.createLogHeader(s_ClassName, "seekPlayer")
        Log.d(headerStr, "start - [${Thread.currentThread().name}]")
        var result = false
        try {
            result = seekPlayer(seekTime, isAbsolute)
            return@async result

        } catch (e: Exception) {
            Log.e(headerStr, "Exception : $e")
            return@async false

        } finally {
            Log.d(headerStr, "end ${result}")
        }
    }

    // 再生位置設定
    fun seekPlayer(seekTime: Double, isAbsolute: Boolean) : Boolean {
        // A relative seek is offset by parseStartTime, while an absolute seek first removes
        // startTime. For example, with parseStartTime 10 and startTime 100, a relative 30 and an
        // absolute 130 both give 40. The result is clamped to the movie start, and then to the end
        // time when an end limit is set, otherwise to the second value of getMovieDuration. It
        // returns true even when clamped, and false only when there is no controller.
        m_player?.let {
            var setTime: Double
            if (isAbsolute == false) {
                setTime = it.m_parameter.parseStartTime + seekTime
            } else {
                setTime = it.m_parameter.parseStartTime + (seekTime - it.m_parameter.startTime)
            }
            if (setTime < it.getMovieStartTime()) {
                setTime = it.getMovieStartTime()
            }
            if (it.isEndTimeLimit()) {
                if (setTime > it.getMovieEndTime()) {
                    setTime = it.getMovieEndTime()
                }

            } else {
                val now = it.getMovieDuration()
                if (setTime > now.second) {
                    setTime = now.second
                }
            }


            // Seconds are converted to milliseconds for the controller: 40.0 becomes 40000.
            it.seek((setTime * 1000.0).toLong())
            return true

        } ?: run {
            return false
        }
    }

    // 現在位置の再生1コマ送り
    fun currentSeekPlayer(isBack: Boolean): Deferred<Boolean> = CoroutineScope(Dispatchers.Main).async {
        // Steps one frame from the current time, pausing first with the SeekbarControl cause.
        // Example: at framerate 30, a forward step from 12.0 gives about 12.033, which is then
        // shifted by minus startTime plus parseStartTime and clamped like seekPlayer. It returns
        // false without a controller or when the current time cannot be read.
        val headerStr = Common_Utils.createLogHeader(s_ClassName, "currentSeekPlayer")
        Log.d(headerStr, "start - [${Thread.currentThread().name}]")
        var result = false
        try {
            val player = m_player ?: return@async result
            player.actionsCancel()

            val currentTime = player.getCurrentTime()
            val succ = currentTime.first
            if (succ == false) {
                Log.e( headerStr, "現在の時間取得に失敗しました")
                return@async result
            }
            var time = currentTime.second
            // One frame lasts 1/framerate seconds. A backward step subtracts that amount and a
            // forward step adds it.
            time = if (isBack) (time - (1/player.m_parameter.framerate)) else (time + (1/player.m_parameter.framerate))
            time = time - player.m_parameter.startTime + player.m_parameter.parseStartTime

            player.pause(VideoPlayer_Content.PauseCauseType.SeekbarControl.action)

            if (time < player.getMovieStartTime()) {
                time = player.getMovieStartTime()
            }
            if (player.isEndTimeLimit()) {
                if (time > player.getMovieEndTime()) {
                    time = player.getMovieEndTime()
                }

            } else {
                val now = player.getMovieDuration()
                if (time > now.second) {
                    time = now.second
                }
            }

            player.seek((time * 1000.0).toLong())
            result = true
            return@async result

        } catch (e: Exception) {
            Log.e(headerStr, "Exception : $e")
            return@async false

        } finally {
            Log.d(headerStr, "end ${result}")
        }
    }

    // 再生位置の取得
    fun getCurrentTimeSync(isAbsolute: Boolean = true, noLog: Boolean = false):
            Pair<Boolean, Double> {
        // Returns (false, 0.0) when there is no controller. noLog suppresses only the start and
        // end debug lines, which suits frequent polling; exceptions are still logged.
        val headerStr = Common_Utils.createLogHeader(s_ClassName, "getCurrentTimeSync")
        if (noLog == false) {
            Log.d(headerStr, "start - [${Thread.currentThread().name}]")
        }
        var ret = false
        var currentTime = 0.0
        try {
            m_player?.let {
                val result = it.getCurrentTime(isAbsolute)
                ret = result.first
                currentTime = result.second
            }
            return Pair(ret, currentTime)

        } catch (e: Exception) {
            Log.e(headerStr, "Exception : $e")
            return Pair(false, currentTime)

        } finally {
            if (noLog == false) {
                Log.d(headerStr, "end ${ret}")
            }
        }
    }

    // 再生レートの取得
    fun getPlayRateSync():
            Pair<Boolean, Double> {
        // Returns (false, 0.0) when there is no controller. This method has no try block, so
        // exceptions from the controller reach the caller.
        var ret = false
        var playRate = 0.0
        m_player?.let {
            val result = it.getPlayRate()
            ret = result.first
            playRate = result.second
        }
        return Pair(ret, playRate)

    }

    // 再生位置の取得
    fun getCurrentTime(isAbsolute: Boolean = true, noLog: Boolean = false): Deferred<Pair<Boolean, Double>> = CoroutineScope(Dispatchers.Main).async {
        // This is the main-thread wrapper that returns getCurrentTimeBody's result.
        return@async getCurrentTimeBody(noLog, this@VideoPlayer, isAbsolute)
    }

    // 再生位置の取得
    fun getCurrentProgramDateTime(options: Map<String, Any?>?, noLog: Boolean = false): Deferred<Pair<VideoPlayer_Error, UrlInfo.GetProgramDataTimeResult>> = CoroutineScope(Dispatchers.Main).async {
        // Runs getCurrentProgramDateTimeBody on the main dispatcher with the caller's options map.
        return@async getCurrentProgramDateTimeBody(noLog, options)
    }

    // 動画の長さの取得
    fun getMovieDuration(noLog: Boolean = false): Deferred<Pair<Boolean, Double>> = CoroutineScope(Dispatchers.Main).async {
        // Runs getMovieDurationBody on the main dispatcher.
        return@async getMovieDurationBody(noLog, this@VideoPlayer)
    }

    // プレイヤーステータス
    fun getStatus(): Deferred<ExoPlayerController.GetStatusResult> = CoroutineScope(Dispatchers.Main).async {
        // The default empty status is returned when there is no controller or when the controller
        // throws.
        val headerStr = Common_Utils.createLogHeader(s_ClassName, "getStatus")
        Log.d(headerStr, "start - [${Thread.currentThread().name}]")
        var status = ExoPlayerController.GetStatusResult("",0.0,0.0)

        try {
            m_player?.let { player ->
                status = player.getStatus()
            }
            return@async status

        } catch (e: Exception) {
            Log.e(headerStr, "Exception : $e")
            return@async status

        } finally {
            Log.d(headerStr, "end ${status}")
        }
    }

    // 音量設定
    fun setVolume(volume: Double): Deferred<Boolean> = CoroutineScope(Dispatchers.Main).async {
        // The volume is clamped to 0.0..1.0, so 1.5 is applied as 1.0 and -0.2 as 0.0. The result
        // is true only when the controller reports success.
        val headerStr = Common_Utils.createLogHeader(s_ClassName, "setVolume")
        Log.d(headerStr, "start - [${Thread.currentThread().name}]")
        var ret = false

        try {
            m_player?.let { player ->
                var volume2 = volume
                if (volume2 < 0.0) { volume2 = 0.0 }
                if (volume2 > 1.0) { volume2 = 1.0 }
                if (player.setVolume(volume2) == true) {
                    ret = true
                }
            }
            return@async ret

        } catch (e: Exception) {
            Log.e(headerStr, "Exception : $e")
            return@async false

        } finally {
            Log.d(headerStr, "end ${ret}")
        }
    }

    // 透明度設定
    fun setAlpha(alpha: Float): Boolean {
        // Alpha is clamped to 0..1 before use. It is both stored as defaultAlpha in the parameters
        // and applied to the view. It returns false when there is no controller.
        val headerStr = Common_Utils.createLogHeader(s_ClassName, "setAlpha")
        Log.d(headerStr, "start - [${Thread.currentThread().name}]")
        var ret = false
        var alpha2 = alpha
        if (alpha2 < 0.0) {
            alpha2 = 0.0f
        }
        if (alpha2 > 1.0) {
            alpha2 = 1.0f
        }
        try {
            m_player?.let { player ->
                // パラメータ更新
                player.m_parameter.defaultAlpha = alpha2

                // 変更
                player.setAlpha(alpha2)
                ret = true
            }

        } catch (e: Exception) {
            Log.e(headerStr, "Exception : $e")
        } finally {
            Log.d(headerStr, "end ${ret}")
        }
        return ret
    }

    // 再生範囲
    fun setPlayTimeRange(start: Double, end: Double) : Boolean {
        // The log header says "changePosition". The current time is read in relative form. When it
        // lies outside the new range, a relative seek moves playback to the nearer bound before
        // the range is stored. Example: start 5, end 20 and current 25 seeks to 20. An end of 0.0
        // means there is no upper bound, so no end check is made.
        val headerStr = Common_Utils.createLogHeader(s_ClassName, "changePosition")
        Log.d(headerStr, "start - [${Thread.currentThread().name}]")
        var allret = false
        try {
            val player = m_player ?: return allret

            val currentTime = player.getCurrentTime(false)
            val succ = currentTime.first
            if (succ == false) {
                Log.e(headerStr, "再生時間取得エラー")
                return allret
            }
            val time = currentTime.second

            if (time < start) {
                seekPlayer(start, false)
            }

            if (end != 0.0) {
                if (time > end) {
                    seekPlayer(end, false)
                }
            }

            player.m_parameter.timeRange.start = start
            player.m_parameter.timeRange.end = end

            allret = true
            return allret

        } catch (e: Exception) {
            Log.e(headerStr, "Exception : $e")
        } finally {
            Log.d(headerStr, "end [$allret]")
        }
        return allret
    }

    // プレイヤーイベントリスナーの追加
    fun addPlayerEventListener(apiCallbackInterface: ApiCallbackInterface): Boolean {
        // Replaces any previous listener, so only the most recent one receives event
        // notifications.
        val headerStr = Common_Utils.createLogHeader(s_ClassName, "addPlayerEventListener")
        Log.d(headerStr, "start - [${Thread.currentThread().name}]")

        var ret = false
        try {
            m_playerEventListener = apiCallbackInterface
            ret = true

        } catch (e: Exception) {
            Log.e(headerStr, "Exception : $e")
            return false
            
        } finally {
            Log.d(headerStr, "end [$ret]")
        }
        return true
    }

    // プレイヤーイベントの追加・更新
    fun addPlayerEvent(events: List<Map<String, Any?>>): Boolean {
        // Upserts events by name. Each map needs "name" as a String and "time" as a Double; a
        // boxed Int in "time" fails the cast. An absent or null "isPause" means false. A failed
        // cast is caught and returns false, and entries handled before the failure stay in place.
        val headerStr = Common_Utils.createLogHeader(s_ClassName, "addPlayerEvent")
        Log.d(headerStr, "start - [${Thread.currentThread().name}]")

        var allret = false
        try {
            synchronized(m_playerEventItems_Sync) {
                events.forEach {
                    val name = it["name"] as String
                    val time = it["time"] as Double
                    val isPause = it["isPause"] as Boolean? ?: false

                    var changeitem = false
                    // The search also sees items added earlier in this same call, so a duplicate
                    // name within one list updates that entry instead of adding a second one.
                    var eventIt = m_playerEventItems?.find { it.name == name}
                    if (eventIt != null) {
                        changeitem = true
                    } else {
                        eventIt = PlayerEventItem(name, time, isPause)
                    }

                    eventIt.time = time
                    eventIt.isPause = isPause

                    if (changeitem == false) {
                        m_playerEventItems.add(eventIt)
                    }
                }
            }
            allret = true
        } catch (e: Exception) {
            Log.e(headerStr, "Exception : $e")
            return allret

        } finally {
            Log.d(headerStr, "end [$allret]")
        }
        return true

    }

    // プレイヤーイベントを削除
    fun removePlayerEvent(eventNames: List<String>): Boolean {
        // Matching items are collected first and removed afterwards. Names that are not present
        // are ignored. Only the first match per name is removed, which is enough because
        // addPlayerEvent keeps names unique.
        val headerStr = Common_Utils.createLogHeader(s_ClassName, "removePlayerEvent")
        Log.d(headerStr, "start - [${Thread.currentThread().name}]")

        var ret = false
        try {
            synchronized(m_playerEventItems_Sync) {
                val removeItems: MutableList<PlayerEventItem> = mutableListOf()
                eventNames.forEach { eventName ->
                    val eventIt = m_playerEventItems?.find { it.name == eventName }
                    if (eventIt != null) {
                        removeItems.add(eventIt)
                    }
                }

                removeItems.forEach {
                    m_playerEventItems?.remove(it)
                }
            }
            ret = true

        } catch (e: Exception) {
            Log.e(headerStr, "Exception : $e")
            return false

        } finally {
            Log.d(headerStr, "end [$ret]")
        }
        return true
    }

    // プレイヤーイベントを全部削除
    fun removeAllPlayerEvent(): Boolean {
        // The log header reuses the name "removePlayerEvent".
        val headerStr = Common_Utils.createLogHeader(s_ClassName, "removePlayerEvent")
        Log.d(headerStr, "start - [${Thread.currentThread().name}]")

        var ret = false
        try {
            synchronized(m_playerEventItems_Sync) {
                m_playerEventItems?.clear()
            }
            ret = true

        } catch (e: Exception) {
            Log.e(headerStr, "Exception : $e")
            return false

        } finally {
            Log.d(headerStr, "end [$ret]")
        }
        return true
    }

    /**
     * The handler is stored, and then the current absolute time is delivered to it once, if it can
     * be read. Off the main thread, that first delivery is posted to the main dispatcher. Passing
     * null clears the handler and delivers nothing.
     */
    fun setPlayerTimeCallback(callbackHandler: ((Double) -> Unit)?) {
        m_playerTimeCallbackHandler = callbackHandler
        callbackHandler?.let {
            if (Common_Utils.isMainThread() == true) {
                getCurrentTimeSync(true, false).let { result ->
                    if (result.first == true) {
                        it.invoke(result.second)
                    }
                }

            } else {
                CoroutineScope(Dispatchers.Main).async {
                    getCurrentTimeSync(true, false).let { result ->
                        if (result.first == true) {
                            it.invoke(result.second)
                        }
                    }
                }
            }
        }
    }

    /**
     * Does nothing when no handler is set.
     */
    fun sendPlayerTimeCallback(currentTime: Double) {
        m_playerTimeCallbackHandler?.invoke(currentTime)
    }

    // プレイヤーイベントのチェック
    fun checkPlayerEvent(beforeTime: Double, currentTime: Double, nextTime: Double, rate: Double): Boolean {
        // Pause marks use the window (beforeTime, nextTime], so a mark inside the upcoming tick is
        // caught now. Listener marks use (beforeTime, currentTime]. Example: with before 9.9,
        // current 10.0 and next 10.1, a pause mark at 10.05 seeks to (10.05 + parseStartTime)
        // seconds in milliseconds and pauses; a listener mark at 10.05 waits for a later tick. The
        // result is true even without a controller and false only on an exception.
        val headerStr = Common_Utils.createLogHeader(s_ClassName, "removePlayerEvent")

        var ret = false
        try {
            synchronized(m_playerEventItems_Sync) {
                m_player?.let { player ->

                    m_playerEventItems.forEach {
                        if (it.isPause == true && beforeTime < it.time && it.time <= nextTime) {
                            player.actionsCancel()
                            player.seek((1000.0 * (it.time + player.m_parameter.parseStartTime)).toLong())
                            player.pause(it.name)
                        }
                    }

                    m_playerEventItems.forEach {
                        if (it.isPause == false && beforeTime < it.time && it.time <= currentTime) {

                            m_playerEventListener?.let { m_playerEventListener ->
                                m_playerEventListener.onSuccess(
                                    VideoPlayer_Content.ErrorCode.Success,"callListener",
                                    SendInfo(RepeatCode.Repeat, SendBlock.Listener1),
                                    Common_Utils.AddtionalCallback_String("target", m_id),
                                    Common_Utils.AddtionalCallback_String("cause", it.name),
                                    Common_Utils.AddtionalCallback_String("play", "true"),
                                    Common_Utils.AddtionalCallback_String("pause", "false"),
                                    Common_Utils.AddtionalCallback_String("rate", rate.toString()),
                                    Common_Utils.AddtionalCallback_String("currentTime", currentTime.toString()))
                            }
                        }
                    }

                }
                // This is set after the controller block, so a missing controller still yields
                // true.
                ret = true
            }

        } catch (e: Exception) {
            Log.e(headerStr, "Exception : $e")
        }
        return ret
    }

    /**
     * Ends the pending play callback with reason "overwrite" and playStoped "false", then clears
     * it. addPlayPlayerCallback itself replaces the field without completing the old callback.
     */
    fun beforeCallbackPlayPlayer() {
        m_playPlayerCallback?.let {
            it.onSuccess(VideoPlayer_Content.ErrorCode.Success,"success",
                SendInfo(RepeatCode.End, SendBlock.Normal),
                Common_Utils.AddtionalCallback_String("reachEnd", "false"),
                Common_Utils.AddtionalCallback_String("playStoped", "false"),
                Common_Utils.AddtionalCallback_String("reason", "overwrite"))
            m_playPlayerCallback = null
        }
    }

    /**
     * Stores the callback and overwrites any callback that is still pending.
     */
    fun addPlayPlayerCallback(apiCallbackInterface: ApiCallbackInterface): Boolean {
        val headerStr = Common_Utils.createLogHeader(s_ClassName, "addPlayPlayerCallback")
        Log.d(headerStr, "start - [${Thread.currentThread().name}]")

        var ret = false
        try {
            m_playPlayerCallback = apiCallbackInterface
            ret = true

        } catch (e: Exception) {
            Log.e(headerStr, "Exception : $e")
            return false

        } finally {
            Log.d(headerStr, "end [$ret]")
        }
        return true
    }

    // タイマーの停止
    private fun currentTimeTimerStop() {
        // The field is nulled after cancel because a cancelled Timer cannot schedule again;
        // setCurrentTimeListener creates a new Timer each time.
        m_getCurrentTimeTimer?.cancel()
        m_getCurrentTimeTimer = null
    }

    // 再生位置の監視設定
    fun setCurrentTimeListener(apiCallbackInterface: ApiCallbackInterface, enable: Boolean, frequency: Double): Deferred<Boolean> = CoroutineScope(Dispatchers.Main).async {
        // The existing timer is always stopped first, so a disable request returns true, and a
        // missing controller returns false with nothing scheduled. The frequency is in seconds and
        // the first tick fires immediately: 0.5 schedules every 500 ms. Below 0.001, the period
        // truncates to 0, Timer.schedule throws IllegalArgumentException, and the result is false.
        val headerStr = Common_Utils.createLogHeader(s_ClassName, "setCurrentTimeListener")
        Log.d(headerStr, "start - [${Thread.currentThread().name}]")

        var ret = false
        try {
            // タイマーの停止
            currentTimeTimerStop()
            if (enable == false) {
                ret = true
                return@async ret
            }

            if (m_player == null) {
                return@async ret
            }

            var after = frequency
            if (after <= 0.0) {
                Log.e( headerStr, "監視時間が0秒以下 : $after")
                return@async ret
            }

            after *= 1000.0
            val setAfter = after.toLong()

            m_getCurrentTimeTimer = Timer()
            m_getCurrentTimeTimer?.schedule(getCurrentTimerTask(apiCallbackInterface), 0, setAfter)

            ret = true
            return@async ret

        } catch (e: Exception) {
            Log.e(headerStr, "Exception : $e")
            ret = false
            return@async ret

        } finally {
            Log.d(headerStr, "end ${ret}")
        }
    }

    // 起動状態をエラーに設定
    fun setStartUpError() {
        // Marks the controller's startup status as error. It does nothing when there is no
        // controller.
        m_player?.let {
            it.m_startUpStatus = TargetController.StartUpStatus.error

        }
    }

    /**
     * Reports the controller's seek flag. It returns false when there is no controller.
     */
    fun isSeek() : Boolean {
        m_player?.let {
            return it.m_isSeek

        } ?: run {
            return false
        }
    }

    fun isSeekBeforeTime(time: Date) : Boolean {
        m_player?.let {
            // True when the given moment is earlier than the controller's last seek time, meaning
            // it predates the most recent seek.
            return if (time.time < it.m_lastSeekTime.time) true else false
        }
        return false
    }

    fun getMovieStartTime() : Double? {
        m_player?.let {
            // Converts the start time to the relative timeline. With a controller start of 12 and
            // a parseStartTime of 10, it returns 2. It returns null when there is no controller.
            return it.getMovieStartTime() - it.m_parameter.parseStartTime
        }
        return null
    }

    /**
     * Returns null rather than false when there is no controller, so callers can tell the two
     * cases apart.
     */
    fun isEndTimeLimit() : Boolean? {
        m_player?.let {
            return it.isEndTimeLimit()
        }
        return null
    }

    /**
     * Converts the end time to the relative timeline in the same way as getMovieStartTime.
     */
    fun getMovieEndTime() : Double? {
        m_player?.let {
            return it.getMovieEndTime() - it.m_parameter.parseStartTime
        }
        return null
    }

    /**
     * The tracker copies the main controller's parameters, with volume forced to 0, type Tracker
     * and the given start time, and runs initView and then createPlayer. Each failure reports
     * Internal through the stored handler, and an exception reports Exception. The tracker is
     * stored only after both steps succeed. On success the handler stays stored and is not invoked
     * here.
     */
    fun makePlayerDupulicate(startTime: Double?, completionHandler: (Boolean, String, VideoPlayer_Content.ErrorCode) -> Unit) {
        val headerStr = Common_Utils.createLogHeader(s_ClassName, "makePlayerDupulicate")
        Log.d(headerStr, "start - [${Thread.currentThread().name}]")
        try {
            m_dupulicattePlayer_completionHandler = completionHandler
            if (m_fileService == null) {
                Log.e(Common_Utils.createLogHeader(s_ClassName, "makePlayerDupulicate"),
                    "error : ファイルサービスが設定されていません")
                m_dupulicattePlayer_completionHandler?.let {
                    it.invoke(false, "error : ファイルサービスが設定されていません",
                        VideoPlayer_Content.ErrorCode.Internal)
                    m_dupulicattePlayer_completionHandler = null
                }
                return
            }

            val player = m_player ?: run {
                Log.e(Common_Utils.createLogHeader(s_ClassName, "makePlayerDupulicate"),
                    "error : プレーヤ未起動")
                m_dupulicattePlayer_completionHandler?.let {
                    it.invoke(false, "error : プレーヤ未起動",
                        VideoPlayer_Content.ErrorCode.Internal)
                    m_dupulicattePlayer_completionHandler = null
                }
                return
            }

            // Any existing tracker is closed before a new one is built, so there is at most one
            // tracker at a time.
            closePlayerDupulicate()

            var tracker = ExoPlayerController(m_activity, m_context, this)
            tracker.m_parameter.copyParam(player.m_parameter)
            tracker.m_parameter.defaultVolume = 0.0
            tracker.m_parameter.playerType = PlayerController_Parameter.PlayerType.Tracker
            tracker.m_parameter.defaultCurrentTime = startTime
            if (tracker.initView() == false) {
                Log.e(Common_Utils.createLogHeader(s_ClassName, "makePlayerDupulicate"),
                    "error : initView")
                m_dupulicattePlayer_completionHandler?.let {
                    it.invoke(false, "error : initView",
                        VideoPlayer_Content.ErrorCode.Internal)
                    m_dupulicattePlayer_completionHandler = null
                }
                return
            }

            if (tracker.createPlayer() == false) {
                Log.e(Common_Utils.createLogHeader(s_ClassName, "makePlayerDupulicate"),
                    "error : createPlayer")
                m_dupulicattePlayer_completionHandler?.let {
                    it.invoke(false, "error : createPlayer",
                        VideoPlayer_Content.ErrorCode.Internal)
                    m_dupulicattePlayer_completionHandler = null
                }
                return
            }

            m_playerTracker = tracker

        } catch (e: Exception) {
            Log.e(headerStr, "Exception : $e")
            m_dupulicattePlayer_completionHandler?.let {
                it.invoke(false, "Exception : $e", VideoPlayer_Content.ErrorCode.Exception)
                m_dupulicattePlayer_completionHandler = null
            }

        } finally {
            Log.d(headerStr, "end false")
        }
    }

    /**
     * The tracker is closed and nulled. An exception here is reported through the duplicate
     * handler, if one is still stored.
     */
    fun closePlayerDupulicate() {
        val headerStr = Common_Utils.createLogHeader(s_ClassName, "closePlayerDupulicate")
        Log.d(headerStr, "start - [${Thread.currentThread().name}]")

        var ret = false
        try {
            m_playerTracker?.close()
            m_playerTracker = null
            ret = true

        } catch (e: Exception) {
            Log.e(headerStr, "Exception : $e")
            m_dupulicattePlayer_completionHandler?.let {
                it.invoke(false, "Exception : $e", VideoPlayer_Content.ErrorCode.Exception)
                m_dupulicattePlayer_completionHandler = null
            }
        } finally {
            Log.d(headerStr, "end ${ret}")
        }

    }

    /**
     * Does nothing when there is no controller.
     */
    fun hideVideoView() {
        m_player?.hideVideoView()
    }

    /**
     * A non-negative rate between 55 and 65 maps to 60, and any other non-negative value maps to
     * 30; for example, 59.94 gives 60, and 50 or 0 gives 30. A negative rate on non-live content
     * with URL info starts updateFramerateBody on the Default dispatcher and leaves the framerate
     * unchanged here. In the other negative cases it sets 30. The flag is cleared before the early
     * returns, so it is used up even when nothing is set.
     */
    fun updateFramerate(playerFramerate: Float) {
        if (m_recheckFramerate == false) {
            return
        }
        m_recheckFramerate = false

        var isCheck = true
        var framerate = 30.0f
        if (playerFramerate >= 0) {
            if (55.0 <= playerFramerate && playerFramerate <= 65.0) {
                framerate = 60.0f
            }
        } else {
            if (m_player == null) {
                return
            }
            val player = m_player ?: return
            if (player.m_parameter.isLive == false && m_targetUrlInfo != null) {
                val urlInfo = m_targetUrlInfo ?: return
                CoroutineScope(Dispatchers.Default).async {
                    updateFramerateBody(urlInfo, this@VideoPlayer)
                }
                isCheck = false
            }
        }

        if (isCheck == true) {
            m_player?.let {
                it.m_parameter.framerate = framerate.toDouble()
            }
        }
    }

    /**
     * Sets the keep-screen flag on the activity window, passing m_id, but only while
     * m_noSleepDuringPlay is true.
     */
    fun keepScreenON() {
        if (this.m_noSleepDuringPlay) {
            Common_Utils.changeKeepScreen(m_activity.window, true, this.m_id)
        }
    }

    /**
     * Clears the keep-screen flag for this m_id without checking m_noSleepDuringPlay.
     */
    fun keepScreenOff() {
        Common_Utils.changeKeepScreen(m_activity.window, false, this.m_id)
    }
}
