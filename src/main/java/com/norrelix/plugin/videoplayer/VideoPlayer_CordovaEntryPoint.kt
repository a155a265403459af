/*
 * Receives every Cordova action for the video player, resolves its name to an APIInfo entry,
 * checks and converts the request object in args[0], registers the Cordova callback with
 * CallbackUtil under a per-target key, and then runs perform on the main thread. perform
 * dispatches each action to the target's TargetController (video player, view, canvas and camera
 * parts), to FileService for storage and offline work, or to standalone helpers, and answers
 * through PluginApiCallback. Shared state lives in Common_Utils: the activity, context,
 * FileService, LocalServer and the list of TargetControllers that perform looks controllers up in
 * and that startMovie and InitCameraDevice add to. Cordova calls initialize before any execute,
 * and setUp there stores the references that the actions rely on. onDestroy closes the controllers
 * and removes the lifecycle, back-key and focus hooks that initialize added.
 */
package com.norrelix.plugin.videoplayer

import android.Manifest
import android.content.Intent
import android.os.Build
import android.util.Log
import android.view.ViewTreeObserver
import androidx.activity.OnBackPressedCallback
import com.norrelix.plugin.fileservice.CloudFrontSigunature
import com.norrelix.plugin.fileservice.FileService
import com.norrelix.plugin.fileservice.PlaybackTimeFromTimecode
import com.norrelix.plugin.fileservice.S3Sigunature
import com.norrelix.plugin.fileservice.SaveImagePermissionCallback
import com.norrelix.plugin.fileservice.SaveStorageAction
import com.norrelix.plugin.fileservice.SignatureInfo
import com.norrelix.plugin.fileservice.UrlInfo
import com.norrelix.plugin.fileservice.cancelDownloadIdOffline
import com.norrelix.plugin.fileservice.cancelDownloadOffline
import com.norrelix.plugin.fileservice.clearCache
import com.norrelix.plugin.fileservice.createCacheTrash
import com.norrelix.plugin.fileservice.getInfoOffline
import com.norrelix.plugin.fileservice.getMovieDuration
import com.norrelix.plugin.fileservice.preload
import com.norrelix.plugin.fileservice.removeStorage
import com.norrelix.plugin.fileservice.searchResultNotification
import com.norrelix.plugin.localserver.LocalServer
import com.norrelix.plugin.videoplayer.Common_Utils.AddtionalCallback
import com.norrelix.plugin.videoplayer.Common_Utils.AddtionalCallback_List
import com.norrelix.plugin.videoplayer.Common_Utils.AddtionalCallback_String
import com.norrelix.plugin.videoplayer.VideoPlayer_ArgumentCheck.ArgmentParam
import com.norrelix.plugin.videoplayer.VideoPlayer_Content.APIInfo
import com.norrelix.plugin.videoplayer.VideoPlayer_Content.ErrorCode
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import org.apache.cordova.CallbackContext
import org.apache.cordova.CordovaInterface
import org.apache.cordova.CordovaPlugin
import org.apache.cordova.CordovaWebView
import org.json.JSONArray
import org.json.JSONObject

/**
 * The plugin class Cordova loads (feature "VideoPlayer" in config.xml) and calls with each action.
 * args[0] is the request object; it is checked against the action's argument spec, the callback is
 * registered with CallbackUtil (keyed per target) and the action runs on the main thread, answering
 * through a PluginApiCallback.
 */
class VideoPlayer_CordovaEntryPoint : CordovaPlugin() {

    /**
     * s_ClassName prefixes the log headers. The two sets decide the duplicate handling in execute,
     * and any APIInfo in neither set gets DuplicateBlockType.Block.
     */
    companion object {
        val s_ClassName: String = VideoPlayer_CordovaEntryPoint::class.java.name

        // 新しい呼び出しが前のコールバックを置き換えるAPI（リスナー登録と、前のプレーヤを閉じて始めるプレーヤ開始）
        private val s_replacingApis = setOf(
            APIInfo.StartPlayer, APIInfo.OfflinePlayer, APIInfo.PlayRecordingData, APIInfo.InitCameraDevice,
            APIInfo.AddTouchBeganEventListener, APIInfo.AddTouchMoveEventListener, APIInfo.AddTouchEndEventListener,
            APIInfo.AddDrawingTouchEventListener, APIInfo.EnableMoveNativePlayerDisplayWithDrag,
            APIInfo.EnableZoomNativePlayerDisplayWithPinchGesture, APIInfo.EnableResetNativePlayerDisplayWithDoubleTap,
            APIInfo.AddPlayerEventListener, APIInfo.AddPlayerCurrentTimeListener
        )
        // 重複を各処理側で扱うAPI（playPlayerは前の呼び出しに"overwrite"で応答、S3Uploaderとプリロードは順に実行）
        private val s_unblockedApis = setOf(APIInfo.PlayPlayer, APIInfo.PostRecordingData, APIInfo.Preload)
    }

    // 対象プレーヤが存在しない
    private class TargetNotFoundException(target: String?) : Exception("targetPlayer[$target] が存在しません")

    // バックキー・ウィンドウフォーカスの通知先（フルスクリーンが設定するイベントへ渡す）
    private val m_backPressedCallback = object : OnBackPressedCallback(true) {
        /**
         * When Common_Utils.callBackPressEvent returns false, nothing handled the key. The
         * callback then disables itself so the dispatcher's onBackPressed passes the press to the
         * next enabled handler or the activity default instead of calling this method again. It is
         * re-enabled afterwards so the next press reaches it first.
         */
        override fun handleOnBackPressed() {
            if (!Common_Utils.callBackPressEvent()) {
                isEnabled = false
                cordova.activity.onBackPressedDispatcher.onBackPressed()
                isEnabled = true
            }
        }
    }
    /**
     * Forwards each focus change of the WebView's window, whether gained or lost, to
     * Common_Utils.callWindowFocusChangedEvent.
     */
    private val m_windowFocusListener = ViewTreeObserver.OnWindowFocusChangeListener { hasFocus ->
        Common_Utils.callWindowFocusChangedEvent(hasFocus)
    }

