/*
 * Copies the content behind a content URI into a local file. On success it sets the isExist and
 * fileUri refs, then passes Success and the file URI to the step's completion handler. Any
 * exception instead reports ErrorCode.Exception with a null path.
 */
package com.norrelix.plugin.fileservice

import android.content.Context
import android.net.Uri
import android.util.Log
import com.norrelix.plugin.videoplayer.VideoPlayer_Content
import java.io.File
import java.io.FileOutputStream
import java.io.InputStream
import kotlin.jvm.internal.Ref

/**
 * Copies the content at returnUri into file and reports the resulting file URI
 */
suspend fun offlineInfoWithFilePathSteps(
    context: Context,
    returnUri: Uri,
    file: File,
    isExist: Ref.BooleanRef,
    fileUri: Ref.ObjectRef<String>,
    stepInfo: FileService.GetOfflineInfo_withFilePath_StepInfo,
    headerString: String)
{
    var intputStream : InputStream
    var outputStream : FileOutputStream

    try {
        // The !! turns a null stream from the resolver into an exception, which is reported as
        // ErrorCode.Exception.
        intputStream = context.getContentResolver().openInputStream(returnUri)!!
        outputStream = FileOutputStream(file)
        // available() may be 0, so keep the buffer non-empty to let read() reach the end of stream
        val buffer : ByteArray = ByteArray(maxOf(minOf(intputStream.available(), 41943040), DEFAULT_BUFFER_SIZE))
        var length: Int
        while (intputStream.read(buffer).also { length = it } != -1) {
            outputStream.write(buffer, 0, length)
        }
        intputStream.close()
        outputStream.close()

        // The refs are set before the handler runs, so a caller resumed by that handler already
        // sees them.
        isExist.element = true
        fileUri.element = Uri.fromFile(file).toString()
        stepInfo.completionHandler(VideoPlayer_Content.ErrorCode.Success, fileUri.element)
    } catch (e: Exception) {
        Log.e(headerString, "Exception : ${e}")
        stepInfo.completionHandler(VideoPlayer_Content.ErrorCode.Exception, null)
    }
}
