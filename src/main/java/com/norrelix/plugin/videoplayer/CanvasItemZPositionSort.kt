package com.norrelix.plugin.videoplayer

// zPositionの昇順でソート
val CanvasItemZPositionSort = { item: CanvasController.CanvasItemInterface ->
    item.zPostion
}
