package com.norrelix.plugin.videoplayer

/**
 * Holds one fixed list of ArgmentParam entries per plugin command, held in the companion object so
 * they are built once per class load and shared by every caller.
 */
class VideoPlayer_ArgumentCheck {
    companion object {
        /**
         * Fully qualified class name, usable as a log tag without hardcoding the package.
         */
        private val s_ClassName: String = VideoPlayer_ArgumentCheck::class.java.name
        /**
         * A single ArgmentParam rather than a list. Kotlin requires it, like every uninitialised
         * val here, to be assigned exactly once in the companion's init block before first use.
         */
        private val externalStorageTokenDefault: ArgmentParam
        /**
         * Each List property below pairs with the command its name describes. Adding a command
         * means declaring its list here and assigning it in the init block, or the class will not
         * compile.
         */
        private val paramInit: List<ArgmentParam>
        private val paramInitNativeViewOnCordova: List<ArgmentParam>
        private val paramChangeMovie: List<ArgmentParam>
        private val paramPlayOfflineNativeView: List<ArgmentParam>
        private val paramPlayRecordingData: List<ArgmentParam>
        private val paramFullscreenNativePlayer: List<ArgmentParam>

        /**
         * A single shared entry, unlike the per-command lists of the drawing commands that follow
         * it.
         */
        private val paramDrawingOption: ArgmentParam
        private val paramDrawLine: List<ArgmentParam>
        private val paramUpdateLine: List<ArgmentParam>
        private val paramDrawRect: List<ArgmentParam>
        private val paramUpdateRect: List<ArgmentParam>
        private val paramDrawArc: List<ArgmentParam>
        private val paramUpdateArc: List<ArgmentParam>
        private val paramDrawOval: List<ArgmentParam>
        private val paramUpdateOval: List<ArgmentParam>
        private val paramDrawPolygone: List<ArgmentParam>
        private val paramUpdatePolygone: List<ArgmentParam>
        private val paramDrawPolygonalLine: List<ArgmentParam>
        private val paramUpdatePolygonalLine: List<ArgmentParam>
        private val paramDrawImage: List<ArgmentParam>
        private val paramUpdateImage: List<ArgmentParam>
        private val paramDrawBase64Image: List<ArgmentParam>
        private val paramUpdateBase64Image: List<ArgmentParam>
        private val paramDrawText: List<ArgmentParam>
        private val paramUpdateText: List<ArgmentParam>
        private val paramDrawTextBox: List<ArgmentParam>
        private val paramUpdateTextBox: List<ArgmentParam>
        private val paramDrawSeekbar: List<ArgmentParam>
        private val paramUpdateSeekbar: List<ArgmentParam>
        private val paramSetPlayTimeRange: List<ArgmentParam>
        private val paramAddPlayerEvent: List<ArgmentParam>
        private val paramRemovePlayerEvent: List<ArgmentParam>
        private val paramClearShape: List<ArgmentParam>
        private val paramClearAllShape: List<ArgmentParam>
        private val paramScaleShape: List<ArgmentParam>
        private val paramMoveShape: List<ArgmentParam>
        private val paramRotateShape: List<ArgmentParam>
        private val paramSetZPosition: List<ArgmentParam>
        private val paramGetImageFromNativePlayer: List<ArgmentParam>
        private val paramChangeNativePlayerSize: List<ArgmentParam>
        private val paramChangeNativePlayerDisplayPosition: List<ArgmentParam>
        private val paramZoomNativePlayerDisplay: List<ArgmentParam>
        /**
         * Named for commands whose only argument is a target, so several commands can share one
         * list.
         */
        private val paramTargetOnly: List<ArgmentParam>
        private val paramChangeRatePlayer: List<ArgmentParam>
        private val paramEnableAction: List<ArgmentParam>
        private val paramEnableZoomNativePlayerDisplayWithPinchGesture: List<ArgmentParam>
        private val paramEnableResetNativePlayerDisplayWithDoubleTap: List<ArgmentParam>
        private val paramSetPlayerCurrentTime: List<ArgmentParam>
        private val paramGetPlaybackTimeFromTimecode: List<ArgmentParam>
        private val paramAddPlayerCurrentTimeListener: List<ArgmentParam>
        private val paramGetMovieDuration: List<ArgmentParam>
        private val paramRotateNativePlayer: List<ArgmentParam>
        private val paramSetPlayerVolume: List<ArgmentParam>

        /**
         * The lists from here on are grouped by feature: layering, hit-testing, offline playback,
         * camera, recording, streaming, drawing layers, export and logging. Blank lines only
         * separate the groups and carry no meaning.
         */
        private val paramChangeNativePlayerZPosition: List<ArgmentParam>
        private val paramSetWebViewHitCheckArea: List<ArgmentParam>

        private val paramChangeDeepestLayerStyle: List<ArgmentParam>
        private val paramPreLoadStartWithPlayListInfoArray: List<ArgmentParam>

        // オフライン再生用
        private val paramRegOffline: List<ArgmentParam>
        private val paramCancelDownloadIdOffline: List<ArgmentParam>
        private val paramRemoveOffline: List<ArgmentParam>
        private val paramPlayPlayer: List<ArgmentParam>

        private val paramInitCameraDevice: List<ArgmentParam>

        private val paramChangeOptionCameraDevice: List<ArgmentParam>

        private val paramStartRecording: List<ArgmentParam>

        private val paramRemoveRecordingData: List<ArgmentParam>

        private val paramStartRTMPStreaming: List<ArgmentParam>

        // 描画レイヤーの作成
        private val paramCreateDrawingLayer: List<ArgmentParam>

        private val paramChangeOptionDrawingLayer: List<ArgmentParam>

        private val paramStartTracking: List<ArgmentParam>

        private val paramRemoveDrawingLayer: List<ArgmentParam>

        private val paramAddDrawingTouchEventListener: List<ArgmentParam>

        private val paramRunImagePicker: List<ArgmentParam>

        private val paramGetPlayerCurrentProgramDateTime: List<ArgmentParam>

        private val paramExitFullscreen: List<ArgmentParam>

        private val paramMovieExport: List<ArgmentParam>

        private val paramPostRecordingData: List<ArgmentParam>

        private val paramCancelPostRecordingData: List<ArgmentParam>

        private val paramGetLog: List<ArgmentParam>

        private val paramCreateCacheTrash: List<ArgmentParam>

        private val paramResetViewLayout: List<ArgmentParam>

        private val paramResetNativePlayerView: List<ArgmentParam>

        private val paramSetPlayerAlpha: List<ArgmentParam>

        private val paramSaveImage: List<ArgmentParam>
    }
}
