package com.norrelix.plugin.videoplayer

class VideoPlayer_ArgumentCheck {

    /**
     * These types choose how argumentCheckOne parses each value. JSONObject expects a Map and
     * JSONArray expects a List.
     */
    enum class ArgumentType {
        JSONObject,
        JSONArray,
        String,
        Int,
        Long,
        Float,
        Double,
        Bool
    }

    companion object {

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
                    "title", ArgumentType.String, false, false
                ),
                ArgmentParam(
                    "maxImages", ArgumentType.Int, false, false
                ),
                ArgmentParam(
                    "libPath", ArgumentType.String, false, false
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
                    "url", ArgumentType.String, true, false
                ),
                ArgmentParam(
                    "header", ArgumentType.JSONObject, true, false
                ),
                ArgmentParam(
                    "localId", ArgumentType.String, true, false
                ),
                ArgmentParam(
                    "recordingId", ArgumentType.String, true, false
                )
            )
        // CancelPostRecordingData
        // CancelPostRecordingDataから呼び出されるデフォルトパラメータ
        private val paramCancelPostRecordingData =
            listOf(
                ArgmentParam(
                    "localId", ArgumentType.String, true, false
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
         * アクセッサ.
         */
        fun getParamStartTracking(): List<ArgmentParam> {
            // Each accessor returns the shared list held by the companion object, so every call
            // gets the same instance.
            return VideoPlayer_ArgumentCheck.paramStartTracking
        }

        fun getParamRemoveDrawingLayer(): List<ArgmentParam> {
            return VideoPlayer_ArgumentCheck.paramRemoveDrawingLayer
        }

        fun getParamAddDrawingTouchEventListener(): List<ArgmentParam> {
            return VideoPlayer_ArgumentCheck.paramAddDrawingTouchEventListener
        }

        fun getParamRunImagePicker(): List<ArgmentParam> {
            return VideoPlayer_ArgumentCheck.paramRunImagePicker
        }

        fun getParamGetPlayerCurrentProgramDateTime(): List<ArgmentParam> {
            return VideoPlayer_ArgumentCheck.paramGetPlayerCurrentProgramDateTime
        }

        fun getParamExitFullscreen(): List<ArgmentParam> {
            return VideoPlayer_ArgumentCheck.paramExitFullscreen
        }

        fun getParamMovieExport(): List<ArgmentParam> {
            return VideoPlayer_ArgumentCheck.paramMovieExport
        }

        fun getParamPostRecordingData(): List<ArgmentParam> {
            return VideoPlayer_ArgumentCheck.paramPostRecordingData
        }

        fun getParamCancelPostRecordingData(): List<ArgmentParam> {
            return VideoPlayer_ArgumentCheck.paramCancelPostRecordingData
        }

        fun getParamGetLog(): List<ArgmentParam> {
            return VideoPlayer_ArgumentCheck.paramGetLog
        }

        fun getParamCreateCacheTrash(): List<ArgmentParam> {
            return VideoPlayer_ArgumentCheck.paramCreateCacheTrash
        }

        fun getParamResetViewLayout(): List<ArgmentParam> {
            return VideoPlayer_ArgumentCheck.paramResetViewLayout
        }

        fun getParamResetNativePlayerView(): List<ArgmentParam> {
            return VideoPlayer_ArgumentCheck.paramResetNativePlayerView
        }

        fun getParamSetPlayerAlpha(): List<ArgmentParam> {
            return VideoPlayer_ArgumentCheck.paramSetPlayerAlpha
        }

        fun getParamSaveImage(): List<ArgmentParam> {
            return VideoPlayer_ArgumentCheck.paramSaveImage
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
            // The result pair's first value is true when the value passed, and its second is the
            // converted value to use. On failure the second value is null for a missing value and
            // the raw input for a value of the wrong type.
            var isNull = false
            var isBatType = false
            var o_param: Any? = null

            // A null input is an error only for a required entry. An optional entry that is absent
            // passes with a null value.
            when (param) {
                null -> {
                    // パラメータが存在しないが、必須ではないので問題なし
                    if (paramInfo.required) {
                        isNull = true
                    }
                }
                else -> {
                    when (paramInfo.type) {
                        // A value that is not a Map sets no error flag here. It passes with a null
                        // result.
                        VideoPlayer_ArgumentCheck.ArgumentType.JSONObject -> {
                            if (param is Map<*,*>) {
                                // The map is copied so converted child values can replace entries
                                // without changing the caller's map. Keys that have no child
                                // definition are kept as they are.
                                val paramList = param.toMutableMap()
                                // ハッシュ内の要素も実施する
                                val paramInfoList = paramInfo.child
                                if (paramInfoList != null) {
                                    for (aParamInfo in paramInfoList) {
                                        // The child path is built as parent/key, so an error for a
                                        // nested key reads like "header/name is null".
                                        val p = param[aParamInfo.key]
                                        // convertToPixel対応のために置き換え
                                        val (targetCheckError, targetParam) = VideoPlayer_ArgumentCheck.argumentCheckOne(
                                            p, aParamInfo, parentName + "/" + aParamInfo.key, o_batParams
                                        )
                                        // A child that fails keeps its original entry in the copy.
                                        // The parent is also flagged with a type error, so a
                                        // missing required child adds two messages: the child's
                                        // "is null" and the parent's type error.
                                        if (targetCheckError) {
                                            paramList[aParamInfo.key] = targetParam
                                        } else {
                                            isBatType = true
                                        }
                                    }
                                }
                                o_param = paramList
                            }
                        }
                        // A value that is not a List sets no error flag here. It passes with a
                        // null result.
                        VideoPlayer_ArgumentCheck.ArgumentType.JSONArray -> {
                            if (param is List<*>) {
                                val paramList = param.toMutableList()
                                val paramInfos = paramInfo.child
                                if (paramInfos != null) {
                                    // An empty list gives the range 0..-1, which is empty, so
                                    // nothing is checked and the empty copy passes.
                                    for (i in 0..(paramList.size - 1)) {
                                        // A single child definition is applied to every element.
                                        // The element path becomes name[i]/key, for example
                                        // "points[2]/x".
                                        if (paramInfos.size == 1) {
                                            val p = paramList[i]
                                            val (targetCheckError, targetParam) = VideoPlayer_ArgumentCheck.argumentCheckOne(
                                                p, paramInfos[0], parentName + "[" + i + "]/" + paramInfos[0].key, o_batParams
                                            )
                                            if (targetCheckError) {
                                                paramList[i] = targetParam
                                            } else {
                                                isBatType = true
                                            }
                                        } else {
                                            // With several child definitions, each element must be
                                            // a Map. The cast throws for any other element.
                                            val hash: Map<String, Any?> = paramList[i] as Map<String, Any?>
                                            // A fresh map is built, so keys without a definition
                                            // are dropped. Fields that fail are left out rather
                                            // than kept.
                                            val hash1: MutableMap<String, Any?> = mutableMapOf()
                                            for (aParamInfo in paramInfos) {
                                                val p = hash[aParamInfo.key]
                                                val (targetCheckError, targetParam) = VideoPlayer_ArgumentCheck.argumentCheckOne(
                                                    p, aParamInfo,
                                                    parentName + "[" + i + "]/" + aParamInfo.key, o_batParams
                                                )
                                                if (targetCheckError) {
                                                    hash1[aParamInfo.key] = targetParam
                                                } else {
                                                    isBatType = true
                                                }
                                            }
                                            // The element is replaced even when some of its fields
                                            // failed. The failure is reported through the type
                                            // error flag.
                                            paramList[i] = hash1
                                        }
                                    }
                                }
                                o_param = paramList
                            }
                        }
                        VideoPlayer_ArgumentCheck.ArgumentType.String -> {
                            // Any value is taken through toString. For example, the number 5
                            // becomes "5", so a non-string input never raises a type error here.
                            o_param = param.toString()
                            // 文字数確認
                            if ((o_param as String).isEmpty()) {
                                if (!paramInfo.required) {
                                    o_param = null // パラメータが存在しないが、必須ではないので問題なし
                                } else {
                                    isNull = true
                                }
                            }
                        }
                        // Parsing goes through toString, so "12" and 12 both pass. "1.5" fails
                        // toIntOrNull and is reported as a type error.
                        VideoPlayer_ArgumentCheck.ArgumentType.Int -> {
                            val buf = param.toString().toIntOrNull()
                            if (buf == null) {
                                isBatType = true
                            } else {
                                // 正しく取得できたので返す
                                o_param = if (paramInfo.pixelConvert) Common_Utils.convertToPixel(
                                    buf
                                ).toInt() else buf
                            }
                        }
                        // This is the same parse-then-optionally-convert rule as Int, with the
                        // result narrowed back to Long.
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
                        // This is the same rule as Int, with the result narrowed back to Float.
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
                        // The Double result of the conversion is used without narrowing.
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
                        // Bool never sets an error flag. Every input is mapped through
                        // Common_Utils.toBoolean of its string form.
                        VideoPlayer_ArgumentCheck.ArgumentType.Bool -> {
                            o_param = Common_Utils.toBoolean(param.toString())
                        }
                    }
                }
            }

            // The null error is checked before the type error, so a value gets at most one message
            // from this level. The null case always returns a null value.
            if (isNull) {
                // 純粋なエラー
                o_batParams.add(parentName + " is null")
                // o_batParams is owned by the caller and only appended to. Messages from every
                // nested call build up in one list.
                return Pair(false, null)

            }
            // The message carries the path, the expected type and the raw input, so the caller can
            // report exactly which value was rejected.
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
            // Several APIInfo values share one definition list. For example, PausePlayer uses the
            // PlayPlayer list, and ChangeNativePlayerPosition uses the display position list.
            return when (info) {
                VideoPlayer_Content.APIInfo.Init -> VideoPlayer_ArgumentCheck.getParamInit()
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
                // Every command in this group is checked only against the common target-only
                // definitions.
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
                VideoPlayer_Content.APIInfo.EnableMoveNativePlayerDisplayWithDrag -> VideoPlayer_ArgumentCheck.getParamEnableAction()
                VideoPlayer_Content.APIInfo.EnableZoomNativePlayerDisplayWithPinchGesture -> VideoPlayer_ArgumentCheck.getParamEnableZoomNativePlayerDisplayWithPinchGesture()
                VideoPlayer_Content.APIInfo.EnableResetNativePlayerDisplayWithDoubleTap -> VideoPlayer_ArgumentCheck.getParamEnableResetNativePlayerDisplayWithDoubleTap()
                VideoPlayer_Content.APIInfo.SetPlayerCurrentTime -> VideoPlayer_ArgumentCheck.getParamSetPlayerCurrentTime()
                VideoPlayer_Content.APIInfo.GetPlaybackTimeFromTimecode -> VideoPlayer_ArgumentCheck.getParamGetPlaybackTimeFromTimecode()
                VideoPlayer_Content.APIInfo.AddPlayerCurrentTimeListener -> VideoPlayer_ArgumentCheck.getParamAddPlayerCurrentTimeListener()
                VideoPlayer_Content.APIInfo.GetMovieDuration -> VideoPlayer_ArgumentCheck.getParamGetMovieDuration()
                VideoPlayer_Content.APIInfo.RotateNativePlayer -> VideoPlayer_ArgumentCheck.getParamRotateNativePlayer()
                VideoPlayer_Content.APIInfo.SetPlayerVolume -> VideoPlayer_ArgumentCheck.getParamSetPlayerVolume()
                VideoPlayer_Content.APIInfo.Preload -> VideoPlayer_ArgumentCheck.getParamPreLoadStartWithPlayListInfoArray()
                VideoPlayer_Content.APIInfo.SaveStorage -> VideoPlayer_ArgumentCheck.getParamRegOffline()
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
}
