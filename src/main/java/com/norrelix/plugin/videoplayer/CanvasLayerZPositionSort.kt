package com.norrelix.plugin.videoplayer

// zPositionの昇順でソート
val CanvasLayerZPositionSort = { layer: CanvasController.CanvasLayer ->
    layer.zPosition
}
