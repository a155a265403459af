package com.norrelix.plugin.videoplayer

import com.norrelix.plugin.fileservice.UrlInfo

/**
 * Method 'updateFramerate'
 * in charge of 'VideoPlayer' part about 'updateFramerate' function
 * @param urlInfo 'UrlInfo'
 * @param player 'VideoPlayer'
 * @return Unit when the framerate was set, null when there is no player
 */
internal suspend fun updateFramerateBody(
    urlInfo: UrlInfo,
    player: VideoPlayer
): Unit?
{
    // Read before the null check, so the framerate lookup runs even when there is no player.
    val framerate:Float = urlInfo.getFramerate().toFloat()

    return player.m_player?.let {
        it.m_parameter.framerate = framerate.toDouble()
    }
}
