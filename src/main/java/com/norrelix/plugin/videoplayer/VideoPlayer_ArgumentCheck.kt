/*
 * Holds a declared argument schema for each plugin API of the video player, and checks incoming
 * argument values against those schemas. Each schema is a list of ArgmentParam entries, built once
 * when the companion object initializes. Small shared pieces such as color, point, size and
 * padding definitions are reused by reference across many APIs. getArgmentParam picks the list for
 * a VideoPlayer_Content.APIInfo value, and argumentCheckOne walks one value against one entry,
 * recursing into objects and arrays, parsing numbers and optionally applying convertToPixel.
 * Failures are appended as path-prefixed messages to a list the caller supplies, while a returned
 * Pair reports whether the value passed and what it became.
 */
package com.norrelix.plugin.videoplayer

/**
 * Every member that does work sits in the companion object, so the class is used statically. In
 * ArgmentParam, key is the map key looked up in the parent object, and type selects the parsing
 * branch in argumentCheckOne. required makes a missing or empty value an error, and pixelConvert
 * routes parsed numbers through Common_Utils.convertToPixel. child holds nested definitions: for a
 * JSONObject these are its fields, and for a JSONArray either one definition applied to every
 * element or several applied to the keys of each map element.
 */
class VideoPlayer_ArgumentCheck {
    /** 引数の型定義クラス **/
    data class ArgmentParam(
        val key: String,
        val type: ArgumentType,
        val required: Boolean,
        val pixelConvert: Boolean,
        val child: List<ArgmentParam>? = null
    )

