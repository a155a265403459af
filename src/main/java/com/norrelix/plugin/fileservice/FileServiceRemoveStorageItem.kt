/*
 * Deletes one directory directly under m_storageDir and returns a StorageResponce, whose result
 * becomes true only after the delete has run.
 */
package com.norrelix.plugin.fileservice

import android.util.Log
import java.io.File

/**
 * storageId のディレクトリを削除する
 */
suspend fun FileService.removeStorageItem(storageId : String?, headerString : String): FileService.StorageResponce {
    val responce = FileService.StorageResponce()
    try {
        if (storageId.isNullOrEmpty()) {
            Log.e(headerString, "play_list_id が null")
            return responce
        }
        responce.id = storageId
        val targetDirPath : String = File(m_storageDir, storageId).path
        Log.d(headerString, "delete dir[${targetDirPath}]")
        val targetDir : File = File(targetDirPath)
        val baseDirPath : String = File(m_storageDir, ".").canonicalPath
        // Comparing canonical paths rejects ids such as ".." or nested separators that resolve
        // outside storage. The trailing separator also rejects the storage root itself, for
        // example the id ".".
        if (!targetDir.canonicalPath.startsWith(baseDirPath + File.separator)) {
            Log.e(headerString, "ストレージ外のディレクトリは削除できません")
            return responce
        }
        if (!targetDir.exists()) {
            Log.e(headerString, "ディレクトリが存在しません")
            return responce
        }
        targetDir.deleteRecursively()
        responce.result = true
    } catch (e: Exception) {
        Log.e(headerString, "Exception : ${e}")
        responce.result = false
    } finally {
        Log.d(headerString, "end ${responce}")
    }
    return responce
}
