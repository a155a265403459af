package com.norrelix.plugin.videoplayer

// IDの昇順にソートするためのソートキー指定
val CanvasLayerHandleIdSort = { layer: CanvasController.CanvasLayer ->
    layer.handleID
}
