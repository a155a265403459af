/*
 * Send targets, each with an addr: Normal uses -1, and Listener1 to Listener3 use 0 to 2.
 */
package com.norrelix.plugin.videoplayer

enum class SendBlock(val addr: Int) {
    Normal(-1),
    Listener1(0),
    Listener2(1),
    Listener3(2),
}
