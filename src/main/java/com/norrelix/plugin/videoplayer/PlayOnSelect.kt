/*
 * Button handler that starts playback through playAction only while playPauseButton is selected,
 * whichever button was pressed; otherwise it does nothing.
 */
package com.norrelix.plugin.videoplayer

import com.norrelix.plugin.videoplayer.TargetController.Companion.playAction

/** 再生ボタン選択中のみ playAction を実行 */
internal class PlayOnSelect(
    private val playPauseButton: CustomImageButton,
    private val slowButton: CustomImageButton,
    private val controller: TargetController,
) : (CustomImageButton) -> Unit {
    override fun invoke(btn: CustomImageButton) {
        if (playPauseButton.isSelected) {
            playAction(playPauseButton, slowButton, controller)
        }
    }
}
