/*
 * Downloads one resource identified by a path and hands the outcome to completionHandler, also
 * storing it in res.element so the caller can read it. The path is resolved to a UrlInfo via
 * m_downloadWorker.getUrlInfo, wrapped in a fast-priority DownloadParameter marked for storage
 * save, and downloaded with await. The handler is called after the download, when no UrlInfo
 * exists, or after an exception; in the last two cases it receives whatever res.element already
 * held.
 */
package com.norrelix.plugin.fileservice

import android.util.Log
import kotlin.jvm.internal.Ref

/**
 * ファイルダウンロード
 * @param: path ---------------- ダウンロード先URLのパス
 *
 */
internal suspend fun FileService.downloadFileBody(
    headerString: String,
    path : String,
    starttime : Double,
    endtime : Double,
    isOffline : Boolean,
    isReload : Boolean,
    position : Long?,
    length : Long?,
    streamErrorHandler: (() -> Unit),
    res: Ref.ObjectRef<StreamResult>,
    completionHandler: (StreamResult) -> Unit)
{
    //start
    Log.d(headerString, "start - [${Thread.currentThread().name}] path[${path}]")
    try
    {
        //調整
        val start = if (starttime >= 0) starttime else 0.0
        // Negative times are clamped to 0.0, e.g. starttime -2.5 becomes 0.0 while 10.0 stays
        // 10.0.
        val end = if (endtime >= 0) endtime else 0.0
        //親ファイルを取得

        val urlInfo = m_downloadWorker.getUrlInfo(path, null, false, false, true)

        //urlInfoあるか
        if (urlInfo != null)
        {
            //DownloadParameter作成
            val param = DownloadWorker.DownloadParameter(
                null,               //download Id
                null,               //content group info
                urlInfo,            //url info
                start,              //start
                end,                //end
                false,              //is Any Download
                null,               //Retrofit call
                null,               //download number
                isOffline,                //isOffline
                isReload,           //is reload
                position,           //DLスタートファイルの位置
                length,             //ファイルの長さ
                OperationItem.Priority.Fast,        //priority
                true,               //isStorageSave
                streamErrorHandler  //handler
            )
            //resource download
            res.element = m_downloadWorker.download(param).await()
            //result
            if(res.element.state != UrlInfo.Response.Success)
            {
                // A non-Success state is only logged; the handler still receives that result.
                Log.e(headerString, "download error")
            }
            //complition
            completionHandler(res.element)
        }
        else
        {
            //エラー
            Log.e(headerString, "missing UrlInfo")
            //complition
            completionHandler(res.element)
        }
    }
    catch (exception:Exception)
    {
        // If the exception came before res.element was assigned, the handler gets the value it
        // held on entry.
        Log.e(headerString, "Exception : ${exception}")
        //complition
        completionHandler(res.element)
    }
    finally
    {
        //end
        Log.d(headerString, "end return [${res.element.state}]")
    }
}
