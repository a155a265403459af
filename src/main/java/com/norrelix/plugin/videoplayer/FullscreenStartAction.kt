/*
 * Resumes play-state view timing on the object the shared holder contains when invoked.
 */
package com.norrelix.plugin.videoplayer

import kotlin.jvm.internal.Ref

class FullscreenStartAction(
  private val fullscreenPlayState: Ref.ObjectRef<TargetController.FullscreenPlayState>
) : () -> Unit {
  override fun invoke() {
    fullscreenPlayState.element.viewStart()
  }
}
