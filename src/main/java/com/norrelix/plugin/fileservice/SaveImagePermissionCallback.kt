/*
 * Acts as a function object that is invoked with a permission request code and its grant results.
 * When Common_Utils accepts them, it passes the stored image data, metadata, service, callback and
 * header to FileService's save action. Otherwise it logs the refusal and reports PermissionError
 * through the callback.
 */
package com.norrelix.plugin.fileservice

import android.util.Log
import com.norrelix.plugin.videoplayer.ApiCallbackInterface
import com.norrelix.plugin.videoplayer.Common_Utils
import com.norrelix.plugin.videoplayer.VideoPlayer_Content

// ストレージ利用許可リクエストの結果を受けて画像を保存する
internal class SaveImagePermissionCallback(
    val headerString: String,
    val callbackInterface: ApiCallbackInterface,
    val base64ImageData: String,
    val imageInfo: Map<String, Any?>,
    val service: FileService
) : ((Int, IntArray) -> Unit) {

    override fun invoke(requestCode: Int, grantResults: IntArray) {
        if (Common_Utils.checkRequestPermissionResult(requestCode, grantResults)) {
            FileService.saveImageSavaImageAction(
                base64ImageData,
                imageInfo,
                service,
                callbackInterface,
                headerString
            )
        } else {
            Log.e(headerString, "error : ストレージ利用許可がありません")
            callbackInterface.onError(VideoPlayer_Content.ErrorCode.PermissionError, "ストレージ利用許可がありません")
        }
    }
}
