/*
 * Shared mutable cancel flag, false until set; Common_Utils keeps a list of these.
 */
package com.norrelix.plugin.videoplayer

class ChangeMovieCancelFlag {
    var isCancel: Boolean = false
}
