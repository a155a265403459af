/*
 * Holds the plugin's fixed settings and lookup tables: a companion object of flags, sizes, request
 * codes and canvas layer options, then enums that tie each API action to an ID string and a
 * Japanese label, plus error codes, movie types, view layer depths, touch phases and pause causes.
 * Nothing here holds state or runs logic. Every member is a read-only value fixed when the class
 * loads, so callers pick entries by name or by the strings they carry.
 */
package com.norrelix.plugin.videoplayer

class VideoPlayer_Content {

    companion object {

        /**
         * Set to false here, so any code guarded by this flag runs only after the value is changed
         * in this file and the app is rebuilt.
         */
        val DEBUG_TrackerImage_Show: Boolean = false

        // デバッグログオプション --------------------------------
        val DebugLog = false

        // 画面サイズ -------------------------------------------
        val baseCaptureImageSizeW: Double = 960.0

        // useHashSetを使用する -----------------------------------------------
        val useHashSet = false
        //---------------------------------------------------------------------

        // ズームイン最大値 ----------------------------------------------
        val MAX_ZOOMIN: Double = 8.0

        // ズームアウト最大値 ----------------------------------------------
        val MAX_ZOOMOUT: Double = 0.5

        // パーミッション要求コード ----------------------------------------
        val REQUESTCODE_CAMERA_PERMISSION: Int = 1001
        /**
         * With the camera code above, the four permission request codes run from 1001 to 1004, one
         * per permission. A permission result can therefore be matched to its request by the code
         * alone.
         */
        val REQUESTCODE_RECORD_AUDIO_PERMISSION: Int = 1002
        val REQUESTCODE_WRITE_EXTERNAL_STORAGE_PERMISSION: Int = 1003
        val REQUESTCODE_READ_EXTERNAL_STORAGE_PERMISSION: Int = 1004
        val REQUESTCODE_START: Int = 2001
        val REQUESTCODE_TAKE_GALLERY_VIDEO: Int = 2001

        // CanvasLayer 設定情報 ----------------------------------------
        val CANVASLAYER_DEFAULT_NAME = "drawing"
        /**
         * The values are typed Any?, so a reader must cast them: the two flags are Boolean and
         * zPosition is an Int. This default map has no isFadeout or fadeoutAtFirst key, so looking
         * up either key here returns null.
         */
        val CANVASLAYER_DEFAULT_OPTION: Map<String, Any?> =
            mapOf(
                "isHidden" to false,
                "isFollowDisplay" to true,
                "zPosition" to 0
            )
        val CANVASLAYER_FULLSCREEN_NAME = "internal_fullscreen"
        /**
         * This header name is not in CANVASLAYER_NOT_USE_NAMES below, unlike the fullscreen and
         * seekbar names.
         */
        val CANVASLAYER_FULLSCREEN_HEADER_NAME = "internal_fullscreen_header"
        /**
         * Differs from the default options in two ways: isFollowDisplay is false, and the map adds
         * the two fadeout flags, both Boolean.
         */
        val CANVASLAYER_FULLSCREEN_OPTION: Map<String, Any?> =
                mapOf(
                        "isHidden" to false,
                        "isFollowDisplay" to false,
                        "zPosition" to 0,
                        "isFadeout" to true,
                        "fadeoutAtFirst" to false
                )
        val CANVASLAYER_FULLSCREEN_SEEKBAR_NAME = "internal_fullscreen_seekbar"
        /**
         * Same flags as the fullscreen layer, but zPosition is 1 instead of 0, which puts the
         * seekbar one step higher in z than the fullscreen layer.
         */
        val CANVASLAYER_FULLSCREEN_SEEKBAR_OPTION: Map<String, Any?> =
                mapOf(
                        "isHidden" to false,
                        "isFollowDisplay" to false,
                        "zPosition" to 1,
                        "isFadeout" to true,
                        "fadeoutAtFirst" to false
                )
        // 使用不可キャンバスレイヤー
        val CANVASLAYER_NOT_USE_NAMES = listOf(
            CANVASLAYER_DEFAULT_NAME,
            CANVASLAYER_FULLSCREEN_NAME,
            CANVASLAYER_FULLSCREEN_SEEKBAR_NAME
        )

        // DrawingLayer zPosition設定範囲 ----------------------------------------------
        val DRAWING_ZPOSITION_MIN = -1000
        /**
         * Together with DRAWING_ZPOSITION_MIN, this sets a span from -1000 to 1000 around the
         * default layer zPosition of 0. Both are plain Ints, so any range check is done by the
         * code that reads them.
         */
        val DRAWING_ZPOSITION_MAX = 1000

        //プレイヤー表示名称
        val MAINVIEW_NAME = "mainview"
    }