    /**
     * Companion properties and the init block run in textual order when the companion is first
     * touched, so the lists with direct initializers below exist before init runs. Each val
     * declared here without a value must be assigned exactly once inside init. Kotlin rejects the
     * build if one is left unassigned or is read before its assignment.
     */
    companion object {
        /**
         * Fully qualified JVM name of this class, read once from its Java class object at
         * companion initialization.
         */
        private val s_ClassName: String = VideoPlayer_ArgumentCheck::class.java.name
        /**
         * Optional JSONObject keyed externalStorageToken whose six children are all required.
         * Leaving the object out passes, but sending it with any child missing fails.
         * expiration_date is parsed as a Long, so a value whose string form is "1.5" is rejected.
         * The same instance is embedded in the StartPlayer schema and inside each element of the
         * Preload and SaveStorage arrays.
         */
        private val externalStorageTokenDefault: ArgmentParam
        /**
         * Schema for APIInfo.StartPlayer. processId, targetPlayer and the Double origin and size
         * are required. play_list_id, play_list, play_listURL, segmentURL, movieType, signature,
         * externalStorageToken, timestamp, end_timestamp and the shared player options are
         * optional. signature has no child definition, so its array is copied without its elements
         * being checked.
         */
        private val paramInitNativeViewOnCordova: List<ArgmentParam>
        /**
         * Requires url next to processId and targetPlayer, and has no origin or size entry. It
         * shares playerOptionParam with the other player-start schemas, so every option field
         * there is optional here too.
         */
        private val paramChangeMovie: List<ArgmentParam>
        /**
         * Schema for APIInfo.OfflinePlayer. Unlike the StartPlayer list, play_list_id and url are
         * required, and there are no play_list, segmentURL, signature or storage token entries.
         */
        private val paramPlayOfflineNativeView: List<ArgmentParam>
        /**
         * Requires filePath along with processId, targetPlayer and the Double origin and size.
         * Player options are optional.
         */
        private val paramPlayRecordingData: List<ArgmentParam>
        /**
         * list is a required array of objects with ten child definitions, of which only url is
         * required. Each element is rebuilt from those keys alone, so any other key in an element
         * is dropped. index is an optional Int, and options holds digestType, headerDisplayMode,
         * anglePreset and isSendPlayState.
         */
        private val paramFullscreenNativePlayer: List<ArgmentParam>

        /**
         * Shared optional options object for the drawing APIs, with layerName, an Int zPosition, a
         * pixel-converted Double touchMargin and gestureEventPropagation, all optional. DrawLine,
         * DrawPolygonalLine, DrawBase64Image and DrawSeekbar extend it with copy and a
         * concatenated child list. List plus returns a new list, so those additions never reach
         * the option set of the other shapes.
         */
        private val paramDrawingOption: ArgmentParam
        /**
         * Requires processId, targetPlayer, the from and to points (Float x and y,
         * pixel-converted) and a style in which lineWidth and lineColor are required. options adds
         * an optional controlPoint whose x and y are both optional, unlike pointParam where both
         * are required.
         */
        private val paramDrawLine: List<ArgmentParam>
        /**
         * paramDrawLine with a required Long handleID appended as the last entry, so every
         * DrawLine rule still applies and handleID is checked after all of them. For example,
         * handleID 7 passes as 7L, while "7.5" fails toLongOrNull.
         */
        private val paramUpdateLine: List<ArgmentParam>
        /**
         * Requires origin and size as pixel-converted Float pairs, and a style in which lineWidth,
         * lineColor, cornerRadius and fillColor are all required. rotationAngle is an optional
         * Float that is not pixel-converted, and options is the unmodified shared
         * paramDrawingOption.
         */
        private val paramDrawRect: List<ArgmentParam>
        /**
         * DrawRect entries plus a required handleID at the end. Because the required style and its
         * required children are inherited, an update that omits the style or any of those style
         * fields fails the check.
         */
        private val paramUpdateRect: List<ArgmentParam>
        /**
         * Takes origin and a required pixel-converted Float radius. startAngle and endAngle are
         * required Floats with no pixel conversion. The style requires lineWidth, lineColor and
         * fillColor and has no cornerRadius entry, so a cornerRadius sent here is neither checked
         * nor converted. It still stays in the style map, because the JSONObject branch copies
         * undeclared keys.
         */
        private val paramDrawArc: List<ArgmentParam>
        /**
         * DrawArc entries with a required Long handleID appended last.
         */
        private val paramUpdateArc: List<ArgmentParam>
        /**
         * Laid out like DrawRect (origin, size, optional rotationAngle), but its style has no
         * cornerRadius entry. lineWidth, lineColor and fillColor are required.
         */
        private val paramDrawOval: List<ArgmentParam>
        /**
         * DrawOval entries with a required Long handleID appended last.
         */
        private val paramUpdateOval: List<ArgmentParam>
        /**
         * points is a required JSONArray whose child is pointParam. With two child definitions,
         * argumentCheckOne takes the map path, so each element must be an object with required x
         * and y, e.g. [{"x":1,"y":2},{"x":3,"y":4}], and each coordinate is pixel-converted. The
         * style requires lineWidth, lineColor, cornerRadius and fillColor.
         */
        private val paramDrawPolygone: List<ArgmentParam>
        /**
         * DrawPolygone entries with a required Long handleID appended last.
         */
        private val paramUpdatePolygone: List<ArgmentParam>
        /**
         * Uses the same points array as DrawPolygone, but the style has no fillColor entry, and
         * options gains an optional isCurve Bool through a copy of paramDrawingOption.
         */
        private val paramDrawPolygonalLine: List<ArgmentParam>
        /**
         * DrawPolygonalLine entries, including the isCurve option, with a required Long handleID
         * appended last.
         */
        private val paramUpdatePolygonalLine: List<ArgmentParam>
        /**
         * Requires imagePath, origin and size. rotationAngle is optional and unconverted, and
         * there is no style entry.
         */
        private val paramDrawImage: List<ArgmentParam>
        /**
         * DrawImage entries with a required Long handleID appended last.
         */
        private val paramUpdateImage: List<ArgmentParam>
        /**
         * Takes base64ImageData as a required String in place of imagePath. options adds type, a
         * Float framerate, and a frameSize whose width and height are required Ints that skip
         * pixel conversion. So frameSize {"width":320} with no height fails with a message ending
         * in frameSize/height is null.
         */
        private val paramDrawBase64Image: List<ArgmentParam>
        /**
         * DrawBase64Image entries with a required Long handleID appended last.
         */
        private val paramUpdateBase64Image: List<ArgmentParam>
        /**
         * Requires text, origin and style, where style is fontStyleParam: fontSize
         * (pixel-converted), fontColor, bold and underline are required, and fontName is optional.
         * A required Bool only fails when absent, because the Bool branch never flags a bad type.
         */
        private val paramDrawText: List<ArgmentParam>
        /**
         * DrawText entries with a required Long handleID appended last.
         */
        private val paramUpdateText: List<ArgmentParam>
        /**
         * text is optional here, so an empty string becomes null rather than being reported.
         * origin, size, textFontStyle, textInputStyle and textBoxStyle are required.
         * textInputStyle carries an optional pixel-converted lineHeight, plus padding and
         * textPadding objects whose four sides are each required when the object is present.
         */
        private val paramDrawTextBox: List<ArgmentParam>
        /**
         * DrawTextBox entries with a required Long handleID appended last.
         */
        private val paramUpdateTextBox: List<ArgmentParam>
        /**
         * Only processId, targetPlayer, origin and size are required. backgroundStyle, barStyle,
         * cursorStyle and timeTextStyle are optional, and so is every field inside them.
         * barStyle's background and foreground use the seekbar style list plus padding.
         * cursorStyle's normal and selected use the cursor list with imageSize, radius and points.
         * options gains animationTime and maintainTime.
         */
        private val paramDrawSeekbar: List<ArgmentParam>
        /**
         * DrawSeekbar entries with a required Long handleID appended last.
         */
        private val paramUpdateSeekbar: List<ArgmentParam>
        /**
         * start and end are required Doubles. Only parsing is done, so an end smaller than start
         * passes this check.
         */
        private val paramSetPlayTimeRange: List<ArgmentParam>
        /**
         * events is a required array of objects, each needing a name and a Double time, with an
         * optional isPause. An element such as {"name":"a","time":"x"} produces a Double type
         * message for events[0]/time, and then a type message for events itself.
         */
        private val paramAddPlayerEvent: List<ArgmentParam>
        /**
         * eventNames has a single child definition, so each array element is itself checked as a
         * required String. For example, 3 becomes "3", while "" is reported as null for that
         * index.
         */
        private val paramRemovePlayerEvent: List<ArgmentParam>
        /**
         * All three entries are required. handleID goes through toLongOrNull, so 42 and "42" both
         * give 42L.
         */
        private val paramClearShape: List<ArgmentParam>
        /**
         * Same two required strings as paramTargetOnly and paramPlayPlayer, kept as a separate
         * list.
         */
        private val paramClearAllShape: List<ArgmentParam>
        /**
         * scale is a required Float and, unlike coordinates, is not pixel-converted.
         */
        private val paramScaleShape: List<ArgmentParam>
        /**
         * to is a required pointParam object, so x and y are both required and pixel-converted.
         */
        private val paramMoveShape: List<ArgmentParam>
        /**
         * rotationAngle is required here, whereas the Draw schemas accept it as optional. In both
         * cases it is a Float without pixel conversion.
         */
        private val paramRotateShape: List<ArgmentParam>
        /**
         * zPosition must pass toIntOrNull on its string form, so "3" passes, while 3.0 or "3.0"
         * fails as a bad type.
         */
        private val paramSetZPosition: List<ArgmentParam>
        /**
         * Only processId and targetPlayer are required. options may give a size whose width and
         * height are required unconverted Floats, a Float scale, a pixel-converted
         * displayPosition, and outputLayer, an array whose elements are each checked as a required
         * String.
         */
        private val paramGetImageFromNativePlayer: List<ArgmentParam>
        /**
         * size is required and origin is optional. Both use the Double point and size lists, so
         * they are parsed as Double before pixel conversion, unlike shape coordinates, which are
         * parsed as Float.
         */
        private val paramChangeNativePlayerSize: List<ArgmentParam>
        /**
         * to is a required Double point, pixel-converted. getArgmentParam uses this list for two
         * APIInfo values.
         */
        private val paramChangeNativePlayerDisplayPosition: List<ArgmentParam>
        /**
         * scale is a required Double without conversion, and displayPosition is a required Double
         * point with conversion.
         */
        private val paramZoomNativePlayerDisplay: List<ArgmentParam>
        /**
         * Minimal schema of two required strings, shared by sixteen APIInfo values in
         * getArgmentParam.
         */
        private val paramTargetOnly: List<ArgmentParam>
        /**
         * rate is a required Double. isBase and isPlay are optional Bools; when they are absent,
         * argumentCheckOne returns null for them rather than a default.
         */
        private val paramChangeRatePlayer: List<ArgmentParam>
        /**
         * Used for EnableMoveNativePlayerDisplayWithDrag. enable is a required Bool, so beyond the
         * two strings, a missing enable is the only failure this list can produce.
         */
        private val paramEnableAction: List<ArgmentParam>
        /**
         * Same three entries as paramEnableAction, kept as its own list.
         */
        private val paramEnableZoomNativePlayerDisplayWithPinchGesture: List<ArgmentParam>
        /**
         * Adds to the enable flag an optional options object with a Double scale and a
         * pixel-converted Double displayPosition point.
         */
        private val paramEnableResetNativePlayerDisplayWithDoubleTap: List<ArgmentParam>
        /**
         * seekTime is a required Double, and isAbsolute is optional.
         */
        private val paramSetPlayerCurrentTime: List<ArgmentParam>
        /**
         * targetPlayer is optional here. movieInfo is required, with a required url and an
         * optional signature array whose elements are each required Strings. timecode is a
         * required Long, and options holds a Long timeDeltaThreshold and an operateAndSeek flag.
         */
        private val paramGetPlaybackTimeFromTimecode: List<ArgmentParam>
        /**
         * enable is required, and frequency is an optional Double.
         */
        private val paramAddPlayerCurrentTimeListener: List<ArgmentParam>
        /**
         * Only processId is required; targetPlayer, url and signature are all optional. signature
         * has no child definition, so its elements pass through unchecked.
         */
        private val paramGetMovieDuration: List<ArgmentParam>
        /**
         * angle is a required Double with no pixel conversion.
         */
        private val paramRotateNativePlayer: List<ArgmentParam>
        /**
         * volume is a required Double. Any parseable value passes, since no range is applied.
         */
        private val paramSetPlayerVolume: List<ArgmentParam>

        /**
         * zPosition is a required Int. options may carry the shared webView_hitCheckArea array.
         */
        private val paramChangeNativePlayerZPosition: List<ArgmentParam>
        /**
         * Uses hitCheckAreaParam.copy(required = true) at top level, with no targetPlayer entry.
         * The copy keeps the same child list, so each area element still needs type, origin and
         * size. An empty array passes, because the element loop does not run.
         */
        private val paramSetWebViewHitCheckArea: List<ArgmentParam>

        /**
         * backgroundColor is required and uses colorParam, so red, green, blue and alpha are all
         * required Floats.
         */
        private val paramChangeDeepestLayerStyle: List<ArgmentParam>
        /**
         * playListInfoArray elements are objects that need video_m3u8 and a Double time_sec, with
         * optional isLive and isCheckPlaylistType flags and an optional externalStorageToken. The
         * top-level signature array is optional and its elements are not checked.
         */
        private val paramPreLoadStartWithPlayListInfoArray: List<ArgmentParam>

        // オフライン再生用
        private val paramRegOffline: List<ArgmentParam>
        /**
         * processId and offlineID, both required Strings.
         */
        private val paramCancelDownloadIdOffline: List<ArgmentParam>
        /**
         * list has one child definition, so each element is a required String. For example,
         * ["a",""] gives a message ending in [1]/list is null.
         */
        private val paramRemoveOffline: List<ArgmentParam>
        /**
         * Shared by APIInfo.PlayPlayer and APIInfo.PausePlayer in getArgmentParam.
         */
        private val paramPlayPlayer: List<ArgmentParam>

        /**
         * origin and size are required Double points. options mixes layout values (an Int
         * zPosition, a Double captureImageWidth, the hit-check array) with camera settings: string
         * aspect, preset, orientation and position; Bool useCamera, useMicrophone and isHide; and
         * a Float zoom.
         */
        private val paramInitCameraDevice: List<ArgmentParam>

        /**
         * options is required but every child in it is optional, so {} passes, while a missing
         * options fails with an is null message.
         */
        private val paramChangeOptionCameraDevice: List<ArgmentParam>

        /**
         * options is required and holds only optional fields: endTime and listenerFrameRate as
         * Doubles, savePhoto and saveAppFolder as Bools, and fileName.
         */
        private val paramStartRecording: List<ArgmentParam>

        /**
         * processId and filePath, both required Strings.
         */
        private val paramRemoveRecordingData: List<ArgmentParam>

        /**
         * url and key are required Strings. options holds Int width, height and bitrate, so 1280
         * passes but 1280.5 fails; it also holds Double endTime and retryTime, several Bool flags
         * and fileName.
         */
        private val paramStartRTMPStreaming: List<ArgmentParam>

        // 描画レイヤーの作成
        private val paramCreateDrawingLayer: List<ArgmentParam>

        /**
         * Has the same thirteen option children as the CreateDrawingLayer schema, but options
         * itself is required here, while it is optional for CreateDrawingLayer.
         */
        private val paramChangeOptionDrawingLayer: List<ArgmentParam>

        /**
         * 各APIパラメータ定義.
         */
        // Initから呼び出されるデフォルトパラメータ
        private val paramInit =
            listOf(
                ArgmentParam(
                    "processId", ArgumentType.String, true, false
                ),
                ArgmentParam(
                    "viewName", ArgumentType.String, true, false
                ),
                ArgmentParam(
                    "keepAspect", ArgumentType.Bool, false, false
                )
            )
        // StartTrackingから呼び出されるデフォルトパラメータ
        private val paramStartTracking =
            listOf(
                ArgmentParam(
                    "processId", ArgumentType.String, true, false
                ),
                ArgmentParam(
                    "progressId", ArgumentType.String, true, false
                ),
                ArgmentParam(
                    "sensitivity", ArgumentType.Double, true, false
                )
            )
        // RemoveDrawingLayer
        // RemoveDrawingLayerから呼び出されるデフォルトパラメータ
        private val paramRemoveDrawingLayer =
            listOf(
                ArgmentParam(
                    "processId", ArgumentType.String, true, false
                ),
                ArgmentParam(
                    "progressId", ArgumentType.String, true, false
                ),
                ArgmentParam(
                    "layerId", ArgumentType.String, true, false
                )
            )
        // AddDrawingTouchEventListener
        // AddDrawingTouchEventListenerから呼び出されるデフォルトパラメータ
        private val paramAddDrawingTouchEventListener =
            listOf(
                ArgmentParam(
                    "processId", ArgumentType.String, true, false
                ),
                ArgmentParam(
                    "progressId", ArgumentType.String, true, false
                ),
                ArgmentParam(
                    "layerId", ArgumentType.String, true, false
                ),
                ArgmentParam(
                    "enableTouchTimeDiff", ArgumentType.Bool, false, false
                ),
                ArgmentParam(
                    "enableTouchDistanceDiff", ArgumentType.Bool, false, false
                ),
                ArgmentParam(
                    "enableFilterRequest", ArgumentType.Bool, false, false
                )
            )
        // RunImagePicker
        // RunImagePickerから呼び出されるデフォルトパラメータ
        private val paramRunImagePicker =
            listOf(
                ArgmentParam(
                    "options", ArgumentType.JSONObject, false, false,
                    listOf(
                        ArgmentParam(
                            "mediaType", ArgumentType.String, false, false
                        )
                    )
                )
            )
        // GetPlayerCurrentProgramDateTime
        // GetPlayerCurrentProgramDateTimeから呼び出されるデフォルトパラメータ
        private val paramGetPlayerCurrentProgramDateTime =
            listOf(
                ArgmentParam(
                    "processId", ArgumentType.String, true, false
                ),
                ArgmentParam(
                    "targetPlayer", ArgumentType.String, true, false
                )
            )
        // ExitFullscreen
        // ExitFullscreenから呼び出されるデフォルトパラメータ
        private val paramExitFullscreen =
            listOf(
                ArgmentParam(
                    "processId", ArgumentType.String, true, false
                ),
                ArgmentParam(
                    "targetPlayer", ArgumentType.String, true, false
                )
            )
        // MovieExport
        // MovieExportから呼び出されるデフォルトパラメータ
        private val paramMovieExport =
            listOf(
                ArgmentParam(
                    "targetPlayer", ArgumentType.String, true, false
                ),
                ArgmentParam(
                    "targetExport", ArgumentType.String, true, false
                ),
                ArgmentParam(
                    "startTimecode", ArgumentType.String, true, false
                ),
                ArgmentParam(
                    "endTimecode", ArgumentType.String, true, false
                ),
                ArgmentParam(
                    "currentNo", ArgumentType.String, true, false
                ),
                ArgmentParam(
                    "maxCount", ArgumentType.String, true, false
                )
            )
        // PostRecordingData
        // PostRecordingDataから呼び出されるデフォルトパラメータ
        private val paramPostRecordingData =
            listOf(
                ArgmentParam(
                    "processId", ArgumentType.String, true, false
                ),
                ArgmentParam(
                    "filePath", ArgumentType.String, true, false
                ),
                ArgmentParam(
                    "s3Token", ArgumentType.JSONObject, true, false,
                    listOf(
                        ArgmentParam(
                            "s3AccessKey", ArgumentType.String, true, false
                        ),
                        ArgmentParam(
                            "s3SecretAccessKey", ArgumentType.String, true, false
                        ),
                        ArgmentParam(
                            "s3SessionToken", ArgumentType.String, true, false
                        ),
                        ArgmentParam(
                            "s3Region", ArgumentType.String, true, false
                        ),
                        ArgmentParam(
                            "s3Bucket", ArgumentType.String, true, false
                        ),
                        ArgmentParam(
                            "s3ObjectKey", ArgumentType.String, true, false
                        )
                    )
                ),
                ArgmentParam(
                    "options", ArgumentType.JSONObject, false, false,
                    listOf(
                        ArgmentParam(
                            "timeout", ArgumentType.Double, false, false
                        )
                    )
                )
            )
        // CancelPostRecordingData
        // CancelPostRecordingDataから呼び出されるデフォルトパラメータ
        private val paramCancelPostRecordingData =
            listOf(
                ArgmentParam(
                    "s3Token", ArgumentType.JSONObject, true, false,
                    listOf(
                        ArgmentParam(
                            "s3Region", ArgumentType.String, true, false
                        ),
                        ArgmentParam(
                            "s3Bucket", ArgumentType.String, true, false
                        ),
                        ArgmentParam(
                            "s3ObjectKey", ArgumentType.String, true, false
                        )
                    )
                )
            )
        // GetLog
        // GetLogから呼び出されるデフォルトパラメータ
        private val paramGetLog =
            listOf(
                ArgmentParam(
                    "processId", ArgumentType.String, true, false
                ),
                ArgmentParam(
                    "targetPlayer", ArgumentType.String, true, false
                )
            )
        // CreateCacheTrash
        // CreateCacheTrashから呼び出されるデフォルトパラメータ
        private val paramCreateCacheTrash =
            listOf(
                ArgmentParam(
                    "processId", ArgumentType.String, true, false
                )
            )
        // ResetViewLayout
        // ResetViewLayoutから呼び出されるデフォルトパラメータ
        private val paramResetViewLayout =
            listOf(
                ArgmentParam(
                    "processId", ArgumentType.String, true, false
                )
            )
        // ResetNativePlayerView
        // ResetNativePlayerViewから呼び出されるデフォルトパラメータ
        private val paramResetNativePlayerView =
            listOf(
                ArgmentParam(
                    "processId", ArgumentType.String, true, false
                ),
                ArgmentParam(
                    "targetPlayer", ArgumentType.String, true, false
                ),
                ArgmentParam(
                    "displayId", ArgumentType.String, true, false
                )
            )
        // SetPlayerAlpha
        // SetPlayerAlphaから呼び出されるデフォルトパラメータ
        private val paramSetPlayerAlpha =
            listOf(
                ArgmentParam(
                    "processId", ArgumentType.String, true, false
                ),
                ArgmentParam(
                    "targetPlayer", ArgumentType.JSONArray, true, false
                ),
                ArgmentParam(
                    "value", ArgumentType.Float, true, false
                )
            )
        // SaveImage
        // SaveImageから呼び出されるデフォルトパラメータ
        private val paramSaveImage =
            listOf(
                ArgmentParam(
                    "processId", ArgumentType.String, true, false
                ),
                ArgmentParam(
                    "imgPath", ArgumentType.String, true, false
                )
            )

        /**
         * Builds the schemas in dependency order. externalStorageTokenDefault and
         * paramDrawingOption come first, then the local building blocks (color, point, size,
         * padding, line dash, hit-check area, player options, font and seekbar styles), then each
         * API list. Each Update list is formed as its Draw list plus handleID, after that Draw
         * list is assigned. The locals are shared by reference across many schemas, so editing
         * colorParam, for example, changes every color field at once.
         */
        init {
            // 外部ストレージ(S3)のアクセストークン
            externalStorageTokenDefault =
                ArgmentParam(
                    "externalStorageToken", ArgumentType.JSONObject, false, false,
                    listOf(
                        ArgmentParam(
                            "access_key_id", ArgumentType.String, true, false
                        ),
                        ArgmentParam(
                            "secret_access_key", ArgumentType.String, true, false
                        ),
                        ArgmentParam(
                            "session_token", ArgumentType.String, true, false
                        ),
                        ArgmentParam(
                            "expiration_date", ArgumentType.Long, true, false
                        ),
                        ArgmentParam(
                            "bucket_name", ArgumentType.String, true, false
                        ),
                        ArgmentParam(
                            "endpoint_url", ArgumentType.String, true, false
                        )
                    )
                )
            // 描画オプション(描画系APIで共通)
            paramDrawingOption =
                ArgmentParam(
                    "options", ArgumentType.JSONObject, false, false,
                    listOf(
                        ArgmentParam(
                            "layerName", ArgumentType.String, false, false
                        ),
                        ArgmentParam(
                            "zPosition", ArgumentType.Int, false, false
                        ),
                        ArgmentParam(
                            "touchMargin", ArgumentType.Double, false, true
                        ),
                        ArgmentParam(
                            "gestureEventPropagation", ArgumentType.Bool, false, false
                        )
                    )
                )
            // 色(0.0～1.0)
            val colorParam =
                listOf(
                    ArgmentParam(
                        "red", ArgumentType.Float, true, false
                    ),
                    ArgmentParam(
                        "green", ArgumentType.Float, true, false
                    ),
                    ArgmentParam(
                        "blue", ArgumentType.Float, true, false
                    ),
                    ArgmentParam(
                        "alpha", ArgumentType.Float, true, false
                    )
                )
            // 描画座標
            val pointParam =
                listOf(
                    ArgmentParam(
                        "x", ArgumentType.Float, true, true
                    ),
                    ArgmentParam(
                        "y", ArgumentType.Float, true, true
                    )
                )
            // 描画サイズ
            val sizeParam =
                listOf(
                    ArgmentParam(
                        "width", ArgumentType.Float, true, true
                    ),
                    ArgmentParam(
                        "height", ArgumentType.Float, true, true
                    )
                )
            // 表示座標
            val pointDParam =
                listOf(
                    ArgmentParam(
                        "x", ArgumentType.Double, true, true
                    ),
                    ArgmentParam(
                        "y", ArgumentType.Double, true, true
                    )
                )
            // 表示サイズ
            val sizeDParam =
                listOf(
                    ArgmentParam(
                        "width", ArgumentType.Double, true, true
                    ),
                    ArgmentParam(
                        "height", ArgumentType.Double, true, true
                    )
                )
            // 余白
            val paddingParam =
                listOf(
                    ArgmentParam(
                        "left", ArgumentType.Float, true, true
                    ),
                    ArgmentParam(
                        "top", ArgumentType.Float, true, true
                    ),
                    ArgmentParam(
                        "right", ArgumentType.Float, true, true
                    ),
                    ArgmentParam(
                        "bottom", ArgumentType.Float, true, true
                    )
                )
            // 破線
            val lineDashParam =
                ArgmentParam(
                    "lineDash", ArgumentType.JSONObject, false, false,
                    listOf(
                        ArgmentParam(
                            "pattern", ArgumentType.JSONArray, false, false,
                            listOf(
                                ArgmentParam(
                                    "pattern", ArgumentType.Float, true, true
                                )
                            )
                        ),
                        ArgmentParam(
                            "phase", ArgumentType.Float, false, true
                        )
                    )
                )
            // WebViewの当たり判定領域
            val hitCheckAreaParam =
                ArgmentParam(
                    "webView_hitCheckArea", ArgumentType.JSONArray, false, false,
                    listOf(
                        ArgmentParam(
                            "type", ArgumentType.String, true, false
                        ),
                        ArgmentParam(
                            "origin", ArgumentType.JSONObject, true, false, pointParam
                        ),
                        ArgmentParam(
                            "size", ArgumentType.JSONObject, true, false, sizeParam
                        )
                    )
                )
            // プレイヤー生成オプション
            val playerOptionParam =
                ArgmentParam(
                    "options", ArgumentType.JSONObject, false, false,
                    listOf(
                        ArgmentParam(
                            "zPosition", ArgumentType.Int, false, false
                        ),
                        ArgmentParam(
                            "captureImageWidth", ArgumentType.Double, false, false
                        ),
                        ArgmentParam(
                            "backgroundColor", ArgumentType.JSONObject, false, false, colorParam
                        ),
                        ArgmentParam(
                            "startHidden", ArgumentType.Bool, false, false
                        ),
                        hitCheckAreaParam,
                        ArgmentParam(
                            "defaultVolume", ArgumentType.Double, false, false
                        ),
                        ArgmentParam(
                            "defaultCurrentTime", ArgumentType.Double, false, false
                        ),
                        ArgmentParam(
                            "framerate", ArgumentType.Double, false, false
                        ),
                        ArgmentParam(
                            "aspect", ArgumentType.String, false, false
                        ),
                        ArgmentParam(
                            "timeout", ArgumentType.Double, false, false
                        ),
                        ArgmentParam(
                            "alpha", ArgumentType.Float, false, false
                        ),
                        ArgmentParam(
                            "isBackgroundPlayEnable", ArgumentType.Bool, false, false
                        ),
                        ArgmentParam(
                            "isAutoCheck", ArgumentType.Bool, false, false
                        )
                    )
                )
            // 文字スタイル
            val fontStyleParam =
                listOf(
                    ArgmentParam(
                        "fontSize", ArgumentType.Float, true, true
                    ),
                    ArgmentParam(
                        "fontColor", ArgumentType.JSONObject, true, false, colorParam
                    ),
                    ArgmentParam(
                        "bold", ArgumentType.Bool, true, false
                    ),
                    ArgmentParam(
                        "underline", ArgumentType.Bool, true, false
                    ),
                    ArgmentParam(
                        "fontName", ArgumentType.String, false, false
                    )
                )
            // シークバーの背景スタイル
            val seekbarStyleParam =
                listOf(
                    ArgmentParam(
                        "type", ArgumentType.String, false, false
                    ),
                    ArgmentParam(
                        "lineWidth", ArgumentType.Float, false, true
                    ),
                    lineDashParam,
                    ArgmentParam(
                        "cornerRadius", ArgumentType.Float, false, true
                    ),
                    ArgmentParam(
                        "lineCap", ArgumentType.String, false, false
                    ),
                    ArgmentParam(
                        "lineColor", ArgumentType.JSONObject, false, false, colorParam
                    ),
                    ArgmentParam(
                        "fillColor", ArgumentType.JSONObject, false, false, colorParam
                    ),
                    ArgmentParam(
                        "imagePath", ArgumentType.String, false, false
                    ),
                    ArgmentParam(
                        "resizingMode", ArgumentType.String, false, false
                    ),
                    ArgmentParam(
                        "tileSize", ArgumentType.JSONObject, false, false, sizeParam
                    )
                )
            // シークバーのバースタイル
            val seekbarBarStyleParam =
                seekbarStyleParam + listOf(
                    ArgmentParam(
                        "padding", ArgumentType.JSONObject, false, false, paddingParam
                    )
                )
            // シークバーのカーソルスタイル
            val seekbarCursorStyleParam =
                listOf(
                    ArgmentParam(
                        "type", ArgumentType.String, false, false
                    ),
                    ArgmentParam(
                        "lineWidth", ArgumentType.Float, false, true
                    ),
                    lineDashParam,
                    ArgmentParam(
                        "cornerRadius", ArgumentType.Float, false, true
                    ),
                    ArgmentParam(
                        "lineCap", ArgumentType.String, false, false
                    ),
                    ArgmentParam(
                        "lineColor", ArgumentType.JSONObject, false, false, colorParam
                    ),
                    ArgmentParam(
                        "fillColor", ArgumentType.JSONObject, false, false, colorParam
                    ),
                    ArgmentParam(
                        "imagePath", ArgumentType.String, false, false
                    ),
                    ArgmentParam(
                        "imageSize", ArgumentType.JSONObject, false, false, sizeParam
                    ),
                    ArgmentParam(
                        "radius", ArgumentType.Float, false, true
                    ),
                    ArgmentParam(
                        "points", ArgumentType.JSONArray, false, false, pointParam
                    )
                )
            // InitNativeViewOnCordova
            // InitNativeViewOnCordovaから呼び出されるデフォルトパラメータ
            paramInitNativeViewOnCordova =
                listOf(
                    ArgmentParam(
                        "processId", ArgumentType.String, true, false
                    ),
                    ArgmentParam(
                        "targetPlayer", ArgumentType.String, true, false
                    ),
                    ArgmentParam(
                        "origin", ArgumentType.JSONObject, true, false, pointDParam
                    ),
                    ArgmentParam(
                        "size", ArgumentType.JSONObject, true, false, sizeDParam
                    ),
                    ArgmentParam(
                        "play_list_id", ArgumentType.String, false, false
                    ),
                    ArgmentParam(
                        "play_list", ArgumentType.String, false, false
                    ),
                    ArgmentParam(
                        "play_listURL", ArgumentType.String, false, false
                    ),
                    ArgmentParam(
                        "segmentURL", ArgumentType.String, false, false
                    ),
                    ArgmentParam(
                        "movieType", ArgumentType.String, false, false
                    ),
                    ArgmentParam(
                        "signature", ArgumentType.JSONArray, false, false
                    ),
                    externalStorageTokenDefault,
                    ArgmentParam(
                        "timestamp", ArgumentType.Double, false, false
                    ),
                    ArgmentParam(
                        "end_timestamp", ArgumentType.Double, false, false
                    ),
                    playerOptionParam
                )
            // ChangeMovie
            // ChangeMovieから呼び出されるデフォルトパラメータ
            paramChangeMovie =
                listOf(
                    ArgmentParam(
                        "processId", ArgumentType.String, true, false
                    ),
                    ArgmentParam(
                        "targetPlayer", ArgumentType.String, true, false
                    ),
                    ArgmentParam(
                        "url", ArgumentType.String, true, false
                    ),
                    ArgmentParam(
                        "movieType", ArgumentType.String, false, false
                    ),
                    ArgmentParam(
                        "signature", ArgumentType.JSONArray, false, false
                    ),
                    ArgmentParam(
                        "play_list_id", ArgumentType.String, false, false
                    ),
                    ArgmentParam(
                        "timestamp", ArgumentType.Double, false, false
                    ),
                    ArgmentParam(
                        "end_timestamp", ArgumentType.Double, false, false
                    ),
                    playerOptionParam
                )
            // PlayOfflineNativeView
            // PlayOfflineNativeViewから呼び出されるデフォルトパラメータ
            paramPlayOfflineNativeView =
                listOf(
                    ArgmentParam(
                        "processId", ArgumentType.String, true, false
                    ),
                    ArgmentParam(
                        "targetPlayer", ArgumentType.String, true, false
                    ),
                    ArgmentParam(
                        "origin", ArgumentType.JSONObject, true, false, pointDParam
                    ),
                    ArgmentParam(
                        "size", ArgumentType.JSONObject, true, false, sizeDParam
                    ),
                    ArgmentParam(
                        "play_list_id", ArgumentType.String, true, false
                    ),
                    ArgmentParam(
                        "url", ArgumentType.String, true, false
                    ),
                    ArgmentParam(
                        "timestamp", ArgumentType.Double, false, false
                    ),
                    ArgmentParam(
                        "end_timestamp", ArgumentType.Double, false, false
                    ),
                    playerOptionParam
                )
            // PlayRecordingData
            // PlayRecordingDataから呼び出されるデフォルトパラメータ
            paramPlayRecordingData =
                listOf(
                    ArgmentParam(
                        "processId", ArgumentType.String, true, false
                    ),
                    ArgmentParam(
                        "targetPlayer", ArgumentType.String, true, false
                    ),
                    ArgmentParam(
                        "origin", ArgumentType.JSONObject, true, false, pointDParam
                    ),
                    ArgmentParam(
                        "size", ArgumentType.JSONObject, true, false, sizeDParam
                    ),
                    ArgmentParam(
                        "filePath", ArgumentType.String, true, false
                    ),
                    playerOptionParam
                )
            // FullscreenNativePlayer
            // FullscreenNativePlayerから呼び出されるデフォルトパラメータ
            paramFullscreenNativePlayer =
                listOf(
                    ArgmentParam(
                        "processId", ArgumentType.String, true, false
                    ),
                    ArgmentParam(
                        "targetPlayer", ArgumentType.String, true, false
                    ),
                    ArgmentParam(
                        "list", ArgumentType.JSONArray, true, false,
                        listOf(
                            ArgmentParam(
                                "url", ArgumentType.String, true, false
                            ),
                            ArgmentParam(
                                "pitchId", ArgumentType.String, false, false
                            ),
                            ArgmentParam(
                                "play_list_id", ArgumentType.String, false, false
                            ),
                            ArgmentParam(
                                "movieType", ArgumentType.String, false, false
                            ),
                            ArgmentParam(
                                "timestamp", ArgumentType.Double, false, false
                            ),
                            ArgmentParam(
                                "end_timestamp", ArgumentType.Double, false, false
                            ),
                            ArgmentParam(
                                "currentTime", ArgumentType.Double, false, false
                            ),
                            ArgmentParam(
                                "framerate", ArgumentType.Double, false, false
                            ),
                            ArgmentParam(
                                "title", ArgumentType.String, false, false
                            ),
                            ArgmentParam(
                                "params", ArgumentType.JSONArray, false, false
                            )
                        )
                    ),
                    ArgmentParam(
                        "index", ArgumentType.Int, false, false
                    ),
                    ArgmentParam(
                        "options", ArgumentType.JSONObject, false, false,
                        listOf(
                            ArgmentParam(
                                "digestType", ArgumentType.String, false, false
                            ),
                            ArgmentParam(
                                "headerDisplayMode", ArgumentType.String, false, false
                            ),
                            ArgmentParam(
                                "anglePreset", ArgumentType.JSONArray, false, false
                            ),
                            ArgmentParam(
                                "isSendPlayState", ArgumentType.Bool, false, false
                            )
                        )
                    )
                )
            // DrawLine
            // DrawLineから呼び出されるデフォルトパラメータ
            paramDrawLine =
                listOf(
                    ArgmentParam(
                        "processId", ArgumentType.String, true, false
                    ),
                    ArgmentParam(
                        "targetPlayer", ArgumentType.String, true, false
                    ),
                    ArgmentParam(
                        "from", ArgumentType.JSONObject, true, false, pointParam
                    ),
                    ArgmentParam(
                        "to", ArgumentType.JSONObject, true, false, pointParam
                    ),
                    ArgmentParam(
                        "style", ArgumentType.JSONObject, true, false,
                        listOf(
                            ArgmentParam(
                                "lineWidth", ArgumentType.Float, true, true
                            ),
                            ArgmentParam(
                                "lineColor", ArgumentType.JSONObject, true, false, colorParam
                            ),
                            lineDashParam,
                            ArgmentParam(
                                "lineCap", ArgumentType.String, false, false
                            )
                        )
                    ),
                    paramDrawingOption.copy(
                        child = paramDrawingOption.child!! + listOf(
                            ArgmentParam(
                                "controlPoint", ArgumentType.JSONObject, false, false,
                                listOf(
                                    ArgmentParam(
                                        "x", ArgumentType.Float, false, true
                                    ),
                                    ArgmentParam(
                                        "y", ArgumentType.Float, false, true
                                    )
                                )
                            )
                        )
                    )
                )
            // UpdateLine
            // UpdateLineから呼び出されるデフォルトパラメータ
            paramUpdateLine =
                paramDrawLine + listOf(
                    ArgmentParam(
                        "handleID", ArgumentType.Long, true, false
                    )
                )
            // DrawRect
            // DrawRectから呼び出されるデフォルトパラメータ
            paramDrawRect =
                listOf(
                    ArgmentParam(
                        "processId", ArgumentType.String, true, false
                    ),
                    ArgmentParam(
                        "targetPlayer", ArgumentType.String, true, false
                    ),
                    ArgmentParam(
                        "origin", ArgumentType.JSONObject, true, false, pointParam
                    ),
                    ArgmentParam(
                        "size", ArgumentType.JSONObject, true, false, sizeParam
                    ),
                    ArgmentParam(
                        "rotationAngle", ArgumentType.Float, false, false
                    ),
                    ArgmentParam(
                        "style", ArgumentType.JSONObject, true, false,
                        listOf(
                            ArgmentParam(
                                "lineWidth", ArgumentType.Float, true, true
                            ),
                            ArgmentParam(
                                "lineColor", ArgumentType.JSONObject, true, false, colorParam
                            ),
                            lineDashParam,
                            ArgmentParam(
                                "lineCap", ArgumentType.String, false, false
                            ),
                            ArgmentParam(
                                "cornerRadius", ArgumentType.Float, true, true
                            ),
                            ArgmentParam(
                                "fillColor", ArgumentType.JSONObject, true, false, colorParam
                            )
                        )
                    ),
                    paramDrawingOption
                )
            // UpdateRect
            // UpdateRectから呼び出されるデフォルトパラメータ
            paramUpdateRect =
                paramDrawRect + listOf(
                    ArgmentParam(
                        "handleID", ArgumentType.Long, true, false
                    )
                )
            // DrawArc
            // DrawArcから呼び出されるデフォルトパラメータ
            paramDrawArc =
                listOf(
                    ArgmentParam(
                        "processId", ArgumentType.String, true, false
                    ),
                    ArgmentParam(
                        "targetPlayer", ArgumentType.String, true, false
                    ),
                    ArgmentParam(
                        "origin", ArgumentType.JSONObject, true, false, pointParam
                    ),
                    ArgmentParam(
                        "radius", ArgumentType.Float, true, true
                    ),
                    ArgmentParam(
                        "startAngle", ArgumentType.Float, true, false
                    ),
                    ArgmentParam(
                        "endAngle", ArgumentType.Float, true, false
                    ),
                    ArgmentParam(
                        "style", ArgumentType.JSONObject, true, false,
                        listOf(
                            ArgmentParam(
                                "lineWidth", ArgumentType.Float, true, true
                            ),
                            ArgmentParam(
                                "lineColor", ArgumentType.JSONObject, true, false, colorParam
                            ),
                            lineDashParam,
                            ArgmentParam(
                                "lineCap", ArgumentType.String, false, false
                            ),
                            ArgmentParam(
                                "fillColor", ArgumentType.JSONObject, true, false, colorParam
                            )
                        )
                    ),
                    paramDrawingOption
                )
            // UpdateArc
            // UpdateArcから呼び出されるデフォルトパラメータ
            paramUpdateArc =
                paramDrawArc + listOf(
                    ArgmentParam(
                        "handleID", ArgumentType.Long, true, false
                    )
                )
            // DrawOval
            // DrawOvalから呼び出されるデフォルトパラメータ
            paramDrawOval =
                listOf(
                    ArgmentParam(
                        "processId", ArgumentType.String, true, false
                    ),
                    ArgmentParam(
                        "targetPlayer", ArgumentType.String, true, false
                    ),
                    ArgmentParam(
                        "origin", ArgumentType.JSONObject, true, false, pointParam
                    ),
                    ArgmentParam(
                        "size", ArgumentType.JSONObject, true, false, sizeParam
                    ),
                    ArgmentParam(
                        "rotationAngle", ArgumentType.Float, false, false
                    ),
                    ArgmentParam(
                        "style", ArgumentType.JSONObject, true, false,
                        listOf(
                            ArgmentParam(
                                "lineWidth", ArgumentType.Float, true, true
                            ),
                            ArgmentParam(
                                "lineColor", ArgumentType.JSONObject, true, false, colorParam
                            ),
                            lineDashParam,
                            ArgmentParam(
                                "lineCap", ArgumentType.String, false, false
                            ),
                            ArgmentParam(
                                "fillColor", ArgumentType.JSONObject, true, false, colorParam
                            )
                        )
                    ),
                    paramDrawingOption
                )
            // UpdateOval
            // UpdateOvalから呼び出されるデフォルトパラメータ
            paramUpdateOval =
                paramDrawOval + listOf(
                    ArgmentParam(
                        "handleID", ArgumentType.Long, true, false
                    )
                )
            // DrawPolygone
            // DrawPolygoneから呼び出されるデフォルトパラメータ
            paramDrawPolygone =
                listOf(
                    ArgmentParam(
                        "processId", ArgumentType.String, true, false
                    ),
                    ArgmentParam(
                        "targetPlayer", ArgumentType.String, true, false
                    ),
                    ArgmentParam(
                        "points", ArgumentType.JSONArray, true, false, pointParam
                    ),
                    ArgmentParam(
                        "style", ArgumentType.JSONObject, true, false,
                        listOf(
                            ArgmentParam(
                                "lineWidth", ArgumentType.Float, true, true
                            ),
                            ArgmentParam(
                                "lineColor", ArgumentType.JSONObject, true, false, colorParam
                            ),
                            lineDashParam,
                            ArgmentParam(
                                "lineCap", ArgumentType.String, false, false
                            ),
                            ArgmentParam(
                                "cornerRadius", ArgumentType.Float, true, true
                            ),
                            ArgmentParam(
                                "fillColor", ArgumentType.JSONObject, true, false, colorParam
                            )
                        )
                    ),
                    paramDrawingOption
                )
            // UpdatePolygone
            // UpdatePolygoneから呼び出されるデフォルトパラメータ
            paramUpdatePolygone =
                paramDrawPolygone + listOf(
                    ArgmentParam(
                        "handleID", ArgumentType.Long, true, false
                    )
                )
            // DrawPolygonalLine
            // DrawPolygonalLineから呼び出されるデフォルトパラメータ
            paramDrawPolygonalLine =
                listOf(
                    ArgmentParam(
                        "processId", ArgumentType.String, true, false
                    ),
                    ArgmentParam(
                        "targetPlayer", ArgumentType.String, true, false
                    ),
                    ArgmentParam(
                        "points", ArgumentType.JSONArray, true, false, pointParam
                    ),
                    ArgmentParam(
                        "style", ArgumentType.JSONObject, true, false,
                        listOf(
                            ArgmentParam(
                                "lineWidth", ArgumentType.Float, true, true
                            ),
                            ArgmentParam(
                                "lineColor", ArgumentType.JSONObject, true, false, colorParam
                            ),
                            lineDashParam,
                            ArgmentParam(
                                "lineCap", ArgumentType.String, false, false
                            ),
                            ArgmentParam(
                                "cornerRadius", ArgumentType.Float, true, true
                            )
                        )
                    ),
                    paramDrawingOption.copy(
                        child = paramDrawingOption.child!! + listOf(
                            ArgmentParam(
                                "isCurve", ArgumentType.Bool, false, false
                            )
                        )
                    )
                )
            // UpdatePolygonalLine
            // UpdatePolygonalLineから呼び出されるデフォルトパラメータ
            paramUpdatePolygonalLine =
                paramDrawPolygonalLine + listOf(
                    ArgmentParam(
                        "handleID", ArgumentType.Long, true, false
                    )
                )
            // DrawImage
            // DrawImageから呼び出されるデフォルトパラメータ
            paramDrawImage =
                listOf(
                    ArgmentParam(
                        "processId", ArgumentType.String, true, false
                    ),
                    ArgmentParam(
                        "targetPlayer", ArgumentType.String, true, false
                    ),
                    ArgmentParam(
                        "imagePath", ArgumentType.String, true, false
                    ),
                    ArgmentParam(
                        "origin", ArgumentType.JSONObject, true, false, pointParam
                    ),
                    ArgmentParam(
                        "size", ArgumentType.JSONObject, true, false, sizeParam
                    ),
                    ArgmentParam(
                        "rotationAngle", ArgumentType.Float, false, false
                    ),
                    paramDrawingOption
                )
            // UpdateImage
            // UpdateImageから呼び出されるデフォルトパラメータ
            paramUpdateImage =
                paramDrawImage + listOf(
                    ArgmentParam(
                        "handleID", ArgumentType.Long, true, false
                    )
                )
            // DrawBase64Image
            // DrawBase64Imageから呼び出されるデフォルトパラメータ
            paramDrawBase64Image =
                listOf(
                    ArgmentParam(
                        "processId", ArgumentType.String, true, false
                    ),
                    ArgmentParam(
                        "targetPlayer", ArgumentType.String, true, false
                    ),
                    ArgmentParam(
                        "base64ImageData", ArgumentType.String, true, false
                    ),
                    ArgmentParam(
                        "origin", ArgumentType.JSONObject, true, false, pointParam
                    ),
                    ArgmentParam(
                        "size", ArgumentType.JSONObject, true, false, sizeParam
                    ),
                    ArgmentParam(
                        "rotationAngle", ArgumentType.Float, false, false
                    ),
                    paramDrawingOption.copy(
                        child = paramDrawingOption.child!! + listOf(
                            ArgmentParam(
                                "type", ArgumentType.String, false, false
                            ),
                            ArgmentParam(
                                "framerate", ArgumentType.Float, false, false
                            ),
                            ArgmentParam(
                                "frameSize", ArgumentType.JSONObject, false, false,
                                listOf(
                                    ArgmentParam(
                                        "width", ArgumentType.Int, true, false
                                    ),
                                    ArgmentParam(
                                        "height", ArgumentType.Int, true, false
                                    )
                                )
                            )
                        )
                    )
                )
            // UpdateBase64Image
            // UpdateBase64Imageから呼び出されるデフォルトパラメータ
            paramUpdateBase64Image =
                paramDrawBase64Image + listOf(
                    ArgmentParam(
                        "handleID", ArgumentType.Long, true, false
                    )
                )
            // DrawText
            // DrawTextから呼び出されるデフォルトパラメータ
            paramDrawText =
                listOf(
                    ArgmentParam(
                        "processId", ArgumentType.String, true, false
                    ),
                    ArgmentParam(
                        "targetPlayer", ArgumentType.String, true, false
                    ),
                    ArgmentParam(
                        "text", ArgumentType.String, true, false
                    ),
                    ArgmentParam(
                        "origin", ArgumentType.JSONObject, true, false, pointParam
                    ),
                    ArgmentParam(
                        "style", ArgumentType.JSONObject, true, false, fontStyleParam
                    ),
                    paramDrawingOption
                )
            // UpdateText
            // UpdateTextから呼び出されるデフォルトパラメータ
            paramUpdateText =
                paramDrawText + listOf(
                    ArgmentParam(
                        "handleID", ArgumentType.Long, true, false
                    )
                )
            // DrawTextBox
            // DrawTextBoxから呼び出されるデフォルトパラメータ
            paramDrawTextBox =
                listOf(
                    ArgmentParam(
                        "processId", ArgumentType.String, true, false
                    ),
                    ArgmentParam(
                        "targetPlayer", ArgumentType.String, true, false
                    ),
                    ArgmentParam(
                        "text", ArgumentType.String, false, false
                    ),
                    ArgmentParam(
                        "origin", ArgumentType.JSONObject, true, false, pointParam
                    ),
                    ArgmentParam(
                        "size", ArgumentType.JSONObject, true, false, sizeParam
                    ),
                    ArgmentParam(
                        "editable", ArgumentType.Bool, false, false
                    ),
                    ArgmentParam(
                        "textFontStyle", ArgumentType.JSONObject, true, false, fontStyleParam
                    ),
                    ArgmentParam(
                        "textInputStyle", ArgumentType.JSONObject, true, false,
                        listOf(
                            ArgmentParam(
                                "lineWidth", ArgumentType.Float, true, true
                            ),
                            ArgmentParam(
                                "lineColor", ArgumentType.JSONObject, true, false, colorParam
                            ),
                            lineDashParam,
                            ArgmentParam(
                                "lineCap", ArgumentType.String, false, false
                            ),
                            ArgmentParam(
                                "lineHeight", ArgumentType.Float, false, true
                            ),
                            ArgmentParam(
                                "fillColor", ArgumentType.JSONObject, true, false, colorParam
                            ),
                            ArgmentParam(
                                "padding", ArgumentType.JSONObject, false, false, paddingParam
                            ),
                            ArgmentParam(
                                "textPadding", ArgumentType.JSONObject, false, false, paddingParam
                            ),
                            ArgmentParam(
                                "verticalAlign", ArgumentType.String, false, false
                            ),
                            ArgmentParam(
                                "horizontalAlign", ArgumentType.String, false, false
                            )
                        )
                    ),
                    ArgmentParam(
                        "textBoxStyle", ArgumentType.JSONObject, true, false,
                        listOf(
                            ArgmentParam(
                                "lineWidth", ArgumentType.Float, true, true
                            ),
                            ArgmentParam(
                                "lineColor", ArgumentType.JSONObject, true, false, colorParam
                            ),
                            lineDashParam,
                            ArgmentParam(
                                "lineCap", ArgumentType.String, false, false
                            ),
                            ArgmentParam(
                                "cornerRadius", ArgumentType.Float, true, true
                            ),
                            ArgmentParam(
                                "fillColor", ArgumentType.JSONObject, true, false, colorParam
                            )
                        )
                    ),
                    paramDrawingOption
                )
            // UpdateTextBox
            // UpdateTextBoxから呼び出されるデフォルトパラメータ
            paramUpdateTextBox =
                paramDrawTextBox + listOf(
                    ArgmentParam(
                        "handleID", ArgumentType.Long, true, false
                    )
                )
            // DrawSeekbar
            // DrawSeekbarから呼び出されるデフォルトパラメータ
            paramDrawSeekbar =
                listOf(
                    ArgmentParam(
                        "processId", ArgumentType.String, true, false
                    ),
                    ArgmentParam(
                        "targetPlayer", ArgumentType.String, true, false
                    ),
                    ArgmentParam(
                        "origin", ArgumentType.JSONObject, true, false, pointParam
                    ),
                    ArgmentParam(
                        "size", ArgumentType.JSONObject, true, false, sizeParam
                    ),
                    ArgmentParam(
                        "backgroundStyle", ArgumentType.JSONObject, false, false, seekbarStyleParam
                    ),
                    ArgmentParam(
                        "barStyle", ArgumentType.JSONObject, false, false,
                        listOf(
                            ArgmentParam(
                                "background", ArgumentType.JSONObject, false, false, seekbarBarStyleParam
                            ),
                            ArgmentParam(
                                "foreground", ArgumentType.JSONObject, false, false, seekbarBarStyleParam
                            ),
                            ArgmentParam(
                                "touchRadius", ArgumentType.Float, false, true
                            ),
                            ArgmentParam(
                                "isAnimation", ArgumentType.Bool, false, false
                            ),
                            ArgmentParam(
                                "animationScale", ArgumentType.Float, false, false
                            )
                        )
                    ),
                    ArgmentParam(
                        "cursorStyle", ArgumentType.JSONObject, false, false,
                        listOf(
                            ArgmentParam(
                                "normal", ArgumentType.JSONObject, false, false, seekbarCursorStyleParam
                            ),
                            ArgmentParam(
                                "selected", ArgumentType.JSONObject, false, false, seekbarCursorStyleParam
                            ),
                            ArgmentParam(
                                "touchRadius", ArgumentType.Float, false, true
                            ),
                            ArgmentParam(
                                "notExceedBar", ArgumentType.Bool, false, false
                            ),
                            ArgmentParam(
                                "isAnimation", ArgumentType.Bool, false, false
                            )
                        )
                    ),
                    ArgmentParam(
                        "timeTextStyle", ArgumentType.JSONObject, false, false,
                        listOf(
                            ArgmentParam(
                                "textFormat", ArgumentType.String, false, false
                            ),
                            ArgmentParam(
                                "isHidden", ArgumentType.Bool, false, false
                            ),
                            ArgmentParam(
                                "fontColor", ArgumentType.JSONObject, false, false, colorParam
                            ),
                            ArgmentParam(
                                "fontName", ArgumentType.String, false, false
                            ),
                            ArgmentParam(
                                "fontSize", ArgumentType.Float, false, true
                            ),
                            ArgmentParam(
                                "bold", ArgumentType.Bool, false, false
                            ),
                            ArgmentParam(
                                "underline", ArgumentType.Bool, false, false
                            ),
                            ArgmentParam(
                                "offset", ArgumentType.JSONObject, false, false, pointParam
                            )
                        )
                    ),
                    paramDrawingOption.copy(
                        child = paramDrawingOption.child!! + listOf(
                            ArgmentParam(
                                "animationTime", ArgumentType.Double, false, false
                            ),
                            ArgmentParam(
                                "maintainTime", ArgumentType.Double, false, false
                            )
                        )
                    )
                )
            // UpdateSeekbar
            // UpdateSeekbarから呼び出されるデフォルトパラメータ
            paramUpdateSeekbar =
                paramDrawSeekbar + listOf(
                    ArgmentParam(
                        "handleID", ArgumentType.Long, true, false
                    )
                )
            // SetPlayTimeRange
            // SetPlayTimeRangeから呼び出されるデフォルトパラメータ
            paramSetPlayTimeRange =
                listOf(
                    ArgmentParam(
                        "processId", ArgumentType.String, true, false
                    ),
                    ArgmentParam(
                        "targetPlayer", ArgumentType.String, true, false
                    ),
                    ArgmentParam(
                        "start", ArgumentType.Double, true, false
                    ),
                    ArgmentParam(
                        "end", ArgumentType.Double, true, false
                    )
                )
            // AddPlayerEvent
            // AddPlayerEventから呼び出されるデフォルトパラメータ
            paramAddPlayerEvent =
                listOf(
                    ArgmentParam(
                        "processId", ArgumentType.String, true, false
                    ),
                    ArgmentParam(
                        "targetPlayer", ArgumentType.String, true, false
                    ),
                    ArgmentParam(
                        "events", ArgumentType.JSONArray, true, false,
                        listOf(
                            ArgmentParam(
                                "name", ArgumentType.String, true, false
                            ),
                            ArgmentParam(
                                "time", ArgumentType.Double, true, false
                            ),
                            ArgmentParam(
                                "isPause", ArgumentType.Bool, false, false
                            )
                        )
                    )
                )
            // RemovePlayerEvent
            // RemovePlayerEventから呼び出されるデフォルトパラメータ
            paramRemovePlayerEvent =
                listOf(
                    ArgmentParam(
                        "processId", ArgumentType.String, true, false
                    ),
                    ArgmentParam(
                        "targetPlayer", ArgumentType.String, true, false
                    ),
                    ArgmentParam(
                        "eventNames", ArgumentType.JSONArray, true, false,
                        listOf(
                            ArgmentParam(
                                "eventNames", ArgumentType.String, true, false
                            )
                        )
                    )
                )
            // ClearShape
            // ClearShapeから呼び出されるデフォルトパラメータ
            paramClearShape =
                listOf(
                    ArgmentParam(
                        "processId", ArgumentType.String, true, false
                    ),
                    ArgmentParam(
                        "targetPlayer", ArgumentType.String, true, false
                    ),
                    ArgmentParam(
                        "handleID", ArgumentType.Long, true, false
                    )
                )
            // ClearAllShape
            // ClearAllShapeから呼び出されるデフォルトパラメータ
            paramClearAllShape =
                listOf(
                    ArgmentParam(
                        "processId", ArgumentType.String, true, false
                    ),
                    ArgmentParam(
                        "targetPlayer", ArgumentType.String, true, false
                    )
                )
            // ScaleShape
            // ScaleShapeから呼び出されるデフォルトパラメータ
            paramScaleShape =
                listOf(
                    ArgmentParam(
                        "processId", ArgumentType.String, true, false
                    ),
                    ArgmentParam(
                        "targetPlayer", ArgumentType.String, true, false
                    ),
                    ArgmentParam(
                        "handleID", ArgumentType.Long, true, false
                    ),
                    ArgmentParam(
                        "scale", ArgumentType.Float, true, false
                    )
                )
            // MoveShape
            // MoveShapeから呼び出されるデフォルトパラメータ
            paramMoveShape =
                listOf(
                    ArgmentParam(
                        "processId", ArgumentType.String, true, false
                    ),
                    ArgmentParam(
                        "targetPlayer", ArgumentType.String, true, false
                    ),
                    ArgmentParam(
                        "handleID", ArgumentType.Long, true, false
                    ),
                    ArgmentParam(
                        "to", ArgumentType.JSONObject, true, false, pointParam
                    )
                )
            // RotateShape
            // RotateShapeから呼び出されるデフォルトパラメータ
            paramRotateShape =
                listOf(
                    ArgmentParam(
                        "processId", ArgumentType.String, true, false
                    ),
                    ArgmentParam(
                        "targetPlayer", ArgumentType.String, true, false
                    ),
                    ArgmentParam(
                        "handleID", ArgumentType.Long, true, false
                    ),
                    ArgmentParam(
                        "rotationAngle", ArgumentType.Float, true, false
                    )
                )
            // SetZPosition
            // SetZPositionから呼び出されるデフォルトパラメータ
            paramSetZPosition =
                listOf(
                    ArgmentParam(
                        "processId", ArgumentType.String, true, false
                    ),
                    ArgmentParam(
                        "targetPlayer", ArgumentType.String, true, false
                    ),
                    ArgmentParam(
                        "handleID", ArgumentType.Long, true, false
                    ),
                    ArgmentParam(
                        "zPosition", ArgumentType.Int, true, false
                    )
                )
            // GetImageFromNativePlayer
            // GetImageFromNativePlayerから呼び出されるデフォルトパラメータ
            paramGetImageFromNativePlayer =
                listOf(
                    ArgmentParam(
                        "processId", ArgumentType.String, true, false
                    ),
                    ArgmentParam(
                        "targetPlayer", ArgumentType.String, true, false
                    ),
                    ArgmentParam(
                        "options", ArgumentType.JSONObject, false, false,
                        listOf(
                            ArgmentParam(
                                "size", ArgumentType.JSONObject, false, false,
                                listOf(
                                    ArgmentParam(
                                        "width", ArgumentType.Float, true, false
                                    ),
                                    ArgmentParam(
                                        "height", ArgumentType.Float, true, false
                                    )
                                )
                            ),
                            ArgmentParam(
                                "scale", ArgumentType.Float, false, false
                            ),
                            ArgmentParam(
                                "displayPosition", ArgumentType.JSONObject, false, false, pointParam
                            ),
                            ArgmentParam(
                                "outputLayer", ArgumentType.JSONArray, false, false,
                                listOf(
                                    ArgmentParam(
                                        "outputLayer", ArgumentType.String, true, false
                                    )
                                )
                            )
                        )
                    )
                )
            // ChangeNativePlayerSize
            // ChangeNativePlayerSizeから呼び出されるデフォルトパラメータ
            paramChangeNativePlayerSize =
                listOf(
                    ArgmentParam(
                        "processId", ArgumentType.String, true, false
                    ),
                    ArgmentParam(
                        "targetPlayer", ArgumentType.String, true, false
                    ),
                    ArgmentParam(
                        "size", ArgumentType.JSONObject, true, false, sizeDParam
                    ),
                    ArgmentParam(
                        "origin", ArgumentType.JSONObject, false, false, pointDParam
                    )
                )
            // ChangeNativePlayerDisplayPosition
            // ChangeNativePlayerDisplayPositionから呼び出されるデフォルトパラメータ
            paramChangeNativePlayerDisplayPosition =
                listOf(
                    ArgmentParam(
                        "processId", ArgumentType.String, true, false
                    ),
                    ArgmentParam(
                        "targetPlayer", ArgumentType.String, true, false
                    ),
                    ArgmentParam(
                        "to", ArgumentType.JSONObject, true, false, pointDParam
                    )
                )
            // ZoomNativePlayerDisplay
            // ZoomNativePlayerDisplayから呼び出されるデフォルトパラメータ
            paramZoomNativePlayerDisplay =
                listOf(
                    ArgmentParam(
                        "processId", ArgumentType.String, true, false
                    ),
                    ArgmentParam(
                        "targetPlayer", ArgumentType.String, true, false
                    ),
                    ArgmentParam(
                        "scale", ArgumentType.Double, true, false
                    ),
                    ArgmentParam(
                        "displayPosition", ArgumentType.JSONObject, true, false, pointDParam
                    )
                )
            // TargetOnly
            // TargetOnlyから呼び出されるデフォルトパラメータ
            paramTargetOnly =
                listOf(
                    ArgmentParam(
                        "processId", ArgumentType.String, true, false
                    ),
                    ArgmentParam(
                        "targetPlayer", ArgumentType.String, true, false
                    )
                )
            // ChangeRatePlayer
            // ChangeRatePlayerから呼び出されるデフォルトパラメータ
            paramChangeRatePlayer =
                listOf(
                    ArgmentParam(
                        "processId", ArgumentType.String, true, false
                    ),
                    ArgmentParam(
                        "targetPlayer", ArgumentType.String, true, false
                    ),
                    ArgmentParam(
                        "rate", ArgumentType.Double, true, false
                    ),
                    ArgmentParam(
                        "isBase", ArgumentType.Bool, false, false
                    ),
                    ArgmentParam(
                        "isPlay", ArgumentType.Bool, false, false
                    )
                )
            // EnableMoveNativePlayerDisplayWithDrag
            // EnableMoveNativePlayerDisplayWithDragから呼び出されるデフォルトパラメータ
            paramEnableAction =
                listOf(
                    ArgmentParam(
                        "processId", ArgumentType.String, true, false
                    ),
                    ArgmentParam(
                        "targetPlayer", ArgumentType.String, true, false
                    ),
                    ArgmentParam(
                        "enable", ArgumentType.Bool, true, false
                    )
                )
            // EnableZoomNativePlayerDisplayWithPinchGesture
            // EnableZoomNativePlayerDisplayWithPinchGestureから呼び出されるデフォルトパラメータ
            paramEnableZoomNativePlayerDisplayWithPinchGesture =
                listOf(
                    ArgmentParam(
                        "processId", ArgumentType.String, true, false
                    ),
                    ArgmentParam(
                        "targetPlayer", ArgumentType.String, true, false
                    ),
                    ArgmentParam(
                        "enable", ArgumentType.Bool, true, false
                    )
                )
            // EnableResetNativePlayerDisplayWithDoubleTap
            // EnableResetNativePlayerDisplayWithDoubleTapから呼び出されるデフォルトパラメータ
            paramEnableResetNativePlayerDisplayWithDoubleTap =
                listOf(
                    ArgmentParam(
                        "processId", ArgumentType.String, true, false
                    ),
                    ArgmentParam(
                        "targetPlayer", ArgumentType.String, true, false
                    ),
                    ArgmentParam(
                        "enable", ArgumentType.Bool, true, false
                    ),
                    ArgmentParam(
                        "options", ArgumentType.JSONObject, false, false,
                        listOf(
                            ArgmentParam(
                                "scale", ArgumentType.Double, false, false
                            ),
                            ArgmentParam(
                                "displayPosition", ArgumentType.JSONObject, false, false, pointDParam
                            )
                        )
                    )
                )
            // SetPlayerCurrentTime
            // SetPlayerCurrentTimeから呼び出されるデフォルトパラメータ
            paramSetPlayerCurrentTime =
                listOf(
                    ArgmentParam(
                        "processId", ArgumentType.String, true, false
                    ),
                    ArgmentParam(
                        "targetPlayer", ArgumentType.String, true, false
                    ),
                    ArgmentParam(
                        "seekTime", ArgumentType.Double, true, false
                    ),
                    ArgmentParam(
                        "isAbsolute", ArgumentType.Bool, false, false
                    )
                )
            // GetPlaybackTimeFromTimecode
            // GetPlaybackTimeFromTimecodeから呼び出されるデフォルトパラメータ
            paramGetPlaybackTimeFromTimecode =
                listOf(
                    ArgmentParam(
                        "processId", ArgumentType.String, true, false
                    ),
                    ArgmentParam(
                        "targetPlayer", ArgumentType.String, false, false
                    ),
                    ArgmentParam(
                        "movieInfo", ArgumentType.JSONObject, true, false,
                        listOf(
                            ArgmentParam(
                                "url", ArgumentType.String, true, false
                            ),
                            ArgmentParam(
                                "signature", ArgumentType.JSONArray, false, false,
                                listOf(
                                    ArgmentParam(
                                        "signature", ArgumentType.String, true, false
                                    )
                                )
                            )
                        )
                    ),
                    ArgmentParam(
                        "timecode", ArgumentType.Long, true, false
                    ),
                    ArgmentParam(
                        "options", ArgumentType.JSONObject, false, false,
                        listOf(
                            ArgmentParam(
                                "timeDeltaThreshold", ArgumentType.Long, false, false
                            ),
                            ArgmentParam(
                                "operateAndSeek", ArgumentType.Bool, false, false
                            )
                        )
                    )
                )
            // AddPlayerCurrentTimeListener
            // AddPlayerCurrentTimeListenerから呼び出されるデフォルトパラメータ
            paramAddPlayerCurrentTimeListener =
                listOf(
                    ArgmentParam(
                        "processId", ArgumentType.String, true, false
                    ),
                    ArgmentParam(
                        "targetPlayer", ArgumentType.String, true, false
                    ),
                    ArgmentParam(
                        "enable", ArgumentType.Bool, true, false
                    ),
                    ArgmentParam(
                        "frequency", ArgumentType.Double, false, false
                    )
                )
            // GetMovieDuration
            // GetMovieDurationから呼び出されるデフォルトパラメータ
            paramGetMovieDuration =
                listOf(
                    ArgmentParam(
                        "processId", ArgumentType.String, true, false
                    ),
                    ArgmentParam(
                        "targetPlayer", ArgumentType.String, false, false
                    ),
                    ArgmentParam(
                        "url", ArgumentType.String, false, false
                    ),
                    ArgmentParam(
                        "signature", ArgumentType.JSONArray, false, false
                    )
                )
            // RotateNativePlayer
            // RotateNativePlayerから呼び出されるデフォルトパラメータ
            paramRotateNativePlayer =
                listOf(
                    ArgmentParam(
                        "processId", ArgumentType.String, true, false
                    ),
                    ArgmentParam(
                        "targetPlayer", ArgumentType.String, true, false
                    ),
                    ArgmentParam(
                        "angle", ArgumentType.Double, true, false
                    )
                )
            // SetPlayerVolume
            // SetPlayerVolumeから呼び出されるデフォルトパラメータ
            paramSetPlayerVolume =
                listOf(
                    ArgmentParam(
                        "processId", ArgumentType.String, true, false
                    ),
                    ArgmentParam(
                        "targetPlayer", ArgumentType.String, true, false
                    ),
                    ArgmentParam(
                        "volume", ArgumentType.Double, true, false
                    )
                )
            // ChangeNativePlayerZPosition
            // ChangeNativePlayerZPositionから呼び出されるデフォルトパラメータ
            paramChangeNativePlayerZPosition =
                listOf(
                    ArgmentParam(
                        "processId", ArgumentType.String, true, false
                    ),
                    ArgmentParam(
                        "targetPlayer", ArgumentType.String, true, false
                    ),
                    ArgmentParam(
                        "zPosition", ArgumentType.Int, true, false
                    ),
                    ArgmentParam(
                        "options", ArgumentType.JSONObject, false, false,
                        listOf(
                            hitCheckAreaParam
                        )
                    )
                )
            // SetWebViewHitCheckArea
            // SetWebViewHitCheckAreaから呼び出されるデフォルトパラメータ
            paramSetWebViewHitCheckArea =
                listOf(
                    ArgmentParam(
                        "processId", ArgumentType.String, true, false
                    ),
                    hitCheckAreaParam.copy(required = true)
                )
            // ChangeDeepestLayerStyle
            // ChangeDeepestLayerStyleから呼び出されるデフォルトパラメータ
            paramChangeDeepestLayerStyle =
                listOf(
                    ArgmentParam(
                        "processId", ArgumentType.String, true, false
                    ),
                    ArgmentParam(
                        "targetPlayer", ArgumentType.String, true, false
                    ),
                    ArgmentParam(
                        "backgroundColor", ArgumentType.JSONObject, true, false, colorParam
                    )
                )
            // PreLoadStartWithPlayListInfoArray
            // PreLoadStartWithPlayListInfoArrayから呼び出されるデフォルトパラメータ
            paramPreLoadStartWithPlayListInfoArray =
                listOf(
                    ArgmentParam(
                        "processId", ArgumentType.String, true, false
                    ),
                    ArgmentParam(
                        "playListInfoArray", ArgumentType.JSONArray, true, false,
                        listOf(
                            ArgmentParam(
                                "video_m3u8", ArgumentType.String, true, false
                            ),
                            ArgmentParam(
                                "time_sec", ArgumentType.Double, true, false
                            ),
                            ArgmentParam(
                                "isLive", ArgumentType.Bool, false, false
                            ),
                            ArgmentParam(
                                "isCheckPlaylistType", ArgumentType.Bool, false, false
                            ),
                            externalStorageTokenDefault
                        )
                    ),
                    ArgmentParam(
                        "signature", ArgumentType.JSONArray, false, false
                    )
                )
            // RegOffline
            // RegOfflineから呼び出されるデフォルトパラメータ
            paramRegOffline =
                listOf(
                    ArgmentParam(
                        "processId", ArgumentType.String, true, false
                    ),
                    ArgmentParam(
                        "offlineID", ArgumentType.String, true, false
                    ),
                    ArgmentParam(
                        "signature", ArgumentType.JSONArray, false, false
                    ),
                    ArgmentParam(
                        "list", ArgumentType.JSONArray, true, false,
                        listOf(
                            ArgmentParam(
                                "play_list_id", ArgumentType.String, true, false
                            ),
                            ArgmentParam(
                                "play_list", ArgumentType.String, false, false
                            ),
                            ArgmentParam(
                                "play_listURL", ArgumentType.String, false, false
                            ),
                            ArgmentParam(
                                "segmentURL", ArgumentType.String, false, false
                            ),
                            ArgmentParam(
                                "timestamp", ArgumentType.Double, false, false
                            ),
                            ArgmentParam(
                                "end_timestamp", ArgumentType.Double, false, false
                            ),
                            externalStorageTokenDefault
                        )
                    )
                )
            // CancelDownloadIdOffline
            // CancelDownloadIdOfflineから呼び出されるデフォルトパラメータ
            paramCancelDownloadIdOffline =
                listOf(
                    ArgmentParam(
                        "processId", ArgumentType.String, true, false
                    ),
                    ArgmentParam(
                        "offlineID", ArgumentType.String, true, false
                    )
                )
            // RemoveOffline
            // RemoveOfflineから呼び出されるデフォルトパラメータ
            paramRemoveOffline =
                listOf(
                    ArgmentParam(
                        "processId", ArgumentType.String, true, false
                    ),
                    ArgmentParam(
                        "offlineID", ArgumentType.String, true, false
                    ),
                    ArgmentParam(
                        "list", ArgumentType.JSONArray, true, false,
                        listOf(
                            ArgmentParam(
                                "list", ArgumentType.String, true, false
                            )
                        )
                    )
                )
            // PlayPlayer
            // PlayPlayerから呼び出されるデフォルトパラメータ
            paramPlayPlayer =
                listOf(
                    ArgmentParam(
                        "processId", ArgumentType.String, true, false
                    ),
                    ArgmentParam(
                        "targetPlayer", ArgumentType.String, true, false
                    )
                )
            // InitCameraDevice
            // InitCameraDeviceから呼び出されるデフォルトパラメータ
            paramInitCameraDevice =
                listOf(
                    ArgmentParam(
                        "processId", ArgumentType.String, true, false
                    ),
                    ArgmentParam(
                        "targetPlayer", ArgumentType.String, true, false
                    ),
                    ArgmentParam(
                        "origin", ArgumentType.JSONObject, true, false, pointDParam
                    ),
                    ArgmentParam(
                        "size", ArgumentType.JSONObject, true, false, sizeDParam
                    ),
                    ArgmentParam(
                        "options", ArgumentType.JSONObject, false, false,
                        listOf(
                            ArgmentParam(
                                "zPosition", ArgumentType.Int, false, false
                            ),
                            ArgmentParam(
                                "captureImageWidth", ArgumentType.Double, false, false
                            ),
                            hitCheckAreaParam,
                            ArgmentParam(
                                "aspect", ArgumentType.String, false, false
                            ),
                            ArgmentParam(
                                "preset", ArgumentType.String, false, false
                            ),
                            ArgmentParam(
                                "orientation", ArgumentType.String, false, false
                            ),
                            ArgmentParam(
                                "position", ArgumentType.String, false, false
                            ),
                            ArgmentParam(
                                "useCamera", ArgumentType.Bool, false, false
                            ),
                            ArgmentParam(
                                "useMicrophone", ArgumentType.Bool, false, false
                            ),
                            ArgmentParam(
                                "isHide", ArgumentType.Bool, false, false
                            ),
                            ArgmentParam(
                                "zoom", ArgumentType.Float, false, false
                            )
                        )
                    )
                )
            // ChangeOptionCameraDevice
            // ChangeOptionCameraDeviceから呼び出されるデフォルトパラメータ
            paramChangeOptionCameraDevice =
                listOf(
                    ArgmentParam(
                        "processId", ArgumentType.String, true, false
                    ),
                    ArgmentParam(
                        "targetPlayer", ArgumentType.String, true, false
                    ),
                    ArgmentParam(
                        "options", ArgumentType.JSONObject, true, false,
                        listOf(
                            ArgmentParam(
                                "aspect", ArgumentType.String, false, false
                            ),
                            ArgmentParam(
                                "preset", ArgumentType.String, false, false
                            ),
                            ArgmentParam(
                                "orientation", ArgumentType.String, false, false
                            ),
                            ArgmentParam(
                                "position", ArgumentType.String, false, false
                            ),
                            ArgmentParam(
                                "useCamera", ArgumentType.Bool, false, false
                            ),
                            ArgmentParam(
                                "useMicrophone", ArgumentType.Bool, false, false
                            ),
                            ArgmentParam(
                                "isHide", ArgumentType.Bool, false, false
                            ),
                            ArgmentParam(
                                "zoom", ArgumentType.Float, false, false
                            )
                        )
                    )
                )
            // StartRecording
            // StartRecordingから呼び出されるデフォルトパラメータ
            paramStartRecording =
                listOf(
                    ArgmentParam(
                        "processId", ArgumentType.String, true, false
                    ),
                    ArgmentParam(
                        "targetPlayer", ArgumentType.String, true, false
                    ),
                    ArgmentParam(
                        "options", ArgumentType.JSONObject, true, false,
                        listOf(
                            ArgmentParam(
                                "endTime", ArgumentType.Double, false, false
                            ),
                            ArgmentParam(
                                "listenerFrameRate", ArgumentType.Double, false, false
                            ),
                            ArgmentParam(
                                "savePhoto", ArgumentType.Bool, false, false
                            ),
                            ArgmentParam(
                                "saveAppFolder", ArgumentType.Bool, false, false
                            ),
                            ArgmentParam(
                                "fileName", ArgumentType.String, false, false
                            )
                        )
                    )
                )
            // RemoveRecordingData
            // RemoveRecordingDataから呼び出されるデフォルトパラメータ
            paramRemoveRecordingData =
                listOf(
                    ArgmentParam(
                        "processId", ArgumentType.String, true, false
                    ),
                    ArgmentParam(
                        "filePath", ArgumentType.String, true, false
                    )
                )
            // StartRTMPStreaming
            // StartRTMPStreamingから呼び出されるデフォルトパラメータ
            paramStartRTMPStreaming =
                listOf(
                    ArgmentParam(
                        "processId", ArgumentType.String, true, false
                    ),
                    ArgmentParam(
                        "targetPlayer", ArgumentType.String, true, false
                    ),
                    ArgmentParam(
                        "url", ArgumentType.String, true, false
                    ),
                    ArgmentParam(
                        "key", ArgumentType.String, true, false
                    ),
                    ArgmentParam(
                        "options", ArgumentType.JSONObject, false, false,
                        listOf(
                            ArgmentParam(
                                "saveAppFolder", ArgumentType.Bool, false, false
                            ),
                            ArgmentParam(
                                "savePhoto", ArgumentType.Bool, false, false
                            ),
                            ArgmentParam(
                                "sendTimecode", ArgumentType.Bool, false, false
                            ),
                            ArgmentParam(
                                "showTimecode", ArgumentType.Bool, false, false
                            ),
                            ArgmentParam(
                                "width", ArgumentType.Int, false, false
                            ),
                            ArgmentParam(
                                "height", ArgumentType.Int, false, false
                            ),
                            ArgmentParam(
                                "bitrate", ArgumentType.Int, false, false
                            ),
                            ArgmentParam(
                                "endTime", ArgumentType.Double, false, false
                            ),
                            ArgmentParam(
                                "retryTime", ArgumentType.Double, false, false
                            ),
                            ArgmentParam(
                                "fileName", ArgumentType.String, false, false
                            )
                        )
                    )
                )
            // CreateDrawingLayer
            // CreateDrawingLayerから呼び出されるデフォルトパラメータ
            paramCreateDrawingLayer =
                listOf(
                    ArgmentParam(
                        "processId", ArgumentType.String, true, false
                    ),
                    ArgmentParam(
                        "targetPlayer", ArgumentType.String, true, false
                    ),
                    ArgmentParam(
                        "layerId", ArgumentType.String, true, false
                    ),
                    ArgmentParam(
                        "options", ArgumentType.JSONObject, false, false,
                        listOf(
                            ArgmentParam(
                                "zPosition", ArgumentType.Int, false, false
                            ),
                            ArgmentParam(
                                "isHidden", ArgumentType.Bool, false, false
                            ),
                            ArgmentParam(
                                "isFollowDisplay", ArgumentType.Bool, false, false
                            ),
                            ArgmentParam(
                                "isFadeout", ArgumentType.Bool, false, false
                            ),
                            ArgmentParam(
                                "fadeoutAtFirst", ArgumentType.Bool, false, false
                            ),
                            ArgmentParam(
                                "fadeoutTime", ArgumentType.Double, false, false
                            ),
                            ArgmentParam(
                                "fadeoutAnimationTime", ArgumentType.Double, false, false
                            ),
                            ArgmentParam(
                                "hiddenWhenFadeout", ArgumentType.Bool, false, false
                            ),
                            ArgmentParam(
                                "alpha", ArgumentType.Float, false, false
                            ),
                            ArgmentParam(
                                "isSeparation", ArgumentType.Bool, false, false
                            ),
                            ArgmentParam(
                                "separationOrigin", ArgumentType.JSONObject, false, false, pointDParam
                            ),
                            ArgmentParam(
                                "separationSize", ArgumentType.JSONObject, false, false, sizeDParam
                            ),
                            ArgmentParam(
                                "dock", ArgumentType.String, false, false
                            )
                        )
                    )
                )
            // ChangeOptionDrawingLayer
            // ChangeOptionDrawingLayerから呼び出されるデフォルトパラメータ
            paramChangeOptionDrawingLayer =
                listOf(
                    ArgmentParam(
                        "processId", ArgumentType.String, true, false
                    ),
                    ArgmentParam(
                        "targetPlayer", ArgumentType.String, true, false
                    ),
                    ArgmentParam(
                        "layerId", ArgumentType.String, true, false
                    ),
                    ArgmentParam(
                        "options", ArgumentType.JSONObject, true, false,
                        listOf(
                            ArgmentParam(
                                "zPosition", ArgumentType.Int, false, false
                            ),
                            ArgmentParam(
                                "isHidden", ArgumentType.Bool, false, false
                            ),
                            ArgmentParam(
                                "isFollowDisplay", ArgumentType.Bool, false, false
                            ),
                            ArgmentParam(
                                "isFadeout", ArgumentType.Bool, false, false
                            ),
                            ArgmentParam(
                                "fadeoutAtFirst", ArgumentType.Bool, false, false
                            ),
                            ArgmentParam(
                                "fadeoutTime", ArgumentType.Double, false, false
                            ),
                            ArgmentParam(
                                "fadeoutAnimationTime", ArgumentType.Double, false, false
                            ),
                            ArgmentParam(
                                "hiddenWhenFadeout", ArgumentType.Bool, false, false
                            ),
                            ArgmentParam(
                                "alpha", ArgumentType.Float, false, false
                            ),
                            ArgmentParam(
                                "isSeparation", ArgumentType.Bool, false, false
                            ),
                            ArgmentParam(
                                "separationOrigin", ArgumentType.JSONObject, false, false, pointDParam
                            ),
                            ArgmentParam(
                                "separationSize", ArgumentType.JSONObject, false, false, sizeDParam
                            ),
                            ArgmentParam(
                                "dock", ArgumentType.String, false, false
                            )
                        )
                    )
                )
        }

        /**
         * アクセッサ.
         */
        fun getParamStartTracking(): List<ArgmentParam> {
            // Picked for APIInfo.StartTracking: processId, progressId and a Double sensitivity,
            // all required. Like every accessor here, it returns the same List instance on each
            // call.
            return VideoPlayer_ArgumentCheck.paramStartTracking
        }

        /**
         * Picked for APIInfo.RemoveDrawingLayer: processId, progressId and layerId, all required
         * Strings, with no targetPlayer entry.
         */
        fun getParamRemoveDrawingLayer(): List<ArgmentParam> {
            return VideoPlayer_ArgumentCheck.paramRemoveDrawingLayer
        }

        /**
         * Has the same three required strings as RemoveDrawingLayer, plus optional
         * enableTouchTimeDiff, enableTouchDistanceDiff and enableFilterRequest flags.
         */
        fun getParamAddDrawingTouchEventListener(): List<ArgmentParam> {
            return VideoPlayer_ArgumentCheck.paramAddDrawingTouchEventListener
        }

        /**
         * Has no required entry at all. The single options object and its mediaType are optional,
         * so an empty argument set passes.
         */
        fun getParamRunImagePicker(): List<ArgmentParam> {
            return VideoPlayer_ArgumentCheck.paramRunImagePicker
        }

        /**
         * Requires processId and targetPlayer only; the same content as paramTargetOnly, held in a
         * separate list.
         */
        fun getParamGetPlayerCurrentProgramDateTime(): List<ArgmentParam> {
            return VideoPlayer_ArgumentCheck.paramGetPlayerCurrentProgramDateTime
        }

        /**
         * processId and targetPlayer, both required.
         */
        fun getParamExitFullscreen(): List<ArgmentParam> {
            return VideoPlayer_ArgumentCheck.paramExitFullscreen
        }

        /**
         * Has no processId. All six entries are required Strings, including currentNo and
         * maxCount, so a number such as 3 is accepted and returned as "3" by toString.
         */
        fun getParamMovieExport(): List<ArgmentParam> {
            return VideoPlayer_ArgumentCheck.paramMovieExport
        }

        /**
         * Requires processId, filePath and an s3Token object whose six string children are each
         * required. options.timeout is an optional Double.
         */
        fun getParamPostRecordingData(): List<ArgmentParam> {
            return VideoPlayer_ArgumentCheck.paramPostRecordingData
        }

        /**
         * Only s3Token is listed, and inside it only s3Region, s3Bucket and s3ObjectKey are
         * checked. Other keys in that object are kept unchanged by the JSONObject branch.
         */
        fun getParamCancelPostRecordingData(): List<ArgmentParam> {
            return VideoPlayer_ArgumentCheck.paramCancelPostRecordingData
        }

        fun getParamGetLog(): List<ArgmentParam> {
            return VideoPlayer_ArgumentCheck.paramGetLog
        }

        /**
         * Only processId is required.
         */
        fun getParamCreateCacheTrash(): List<ArgmentParam> {
            return VideoPlayer_ArgumentCheck.paramCreateCacheTrash
        }

        /**
         * Only processId is required.
         */
        fun getParamResetViewLayout(): List<ArgmentParam> {
            return VideoPlayer_ArgumentCheck.paramResetViewLayout
        }

        /**
         * Adds a required displayId String to processId and targetPlayer.
         */
        fun getParamResetNativePlayerView(): List<ArgmentParam> {
            return VideoPlayer_ArgumentCheck.paramResetNativePlayerView
        }

        /**
         * targetPlayer here is a JSONArray without child definitions, so the list is accepted and
         * its elements are not checked. value is a required Float.
         */
        fun getParamSetPlayerAlpha(): List<ArgmentParam> {
            return VideoPlayer_ArgumentCheck.paramSetPlayerAlpha
        }

        /**
         * processId and imgPath, both required.
         */
        fun getParamSaveImage(): List<ArgmentParam> {
            return VideoPlayer_ArgumentCheck.paramSaveImage
        }

        /**
         * Picked for APIInfo.Init: processId and viewName are required, and keepAspect is
         * optional.
         */
        fun getParamInit(): List<ArgmentParam> {
            return VideoPlayer_ArgumentCheck.paramInit
        }

        /**
         * Picked for APIInfo.StartPlayer.
         */
        fun getParamInitNativeViewOnCordova(): List<ArgmentParam> {
            return VideoPlayer_ArgumentCheck.paramInitNativeViewOnCordova
        }

        /**
         * Picked for APIInfo.OfflinePlayer.
         */
        fun getParamPlayOfflineNativeView(): List<ArgmentParam> {
            return VideoPlayer_ArgumentCheck.paramPlayOfflineNativeView
        }

        fun getParamPlayRecordingData(): List<ArgmentParam> {
            return VideoPlayer_ArgumentCheck.paramPlayRecordingData
        }

        fun getParamFullscreenNativePlayer(): List<ArgmentParam> {
            return VideoPlayer_ArgumentCheck.paramFullscreenNativePlayer
        }

        fun getParamPlayPlayer(): List<ArgmentParam> {
            return VideoPlayer_ArgumentCheck.paramPlayPlayer
        }

        fun getParamChangeRatePlayer(): List<ArgmentParam> {
            return VideoPlayer_ArgumentCheck.paramChangeRatePlayer
        }

        fun getParamDrawLine(): List<ArgmentParam> {
            return VideoPlayer_ArgumentCheck.paramDrawLine
        }

        fun getParamUpdateLine(): List<ArgmentParam> {
            return VideoPlayer_ArgumentCheck.paramUpdateLine
        }

        fun getParamDrawRect(): List<ArgmentParam> {
            return VideoPlayer_ArgumentCheck.paramDrawRect
        }

        fun getParamUpdateRect(): List<ArgmentParam> {
            return VideoPlayer_ArgumentCheck.paramUpdateRect
        }

        fun getParamDrawArc(): List<ArgmentParam> {
            return VideoPlayer_ArgumentCheck.paramDrawArc
        }

        fun getParamUpdateArc(): List<ArgmentParam> {
            return VideoPlayer_ArgumentCheck.paramUpdateArc
        }

        fun getParamDrawOval(): List<ArgmentParam> {
            return VideoPlayer_ArgumentCheck.paramDrawOval
        }

        fun getParamUpdateOval(): List<ArgmentParam> {
            return VideoPlayer_ArgumentCheck.paramUpdateOval
        }

        /**
         * Picked for APIInfo.DrawPolygon.
         */
        fun getParamDrawPolygone(): List<ArgmentParam> {
            return VideoPlayer_ArgumentCheck.paramDrawPolygone
        }

        /**
         * Picked for APIInfo.UpdatePolygon.
         */
        fun getParamUpdatePolygone(): List<ArgmentParam> {
            return VideoPlayer_ArgumentCheck.paramUpdatePolygone
        }

        fun getParamDrawPolygonalLine(): List<ArgmentParam> {
            return VideoPlayer_ArgumentCheck.paramDrawPolygonalLine
        }

        fun getParamUpdatePolygonalLine(): List<ArgmentParam> {
            return VideoPlayer_ArgumentCheck.paramUpdatePolygonalLine
        }

        fun getParamDrawImage(): List<ArgmentParam> {
            return VideoPlayer_ArgumentCheck.paramDrawImage
        }

        fun getParamUpdateImage(): List<ArgmentParam> {
            return VideoPlayer_ArgumentCheck.paramUpdateImage
        }

        fun getParamDrawBase64Image(): List<ArgmentParam> {
            return VideoPlayer_ArgumentCheck.paramDrawBase64Image
        }

        fun getParamUpdateBase64Image(): List<ArgmentParam> {
            return VideoPlayer_ArgumentCheck.paramUpdateBase64Image
        }

        fun getParamDrawText(): List<ArgmentParam> {
            return VideoPlayer_ArgumentCheck.paramDrawText
        }

        fun getParamUpdateText(): List<ArgmentParam> {
            return VideoPlayer_ArgumentCheck.paramUpdateText
        }

        fun getParamDrawTextBox(): List<ArgmentParam> {
            return VideoPlayer_ArgumentCheck.paramDrawTextBox
        }

        fun getParamUpdateTextBox(): List<ArgmentParam> {
            return VideoPlayer_ArgumentCheck.paramUpdateTextBox
        }

        fun getParamDrawSeekbar(): List<ArgmentParam> {
            return VideoPlayer_ArgumentCheck.paramDrawSeekbar
        }

        fun getParamUpdateSeekbar(): List<ArgmentParam> {
            return VideoPlayer_ArgumentCheck.paramUpdateSeekbar
        }

        fun getParamSetPlayTimeRange(): List<ArgmentParam> {
            return VideoPlayer_ArgumentCheck.paramSetPlayTimeRange
        }

        fun getParamAddPlayerEvent(): List<ArgmentParam> {
            return VideoPlayer_ArgumentCheck.paramAddPlayerEvent
        }

        fun getParamRemovePlayerEvent(): List<ArgmentParam> {
            return VideoPlayer_ArgumentCheck.paramRemovePlayerEvent
        }

        fun getParamClearShape(): List<ArgmentParam> {
            return VideoPlayer_ArgumentCheck.paramClearShape
        }

        fun getParamClearAllShape(): List<ArgmentParam> {
            return VideoPlayer_ArgumentCheck.paramClearAllShape
        }

        fun getParamScaleShape(): List<ArgmentParam> {
            return VideoPlayer_ArgumentCheck.paramScaleShape
        }

        fun getParamMoveShape(): List<ArgmentParam> {
            return VideoPlayer_ArgumentCheck.paramMoveShape
        }

        fun getParamRotateShape(): List<ArgmentParam> {
            return VideoPlayer_ArgumentCheck.paramRotateShape
        }

        fun getParamSetZPosition(): List<ArgmentParam> {
            return VideoPlayer_ArgumentCheck.paramSetZPosition
        }

        fun getParamGetImageFromNativePlayer(): List<ArgmentParam> {
            return VideoPlayer_ArgumentCheck.paramGetImageFromNativePlayer
        }

        fun getParamChangeNativePlayerSize(): List<ArgmentParam> {
            return VideoPlayer_ArgumentCheck.paramChangeNativePlayerSize
        }

        /**
         * Picked for both ChangeNativePlayerDisplayPosition and ChangeNativePlayerPosition.
         */
        fun getParamChangeNativePlayerDisplayPosition(): List<ArgmentParam> {
            return VideoPlayer_ArgumentCheck.paramChangeNativePlayerDisplayPosition
        }

        fun getParamZoomNativePlayerDisplay(): List<ArgmentParam> {
            return VideoPlayer_ArgumentCheck.paramZoomNativePlayerDisplay
        }

        /**
         * Picked for sixteen APIInfo values in getArgmentParam.
         */
        fun getParamTargetOnly(): List<ArgmentParam> {
            return VideoPlayer_ArgumentCheck.paramTargetOnly
        }

        /**
         * Picked for APIInfo.EnableMoveNativePlayerDisplayWithDrag.
         */
        fun getParamEnableAction(): List<ArgmentParam> {
            return VideoPlayer_ArgumentCheck.paramEnableAction
        }

        fun getParamEnableZoomNativePlayerDisplayWithPinchGesture(): List<ArgmentParam> {
            return VideoPlayer_ArgumentCheck.paramEnableZoomNativePlayerDisplayWithPinchGesture
        }

        fun getParamEnableResetNativePlayerDisplayWithDoubleTap(): List<ArgmentParam> {
            return VideoPlayer_ArgumentCheck.paramEnableResetNativePlayerDisplayWithDoubleTap
        }

        fun getParamSetPlayerCurrentTime(): List<ArgmentParam> {
            return VideoPlayer_ArgumentCheck.paramSetPlayerCurrentTime
        }

        fun getParamGetPlaybackTimeFromTimecode(): List<ArgmentParam> {
            return VideoPlayer_ArgumentCheck.paramGetPlaybackTimeFromTimecode
        }

        fun getParamAddPlayerCurrentTimeListener(): List<ArgmentParam> {
            return VideoPlayer_ArgumentCheck.paramAddPlayerCurrentTimeListener
        }

        fun getParamGetMovieDuration(): List<ArgmentParam> {
            return VideoPlayer_ArgumentCheck.paramGetMovieDuration
        }

        fun getParamRotateNativePlayer(): List<ArgmentParam> {
            return VideoPlayer_ArgumentCheck.paramRotateNativePlayer
        }

        fun getParamSetPlayerVolume(): List<ArgmentParam> {
            return VideoPlayer_ArgumentCheck.paramSetPlayerVolume
        }

        /**
         * Picked for APIInfo.Preload.
         */
        fun getParamPreLoadStartWithPlayListInfoArray(): List<ArgmentParam> {
            return VideoPlayer_ArgumentCheck.paramPreLoadStartWithPlayListInfoArray
        }

        /**
         * Picked for APIInfo.SaveStorage.
         */
        fun getParamRegOffline(): List<ArgmentParam> {
            return VideoPlayer_ArgumentCheck.paramRegOffline
        }

        /**
         * Picked for APIInfo.RemoveStorage.
         */
        fun getParamRemoveOffline(): List<ArgmentParam> {
            return VideoPlayer_ArgumentCheck.paramRemoveOffline
        }

        fun getParamCancelDownloadIdOffline(): List<ArgmentParam> {
            return VideoPlayer_ArgumentCheck.paramCancelDownloadIdOffline
        }

        fun getParamInitCameraDevice(): List<ArgmentParam> {
            return VideoPlayer_ArgumentCheck.paramInitCameraDevice
        }

        fun getParamChangeOptionCameraDevice(): List<ArgmentParam> {
            return VideoPlayer_ArgumentCheck.paramChangeOptionCameraDevice
        }

        fun getParamStartRecording(): List<ArgmentParam> {
            return VideoPlayer_ArgumentCheck.paramStartRecording
        }

        fun getParamRemoveRecordingData(): List<ArgmentParam> {
            return VideoPlayer_ArgumentCheck.paramRemoveRecordingData
        }

        fun getParamStartRTMPStreaming(): List<ArgmentParam> {
            return VideoPlayer_ArgumentCheck.paramStartRTMPStreaming
        }

        fun getParamCreateDrawingLayer(): List<ArgmentParam> {
            return VideoPlayer_ArgumentCheck.paramCreateDrawingLayer
        }

        fun getParamChangeOptionDrawingLayer(): List<ArgmentParam> {
            return VideoPlayer_ArgumentCheck.paramChangeOptionDrawingLayer
        }

        fun getParamChangeNativePlayerZPosition(): List<ArgmentParam> {
            return VideoPlayer_ArgumentCheck.paramChangeNativePlayerZPosition
        }

        fun getParamChangeDeepestLayerStyle(): List<ArgmentParam> {
            return VideoPlayer_ArgumentCheck.paramChangeDeepestLayerStyle
        }

        fun getParamSetWebViewHitCheckArea(): List<ArgmentParam> {
            return VideoPlayer_ArgumentCheck.paramSetWebViewHitCheckArea
        }

        fun getParamChangeMovie(): List<ArgmentParam> {
            return VideoPlayer_ArgumentCheck.paramChangeMovie
        }

        /**
         * パラメータチェック1つ分
         * この関数内でconvertToPixel等のパラメータ変換も対応する
         * @param param
         * @param paramInfo
         * @param parentName
         * @param o_batParams
         */
        fun argumentCheckOne(
            param: Any?,
            paramInfo: ArgmentParam,
            parentName: String,
            o_batParams: MutableList<String>
        ): Pair<Boolean, Any?> {
            // Checks one value against one definition and returns Pair(passed, value). On success
            // the value is the parsed or converted one, on a missing required value it is null,
            // and on a type mismatch it is the original input unchanged. isNull and isBatType only
            // record the outcome; the message is written at the end, after the whole subtree has
            // been walked, so nested failures appear in o_batParams before their parent's message.
            var isNull = false
            // Set by a parse failure here or by any failed child, and never cleared once set. One
            // bad field therefore marks the enclosing object or array as failed, even when every
            // other field passed.
            var isBatType = false
            // Stays null unless a type branch assigns it; this null is also what comes back for an
            // absent optional argument.
            var o_param: Any? = null

            // The null check comes first, so an absent value never reaches the type parsing and
            // its children are not visited. Required children inside an absent optional object are
            // therefore not enforced.
            when (param) {
                // Absent and required is the only case that sets isNull here. An empty required
                // String is caught later, in its own branch.
                null -> {
                    // パラメータが存在しないが、必須ではないので問題なし
                    if (paramInfo.required) {
                        isNull = true
                    }
                }
                else -> {
                    // Dispatches on the declared type, not on the runtime type of param. The
                    // numeric and String branches work on param.toString(), so a number sent for a
                    // String field, or a numeric string sent for a number field, is accepted.
                    when (paramInfo.type) {
                        // Object branch: declared children are checked and replaced in a mutable
                        // copy, while keys without a definition are carried over as they are.
                        VideoPlayer_ArgumentCheck.ArgumentType.JSONObject -> {
                            if (param is Map<*,*>) {
                                // toMutableMap copies the entries, so storing converted children
                                // never writes into the caller's map.
                                val paramList = param.toMutableMap()
                                // ハッシュ内の要素も実施する
                                val paramInfoList = paramInfo.child
                                if (paramInfoList != null) {
                                    // Children are visited in definition order, which is also the
                                    // order in which their messages land in o_batParams.
                                    for (aParamInfo in paramInfoList) {
                                        // The lookup uses the incoming map. A key that is absent
                                        // yields null and goes through the child's required check.
                                        val p = param[aParamInfo.key]
                                        // convertToPixel対応のために置き換え
                                        val (targetCheckError, targetParam) = VideoPlayer_ArgumentCheck.argumentCheckOne(
                                            p, aParamInfo, parentName + "/" + aParamInfo.key, o_batParams
                                        )
                                        // On success the child's result is stored, including null
                                        // for an absent optional child. So options {} checked
                                        // against paramDrawingOption comes back with layerName,
                                        // zPosition, touchMargin and gestureEventPropagation all
                                        // present as null.
                                        if (targetCheckError) {
                                            paramList[aParamInfo.key] = targetParam
                                        } else {
                                            // On failure the child's original value stays in the
                                            // copy and the whole object is marked failed. A bad
                                            // style/lineColor/red therefore also yields messages
                                            // for lineColor and then style, innermost first.
                                            isBatType = true
                                        }
                                    }
                                }
                                // Assigned even when a child failed; in that case the check at the
                                // end returns Pair(false, param), so this copy is only handed back
                                // on success.
                                o_param = paramList
                            }
                        }
                        // Array branch: with a single child definition, every element is checked
                        // against it directly; with several, every element is treated as an object
                        // and rebuilt from the declared keys.
                        VideoPlayer_ArgumentCheck.ArgumentType.JSONArray -> {
                            if (param is List<*>) {
                                // Working copy of the elements, so replacing converted elements
                                // leaves the caller's list as it was.
                                val paramList = param.toMutableList()
                                val paramInfos = paramInfo.child
                                // Without a child definition (signature, anglePreset, params and
                                // similar), the list is returned as a copy with no element checks.
                                if (paramInfos != null) {
                                    // 0..(size - 1) is empty for an empty list, so [] passes even
                                    // for a required array; the required check only rejects a
                                    // missing value.
                                    for (i in 0..(paramList.size - 1)) {
                                        // The choice depends on the definition, not on each
                                        // element. A one-entry child list means a list of scalars
                                        // such as lineDash.pattern or eventNames, where the
                                        // child's key is reused only in the message path.
                                        if (paramInfos.size == 1) {
                                            val p = paramList[i]
                                            // For element 2 of eventNames the path ends in
                                            // eventNames[2]/eventNames, because the single child
                                            // repeats the array's key.
                                            val (targetCheckError, targetParam) = VideoPlayer_ArgumentCheck.argumentCheckOne(
                                                p, paramInfos[0], parentName + "[" + i + "]/" + paramInfos[0].key, o_batParams
                                            )
                                            // A passing element is replaced by its converted
                                            // value; for example, a lineDash.pattern element 4
                                            // becomes the convertToPixel result as a Float. A
                                            // failing element keeps its original value.
                                            if (targetCheckError) {
                                                paramList[i] = targetParam
                                            } else {
                                                isBatType = true
                                            }
                                        } else {
                                            // With several child definitions, each element must be
                                            // a Map. Any other element is reported as a type error.
                                            val element = paramList[i]
                                            // The non-Map element stays unchanged in the list and
                                            // gets no message of its own. Only the array's type
                                            // message shows it, through param.
                                            if (element !is Map<*, *>) {
                                                isBatType = true
                                                continue
                                            }
                                            // Unchecked cast. Keys are only used for lookups by
                                            // String key, so a map whose keys are not Strings
                                            // yields null for every definition.
                                            val hash: Map<String, Any?> = element as Map<String, Any?>
                                            // Fresh map, so only defined keys survive. An element
                                            // {"type":"rect","origin":{...},"size":{...},"extra":1}
                                            // in webView_hitCheckArea comes back without extra.
                                            val hash1: MutableMap<String, Any?> = mutableMapOf()
                                            for (aParamInfo in paramInfos) {
                                                val p = hash[aParamInfo.key]
                                                // The path includes the index, e.g. points[1]/x for
                                                // the second point's x.
                                                val (targetCheckError, targetParam) = VideoPlayer_ArgumentCheck.argumentCheckOne(
                                                    p, aParamInfo,
                                                    parentName + "[" + i + "]/" + aParamInfo.key, o_batParams
                                                )
                                                // Failing keys are left out of hash1 entirely, while
                                                // absent optional keys are stored as null.
                                                if (targetCheckError) {
                                                    hash1[aParamInfo.key] = targetParam
                                                } else {
                                                    isBatType = true
                                                }
                                            }
                                            // The rebuilt map replaces the element even when some
                                            // of its keys failed.
                                            paramList[i] = hash1
                                        }
                                    }
                                }
                                o_param = paramList
                            }
                        }
                        // Any non-null value is accepted as a string through toString, so 12
                        // becomes "12" and a map becomes its toString text.
                        VideoPlayer_ArgumentCheck.ArgumentType.String -> {
                            o_param = param.toString()
                            // 文字数確認
                            if (o_param.isEmpty()) {
                                // Only a zero-length string counts as missing; " " has length one
                                // and passes.
                                if (!paramInfo.required) {
                                    o_param = null // パラメータが存在しないが、必須ではないので問題なし
                                } else {
                                    // A required field sent as "" is reported with the is null
                                    // message, not as a type error.
                                    isNull = true
                                }
                            }
                        }
                        // Int branch: toIntOrNull on the string form rejects decimals and values
                        // outside the Int range, so "2147483648" or "1.0" sets isBatType.
                        VideoPlayer_ArgumentCheck.ArgumentType.Int -> {
                            val buf = param.toString().toIntOrNull()
                            // When pixelConvert is set, the parsed Int goes through
                            // Common_Utils.convertToPixel and is narrowed back with toInt(). No
                            // Int entry defined above sets pixelConvert.
                            if (buf == null) {
                                isBatType = true
                            } else {
                                // 正しく取得できたので返す
                                o_param = if (paramInfo.pixelConvert) Common_Utils.convertToPixel(
                                    buf
                                ).toInt() else buf
                            }
                        }
                        // Long branch, reached by handleID, timecode, expiration_date and
                        // timeDeltaThreshold. toLongOrNull accepts "12345678901" but rejects
                        // "1.2345678901E10", which is how that number prints as a Double.
                        VideoPlayer_ArgumentCheck.ArgumentType.Long -> {
                            val buf = param.toString().toLongOrNull()
                            if (buf == null) {
                                isBatType = true
                            } else {
                                // 正しく取得できたので返す
                                o_param = if (paramInfo.pixelConvert) Common_Utils.convertToPixel(
                                    buf
                                ).toLong() else buf
                            }
                        }
                        // Float branch. "10" parses to 10.0f, which then becomes
                        // convertToPixel(10.0f).toFloat() when pixelConvert is true; text such as
                        // "10px" sets isBatType.
                        VideoPlayer_ArgumentCheck.ArgumentType.Float -> {
                            val buf = param.toString().toFloatOrNull()
                            if (buf == null) {
                                isBatType = true
                            } else {
                                // 正しく取得できたので返す
                                o_param = if (paramInfo.pixelConvert) Common_Utils.convertToPixel(
                                    buf
                                ).toFloat() else buf
                            }
                        }
                        // Double branch. The convertToPixel result is used as returned, with no
                        // narrowing call as in the other numeric branches. pointDParam and
                        // sizeDParam coordinates and touchMargin reach here with pixelConvert set.
                        VideoPlayer_ArgumentCheck.ArgumentType.Double -> {
                            val buf = param.toString().toDoubleOrNull()
                            if (buf == null) {
                                isBatType = true
                            } else {
                                // 正しく取得できたので返す
                                o_param = if (paramInfo.pixelConvert) Common_Utils.convertToPixel(
                                    buf
                                ) else buf
                            }
                        }
                        // Bool branch: delegates to Common_Utils.toBoolean on the string form and
                        // never sets isBatType, so a present Bool value never produces a message
                        // from this function.
                        VideoPlayer_ArgumentCheck.ArgumentType.Bool -> {
                            o_param = Common_Utils.toBoolean(param.toString())
                        }
                    }
                }
            }

            // A missing required value takes priority. The result carries null, and the message is
            // the path followed by is null.
            if (isNull) {
                // 純粋なエラー
                o_batParams.add(parentName + " is null")
                return Pair(false, null)

            }
            // A type error returns the untouched input, so the caller still sees what was sent.
            // The message holds the path, the enum name of the expected type and the value, e.g. a
            // path ending in scale followed by is change error type[Float] param[abc].
            if (isBatType) {
                // パラメータが異なるタイプであたっためのエラー
                o_batParams.add(parentName + " is change error type" + "[" + paramInfo.type + "]" + " param[" + param + "]")
                return Pair(false, param)
            } else {
                // 正常
                return Pair(true, o_param)
            }
        }

        /**
         * フレームワークのコマンド名からパラメータ定義を呼び出す
         * @param info
         */
        fun getArgmentParam(info: VideoPlayer_Content.APIInfo): List<ArgmentParam>? {
            // Maps an API identifier to its schema. Several identifiers share one list, such as
            // PausePlayer with PlayPlayer, and ChangeNativePlayerPosition with
            // ChangeNativePlayerDisplayPosition. Any APIInfo value not listed falls to else and
            // returns null, which the caller has to treat as having no definition.
            return when (info) {
                VideoPlayer_Content.APIInfo.Init -> VideoPlayer_ArgumentCheck.getParamInit()
                // StartPlayer is checked with the InitNativeViewOnCordova schema.
                VideoPlayer_Content.APIInfo.StartPlayer -> VideoPlayer_ArgumentCheck.getParamInitNativeViewOnCordova()
                VideoPlayer_Content.APIInfo.OfflinePlayer -> VideoPlayer_ArgumentCheck.getParamPlayOfflineNativeView()
                VideoPlayer_Content.APIInfo.PlayRecordingData -> VideoPlayer_ArgumentCheck.getParamPlayRecordingData()
                VideoPlayer_Content.APIInfo.FullscreenPlayer -> VideoPlayer_ArgumentCheck.getParamFullscreenNativePlayer()
                VideoPlayer_Content.APIInfo.PausePlayer,
                VideoPlayer_Content.APIInfo.PlayPlayer -> VideoPlayer_ArgumentCheck.getParamPlayPlayer()
                VideoPlayer_Content.APIInfo.ChangeRatePlayer -> VideoPlayer_ArgumentCheck.getParamChangeRatePlayer()
                VideoPlayer_Content.APIInfo.DrawLine -> VideoPlayer_ArgumentCheck.getParamDrawLine()
                VideoPlayer_Content.APIInfo.UpdateLine -> VideoPlayer_ArgumentCheck.getParamUpdateLine()
                VideoPlayer_Content.APIInfo.DrawRect -> VideoPlayer_ArgumentCheck.getParamDrawRect()
                VideoPlayer_Content.APIInfo.UpdateRect -> VideoPlayer_ArgumentCheck.getParamUpdateRect()
                VideoPlayer_Content.APIInfo.DrawArc -> VideoPlayer_ArgumentCheck.getParamDrawArc()
                VideoPlayer_Content.APIInfo.UpdateArc -> VideoPlayer_ArgumentCheck.getParamUpdateArc()
                VideoPlayer_Content.APIInfo.DrawOval -> VideoPlayer_ArgumentCheck.getParamDrawOval()
                VideoPlayer_Content.APIInfo.UpdateOval -> VideoPlayer_ArgumentCheck.getParamUpdateOval()
                // DrawPolygon and UpdatePolygon map to the lists spelled Polygone.
                VideoPlayer_Content.APIInfo.DrawPolygon -> VideoPlayer_ArgumentCheck.getParamDrawPolygone()
                VideoPlayer_Content.APIInfo.UpdatePolygon -> VideoPlayer_ArgumentCheck.getParamUpdatePolygone()
                VideoPlayer_Content.APIInfo.DrawPolygonalLine -> VideoPlayer_ArgumentCheck.getParamDrawPolygonalLine()
                VideoPlayer_Content.APIInfo.UpdatePolygonalLine -> VideoPlayer_ArgumentCheck.getParamUpdatePolygonalLine()
                VideoPlayer_Content.APIInfo.DrawImage -> VideoPlayer_ArgumentCheck.getParamDrawImage()
                VideoPlayer_Content.APIInfo.UpdateImage -> VideoPlayer_ArgumentCheck.getParamUpdateImage()
                VideoPlayer_Content.APIInfo.DrawBase64Image -> VideoPlayer_ArgumentCheck.getParamDrawBase64Image()
                VideoPlayer_Content.APIInfo.UpdateBase64Image -> VideoPlayer_ArgumentCheck.getParamUpdateBase64Image()
                VideoPlayer_Content.APIInfo.DrawText -> VideoPlayer_ArgumentCheck.getParamDrawText()
                VideoPlayer_Content.APIInfo.UpdateText -> VideoPlayer_ArgumentCheck.getParamUpdateText()
                VideoPlayer_Content.APIInfo.DrawTextBox -> VideoPlayer_ArgumentCheck.getParamDrawTextBox()
                VideoPlayer_Content.APIInfo.UpdateTextBox -> VideoPlayer_ArgumentCheck.getParamUpdateTextBox()
                VideoPlayer_Content.APIInfo.DrawSeekbar -> VideoPlayer_ArgumentCheck.getParamDrawSeekbar()
                VideoPlayer_Content.APIInfo.UpdateSeekbar -> VideoPlayer_ArgumentCheck.getParamUpdateSeekbar()
                VideoPlayer_Content.APIInfo.SetPlayTimeRange -> VideoPlayer_ArgumentCheck.getParamSetPlayTimeRange()
                VideoPlayer_Content.APIInfo.AddPlayerEvent -> VideoPlayer_ArgumentCheck.getParamAddPlayerEvent()
                VideoPlayer_Content.APIInfo.RemovePlayerEvent -> VideoPlayer_ArgumentCheck.getParamRemovePlayerEvent()
                VideoPlayer_Content.APIInfo.ClearShape -> VideoPlayer_ArgumentCheck.getParamClearShape()
                VideoPlayer_Content.APIInfo.ClearAllShape -> VideoPlayer_ArgumentCheck.getParamClearAllShape()
                VideoPlayer_Content.APIInfo.ScaleShape -> VideoPlayer_ArgumentCheck.getParamScaleShape()
                VideoPlayer_Content.APIInfo.MoveShape -> VideoPlayer_ArgumentCheck.getParamMoveShape()
                VideoPlayer_Content.APIInfo.RotateShape -> VideoPlayer_ArgumentCheck.getParamRotateShape()
                VideoPlayer_Content.APIInfo.SetZPosition -> VideoPlayer_ArgumentCheck.getParamSetZPosition()
                VideoPlayer_Content.APIInfo.GetImageFromNativePlayer -> VideoPlayer_ArgumentCheck.getParamGetImageFromNativePlayer()
                VideoPlayer_Content.APIInfo.ChangeNativePlayerSize -> VideoPlayer_ArgumentCheck.getParamChangeNativePlayerSize()
                VideoPlayer_Content.APIInfo.ChangeNativePlayerDisplayPosition,
                VideoPlayer_Content.APIInfo.ChangeNativePlayerPosition -> VideoPlayer_ArgumentCheck.getParamChangeNativePlayerDisplayPosition()
                VideoPlayer_Content.APIInfo.ZoomNativePlayerDisplay -> VideoPlayer_ArgumentCheck.getParamZoomNativePlayerDisplay()
                // Sixteen APIs that need only processId and targetPlayer share paramTargetOnly.
                // Adding a required argument to one of them needs its own list, because changing
                // paramTargetOnly affects all sixteen.
                VideoPlayer_Content.APIInfo.HidePlayer,
                VideoPlayer_Content.APIInfo.ShowPlayer,
                VideoPlayer_Content.APIInfo.ExitPlayer,
                VideoPlayer_Content.APIInfo.HeadSeekPlayer,
                VideoPlayer_Content.APIInfo.BackwardPlayer,
                VideoPlayer_Content.APIInfo.ForwardPlayer,
                VideoPlayer_Content.APIInfo.AddTouchBeganEventListener,
                VideoPlayer_Content.APIInfo.AddTouchMoveEventListener,
                VideoPlayer_Content.APIInfo.AddTouchEndEventListener,
                VideoPlayer_Content.APIInfo.GetPlayerCurrentTime,
                VideoPlayer_Content.APIInfo.StopRecording,
                VideoPlayer_Content.APIInfo.StopRTMPStreaming,
                VideoPlayer_Content.APIInfo.AddPlayerEventListener,
                VideoPlayer_Content.APIInfo.StopTracking,
                VideoPlayer_Content.APIInfo.GetNativePlayerStatus,
                VideoPlayer_Content.APIInfo.CheckViewSetUp,
                -> VideoPlayer_ArgumentCheck.getParamTargetOnly()
                // Drag enabling reuses the generic paramEnableAction list.
                VideoPlayer_Content.APIInfo.EnableMoveNativePlayerDisplayWithDrag -> VideoPlayer_ArgumentCheck.getParamEnableAction()
                VideoPlayer_Content.APIInfo.EnableZoomNativePlayerDisplayWithPinchGesture -> VideoPlayer_ArgumentCheck.getParamEnableZoomNativePlayerDisplayWithPinchGesture()
                VideoPlayer_Content.APIInfo.EnableResetNativePlayerDisplayWithDoubleTap -> VideoPlayer_ArgumentCheck.getParamEnableResetNativePlayerDisplayWithDoubleTap()
                VideoPlayer_Content.APIInfo.SetPlayerCurrentTime -> VideoPlayer_ArgumentCheck.getParamSetPlayerCurrentTime()
                VideoPlayer_Content.APIInfo.GetPlaybackTimeFromTimecode -> VideoPlayer_ArgumentCheck.getParamGetPlaybackTimeFromTimecode()
                VideoPlayer_Content.APIInfo.AddPlayerCurrentTimeListener -> VideoPlayer_ArgumentCheck.getParamAddPlayerCurrentTimeListener()
                VideoPlayer_Content.APIInfo.GetMovieDuration -> VideoPlayer_ArgumentCheck.getParamGetMovieDuration()
                VideoPlayer_Content.APIInfo.RotateNativePlayer -> VideoPlayer_ArgumentCheck.getParamRotateNativePlayer()
                VideoPlayer_Content.APIInfo.SetPlayerVolume -> VideoPlayer_ArgumentCheck.getParamSetPlayerVolume()
                // Preload is checked with the PreLoadStartWithPlayListInfoArray schema.
                VideoPlayer_Content.APIInfo.Preload -> VideoPlayer_ArgumentCheck.getParamPreLoadStartWithPlayListInfoArray()
                // SaveStorage is checked with the RegOffline schema.
                VideoPlayer_Content.APIInfo.SaveStorage -> VideoPlayer_ArgumentCheck.getParamRegOffline()
                // RemoveStorage is checked with the RemoveOffline schema.
                VideoPlayer_Content.APIInfo.RemoveStorage -> VideoPlayer_ArgumentCheck.getParamRemoveOffline()
                VideoPlayer_Content.APIInfo.CancelDownloadIdOffline -> VideoPlayer_ArgumentCheck.getParamCancelDownloadIdOffline()
                VideoPlayer_Content.APIInfo.InitCameraDevice -> VideoPlayer_ArgumentCheck.getParamInitCameraDevice()
                VideoPlayer_Content.APIInfo.ChangeOptionCameraDevice -> VideoPlayer_ArgumentCheck.getParamChangeOptionCameraDevice()
                VideoPlayer_Content.APIInfo.StartRecording -> VideoPlayer_ArgumentCheck.getParamStartRecording()
                VideoPlayer_Content.APIInfo.RemoveRecordingData -> VideoPlayer_ArgumentCheck.getParamRemoveRecordingData()
                VideoPlayer_Content.APIInfo.StartRTMPStreaming -> VideoPlayer_ArgumentCheck.getParamStartRTMPStreaming()
                VideoPlayer_Content.APIInfo.CreateDrawingLayer -> VideoPlayer_ArgumentCheck.getParamCreateDrawingLayer()
                VideoPlayer_Content.APIInfo.ChangeOptionDrawingLayer -> VideoPlayer_ArgumentCheck.getParamChangeOptionDrawingLayer()
                VideoPlayer_Content.APIInfo.RemoveDrawingLayer -> VideoPlayer_ArgumentCheck.getParamRemoveDrawingLayer()
                VideoPlayer_Content.APIInfo.AddDrawingTouchEventListener -> VideoPlayer_ArgumentCheck.getParamAddDrawingTouchEventListener()
                VideoPlayer_Content.APIInfo.ChangeNativePlayerZPosition -> VideoPlayer_ArgumentCheck.getParamChangeNativePlayerZPosition()
                VideoPlayer_Content.APIInfo.ChangeDeepestLayerStyle -> VideoPlayer_ArgumentCheck.getParamChangeDeepestLayerStyle()
                VideoPlayer_Content.APIInfo.SetWebViewHitCheckArea -> VideoPlayer_ArgumentCheck.getParamSetWebViewHitCheckArea()
                VideoPlayer_Content.APIInfo.ChangeMovie -> VideoPlayer_ArgumentCheck.getParamChangeMovie()
                VideoPlayer_Content.APIInfo.StartTracking -> VideoPlayer_ArgumentCheck.getParamStartTracking()
                VideoPlayer_Content.APIInfo.RunImagePicker -> VideoPlayer_ArgumentCheck.getParamRunImagePicker()
                VideoPlayer_Content.APIInfo.GetPlayerCurrentProgramDateTime -> VideoPlayer_ArgumentCheck.getParamGetPlayerCurrentProgramDateTime()
                VideoPlayer_Content.APIInfo.ExitFullscreen -> VideoPlayer_ArgumentCheck.getParamExitFullscreen()
                VideoPlayer_Content.APIInfo.PostRecordingData -> VideoPlayer_ArgumentCheck.getParamPostRecordingData()
                VideoPlayer_Content.APIInfo.CancelPostRecordingData -> VideoPlayer_ArgumentCheck.getParamCancelPostRecordingData()
                VideoPlayer_Content.APIInfo.MovieExport -> VideoPlayer_ArgumentCheck.getParamMovieExport()
                VideoPlayer_Content.APIInfo.ResetNativePlayerView -> VideoPlayer_ArgumentCheck.getParamResetNativePlayerView()
                VideoPlayer_Content.APIInfo.GetLog -> VideoPlayer_ArgumentCheck.getParamGetLog()
                VideoPlayer_Content.APIInfo.CreateCacheTrash -> VideoPlayer_ArgumentCheck.getParamCreateCacheTrash()
                VideoPlayer_Content.APIInfo.ResetViewLayout -> VideoPlayer_ArgumentCheck.getParamResetViewLayout()
                VideoPlayer_Content.APIInfo.SetPlayerAlpha -> VideoPlayer_ArgumentCheck.getParamSetPlayerAlpha()
                VideoPlayer_Content.APIInfo.SaveImage -> VideoPlayer_ArgumentCheck.getParamSaveImage()
                else -> null
            }
        }

    }

    // 引数値タイプ
    enum class ArgumentType {
        /**
         * Expects a Map. Declared children are checked by key, and undeclared keys are kept.
         */
        JSONObject,
        /**
         * Expects a List. The number of child definitions decides between scalar elements (one)
         * and object elements (several).
         */
        JSONArray,
        /**
         * Accepts any non-null value through toString; an empty string counts as missing.
         */
        String,
        /**
         * Parsed with toIntOrNull, so decimals and out-of-range values fail.
         */
        Int,
        /**
         * Parsed with toLongOrNull, so exponent notation and decimals fail.
         */
        Long,
        /**
         * Parsed with toFloatOrNull; used for drawing coordinates, sizes, widths and color
         * components.
         */
        Float,
        Double,
        /**
         * Converted by Common_Utils.toBoolean and never rejected once present.
         */
        Bool
    }
}
