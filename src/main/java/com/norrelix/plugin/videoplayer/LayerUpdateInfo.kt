/*
 * Pairs a canvas layer with the rewrite type to apply to it.
 */
package com.norrelix.plugin.videoplayer

class LayerUpdateInfo(
    var targetLayer: CanvasController.CanvasLayer,
    var rewriteType: CanvasController.RewriteType)
