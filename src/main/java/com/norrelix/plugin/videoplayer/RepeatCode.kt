/*
 * Two outcomes, End or Repeat, used as the repeat part of SendInfo.
 */
package com.norrelix.plugin.videoplayer

enum class RepeatCode {
    End,
    Repeat,
}
