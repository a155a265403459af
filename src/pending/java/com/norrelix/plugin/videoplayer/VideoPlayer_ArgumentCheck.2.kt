package com.norrelix.plugin.videoplayer

// Holds the argument-definition lists used to check the parameters of the
// player and drawing calls, together with the types that describe those arguments.
class VideoPlayer_ArgumentCheck {

    /** 引数の型定義クラス **/
    data class ArgmentParam(
        val key: String,
        val type: ArgumentType,
        val Required: Boolean,
        val pixelConvert: Boolean,
        val child: List<ArgmentParam>?
    )

    // argument定義
    companion object {
        // クラス名
        val s_ClassName = VideoPlayer_ArgumentCheck::class.java.name

        /** 引数の内容を定義したクラス定義リスト **/
        val externalStorageTokenDefault: ArgmentParam
        /**
         * The companion vals have no initializer here, so each one must be assigned exactly once
         * before the companion finishes initializing. Otherwise the class does not compile.
         */
        val paramInit: List<ArgmentParam>
        val paramInitNativeViewOnCordova: List<ArgmentParam>
        val paramChangeMovie: List<ArgmentParam>
        val paramPlayOfflineNativeView: List<ArgmentParam>
        val paramPlayRecordingData: List<ArgmentParam>
        val paramFullscreenNativePlayer: List<ArgmentParam>
        /**
         * This is a single definition, not a list like the other entries around it.
         */
        val paramDrawingOption: ArgmentParam
        /**
         * Each draw list pairs with the update list that follows it. Keep them as pairs when
         * adding a shape kind.
         */
        val paramDrawLine: List<ArgmentParam>
        val paramUpdateLine: List<ArgmentParam>
        val paramDrawRect: List<ArgmentParam>
        val paramUpdateRect: List<ArgmentParam>
        val paramDrawArc: List<ArgmentParam>
        val paramUpdateArc: List<ArgmentParam>
        val paramDrawOval: List<ArgmentParam>
        val paramUpdateOval: List<ArgmentParam>
        val paramDrawPolygone: List<ArgmentParam>
        val paramUpdatePolygone: List<ArgmentParam>
        val paramDrawPolygonalLine: List<ArgmentParam>
        val paramUpdatePolygonalLine: List<ArgmentParam>
        val paramDrawImage: List<ArgmentParam>
        val paramUpdateImage: List<ArgmentParam>
        val paramDrawBase64Image: List<ArgmentParam>
        val paramUpdateBase64Image: List<ArgmentParam>
        val paramDrawText: List<ArgmentParam>
        val paramUpdateText: List<ArgmentParam>
        val paramDrawTextBox: List<ArgmentParam>
        val paramUpdateTextBox: List<ArgmentParam>
        val paramDrawSeekbar: List<ArgmentParam>
        val paramUpdateSeekbar: List<ArgmentParam>
        val paramSetPlayTimeRange: List<ArgmentParam>
        val paramAddPlayerEvent: List<ArgmentParam>
        val paramRemovePlayerEvent: List<ArgmentParam>
        val paramClearShape: List<ArgmentParam>
        val paramClearAllShape: List<ArgmentParam>
        val paramScaleShape: List<ArgmentParam>
        val paramMoveShape: List<ArgmentParam>
        val paramRotateShape: List<ArgmentParam>
        val paramSetZPosition: List<ArgmentParam>
        val paramGetImageFromNativePlayer: List<ArgmentParam>
        val paramChangeNativePlayerSize: List<ArgmentParam>
        val paramChangeNativePlayerDisplayPosition: List<ArgmentParam>
        val paramZoomNativePlayerDisplay: List<ArgmentParam>
        /**
         * This list is shared rather than named after one call. Changing it affects every check
         * that uses it.
         */
        val paramTargetOnly: List<ArgmentParam>
        val paramChangeRatePlayer: List<ArgmentParam>
        val paramEnableAction: List<ArgmentParam>
        val paramEnableZoomNativePlayerDisplayWithPinchGesture: List<ArgmentParam>
        val paramEnableResetNativePlayerDisplayWithDoubleTap: List<ArgmentParam>
        val paramSetPlayerCurrentTime: List<ArgmentParam>
        val paramGetPlaybackTimeFromTimecode: List<ArgmentParam>
        val paramAddPlayerCurrentTimeListener: List<ArgmentParam>
        val paramGetMovieDuration: List<ArgmentParam>
        val paramRotateNativePlayer: List<ArgmentParam>
        val paramSetPlayerVolume: List<ArgmentParam>
        val paramChangeNativePlayerZPosition: List<ArgmentParam>
        val paramSetWebViewHitCheckArea: List<ArgmentParam>
        val paramChangeDeepestLayerStyle: List<ArgmentParam>
        val paramPreLoadStartWithPlayListInfoArray: List<ArgmentParam>
        val paramRegOffline: List<ArgmentParam>
        val paramCancelDownloadIdOffline: List<ArgmentParam>
        val paramRemoveOffline: List<ArgmentParam>
        val paramPlayPlayer: List<ArgmentParam>
        val paramInitCameraDevice: List<ArgmentParam>
        val paramChangeOptionCameraDevice: List<ArgmentParam>
        val paramStartRecording: List<ArgmentParam>
        val paramRemoveRecordingData: List<ArgmentParam>
        val paramStartRTMPStreaming: List<ArgmentParam>
        val paramCreateDrawingLayer: List<ArgmentParam>
        val paramChangeOptionDrawingLayer: List<ArgmentParam>
    }

    // 引数値タイプ
    enum class ArgumentType {
        /**
         * These constants share names with Kotlin types. Inside this enum, a bare String, Int,
         * Long, Float, Double or Bool used as a value means the constant here. It does not mean
         * kotlin.String and the rest.
         */
        JSONObject,
        JSONArray,
        String,
        Int,
        Long,
        Float,
        Double,
        /**
         * This constant is named Bool, not Boolean. Anything that maps these constants by name
         * must use Bool.
         */
        Bool
    }
}