    /**
     * Each entry pairs an actionID, an action name and a Japanese label. The actionID is kept as a
     * String so leading zeros survive: "001" is not "1". Enum valueOf matches the entry name, such
     * as StartPlayer, not the action string startPlayer. Finding an entry by action therefore
     * means searching the entries for a matching action field.
     */
    enum class APIInfo (val actionID: String, val action: String, val japanese: String) {

        // 不正な要求
        Error("XXX", "Missing", "不正な要求"),

        // 初期化
        Init("101", "init", "プレーヤ初期化"),

        // プレイヤー制御
        StartPlayer("001", "startPlayer", "プレーヤ開始"),
        PlayPlayer("007", "playPlayer", "プレーヤ再生"),
        PausePlayer("006", "pausePlayer", "プレーヤ一時停止"),
        ShowPlayer("004", "showPlayer", "プレーヤ表示"),
        HidePlayer("003", "hidePlayer", "プレーヤ非表示"),
        ExitPlayer("002", "exitPlayer", "プレーヤ終了"),
        ChangeRatePlayer("005", "changeRate", "プレーヤ再生速度変更"),
        HeadSeekPlayer("008", "headSeek", "プレーヤ先頭シーク"),
        /**
         * The action string fullscreenNativePlayer does not follow the entry name. The same holds
         * for changeRate and headSeek above, so deriving an action from an entry name would miss
         * these.
         */
        FullscreenPlayer("010", "fullscreenNativePlayer", "プレーヤフルスクリーン化"),
        BackwardPlayer("011", "backwardPlayer", "プレーヤ巻き戻し"),
        ForwardPlayer("012", "forwardPlayer", "プレーヤ早送り"),
        OfflinePlayer("013", "offlinePlayer", "オフライン再生"),

        // イベントリスナー登録
        AddTouchBeganEventListener("030", "addTouchBeganEventListener", "タッチ開始イベントリスナー登録"),
        AddTouchMoveEventListener("031", "addTouchMoveEventListener", "タッチ移動イベントリスナー登録"),
        AddTouchEndEventListener("032", "addTouchEndEventListener", "タッチ終了イベントリスナー登録"),

        // イベント発生設定
        EnableMoveNativePlayerDisplayWithDrag("038", "enableMoveNativePlayerDisplayWithDrag", "ドラック操作有効設定"),
        /**
         * ID 037 comes after 038 above, and 091 follows it, so declaration order is not ID order.
         * Sort by actionID when an ordered list is needed.
         */
        EnableZoomNativePlayerDisplayWithPinchGesture("037", "enableZoomNativePlayerDisplayWithPinchGesture", "ピンチ操作有効設定"),
        EnableResetNativePlayerDisplayWithDoubleTap("091", "enableResetNativePlayerDisplayWithDoubleTap", "ダブルタップによる表示状態リセット"),

