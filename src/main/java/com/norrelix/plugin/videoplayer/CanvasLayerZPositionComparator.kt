/*
 * Orders canvas layers by ascending zPosition; equal positions compare as 0.
 */
package com.norrelix.plugin.videoplayer

class CanvasLayerZPositionComparator: Comparator<CanvasController.CanvasLayer> {
    override fun compare(
        o1: CanvasController.CanvasLayer,
        o2: CanvasController.CanvasLayer
    ): Int = compareValues(o1.zPosition, o2.zPosition)
}
