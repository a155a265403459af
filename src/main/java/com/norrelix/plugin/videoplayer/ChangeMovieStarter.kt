/*
 * Starts a change-movie request only when the player reports that it has started. The work is
 * handed to changeMovieRunner in a new coroutine on the main dispatcher. This function does not
 * wait for that coroutine, so the caller goes on while the change runs. The Ref holders are shared
 * with the runner, which may set isChangeMovieRun to false.
 */
package com.norrelix.plugin.videoplayer

import com.norrelix.plugin.fileservice.SignatureInfo
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async

suspend fun changeMovieStarter(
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
    // When this check is false, nothing runs and no existing cancel flag is marked.
    if (!controller.isPlayerStart(null, null)) {
        return
    }
    CoroutineScope(Dispatchers.Main).async {
        changeMovieRunner(
            controller,
            url,
            movieState,
            signature,
            startTime,
            endTime,
            defaultVolume,
            defaultCurrentTime,
            framerate,
            isOldType,
            playListId,
            isChangeMovieRun,
            headerString
        )
    }
}