        // 手書き
        DrawLine("019", "drawLine", "線描画"),
        /**
         * Each draw action has an update partner with its own ID, for example drawLine 019 and
         * updateLine 046. The two IDs are not adjacent.
         */
        UpdateLine("046", "updateLine", "線描画更新"),
        DrawRect("020", "drawRect", "矩形描画"),
        UpdateRect("047", "updateRect", "矩形描画更新"),
        DrawArc("021", "drawArc", "円弧描画"),
        UpdateArc("048", "updateArc", "円弧描画更新"),
        DrawOval("022", "drawOval", "楕円描画"),
        UpdateOval("049", "updateOval", "楕円描画更新"),
        DrawPolygon("023", "drawPolygon", "多角形描画"),
        UpdatePolygon("050", "updatePolygone", "多角形描画更新"),
        DrawPolygonalLine("035", "drawPolygonalLine", "折れ線描画"),
        UpdatePolygonalLine("051", "updatePolygonalLine", "折れ線描画更新"),
        DrawImage("023", "drawImage", "画像描画"),
        UpdateImage("052", "updateImage", "画像描画更新"),
        DrawBase64Image("045", "drawBase64Image", "Base64画像描画"),
        UpdateBase64Image("053", "updateBase64Image", "Base64画像描画更新"),
        DrawText("024", "drawText", "テキスト描画"),
        UpdateText("054", "updateText", "テキスト描画更新"),
        DrawTextBox("056", "drawTextBox", "テキストボックス描画"),
        UpdateTextBox("057", "updateTextBox", "テキストボックス描画更新"),

        DrawSeekbar("075", "drawSeekbar", "シークバー描画"),
        UpdateSeekbar("080", "updateSeekbar", "シークバー描画更新"),
        SetPlayTimeRange("076", "setPlayTimeRange", "再生範囲設定"),
        AddPlayerEventListener("077", "addPlayerEventListener", "再生イベントリスナー登録"),
        AddPlayerEvent("078", "addPlayerEvent", "再生イベント登録"),
        RemovePlayerEvent("079", "removePlayerEvent", "再生イベント削除"),

        // 手書き操作
        ClearShape("025", "clearShape", "手描き消去"),
        ClearAllShape("026", "clearAllShape", "手描き全消去"),
        ScaleShape("029", "scaleShape", "手描き拡大縮小"),
        MoveShape("027", "moveShape", "手描き移動"),
        RotateShape("028", "rotateShape", "手描き回転"),
        SetZPosition("058", "setZPosition", "描画順序変更"),

        // プレイヤー制御
        GetImageFromNativePlayer("033", "getImageFromNativePlayer", "キャプチャ画像取得"),
        ChangeNativePlayerSize("040", "changeNativePlayerSize", "画面サイズ変更"),
        ChangeNativePlayerDisplayPosition("041", "changeNativePlayerDisplayPosition", "映像表示位置変更"),
        ChangeNativePlayerPosition("042", "changeNativePlayerPosition", "画面位置変更"),
        ZoomNativePlayerDisplay("039", "zoomNativePlayerDisplay", "映像拡大"),
        RotateNativePlayer("044", "rotateNativePlayer", "画面回転"),
        SetPlayerVolume("055", "setPlayerVolume", "音量変更"),

        // 再生制御
        GetPlayerCurrentTime("015", "getPlayerCurrentTime", "再生時間取得"),
        GetPlayerCurrentProgramDateTime("092", "getPlayerCurrentProgramDateTime", "プログラム日時取得"),
        SetPlayerCurrentTime("016", "setPlayerCurrentTime", "再生時間設定"),
        AddPlayerCurrentTimeListener("043", "addPlayerCurrentTimeListener", "再生時間監視リスナー登録"),

        GetMovieDuration("034", "getMovieDuration", "動画長取得"),

        // カメラ制御
        InitCameraDevice("061", "initCameraDevice", "カメラ起動"),
        ChangeOptionCameraDevice("062", "changeOptionCameraDevice", "カメラオプション変更"),

        // 録画
        StartRecording("063", "startRecording", "録画開始"),
        StopRecording("064", "stopRecording", "録画停止"),
        GetRecordingInfo("065", "getRecordingInfo", "録画情報取得"),
        RemoveRecordingData("066", "removeRecordingData", "録画情報削除"),
        /**
         * The recording actions take consecutive IDs: start 063, stop 064, info 065, remove 066
         * and play 067.
         */
        PlayRecordingData("067", "playRecordingData", "録画情報再生"),

