/*
 * Checks that the app holds two storage permissions and, if it does, starts the exporter's first
 * step. Otherwise it requests both permissions and continues or reports an error from the result
 * callback. Which permissions are used depends on the API level.
 */
package com.norrelix.plugin.videoplayer

import android.Manifest
import android.content.pm.PackageManager
import android.os.Build

import androidx.core.app.ActivityCompat

suspend fun ensureStoragePermission(exporter: MovieExporter) {
    val activityContext = Common_Utils.context
    // Without a context no check can be made, so the export fails with an internal error.
    if(activityContext == null) {
        exporter.sendError(VideoPlayer_Content.ErrorCode.Internal, "context取得失敗")
        return
    }
    val permission = if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
        Manifest.permission.READ_MEDIA_VIDEO
    } else {
        Manifest.permission.READ_EXTERNAL_STORAGE
    }
    // From API 33 both entries are READ_MEDIA_VIDEO, so one permission is checked twice; below
    // that, both read and write external storage are needed.
    val permission2 = if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
        Manifest.permission.READ_MEDIA_VIDEO
    } else {
        Manifest.permission.WRITE_EXTERNAL_STORAGE
    }
    // Both permissions must be granted; if either is missing, both are requested.
    val granted = ActivityCompat.checkSelfPermission(activityContext, permission) == PackageManager.PERMISSION_GRANTED &&
        ActivityCompat.checkSelfPermission(activityContext, permission2) == PackageManager.PERMISSION_GRANTED

    if(granted) {
        exporter.step1()
    } else {
        val isPermissionRequested = Common_Utils.requestPermission(
            VideoPlayer_Content.REQUESTCODE_READ_EXTERNAL_STORAGE_PERMISSION,
            listOf(permission, permission2)
        ) { requestCode, permissions -> 
            if(Common_Utils.checkRequestPermissionResult(requestCode, permissions)) {
                exporter.step1()
            } else {
                exporter.sendError(VideoPlayer_Content.ErrorCode.PermissionError, "ストレージのアクセス権限設定に失敗しました")
            }
        }
        // A false return from the request call is reported as an internal error, and step1 is not
        // started here.
        if(!isPermissionRequested) {
            exporter.sendError(VideoPlayer_Content.ErrorCode.Internal, "ストレージアクセス許可失敗")
        }
    }
}
