package com.norrelix.plugin.videoplayer

/** 再生／一時停止に応じて再生中アクションまたは一時停止アクションを実行 */
private class PlayPauseToggle(
    private val playPauseButton: CustomImageButton,
    private val slowButton: CustomImageButton,
    private val controller: TargetController,
) : (CustomImageButton) -> Unit {
    override fun invoke(btn: CustomImageButton) {
        // The selection state is read after the toggle, so selected means the user asked for
        // playback.
        if (btn.isSelected) {
            playAction(playPauseButton, slowButton, controller)
        }
        else {
            pauseAction(playPauseButton, controller)
        }
    }
}