        // リアルタイムストリーミング
        StartRTMPStreaming("073", "startRTMPStreaming", "RTMPストリーミング開始"),
        StopRTMPStreaming("074", "stopRTMPStreaming", "RTMPストリーミング停止"),

        GetCameraInfo("068", "getCameraInfo", "カメラ情報取得"),

        // drawing layer
        CreateDrawingLayer("069", "createDrawingLayer", "手書きレイヤー生成"),
        ChangeOptionDrawingLayer("070", "changeOptionDrawingLayer", "手書きレイヤーオプション変更"),
        RemoveDrawingLayer("071", "removeDrawingLayer", "手書きレイヤー削除"),
        AddDrawingTouchEventListener("072", "addDrawingTouchEventListener", "描画オブジェクトタッチイベントリスナー登録"),

        ChangeNativePlayerZPosition("081", "changeNativePlayerZPosition", "プレーヤ表示Z位置変更"),
        ChangeDeepestLayerStyle("088", "changeDeepestLayerStyle", "最奥レイヤスタイル変更"),

        // WebView当たり判定設定
        SetWebViewHitCheckArea("082", "setWebViewHitCheckArea","WebView衝突判定領域設定"),
        ChangeMovie("083", "changeMovie", "プレーヤ動画切り替え"),
        StartTracking("043", "startTracking", "映像トラッキング"),
        StopTracking("085", "stopTracking", "映像トラッキング停止"),

        GetNativePlayerStatus("087", "getNativePlayerStatus", "ステータス取得"),

        RunImagePicker("093", "runImagePicker","イメージ取得起動"),

        PostRecordingData("095", "postRecordingData", "録画データアップロード"),
        CancelPostRecordingData("096", "cancelPostRecordingData", "録画データアップロードキャンセル"),

        // フルスクリーン終了
        ExitFullscreen("098", "exitFullscreen", "フルスクリーン終了"),
        MovieExport("097", "movieExport", "動画エクスポート"),
        /**
         * IDs from 501 upward form a separate series. CancelMovieExport 501 pairs with MovieExport
         * 097 just above.
         */
        CancelMovieExport("501", "cancelMovieExport", "動画エクスポートキャンセル"),
        CheckViewSetUp("502", "checkViewSetUp", "ビュー準備確認"),
        ResetNativePlayerView("503", "resetNativePlayerView", "プレーヤ表示リセット"),
        GetPlaybackTimeFromTimecode("504", "getPlaybackTimeFromTimecode", "タイムコードから動画再生位置取得"),
        SetPlayerAlpha("505", "setPlayerAlpha", "プレーヤ透過率変更"),

        // offline用
        SaveImage("110", "saveImage", "画像保存"),
        /**
         * The offline entries use IDs in the 100s but are not listed in ID order: 110 comes first,
         * then 103 to 106, then 102, then 107 to 109.
         */
        Preload("103", "preload", "プレーヤ先読み"),
        SaveStorage("104", "saveStorage", "デバイス保存"),
        RemoveStorage("105", "removeStorage", "デバイス削除"),
        GetInfoOffline("106", "getInfoOffline", "オフライン再生情報取得"),
        SearchResultNotification("102", "searchResultNotification", "検索結果通知"),
        CancelDownloadOffline("107", "cancelDownloadOffline", "デバイス保存全てキャンセル"),
        CancelDownloadIdOffline("108", "cancelDownloadIdOffline", "デバイス保存キャンセル"),
        ClearCache("109", "clearCache", "キャッシュクリア"),
        GetLog("201", "getLog", "ログ取得"),

        ResetViewLayout("089", "resetViewLayout", "表示位置再設定"),



        CreateCacheTrash("1001", "createCacheTrash", "ゴミキャッシュ作成"),
        /**
         * The action reads showLogUrlInfo while the entry is named LogShowUrlInfo, so match on the
         * action field, not the entry name.
         */
        LogShowUrlInfo("1002", "showLogUrlInfo", "UrlInfoログ表示"),
    }

