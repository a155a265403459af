/*
 * Runs one change-movie request on the controller's video player and waits for it to finish. Each
 * call marks every registered cancel flag as cancelled, then registers its own new flag and passes
 * it to changeMovie. It then awaits the returned job. If no later call cancelled its flag in the
 * meantime, it hides the video view and clears isChangeMovieRun. Each Ref holder is read for its
 * current element when changeMovie is called.
 */
package com.norrelix.plugin.videoplayer

import com.norrelix.plugin.fileservice.SignatureInfo
import kotlin.jvm.internal.Ref

suspend fun changeMovieRunner(
    controller: TargetController,
    url: Ref.ObjectRef<String>,
    movieState: Ref.ObjectRef<VideoPlayer.MovieState>,
    signature: Ref.ObjectRef<SignatureInfo?>,
    startTime: Ref.DoubleRef,
    endTime: Ref.DoubleRef,
    defaultVolume: Ref.ObjectRef<Double>,
    defaultCurrentTime: Ref.ObjectRef<Double>,
    framerate: Ref.ObjectRef<Double>,
    isOldType: Ref.BooleanRef,
    playListId: Ref.ObjectRef<String>,
    isChangeMovieRun: Ref.BooleanRef,
    headerString: String
) {
    // Calls that are still waiting now see their flags set, so they skip the hide step when their
    // jobs end. The new flag is added only after this loop, so it is not cancelled here.
    for (flag in Common_Utils.changeMovieCancelFlags) {
        flag.isCancel = true
    }
    val newCancelFlag = ChangeMovieCancelFlag()
    Common_Utils.addChangeMovieCancelFlags(newCancelFlag)
    val apiCallbackInterface = CordovaEntrypointApiCallback(headerString, controller)
    // The two flags after isOldType keep their default values
    val initProgressJob = controller.m_videoPlayer.changeMovie(
        apiCallbackInterface,
        url.element,
        movieState.element,
        signature.element,
        startTime.element,
        endTime.element,
        defaultVolume.element,
        defaultCurrentTime.element,
        framerate.element,
        null,
        null,
        newCancelFlag,
        isOldType.element,
        play_list_id = playListId.element
    )
    initProgressJob.await()
    // A cancelled flag means a newer call has started, so only the newest call hides the view and
    // resets the running state.
    if (!newCancelFlag.isCancel) {
        controller.m_videoPlayer.hideVideoView()
        isChangeMovieRun.element = false
    }
    // The flag is removed whether or not it was cancelled.
    Common_Utils.removeChangeMovieCancelFlags(newCancelFlag)
}
