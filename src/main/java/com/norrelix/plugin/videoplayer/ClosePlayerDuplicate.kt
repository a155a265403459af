/*
 * Forwards to the video player's closePlayerDupulicate; startTrackingSuspend calls it on the main
 * dispatcher.
 */
package com.norrelix.plugin.videoplayer

fun closeDuplicatePlayer(controller: TargetController) {
    controller.m_videoPlayer.closePlayerDupulicate()
}
