/*
 * Deletes a set of storage files for one offline ID and reports overall success plus each file's
 * response. Before deleting, it claims the ID in the shared action list under
 * m_mutexStorageAction. A save in progress is cancelled and waited out, and a pending cancel is
 * also waited out. If another removal already holds the ID, this call returns false at once. Each
 * path is then removed concurrently through itemRemove, and the claimed entry is marked Finish
 * when done.
 */
package com.norrelix.plugin.fileservice

import android.util.Log
import com.norrelix.plugin.fileservice.FileService.StorageActionInfo
import com.norrelix.plugin.fileservice.FileService.StorageResponce
import com.norrelix.plugin.videoplayer.Common_Utils
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.delay
import kotlinx.coroutines.sync.withLock

/**
 * ストレージ内ファイルの削除
 *
 * @param offlineID ストレージ保存Video識別用ID
 * @return 削除成否
 */
internal suspend fun FileService.removeStorage(dpFullPathList:List<String>,offlineID:String):Pair<Boolean,List<StorageResponce>> {
    // ログヘッダー作成
    val logHeader = Common_Utils.createLogHeader(FileService.s_ClassName, "removeStorage")
    var resultRet = false
    var responceList: List<StorageResponce> = listOf()
    var action: StorageActionInfo? = null
    // Set when another removal already holds this ID, so the call gives up without touching that
    // entry.
    var deleteInExclusion: Boolean = false
    Log.d(logHeader, "start - [" + Thread.currentThread().name + "]")
    try{
        if(dpFullPathList.size > 0){
            // Polls every 100 ms until the entry is neither saving nor cancelling, so this removal
            // never overlaps a save of the same ID.
            do{
                var actionWaiting = false
                m_mutexStorageAction.withLock {
                    action = m_storageActionList.firstOrNull { it.m_offlineInfo == offlineID }
                    if (action != null) {
                        when (action!!.m_status) {
                            StorageActionInfo.Status.Removeing -> {
                                deleteInExclusion = true
                            }
                            StorageActionInfo.Status.Cancel -> {
                                actionWaiting = true
                            }
                            StorageActionInfo.Status.Saveing -> {
                                actionWaiting = true
                                // This only requests cancellation; the loop keeps retrying until
                                // the status leaves Saveing and Cancel.
                                action!!.cancel()
                            }
                            else -> {
                                // Any other status, such as Finish, lets this call reuse the
                                // existing entry and claim it.
                                action!!.m_status = StorageActionInfo.Status.Removeing
                            }
                        }
                    } else {
                        //offlineIDの制御なし
                        action = StorageActionInfo(offlineID)
                        m_storageActionList.add(action!!)
                        action!!.m_status = StorageActionInfo.Status.Removeing
                    }

                }
                if(actionWaiting) {
                    // Cleared so that an exception thrown during the wait does not mark someone
                    // else's entry Finish in finally.
                    action = null
                    // 100ms待機してから再確認
                    delay(100)
                }
            }while(actionWaiting)

            //Remove中判定
            if(deleteInExclusion){
                Log.e(logHeader, "同一ID[" + offlineID + "]が動作しています")
                //Remove実行中はこのデータに対して動作非サポート
                action = null
                return Pair(resultRet,responceList)
            }

            // 非同期でファイル削除
            val resultAsync:List<Deferred<StorageResponce>> = dpFullPathList.map{ dpFullPath ->
                //非同期による処理
                itemRemove(logHeader, this, dpFullPath)
            }
            //remove処理待ち
            responceList = resultAsync.awaitAll()
            // One failed file makes the whole result false; for example, three paths with one
            // failure return false with all three responses.
            val removefail: StorageResponce? = responceList.firstOrNull { r->r.result == false }
            if (removefail != null) {
                //失敗完了
                Log.e(logHeader, "削除失敗")
                resultRet =false
            }else{
                //成功完了
                resultRet = true
            }
        } else {
            // 削除対象なしは成功扱い
            resultRet = true
        }
    } catch (e: Exception) {
        // Any exception leaves resultRet false, and responceList stays empty if awaitAll did not
        // complete.
        Log.e(logHeader, "Exception : " + e)
    }finally {
        // 該当ビデオ情報を完了ステータスに設定
        if (action != null) {
            m_mutexStorageAction.withLock {
                // Marking the entry Finish lets a later removeStorage call for this ID claim it
                // again.
                action!!.m_status = StorageActionInfo.Status.Finish
            }
        }
        Log.d(logHeader, "end " + resultRet)
    }
    return Pair(resultRet,responceList)
}
//1ファイル削除のレスポンス
private fun itemRemove(logHeader:String,fileService: FileService,dpFullPath:String): Deferred<StorageResponce> {
    // Each call creates a fresh scope on Dispatchers.Default, so the deletions run in parallel and
    // are not children of the caller's coroutine.
    return CoroutineScope(Dispatchers.Default).async {
        fileService.removeStorageItem(dpFullPath, logHeader)
    }
}
