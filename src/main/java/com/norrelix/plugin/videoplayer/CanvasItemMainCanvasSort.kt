package com.norrelix.plugin.videoplayer

// メインキャンバスを先頭にするためのソートキー指定
val CanvasItemMainCanvasSort = { item: CanvasController.CanvasItemInterface ->
    if (item.isMainCanvas) 0 else 1
}
