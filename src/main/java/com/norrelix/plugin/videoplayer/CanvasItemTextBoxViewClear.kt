/*
 * Hands the clearing of this box's view data to viewClearSubFunction.
 */
package com.norrelix.plugin.videoplayer

//  View情報削除
internal suspend fun CanvasController.CanvasItemTextBox.viewClearAsync() {
    viewClearSubFunction(this)
}
