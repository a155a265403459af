/*
 * Clears and re-sets the views of each non-main-canvas item in a layer.
 */
package com.norrelix.plugin.videoplayer

fun CanvasController.CanvasLayer.rewriteItemViews() {
    for (cii: CanvasController.CanvasItemInterface in this.itemList) {
        if (!cii.isMainCanvas) {
            cii.viewClear()
            cii.viewSet()
        }
    }
}