    override fun initialize(cordova: CordovaInterface, webView: CordovaWebView) {
        super.initialize(cordova, webView)
        // setUp runs before the hooks below are added, so Common_Utils already holds the activity
        // and context when a lifecycle, back-key or focus event arrives.
        setUp()
        // onStart/onStop reach Lifecycle_Util.runActivityStarted/StoppedHandler through these callbacks.
        Lifecycle_Util.setLifecycleCallback(cordova.activity)
        // OnBackPressedDispatcher.addCallback is a main-thread call, so both registrations are
        // posted to the UI thread rather than made on the thread that runs initialize.
        cordova.activity.runOnUiThread {
            cordova.activity.onBackPressedDispatcher.addCallback(m_backPressedCallback)
            webView.view.viewTreeObserver.addOnWindowFocusChangeListener(m_windowFocusListener)
        }
    }

    // 共有状態の設定と FileService・LocalServer の生成（一度だけ）
    private fun setUp() {
        // The shared references are overwritten on every call, including the one from the Init
        // action. The early return below still keeps a single FileService and LocalServer once a
        // FileService has been stored.
        Common_Utils_Extension.pluginParent = this
        Common_Utils_Extension.cordovaInterface = cordova
        Common_Utils.setActivity(cordova.activity)
        Common_Utils.setContext(cordova.context)
        Common_Utils.setDisplayRatio(cordova.activity)
        Common_Utils.startReachability()
        if (Common_Utils.getFileService() != null) {
            return
        }
        // FileService is stored before the server is built, so a LocalServer constructor or start
        // that throws is only logged, and file actions keep working without a server.
        val fileService = FileService(cordova.context)
        Common_Utils.setFileService(fileService)
        try {
            val localServer = LocalServer(cordova.context, cordova.activity)
            localServer.setFileService(fileService)
            localServer.start()
            // The server is stored only after start returned without throwing.
            Common_Utils.setLocalServer(localServer)
        } catch (e: Exception) {
            Log.e(Common_Utils.createLogHeader(s_ClassName, "setUp"), "LocalServer : $e")
        }
    }

    /**
     * Always returns true, so Cordova treats every action name as handled. Unknown names and
     * argument errors are answered here through callbackContext.error, and all other work
     * continues in a coroutine after execute has returned.
     */
    override fun execute(action: String, args: JSONArray, callbackContext: CallbackContext): Boolean {
        // APIInfo.Error is excluded from the lookup, so a request cannot name it. An unmatched
        // name is answered MissingAction with the name as detail.
        val apiInfo = APIInfo.values().firstOrNull { it.action == action && it != APIInfo.Error }
        if (apiInfo == null) {
            callbackContext.error(Common_Utils.createCallbackResponce(ErrorCode.MissingAction, APIInfo.Error, action))
            return true
        }
        // 引数チェック（変換後の値で処理する）
        var params: Map<String, Any?> = Common_Utils.changeJsonObject_ToMap(args.optJSONObject(0) ?: JSONObject())
        // A missing or non-object args[0] becomes an empty map. Actions without a spec keep the
        // raw map unchecked. For the others, the whole request is checked as one unnamed
        // JSONObject parameter whose children are the spec, and the name of each failing field is
        // collected. For example, two bad fields are answered as a single Argument error whose
        // detail joins them as "origin, size".
        VideoPlayer_ArgumentCheck.getArgmentParam(apiInfo)?.let { spec ->
            val badParams = mutableListOf<String>()
            val (passed, converted) = VideoPlayer_ArgumentCheck.argumentCheckOne(
                params, ArgmentParam("", VideoPlayer_ArgumentCheck.ArgumentType.JSONObject, true, false, spec), apiInfo.action, badParams)
            if (!passed) {
                callbackContext.error(Common_Utils.createCallbackResponce(ErrorCode.Argument, apiInfo, badParams.joinToString(", ")))
                return true
            }
            // The converted map replaces the raw one, so the Double, Float, Long and Int casts in
            // perform read the converted values.
            @Suppress("UNCHECKED_CAST")
            params = converted as Map<String, Any?>
        }
        // 対象ごとのキー（同じAPIでも別のプレーヤ・別の保存IDの呼び出しは互いに妨げない）
        val target = (params["targetPlayer"] ?: params["progressId"]) as? String
        // targetPlayer takes precedence over progressId, and offlineID is used only when neither
        // is a String. For example, targetPlayer "p1" gives the key "<action>/p1", so a call for
        // "p2" is not a duplicate of it. When none of the three is a String (as for
        // SetPlayerAlpha, whose targetPlayer is a list), both target and key are null.
        val key = (target ?: params["offlineID"] as? String)?.let { "${apiInfo.action}/$it" }
        // Replacing APIs map to BeforeCancel, unblocked APIs map to None, and every other action
        // maps to Block. CallbackUtil.addCallback applies the chosen type per key.
        val blockType = when (apiInfo) {
            in s_replacingApis -> DuplicateBlockType.BeforeCancel
            in s_unblockedApis -> DuplicateBlockType.None
            else -> DuplicateBlockType.Block
        }
        // When CallbackUtil refuses the registration, the action is not run and execute still
        // reports it as handled.
        if (!CallbackUtil.addCallback(apiInfo, callbackContext, blockType, key)) {
            return true
        }
        // The callback carries the same key it was registered under, and the target that perform's
        // tc() resolves.
        val callback = PluginApiCallback(apiInfo, callbackContext, key, target)
        // Each call gets its own scope on Dispatchers.Main. perform therefore starts on the UI
        // thread, and its suspending awaits do not hold up the thread that called execute.
        CoroutineScope(Dispatchers.Main).launch {
            try {
                perform(apiInfo, params, callback)
            } catch (e: Exception) {
                Log.e(Common_Utils.createLogHeader(s_ClassName, action), "Exception : $e")
                // A missing controller is answered as Internal. Any other exception, including
                // failed parameter casts and null assertions in perform, is answered as Exception,
                // with the message (or the exception text) as detail.
                callback.onError(if (e is TargetNotFoundException) ErrorCode.Internal else ErrorCode.Exception, e.message ?: e.toString())
            }
        }
        return true
    }

