package com.norrelix.plugin.videoplayer

//  View情報削除
internal suspend fun CanvasController.CanvasItemTextBox.viewClear() {
    // Removes the view information.
    CanvasController.CanvasItemTextBox.viewClearSubFunction(this)
}