    /**
     * errorNo is a String so that "none" for success and the zero-padded numbers fit one type. The
     * message field sorts entries into VideoPlayerSuccess, VideoPlayerError and
     * VideoPlayerStatusListener.
     */
    enum class ErrorCode (val errorNo: String, val message: String, val errorDetail: String) {

        Success("none", "VideoPlayerSuccess", "Success"),

        Internal("001", "VideoPlayerError", "Internal Error"),
        Argument("002", "VideoPlayerError", "Argument Error"),
        DownloadError("004", "VideoPlayerError", "Download Error"),
        Canceled("005", "VideoPlayerError", "Operation canceled"),
        /**
         * Outside this enum, the entry is reached as ErrorCode.Exception. An unqualified Exception
         * in other Kotlin code still means the standard exception type.
         */
        Exception("006", "VideoPlayerError", "Exception Error"),
        MissingAction("007", "VideoPlayerError", "Missing Action"),
        PermissionError("008", "VideoPlayerError", "Permission Error"),
        SaveStorageError("009", "VideoPlayerError", "Save Storage Error"),
        SavePhotoError("010", "VideoPlayerError", "Save Photo Error"),
        ResourceError("013", "VideoPlayerError", "Resource Error"),
        OSVersionError("014", "VideoPlayerError", "OS Version Error"),
        NetworkError("015", "VideoPlayerError", "Network connection Error"),
        TimeoutError("016", "VideoPlayerError", "Timeout Error"),
        NotAvailable("017", "VideoPlayerError", "Not Available"),
        /**
         * Retry and Recovery carry the message VideoPlayerStatusListener rather than
         * VideoPlayerError, so a check on message tells these status reports apart from failures.
         * Their numbers, 011 and 012, fall between 010 and 013 even though they are listed after
         * 017.
         */
        Retry("011", "VideoPlayerStatusListener", "Retry Start"),
        Recovery("012", "VideoPlayerStatusListener", "Retry Recovery"),
        DeviceLimitedExportError("018", "VideoPlayerError", "Device Limited Export Error");


    }


    /**
     * For each of the three entries, Name equals the entry name; for example, AUTO gives "AUTO".
     * Name and the built-in name property therefore return the same text.
     */
    enum class MovieType (val Name: String) {
        VOD("VOD"),
        LIVE("LIVE"),
        AUTO("AUTO"),
    }

    /**
     * z orders the view layers: Movie is lowest at 0.0, the three labels are at 0.1, Canvas is at
     * 1.0, the indicator mask is at 2.0 and the indicator is highest at 2.1. w and h default to 0,
     * so only the indicator and the labels carry a size, for example LoadingIndicator at 88 by 88.
     * Declaration order is not z order, so sort by z rather than by ordinal.
     */
    enum class Layers(val z: Float, val w: Int = 0, val h: Int = 0){
        LoadingIndicatorMask(2.0f),
        LoadingIndicator(2.1f, 88, 88),
        Canvas(1.0f),
        Movie(0.0f),
        /**
         * All three labels share z 0.1, so z does not set their stacking among themselves. They
         * differ only in width, at 160, 40 and 120, and each has a height of 40.
         */
        Label_Back(0.1f, 160, 40),
        Label_PlayerID(0.1f, 40, 40),
        Label_Label(0.1f, 120, 40),
    }

    /**
     * responseName gives the lowercase phase text for each entry: began, move or end.
     */
    enum class TouchActionType(val responseName: String){
        Began("began"),
        Move("move"),
        End("end")
    }

    /**
     * action holds a readable cause with spaces, such as "reach end" for ReachEnd. Etc stands for
     * any cause the other six entries do not name.
     */
    enum class PauseCauseType(val action: String){
        // 終端に達した場合
        ReachEnd("reach end"),

        // 始端に達した場合
        ReachBegin("reach begin"),

        // ヘッドホン抜けの場合
        RemoveHeadphone("remove headphone"),

        // アプリがバックグラウンドへ遷移した場合の停止
        AppBackgrounding("app backgrounding"),

        // API制御の場合
        ApiControl("api control"),

        // シークバーで制御の場合
        SeekbarControl("seekbar control"),

        // その他
        Etc("etc")
    }
}
