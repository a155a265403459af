package com.norrelix.plugin.videoplayer

/**
 * フルスクリーン用レイアウト情報
 */
data class BlockInfo(
    var width: Double,
    val space: Double,
    val buttonInfos: List<ButtonInfo>
)
