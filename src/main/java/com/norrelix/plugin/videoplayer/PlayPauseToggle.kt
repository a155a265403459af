/*
 * Button handler that follows the pressed button's selected state: selected calls playAction,
 * unselected calls pauseAction.
 */
package com.norrelix.plugin.videoplayer

import com.norrelix.plugin.videoplayer.TargetController.Companion.pauseAction
import com.norrelix.plugin.videoplayer.TargetController.Companion.playAction

/** 再生／一時停止に応じて再生中アクションまたは一時停止アクションを実行 */
internal class PlayPauseToggle(
    private val playPauseButton: CustomImageButton,
    private val slowButton: CustomImageButton,
    private val controller: TargetController,
) : (CustomImageButton) -> Unit {
    override fun invoke(btn: CustomImageButton) {
        // Unlike PlayOnSelect, the state checked is btn's own, not playPauseButton's.
        if (btn.isSelected) {
            playAction(playPauseButton, slowButton, controller)
        }
        else {
            pauseAction(playPauseButton, controller)
        }
    }
}
