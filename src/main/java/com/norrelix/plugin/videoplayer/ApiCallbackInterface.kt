/*
 * Declares how an API call reports its outcome: success with a send mode, or error with a repeat
 * code, each with an error code, detail text and extra callback values.
 */
package com.norrelix.plugin.videoplayer

import com.norrelix.plugin.videoplayer.Common_Utils.AddtionalCallback

interface ApiCallbackInterface {
    fun onSuccess(
            errorCode: VideoPlayer_Content.ErrorCode,
            detail: String = "",
            sendInfo: SendInfo = SendInfo(RepeatCode.End, SendBlock.Normal),
            vararg values: AddtionalCallback,
    )
    fun onError(
            errorCode: VideoPlayer_Content.ErrorCode,
            detail: String = "",
            repeat: RepeatCode = RepeatCode.End,
            vararg values: AddtionalCallback,
    )
    val apiInfo: VideoPlayer_Content.APIInfo
    val keyword: String?
    val target: String?
}
