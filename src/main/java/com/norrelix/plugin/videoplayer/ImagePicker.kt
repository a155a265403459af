/*
 * Lets the user pick a local video or image file through the system content chooser, then reports
 * its file path to an ApiCallbackInterface. run starts work on a Default-dispatcher coroutine and
 * checks the media permissions first. It then builds an ACTION_GET_CONTENT intent whose MIME type
 * comes from args["options"]["mediaType"] and passes it to Common_Utils.setActivityResultCallback.
 * The result lambda reports either a path, a path failure or a cancel, and a false return from
 * that call is reported as a launch failure.
 */
package com.norrelix.plugin.videoplayer

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Build
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async

class ImagePicker {
    companion object {
        //クラス名
        private val s_ClassName = ImagePicker::class.java.name

        /**
         * Returns at once, because the returned Deferred is discarded; every outcome reaches
         * callback later, from the coroutine or from the activity result lambda.
         */
        fun run(args: Map<String, Any>, callback: ApiCallbackInterface) {
            val scope = CoroutineScope(Dispatchers.Default)
            scope.async {
                //Android API33対応
                val readPermissionName: String
                val writePermissionName: String
                // From API 33 both names are READ_MEDIA_VIDEO, so the check gets that one
                // permission twice; below 33 it needs both read and write external storage.
                if (Build.VERSION.SDK_INT >= 33) {
                    readPermissionName = Manifest.permission.READ_MEDIA_VIDEO
                    writePermissionName = Manifest.permission.READ_MEDIA_VIDEO
                }
                else {
                    readPermissionName = Manifest.permission.READ_EXTERNAL_STORAGE
                    writePermissionName = Manifest.permission.WRITE_EXTERNAL_STORAGE
                }

                //権限チェック
                if (!Common_Utils.checkPermission(listOf(readPermissionName, writePermissionName))) {
                    //権限エラー
                    callback.onError(
                        VideoPlayer_Content.ErrorCode.PermissionError,
                        "メディアファイルのアクセス権限エラー"
                    )
                    return@async
                }

                //Intentを使用してファイルを選択
                val intent = Intent(Intent.ACTION_GET_CONTENT)

                //mediaTypeの処理
                var _mediaType: String? = null
                val _opt = args["options"] as? Map<*, *>
                if (_opt != null) {
                    val mediaType = _opt["mediaType"] as? String
                    if (mediaType != null) {
                        if (mediaType.contains("movie")) {
                            _mediaType = "video/*"
                        }
                        if (mediaType.contains("image")) {
                            // _mediaType is non-null here only when "movie" matched above, so this
                            // branch is the both-types case.
                            if (_mediaType != null) {
                                intent.putExtra(Intent.EXTRA_MIME_TYPES, arrayOf("video/*", "image/*"))
                                _mediaType = "*/*"
                            } else {
                                _mediaType = "image/*"
                            }
                        }
                    }
                }
                if (_mediaType == null) {
                    _mediaType = "video/*"
                }
                intent.type = _mediaType

                //ローカルストレージのみを選択対象とする
                intent.putExtra(Intent.EXTRA_LOCAL_ONLY, true)

                // The lambda ignores requestCode and decides only on resultCode and data; a false
                // return from this call is reported as an Internal error.
                if (!Common_Utils.setActivityResultCallback(
                        intent,
                        2
                    ) { requestCode, resultCode, data ->
                        if (resultCode == Activity.RESULT_OK && data != null) {
                            val uri: Uri? = data.data
                            if (uri != null) {
                                //選択したコンテンツのファイルパスを取得
                                val filePath = Common_Utils.getPathFromUri(uri)
                                if (filePath != null) {
                                    // The same resolved path is sent under both the filePath and
                                    // the directAccessFilePath keys.
                                    callback.onSuccess(
                                        VideoPlayer_Content.ErrorCode.Success, "",
                                        SendInfo(RepeatCode.End, SendBlock.Normal),
                                        Common_Utils.AddtionalCallback_String("filePath", filePath),
                                        Common_Utils.AddtionalCallback_String("directAccessFilePath", filePath)
                                    )
                                    return@setActivityResultCallback
                                }
                            }
                            // Reached when the Intent carries no Uri or the Uri cannot be resolved
                            // to a path; both cases report Internal.
                            callback.onError(
                                VideoPlayer_Content.ErrorCode.Internal,
                                "ファイルパスの取得に失敗しました"
                            )
                        } else {    //キャンセル
                            callback.onError(
                                VideoPlayer_Content.ErrorCode.Canceled,
                                "キャンセルされました"
                            )
                        }

                    }
                ) {
                    callback.onError(VideoPlayer_Content.ErrorCode.Internal, "ACTION_GET_CONTENT起動失敗")
                }

                return@async
            }
        }
    }
}
