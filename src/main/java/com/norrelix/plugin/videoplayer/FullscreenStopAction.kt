/*
 * Stops play-state view timing on whichever object the shared holder currently contains.
 */
package com.norrelix.plugin.videoplayer

import kotlin.jvm.internal.Ref

class FullscreenStopAction (
  private val fullscreenPlayState: Ref.ObjectRef<TargetController.FullscreenPlayState>
) : () -> Unit {
  override fun invoke() {
    fullscreenPlayState.element.viewStop()
  }
}
