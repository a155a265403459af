/*
 * Hands the setting of this box's view data to viewSetSubFunction.
 */
package com.norrelix.plugin.videoplayer

//  View情報セット
internal suspend fun CanvasController.CanvasItemTextBox.viewSetAsync() {
    viewSetSubFunction(this)
}
