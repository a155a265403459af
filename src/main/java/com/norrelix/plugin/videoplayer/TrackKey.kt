/*
 * Groups three private integers with no members using them; equality stays by identity, since this
 * is not a data class.
 */
package com.norrelix.plugin.videoplayer

class TrackKey(
    private val period: Int,
    private val group: Int,
    private val format: Int
)
