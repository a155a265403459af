/*
 * Pairs a RepeatCode with a SendBlock as one immutable value with generated equality.
 */
package com.norrelix.plugin.videoplayer

data class SendInfo(
    val repeat: RepeatCode,
    val block: SendBlock,
)
