/*
 * Saves an offline item set by claiming its ID in the service's shared action list under a mutex,
 * then loading every list entry in its own coroutine and folding the responses into one error
 * code. invoke waits while an earlier action for the same ID is cancelling or removing, and gives
 * up if one is already saving. Each entry goes through loadStorageItem with the shared action info
 * and one shared result-code holder. The finally block cancels and joins every job and marks the
 * info Finish, even when the caller is cancelled.
 */
package com.norrelix.plugin.fileservice

import android.util.Log
import com.norrelix.plugin.fileservice.FileService.StorageActionInfo
import com.norrelix.plugin.fileservice.FileService.StorageResponce
import com.norrelix.plugin.videoplayer.Common_Utils
import com.norrelix.plugin.videoplayer.VideoPlayer_Content
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.delay
import kotlinx.coroutines.joinAll
import kotlinx.coroutines.withContext
import kotlinx.coroutines.sync.withLock
import kotlin.jvm.internal.Ref

internal class SaveStorageAction(
    private val offlineID: String,
    private val signature: List<Map<String, Any?>>,
    private val list: List<Map<String, Any?>>,
    private val service: FileService
) {

    /**
     * Returns Success only when every item reports result true; otherwise the first specific
     * cause an item reports (Canceled, DownloadError, ...), Internal or Exception, with whatever
     * per-item results were collected.
     */
    suspend operator fun invoke(): Pair<VideoPlayer_Content.ErrorCode, List<StorageResponce>> {
        var code: VideoPlayer_Content.ErrorCode = VideoPlayer_Content.ErrorCode.Internal
        var result = listOf<StorageResponce>()
        var info: StorageActionInfo? = null
        var jobs: List<Deferred<StorageResponce>> = listOf()
        val logtag = Common_Utils.createLogHeader(FileService.s_ClassName,"saveStorage")
        Log.d(logtag,"start - [${Thread.currentThread().name}] offlineID[${offlineID}]")
        try {
            // The !! throws when create_toArray returns null; the catch then turns the code into
            // Exception.
            val signature = CloudFrontSigunature.create_toArray(this.signature)!!
            var offlineIsRun = false
            var offlineIsCancel = false
            // With an empty list no info is registered and no jobs start, so the failure check
            // finds nothing and the result is Success with an empty list.
            if( list.isNotEmpty()){
                // Retry while the same ID is still being cancelled or removed
                do{
                    // Reset on every pass so the loop ends once the status is no longer Cancel or
                    // Removeing.
                    offlineIsCancel = false
                    // The lookup, status check and claim happen under one lock, so only one caller
                    // can switch a given ID to Saveing.
                    service.m_mutexStorageAction.withLock {
                        info = service.m_storageActionList.find { item ->
                            item.m_offlineInfo == offlineID
                        }
                        if( info != null ){
                            when(info!!.m_status){
                                StorageActionInfo.Status.Cancel,
                                StorageActionInfo.Status.Removeing ->
                                    offlineIsCancel = true
                                StorageActionInfo.Status.Saveing ->
                                    offlineIsRun = true
                                else ->
                                    info!!.m_status = StorageActionInfo.Status.Saveing
                            }
                        }else{
                            // New IDs are added already marked Saveing; this method never removes
                            // entries, it only marks them Finish.
                            info = StorageActionInfo(offlineID)
                            service.m_storageActionList.add(info!!)
                            info!!.m_status = StorageActionInfo.Status.Saveing
                        }
                    }
                    if( !offlineIsRun && offlineIsCancel ){
                        // Polls every 100 ms for as long as the status stays Cancel or Removeing.
                        delay(100)
                    }else if( offlineIsRun ){
                        break
                    }
                }while( offlineIsCancel )
            }
            if( offlineIsRun ){
                Log.e(logtag, "同一ID[${offlineID}]が動作しています")
                // Cleared so the finally block does not mark the other caller's running action
                // Finish; the return carries Internal and an empty result.
                info = null
                return Pair(code, result)
            }else{
                info?.cancelOff()
            }

            // One holder, starting at Internal, is passed to every item load; after a failure its
            // element becomes the code, falling back to Internal if it is null.
            val itemCode = Ref.ObjectRef<VideoPlayer_Content.ErrorCode?>().apply { element = code }
            jobs = list.map { data ->
                itemLoad(data, logtag, signature, service, info, itemCode)
            }
            // awaitAll throws as soon as any job fails; the catch then handles it, result stays
            // empty and finally cancels the remaining jobs.
            val ret = jobs.awaitAll()
            result = ret
            val error = ret.find { item ->
                item.result == false
            }
            if (error != null) {
                Log.e(logtag, "ダウンロード失敗")
                code = itemCode.element ?: code
                return Pair(code, result)
            }else{
                code = VideoPlayer_Content.ErrorCode.Success
            }
        }catch( e: Exception){
            Log.e(logtag, "Exception : ${e}")
            // Only Internal is replaced, so a more specific code set before the throw is kept.
            if( code == VideoPlayer_Content.ErrorCode.Internal )
                code = VideoPlayer_Content.ErrorCode.Exception
        }finally {
            // NonCancellable lets joinAll and the mutex still suspend when the caller's coroutine
            // is already cancelled.
            withContext(NonCancellable) {
                // The jobs live in their own scope, so they must be cancelled here; after normal
                // completion cancel does nothing.
                jobs.forEach { it.cancel() }
                jobs.joinAll()
                if( info != null ) {
                    service.m_mutexStorageAction.withLock {
                        info!!.m_status = StorageActionInfo.Status.Finish
                    }
                }
            }
            Log.d(logtag,"end ${code}")
        }
        return Pair(code, result)
    }

    private fun itemLoad(
        item: Map<String, Any?>,
        logtag: String,
        sigunature: CloudFrontSigunature,
        service: FileService,
        info: StorageActionInfo?,
        resultCode: Ref.ObjectRef<VideoPlayer_Content.ErrorCode?>
    ): Deferred<StorageResponce> {
        // A fresh scope means cancelling invoke's coroutine does not cancel these jobs by itself;
        // each job gets its own holder wrapping the same info.
        return CoroutineScope(Dispatchers.Default).async {
            loadStorageItem(item, logtag, sigunature, service, Ref.ObjectRef<StorageActionInfo?>().apply { element = info }, resultCode)
        }
    }
}
