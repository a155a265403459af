package com.norrelix.plugin.videoplayer

// IDの昇順にソートするためのソートキー指定
val CanvasItemHandleIdSort = { item: CanvasController.CanvasItemInterface ->
    item.handleID
}