    /**
     * Runs one action. Functions that answer through the callback themselves are followed by an
     * error answer when they report failure; that answer is dropped by CallbackUtil when the
     * callback was already answered.
     */
    @Suppress("UNCHECKED_CAST")
    @OptIn(ExperimentalUnsignedTypes::class)
    private suspend fun perform(api: APIInfo, p: Map<String, Any?>, cb: PluginApiCallback) {
        // target is the String from targetPlayer or progressId chosen in execute, or null.
        val target = cb.target
        // tc() resolves on each use, so an action fails with TargetNotFoundException only when it
        // needs a controller and the target is null or not in the shared list.
        fun tc(): TargetController = target?.let { Common_Utils.getTargetController(it) } ?: throw TargetNotFoundException(target)
        // Thanks to lazy, the lookup and its IllegalStateException happen only in branches that
        // use fileService. Passing it to startMovie forces it for the three start actions.
        val fileService by lazy { Common_Utils.getFileService() ?: throw IllegalStateException("fileServiceの取得失敗") }
        // A successful answer sends Success with RepeatCode.End. A failed one sends Internal with
        // the action's Japanese name as the message. Extra values go with either.
        fun answer(ok: Boolean, vararg values: AddtionalCallback) =
            if (ok) cb.onSuccess(ErrorCode.Success, "", SendInfo(RepeatCode.End, SendBlock.Normal), *values)
            else cb.onError(ErrorCode.Internal, api.japanese + " に失敗しました", RepeatCode.End, *values)
        // A non-Success code from the action, such as PermissionError or ResourceError, is sent as
        // it is instead of being folded into Internal.
        fun answerCode(code: ErrorCode, vararg values: AddtionalCallback) =
            if (code == ErrorCode.Success) answer(true, *values) else cb.onError(code, api.japanese + " に失敗しました", RepeatCode.End, *values)
        // リスナー登録：有効化では応答後もコールバックを残し、以後のイベントを同じコールバックへ送る
        fun listen(ok: Boolean, enable: Boolean = true) =
            if (ok) cb.onSuccess(ErrorCode.Success, "", SendInfo(if (enable) RepeatCode.Repeat else RepeatCode.End, SendBlock.Normal))
            else answer(false)
        // Draw and shape results are a pair of success flag and handle, and the handle goes out as
        // a decimal string. For example, (true, 42) answers Success with handleID "42".
        fun drawn(result: Pair<Boolean, Long>) = answer(result.first, AddtionalCallback_String("handleID", result.second.toString()))
        // obj, maps and str cast without checks. A missing or mistyped field throws, and execute
        // answers that as Exception, while objOrNull returns null instead.
        fun obj(key: String) = p[key] as Map<String, Any>
        fun objOrNull(key: String) = p[key] as? Map<String, Any>
        fun maps(key: String) = p[key] as List<Map<String, Any>>
        fun str(key: String) = p[key] as String
        // handleID is null when the request has none. A value that is not a Long makes this cast
        // throw for every action.
        val handleID = p["handleID"] as Long?

        when (api) {
            APIInfo.Error -> cb.onError(ErrorCode.MissingAction, api.action)
            // Init re-runs setUp, which refreshes the references but keeps the existing services.
            // It returns the local server URL, or an empty string when Common_Utils has none.
            APIInfo.Init -> {
                setUp()
                answer(true, AddtionalCallback_String("localhostUrl", Common_Utils.getLocalhostUrl() ?: ""))
            }

            // プレイヤー制御
            APIInfo.StartPlayer, APIInfo.OfflinePlayer, APIInfo.PlayRecordingData -> startMovie(api, p, cb, fileService)
            // beforeCallbackPlayPlayer runs before the new callback is handed to the player, and
            // the player answers that callback itself. answer(false) is added only when playPlayer
            // reports failure.
            APIInfo.PlayPlayer -> tc().m_videoPlayer.let {
                it.beforeCallbackPlayPlayer()
                it.addPlayPlayerCallback(cb)
                if (!it.playPlayer().await()) answer(false)
            }
            APIInfo.PausePlayer -> answer(tc().m_videoPlayer.pausePlayer().await())
            APIInfo.ShowPlayer -> tc().let {
                // For Camera players the camera view must also show. For any other player type the
                // second check is skipped, so only the view controller's result counts. The same
                // rule applies to HidePlayer.
                answer(it.m_viewController.show().await() && (it.m_playerType != TargetController.PlayerType.Camera || it.m_cameraPlayer.showPlayer()))
            }
            APIInfo.HidePlayer -> tc().let {
                answer(it.m_viewController.hide().await() && (it.m_playerType != TargetController.PlayerType.Camera || it.m_cameraPlayer.hidePlayer()))
            }
            // The controller is removed from the shared list whatever close reports, so later
            // calls for the same target get TargetNotFoundException. target is non-null here,
            // because tc() would already have thrown.
            APIInfo.ExitPlayer -> {
                val result = tc().close().await()
                Common_Utils.deleteTargetController(target!!)
                answer(result)
            }
            // rate is required, while isBase and isPlay are false when absent.
            APIInfo.ChangeRatePlayer -> answer(tc().m_videoPlayer.changeRatePlayer(p["rate"] as Double,
                p["isBase"] as Boolean? ?: false, p["isPlay"] as Boolean? ?: false).await())
            // Seeks to 0.0 and passes false for the flag that SetPlayerCurrentTime fills from
            // isAbsolute.
            APIInfo.HeadSeekPlayer -> answer(tc().m_videoPlayer.seekPlayer_to_MainThread(0.0, false).await())
            // In the merged map the keys inside options override top-level keys of the same name,
            // because the right side of Map plus wins. For example, top-level index 0 with
            // options.index 2 gives 2.
            APIInfo.FullscreenPlayer -> {
                // list and index lie beside options in the request; startFullscreen reads them from one map.
                if (!tc().startFullscreen(cb, p + (objOrNull("options") ?: mapOf()))) answer(false)
            }
            APIInfo.ExitFullscreen -> answer(tc().exitFullscreen())
            // Both directions share one call, and the flag is true only for BackwardPlayer.
            APIInfo.BackwardPlayer, APIInfo.ForwardPlayer ->
                answer(tc().m_videoPlayer.currentSeekPlayer(api == APIInfo.BackwardPlayer).await())
            APIInfo.ChangeMovie -> changeMovie(tc(), p, cb)
            // The empty withLock suspends until m_startViewWaitLock is free and then releases it
            // at once. The answer then reports whether a main view exists.
            APIInfo.CheckViewSetUp -> tc().let {
                // initView unlocks when the view is built
                it.m_startViewWaitLock.withLock { }
                answer(it.m_viewController.getMainReactiveView() != null)
            }

            // イベントリスナー
            APIInfo.AddTouchBeganEventListener, APIInfo.AddTouchMoveEventListener, APIInfo.AddTouchEndEventListener ->
                listen(tc().m_viewController.addTouchEventListener(api, cb))
            // The drawing listener receives the whole parameter map as its settings.
            APIInfo.AddDrawingTouchEventListener -> listen(tc().m_viewController.addTouchEventListener(api, cb, p as Map<String, Any>))
            // With enable true, the callback is kept with Repeat for later events. With false, the
            // callback is answered once with End, which closes it. The same applies to zoom,
            // double tap and the current-time listener.
            APIInfo.EnableMoveNativePlayerDisplayWithDrag -> (p["enable"] as Boolean).let {
                listen(tc().m_viewController.addDragAction(it, cb, api), it)
            }
            APIInfo.EnableZoomNativePlayerDisplayWithPinchGesture -> (p["enable"] as Boolean).let {
                listen(tc().m_viewController.addZoomAction(it, cb, api), it)
            }
            APIInfo.EnableResetNativePlayerDisplayWithDoubleTap -> (p["enable"] as Boolean).let {
                listen(tc().m_viewController.addDoubleTapAction(it, objOrNull("options"), cb, api), it)
            }
            APIInfo.AddPlayerEventListener -> listen(tc().m_videoPlayer.addPlayerEventListener(cb))
            APIInfo.AddPlayerCurrentTimeListener -> (p["enable"] as Boolean).let {
                // frequency is 1.0 when absent.
                listen(tc().m_videoPlayer.setCurrentTimeListener(cb, it, p["frequency"] as Double? ?: 1.0).await(), it)
            }
            APIInfo.AddPlayerEvent -> answer(tc().m_videoPlayer.addPlayerEvent(maps("events")))
            APIInfo.RemovePlayerEvent -> answer(tc().m_videoPlayer.removePlayerEvent(p["eventNames"] as List<String>))
            // Because && short-circuits, the canvas is synced only when the player accepted the
            // range. The canvas also receives the player's end-limit state.
            APIInfo.SetPlayTimeRange -> tc().let {
                val start = p["start"] as Double
                val end = p["end"] as Double
                answer(it.m_videoPlayer.setPlayTimeRange(start, end) && it.m_canvasController.syncTimeRange(start, end, it.m_videoPlayer.isEndTimeLimit()))
            }

            // 手書き（update は同じ描画関数に handleID を渡す）
            APIInfo.DrawLine, APIInfo.UpdateLine -> drawn(tc().m_canvasController.drawLine(obj("from"), obj("to"), obj("style"), objOrNull("options"), handleID))
            // rotationAngle is 0 when absent for rectangles, ovals and both image kinds.
            APIInfo.DrawRect, APIInfo.UpdateRect -> drawn(tc().m_canvasController.drawRect(obj("origin"), obj("size"),
                p["rotationAngle"] as Float? ?: 0f, obj("style"), objOrNull("options"), handleID))
            // radius, startAngle and endAngle are required Floats, and a missing one makes its
            // cast throw.
            APIInfo.DrawArc, APIInfo.UpdateArc -> drawn(tc().m_canvasController.drawArc(obj("origin"), p["radius"] as Float,
                p["startAngle"] as Float, p["endAngle"] as Float, obj("style"), objOrNull("options"), handleID))
            APIInfo.DrawOval, APIInfo.UpdateOval -> drawn(tc().m_canvasController.drawOval(obj("origin"), obj("size"),
                p["rotationAngle"] as Float? ?: 0f, obj("style"), objOrNull("options"), handleID))
            APIInfo.DrawPolygon, APIInfo.UpdatePolygon -> drawn(tc().m_canvasController.drawPolygon(maps("points"), obj("style"), objOrNull("options"), handleID))
            APIInfo.DrawPolygonalLine, APIInfo.UpdatePolygonalLine -> drawn(tc().m_canvasController.drawPolygonalLine(maps("points"), obj("style"), objOrNull("options"), handleID))
            APIInfo.DrawImage, APIInfo.UpdateImage -> drawn(tc().m_canvasController.drawImage(str("imagePath"), obj("origin"), obj("size"),
                p["rotationAngle"] as Float? ?: 0f, objOrNull("options"), handleID))
            APIInfo.DrawBase64Image, APIInfo.UpdateBase64Image -> drawn(tc().m_canvasController.drawBase64Image(str("base64ImageData"), obj("origin"), obj("size"),
                p["rotationAngle"] as Float? ?: 0f, objOrNull("options"), handleID))
            APIInfo.DrawText, APIInfo.UpdateText -> drawn(tc().m_canvasController.drawText(str("text"), obj("origin"), obj("style"), objOrNull("options"), handleID))
            // Here text may be null, and editable is false when absent.
            APIInfo.DrawTextBox, APIInfo.UpdateTextBox -> drawn(tc().m_canvasController.drawTextBox(p["text"] as String?, obj("origin"), obj("size"),
                p["editable"] as Boolean? ?: false, obj("textFontStyle"), obj("textInputStyle"), obj("textBoxStyle"), objOrNull("options"), handleID))
            // Only origin and size are required for a seekbar, and each style may be null.
            APIInfo.DrawSeekbar, APIInfo.UpdateSeekbar -> drawn(tc().m_canvasController.drawSeekbar(obj("origin"), obj("size"), objOrNull("backgroundStyle"),
                objOrNull("barStyle"), objOrNull("cursorStyle"), objOrNull("timeTextStyle"), objOrNull("options"), handleID))

            // 手書き操作
            APIInfo.ClearShape -> drawn(tc().m_canvasController.clearShape(handleID!!))
            // Clears every shape without a handle, and the answer carries only the flag.
            APIInfo.ClearAllShape -> answer(tc().m_canvasController.clearAllShape().await())
            // Shape operations need handleID. Without it the !! throws, and the call is answered
            // as Exception.
            APIInfo.ScaleShape -> drawn(tc().m_canvasController.scaleShape(handleID!!, p["scale"] as Float))
            APIInfo.MoveShape -> drawn(tc().m_canvasController.moveShape(handleID!!, obj("to")))
            APIInfo.RotateShape -> drawn(tc().m_canvasController.rotateShape(handleID!!, p["rotationAngle"] as Float))
            APIInfo.SetZPosition -> drawn(tc().m_canvasController.setZPosition(handleID!!, p["zPosition"] as Int))

            // 描画レイヤー（ビュー生成前の生成要求は initView が実行して応答する）
            APIInfo.CreateDrawingLayer -> {
                // Unlike other actions, a missing controller is not an error here. The request and
                // its callback are queued under the target instead. Without a targetPlayer,
                // target!! throws.
                val controller = target?.let { Common_Utils.getTargetController(it) }
                if (controller == null || controller.isViewStartWait()) {
                    TargetController.addScheduleLaunchLayer(ScheduleLaunchLayerItem(target!!, str("layerId"), p, cb))
                } else {
                    // The last argument is false when creating a layer and true in
                    // ChangeOptionDrawingLayer.
                    answer(controller.m_viewController.initLayer(str("layerId"), objOrNull("options"), false))
                }
            }
            APIInfo.ChangeOptionDrawingLayer -> answer(tc().m_viewController.initLayer(str("layerId"), objOrNull("options"), true))
            // A null list of removed handles is sent as an empty list.
            APIInfo.RemoveDrawingLayer -> tc().m_viewController.removeLayer(str("layerId")).let {
                answer(it.first, AddtionalCallback_List("handleIDs", it.second ?: listOf()))
            }

            // 表示
            APIInfo.GetImageFromNativePlayer -> tc().let {
                // Camera players supply the camera's texture view and other players the video
                // player's. With neither, the action answers failure at once.
                val texture = (if (it.m_playerType == TargetController.PlayerType.Camera) it.m_cameraPlayer.getTextureView()
                    else it.m_videoPlayer.getTextureView()) ?: return answer(false)
                // getImage waits for the main thread itself, so it runs off it.
                val (result, image) = withContext(Dispatchers.Default) { it.m_viewController.getImage(objOrNull("options"), texture) }
                // Width, height and scale are sent as strings beside the image data.
                answer(result, AddtionalCallback_String("imageWidth", image.imageWidth.toString()),
                    AddtionalCallback_String("imageHeight", image.imageHeight.toString()),
                    AddtionalCallback_String("screenScale", image.screenScale.toString()),
                    AddtionalCallback_String("imageData", image.imageData))
            }
            // Only the size change may omit origin, and the position change passes null for size.
            // resizeAll runs only after a successful change.
            APIInfo.ChangeNativePlayerSize -> tc().let { answer(it.m_viewController.changePositionSize(objOrNull("origin"), obj("size")) && it.resizeAll()) }
            APIInfo.ChangeNativePlayerPosition -> tc().let { answer(it.m_viewController.changePositionSize(obj("to"), null) && it.resizeAll()) }
            APIInfo.ChangeNativePlayerDisplayPosition -> answer(tc().changeDisplayPosition(obj("to")).await())
            APIInfo.ZoomNativePlayerDisplay -> answer(tc().ZoomDisplay(p["scale"] as Double, obj("displayPosition")).await())
            APIInfo.RotateNativePlayer -> answer(tc().m_viewController.rotate(p["angle"] as Double).await())
            APIInfo.ResetNativePlayerView -> tc().let {
                // An unknown displayId is answered as an Argument error naming the id, and nothing
                // is reset.
                val view = it.m_viewController.getReactiveView(str("displayId")) ?: return cb.onError(ErrorCode.Argument, "displayId[${p["displayId"]}]")
                view.viewPositionScaleReset()
                answer(it.resizeAll())
            }
            // map runs every controller before all is checked, so one failure does not skip the
            // others. The answer is true only when each controller succeeded, and true when the
            // list is empty.
            APIInfo.ResetViewLayout -> answer(Common_Utils.s_targetControllerList.map { it.m_viewController.changePositionSize() && it.resizeAll() }.all { it })
            APIInfo.ChangeNativePlayerZPosition -> answer(tc().m_viewController.changeNativePlayerZPosition(p["zPosition"] as Int, objOrNull("options")))
            APIInfo.ChangeDeepestLayerStyle -> tc().m_viewController.let {
                it.resetBackgroundColor(obj("backgroundColor"))
                answer(it.getMainReactiveView() != null)
            }
            // Acts on this plugin's WebView rather than a target, so no targetPlayer is needed.
            APIInfo.SetWebViewHitCheckArea -> answer(ViewController.setWebViewHitCheckArea(webView.view, p["webView_hitCheckArea"] as List<Any>))
            APIInfo.SetPlayerVolume -> answer(tc().m_videoPlayer.setVolume(p["volume"] as Double).await())
            // targetPlayer is a list of names here, so cb.target is null and each name is looked
            // up by itself. All names are resolved before any alpha is set. For example, ["a","b"]
            // with "b" missing answers Internal and leaves "a" unchanged.
            APIInfo.SetPlayerAlpha -> answer((p["targetPlayer"] as List<*>).map {
                Common_Utils.getTargetController(it.toString()) ?: throw TargetNotFoundException(it.toString())
            }.map { it.m_videoPlayer.setAlpha(p["value"] as Float) }.all { it })

            // 再生状態
            APIInfo.GetPlayerCurrentTime -> tc().m_videoPlayer.getCurrentTime().await().let {
                answer(it.first, AddtionalCallback_String("currentTime", it.second.toString()))
            }
            // isAbsolute is true when absent.
            APIInfo.SetPlayerCurrentTime -> answer(tc().m_videoPlayer.seekPlayer_to_MainThread(p["seekTime"] as Double, p["isAbsolute"] as Boolean? ?: true).await())
            // On failure, the player's own ErrorCode and message are sent. useApproximateValue is
            // "true" only for an EstimatedValue status.
            APIInfo.GetPlayerCurrentProgramDateTime -> tc().m_videoPlayer.getCurrentProgramDateTime(null).await().let { (error, result) ->
                if (error.errorCode == ErrorCode.Success) {
                    answer(true, AddtionalCallback_String("programDateTime", result.time.toString()),
                        AddtionalCallback_String("useApproximateValue", (result.status == UrlInfo.GetProgramDataTimeResult.Status.EstimatedValue).toString()))
                } else {
                    cb.onError(error.errorCode, error.msg)
                }
            }
            APIInfo.GetMovieDuration -> {
                // A target takes precedence, and an unknown target throws. Without a target, a
                // String url is measured through FileService with an optional signature list. With
                // neither, an Argument error is sent.
                val (result, duration) = when {
                    target != null -> tc().m_videoPlayer.getMovieDuration().await()
                    p["url"] is String -> fileService.getMovieDuration(str("url"), p["signature"] as List<Map<String, Any>>? ?: listOf())
                    else -> return cb.onError(ErrorCode.Argument, "targetPlayer / url is null")
                }
                answer(result, AddtionalCallback_String("duration", duration.toString()))
            }
            // This action is always answered as success, with status, playback rate and volume
            // sent as strings.
            APIInfo.GetNativePlayerStatus -> tc().m_videoPlayer.getStatus().await().let {
                answer(true, AddtionalCallback_String("status", it.status), AddtionalCallback_String("playbackRate", it.playbackRate.toString()),
                    AddtionalCallback_String("volume", it.volume.toString()))
            }
            // A controller is resolved only when a target was given, and tc() throws if that
            // target is unknown. The helper is given cb, and no answer is sent here.
            APIInfo.GetPlaybackTimeFromTimecode -> PlaybackTimeFromTimecode(objOrNull("options"), target?.let { tc() }, obj("movieInfo"),
                fileService, p["timecode"] as Long, cb).run()

            // カメラ・録画・配信
            APIInfo.InitCameraDevice -> {
                val origin = obj("origin")
                val size = obj("size")
                // Unlike actions that use tc(), this one creates and registers the controller when
                // it is missing. Origin and size values must be Doubles.
                if (!targetController(target!!).initCameraView(cb, objOrNull("options"), origin["x"] as Double, origin["y"] as Double,
                        size["width"] as Double, size["height"] as Double).await()) answer(false)
            }
            APIInfo.ChangeOptionCameraDevice -> {
                if (!tc().m_cameraPlayer.changeOptionCameraDevice(cb, obj("options")).await()) answer(false)
            }
            // Success is answered (and the callback kept) when the recording runs; its return value says nothing.
            APIInfo.StartRecording -> tc().m_cameraPlayer.startRecording(cb, obj("options")).await()
            // Stopping a recording passes the returned ErrorCode through answerCode, as
            // StopRTMPStreaming does.
            APIInfo.StopRecording -> answerCode(tc().m_cameraPlayer.stopRecording().await())
            APIInfo.StartRTMPStreaming -> {
                // options becomes an empty map when absent.
                if (!tc().m_cameraPlayer.startRTMPStreaming(cb, str("url"), str("key"), objOrNull("options") ?: mapOf()).await()) answer(false)
            }
            APIInfo.StopRTMPStreaming -> answerCode(tc().m_cameraPlayer.stopRTMPStreaming().await())
            // Camera information needs only the activity, so no target is used.
            APIInfo.GetCameraInfo -> CameraPlayer.getCameraInfo(cordova.activity).let {
                answerCode(it.first, AddtionalCallback_List("cameraInfo", it.second))
            }
            APIInfo.GetRecordingInfo -> answer(true, AddtionalCallback_List("list", getRecordingInfo(fileService)))
            APIInfo.RemoveRecordingData -> answerCode(removeRecordingData(fileService, str("filePath")))
            APIInfo.PostRecordingData -> {
                // S3Endpoint comes from the Cordova preferences, or null when unset. A null
                // uploader means the same data is already being sent, which is answered as
                // Internal. releaseInstance is the block handed to run.
                val uploader = S3Uploader.newInstance(p, cb, preferences.getString("S3Endpoint", null)) ?: return cb.onError(ErrorCode.Internal, "同一データを実行中です")
                uploader.run { S3Uploader.releaseInstance(uploader) }
            }
            APIInfo.CancelPostRecordingData -> {
                // The running upload is found by its s3Token. The success detail is the state name
                // passed to the cancel block.
                val uploader = S3Uploader.sameCheck(obj("s3Token")) ?: return cb.onError(ErrorCode.ResourceError, "対象のアップロードがありません")
                uploader.cancel { state -> cb.onSuccess(ErrorCode.Success, state.name) }
            }
            APIInfo.MovieExport -> ensureStoragePermission(MovieExporter(p, cb))
            // Cancels every export and answers with the returned flag.
            APIInfo.CancelMovieExport -> answer(MovieExporter.cancelAll())
            APIInfo.RunImagePicker -> ImagePicker.run(p as Map<String, Any>, cb)

            // トラッキング（TrackingController は任意搭載）
            APIInfo.StartTracking -> {
                // An empty list and null are passed beside the parameters. A false result is
                // answered NotAvailable rather than Internal.
                if (!tc().startTracking(listOf(), p, null, cb)) cb.onError(ErrorCode.NotAvailable, api.japanese + " は利用できません")
            }
            APIInfo.StopTracking -> {
                // Stopping always answers success, whatever stopTracking did.
                tc().stopTracking(true)
                answer(true)
            }

            // オフライン
            APIInfo.SaveImage -> {
                // From API 29 (Q) the save runs directly on the IO dispatcher. Below that,
                // WRITE_EXTERNAL_STORAGE is requested, and SaveImagePermissionCallback carries the
                // save. PermissionError is sent only when the request cannot be made.
                val header = Common_Utils.createLogHeader(s_ClassName, "saveImage")
                // MediaStore needs no storage permission from Android 10 on.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    withContext(Dispatchers.IO) { FileService.saveImageSavaImageAction(str("imgPath"), p, fileService, cb, header) }
                } else if (!Common_Utils.requestPermission(Common_Utils.getPermissonRequestCode(), listOf(Manifest.permission.WRITE_EXTERNAL_STORAGE),
                        SaveImagePermissionCallback(header, cb, str("imgPath"), p, fileService))) {
                    cb.onError(ErrorCode.PermissionError, "ストレージ利用許可を要求できません")
                }
            }
            // signature is passed as the raw list, which may be null.
            APIInfo.Preload -> fileService.preload(maps("playListInfoArray"), p["signature"] as List<*>?, cb)
            // Each result becomes an id/result/size map, and a null id is sent as an empty string.
            APIInfo.SaveStorage -> SaveStorageAction(str("offlineID"), p["signature"] as List<Map<String, Any?>>? ?: listOf(),
                maps("list"), fileService).invoke().let { (code, list) ->
                answerCode(code, AddtionalCallback_List("list", list.map { mapOf("id" to (it.id ?: ""), "result" to it.result, "size" to it.size) }))
            }
            // list holds id strings here, and each result keeps only id and result.
            APIInfo.RemoveStorage -> fileService.removeStorage(p["list"] as List<String>, str("offlineID")).let { (result, list) ->
                answer(result, AddtionalCallback_List("list", list.map { mapOf("id" to (it.id ?: ""), "result" to it.result) }))
            }
            APIInfo.GetInfoOffline -> answer(true, AddtionalCallback_List("list", fileService.getInfoOffline()))
            APIInfo.SearchResultNotification -> answer(true, AddtionalCallback_List("list", fileService.searchResultNotification()))
            // Cancels all offline downloads and answers success without checking a result.
            APIInfo.CancelDownloadOffline -> {
                fileService.cancelDownloadOffline()
                answer(true)
            }
            APIInfo.CancelDownloadIdOffline -> answer(fileService.cancelDownloadIdOffline(str("offlineID")))
            // Both cache operations run on the IO dispatcher, so the main thread does not wait on
            // the file work.
            APIInfo.ClearCache -> answer(withContext(Dispatchers.IO) { fileService.clearCache() })
            APIInfo.CreateCacheTrash -> answer(true, AddtionalCallback_String("filePath", withContext(Dispatchers.IO) { fileService.createCacheTrash() }))

            // ログ
            APIInfo.GetLog -> GetLogCat.getString { answer(it.result, AddtionalCallback_String("log", it.text)) }
            // Logs the download worker's URL information and always answers success.
            APIInfo.LogShowUrlInfo -> {
                fileService.m_downloadWorker.urlInfoLogWrite()
                answer(true)
            }
        }
    }

    // 対象のTargetController（無ければ生成して登録）
    private fun targetController(target: String): TargetController =
        Common_Utils.getTargetController(target)
            ?: TargetController(target, cordova.context, cordova.activity, webView.view).also { Common_Utils.s_targetControllerList.add(it) }

    /**
     * startPlayer / offlinePlayer / playRecordingData: builds the target's view, resolves the movie
     * URL (a preload check except for live), then starts the player, whose start-up answers cb.
     */
    @Suppress("UNCHECKED_CAST")
    private suspend fun startMovie(api: APIInfo, p: Map<String, Any?>, cb: PluginApiCallback, fileService: FileService) {
        // target!! throws when neither targetPlayer nor progressId was a String, and execute
        // answers that as Exception.
        val target = cb.target!!
        val origin = p["origin"] as Map<String, Any>
        val size = p["size"] as Map<String, Any>
        val options = p["options"] as Map<String, Any>?
        val start = p["timestamp"] as Double? ?: 0.0
        // start and end are 0.0 when absent, and both go to preloadCheck and createPlayer.
        val end = p["end_timestamp"] as Double? ?: 0.0
        // The controller is created if missing and added to the shared list before its view is
        // built.
        val controller = targetController(target)
        // origin.x, origin.y, size.width and size.height must be Doubles.
        if (!controller.initView(cb, options, origin["x"] as Double, origin["y"] as Double, size["width"] as Double, size["height"] as Double).await()) {
            return cb.onError(ErrorCode.Internal, api.japanese + " に失敗しました")
        }
        var movieState: VideoPlayer.MovieState
        val url: String
        when (api) {
            APIInfo.OfflinePlayer -> {
                movieState = VideoPlayer.MovieState.Offline
                url = p["url"] as String
            }
            APIInfo.PlayRecordingData -> {
                // A Success code with a null uri is still answered as an error (Internal), while
                // any other code passes through unchanged.
                val (code, fileUri) = fileService.getOfflineInfo_withFilePath_Suspend(p["filePath"] as String)
                if (code != ErrorCode.Success || fileUri == null) {
                    return cb.onError(if (code == ErrorCode.Success) ErrorCode.Internal else code, "fileUri取得失敗")
                }
                movieState = VideoPlayer.MovieState.Live // the file plays as it is: no preload, no local server
                url = fileUri
            }
            else -> {
                // UrlCheck picks the movie state and target URL from the playlist fields, and
                // movieType defaults to VOD. A failed check is answered as an Argument error.
                val check = Common_Utils.UrlCheck(p["play_list"] as String?, p["play_listURL"] as String?, p["segmentURL"] as String?,
                    p["movieType"] as String? ?: VideoPlayer_Content.MovieType.VOD.Name, Common_Utils.getLocalhostUrl())
                if (!check.result) {
                    return cb.onError(ErrorCode.Argument, "URL判定エラー")
                }
                movieState = check.movieState
                url = check.targetUrl
            }
        }
        // The S3 or CloudFront signature is attached to the UrlInfo. A null UrlInfo is answered as
        // Internal.
        val urlInfo = fileService.addUrlInfo(url, signatureOf(p)) ?: return cb.onError(ErrorCode.Internal, "UrlInfo取得失敗")
        // As VideoPlayer.changeMovieCore: live skips the preload; AutoCheck is settled from the playlist.
        if (movieState != VideoPlayer.MovieState.Live) {
            // A failed preload is reported as DownloadError while the network is reachable, and as
            // NetworkError otherwise.
            if (!fileService.preloadCheck(urlInfo, movieState, start, end, target).await()) {
                return cb.onError(if (Common_Utils.isReachabil()) ErrorCode.DownloadError else ErrorCode.NetworkError, api.japanese + " に失敗しました")
            }
            // For example, AutoCheck with a live playlist becomes Live_LocalCache, and any other
            // playlist becomes Normal.
            if (movieState == VideoPlayer.MovieState.AutoCheck) {
                movieState = if (urlInfo.isLivePlaylist()) VideoPlayer.MovieState.Live_LocalCache else VideoPlayer.MovieState.Normal
            }
        }
        // createPlayer gets the simplified state and an offline flag that is true only for
        // Offline. Every options key is optional.
        if (!controller.m_videoPlayer.createPlayer(cb, urlInfo, Common_Utils.changeMovieStateSimple(movieState),
                movieState == VideoPlayer.MovieState.Offline, options?.get("isAutoCheck") as Boolean? ?: false, start, end,
                options?.get("defaultVolume") as Double?, options?.get("defaultCurrentTime") as Double?, options?.get("framerate") as Double?,
                options?.get("aspect") as String?, options?.get("timeout") as Double?, options?.get("alpha") as Float?,
                options?.get("isBackgroundPlayEnable") as Boolean?, p["play_list_id"] as String?).await()) {
            cb.onError(ErrorCode.Internal, api.japanese + " に失敗しました")
        }
    }

    /**
     * changeMovie: as the fullscreen movie change (changeMovieRunner), a newer change cancels the
     * one still in progress, which then answers Canceled.
     */
    @Suppress("UNCHECKED_CAST")
    private suspend fun changeMovie(controller: TargetController, p: Map<String, Any?>, cb: PluginApiCallback) {
        val options = p["options"] as Map<String, Any>?
        for (flag in Common_Utils.changeMovieCancelFlags) {
            // The loop runs before the new flag is added, so a change never cancels itself.
            flag.isCancel = true
        }
        // The flag is handed to VideoPlayer.changeMovie so a later call can cancel this change
        // while it is being awaited.
        val cancelFlag = ChangeMovieCancelFlag()
        Common_Utils.addChangeMovieCancelFlags(cancelFlag)
        // The movie state is derived from the request in the same way as for a fullscreen movie
        // change.
        val movieState = TargetController.getFullscreenMovieState(p)
        val result = controller.m_videoPlayer.changeMovie(cb, p["url"] as String, movieState, signatureOf(p),
            p["timestamp"] as Double? ?: 0.0, p["end_timestamp"] as Double? ?: 0.0, options?.get("defaultVolume") as Double?,
            options?.get("defaultCurrentTime") as Double?, options?.get("framerate") as Double?, options?.get("timeout") as Double?,
            options?.get("isBackgroundPlayEnable") as Boolean?, cancelFlag, isAutoCheck = options?.get("isAutoCheck") as Boolean? ?: false,
            play_list_id = p["play_list_id"] as String?).await()
        // The flag is removed whatever the result, so the list holds only changes still running.
        Common_Utils.removeChangeMovieCancelFlags(cancelFlag)
        // A failure counts as Canceled only when a later change set this flag, and as Internal
        // otherwise.
        if (!result) {
            cb.onError(if (cancelFlag.isCancel) ErrorCode.Canceled else ErrorCode.Internal, cb.apiInfo.japanese + " に失敗しました")
        }
    }

    // 署名：externalStorageToken があれば S3、無ければ CloudFront の signature
    private fun signatureOf(p: Map<String, Any?>): SignatureInfo? =
        S3Sigunature.create_toObject(p["externalStorageToken"] as? Map<*, *>) ?: CloudFrontSigunature.create_toArray(p["signature"] as? List<*>)

    /**
     * Results are routed by request code, and the permission names are not passed on.
     */
    override fun onRequestPermissionResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        Common_Utils.callRequestPermissionResult(requestCode, grantResults)
    }

    /**
     * Activity results are routed by request code together with the result code and intent.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, intent: Intent?) {
        Common_Utils.callActivityResult(requestCode, resultCode, intent)
    }

    override fun onDestroy() {
        // Iterates over a copy and clears the list afterwards, so close cannot disturb the
        // iteration. The results of close are not awaited.
        for (controller in Common_Utils.s_targetControllerList.toList()) {
            controller.close()
        }
        Common_Utils.s_targetControllerList.clear()
        // Removes the lifecycle callback, alert dialogs, back-key callback and focus listener that
        // were added during the plugin's life.
        Lifecycle_Util.removeLifecycleCallback(cordova.activity)
        Common_Utils.removeAllAlertDialog()
        m_backPressedCallback.remove()
        webView.view.viewTreeObserver.removeOnWindowFocusChangeListener(m_windowFocusListener)
        super.onDestroy()
    }
}

/**
 * Answers one Cordova call through CallbackUtil; keyword is the CallbackUtil key of the call.
 */
class PluginApiCallback(
    override val apiInfo: APIInfo,
    private val callbackContext: CallbackContext,
    override val keyword: String?,
    override val target: String?
) : ApiCallbackInterface {
    /**
     * Success passes the caller's SendInfo through unchanged, so listen can keep the callback open
     * with Repeat.
     */
    override fun onSuccess(errorCode: ErrorCode, detail: String, sendInfo: SendInfo, vararg values: AddtionalCallback) {
        CallbackUtil.sendCallback(apiInfo, callbackContext, errorCode, detail, sendInfo, *values)
    }

    /**
     * Errors always go out with SendBlock.Normal and the given repeat code.
     */
    override fun onError(errorCode: ErrorCode, detail: String, repeat: RepeatCode, vararg values: AddtionalCallback) {
        CallbackUtil.sendCallback(apiInfo, callbackContext, errorCode, detail, SendInfo(repeat, SendBlock.Normal), *values)
    }
}
