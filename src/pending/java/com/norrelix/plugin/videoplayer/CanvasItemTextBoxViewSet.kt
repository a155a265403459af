package com.norrelix.plugin.videoplayer

//  View情報セット
internal suspend fun CanvasController.CanvasItemTextBox.viewSet() {
    // Sets the view information.
    CanvasController.CanvasItemTextBox.viewSetSubFunction(this)
}
