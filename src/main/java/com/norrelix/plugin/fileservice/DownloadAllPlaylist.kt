/*
 * Downloads a playlist URL through m_downloadWorker and, when it is a master playlist, downloads
 * its child playlists in turn, returning whether every attempted step succeeded. The main file is
 * fetched first; a non-Success state ends in false, while Success for a non-master playlist or a
 * non-playlist file ends in true. For a master playlist, child playlists are handled one at a time
 * in list order, stopping at the first failure, and only the first is fetched when m_isStorageSave
 * is false. After success, a URL that became a live playlist through this download has its master
 * reload timer reset unless offline. Every exception turns into false, and the end log shows the
 * result.
 */
package com.norrelix.plugin.fileservice

import android.util.Log
import com.norrelix.plugin.videoplayer.Common_Utils
import com.norrelix.plugin.videoplayer.VideoPlayer_Content
import kotlinx.coroutines.coroutineScope

/**
 *  DL(全階層)
 *
 **/
internal suspend fun FileService.downloadAllPlaylistBody(dlParam : DownloadWorker.DownloadParameter) : Boolean = coroutineScope {
    //log
    val headerString = Common_Utils.createLogHeader(FileService.s_ClassName, "downloadAllPlaylist")
    Log.d(headerString, "start - [${Thread.currentThread().name}]")
    //終了ログ用の結果
    var isResult = false
    try
    {
        // isLivePlaylist is read before the download so the later check can tell whether this
        // download turned the URL into a live playlist.
        Log.d(headerString, "target path [${dlParam.m_urlInfo.m_url}]")
        //ライブプレイリストフラグ
        val isLivePlaylist = dlParam.m_urlInfo.isLivePlaylist()
        //メインPlayListのDL
        val res = m_downloadWorker.download(dlParam).await()
        //判定
        val isResultOk : Boolean  =
            when (res.state)
            {
                //正常
                UrlInfo.Response.Success -> {
                    // Only PlayList files go on to child checks; any other file type succeeds on
                    // the Success state alone.
                    when(dlParam.m_urlInfo.m_fileType){
                        //プレイリスト
                        UrlInfo.FileType.PlayList ->
                            //メインPlaylistの中がマスタープレイリストの場合
                            if(dlParam.m_urlInfo.m_PlaylistType == UrlInfo.PlayListType.MasterPlaylist) {
                                //子プレイリストのDL結果
                                var isChildOk = true
                                //子マスタープレイリストの全DL
                                if(VideoPlayer_Content.useHashSet) {
                                    // With useHashSet the children come from the values of
                                    // m_childPlayList2, otherwise from m_childPlayList below;
                                    // either way isChildOk stays true when no child is a PlayList.
                                    for ((_, urlInfo) in dlParam.m_urlInfo.m_childPlayList2) {
                                        if (urlInfo.m_fileType == UrlInfo.FileType.PlayList) {
                                            // Each child uses dlParam.clone() with only m_urlInfo
                                            // replaced, so its other settings follow the parent.
                                            val childDlParam = dlParam.clone()
                                            childDlParam.m_urlInfo = urlInfo
                                            // Each child is awaited before the next one starts, so
                                            // children are fetched one after another.
                                            isChildOk = downloadAllPlaylist(childDlParam).await()
                                            //状態Errorか
                                            if (isChildOk == false) {
                                                break
                                            }
                                            //ストレージ保存以外なら1個のみDL
                                            if (dlParam.m_isStorageSave == false) {
                                                // When not saving to storage, the loop stops after
                                                // the first child playlist, e.g. three child
                                                // playlists with m_isStorageSave false means only
                                                // the first is fetched.
                                                break
                                            }
                                        }
                                    }
                                }
                                else {
                                    for (urlInfo in dlParam.m_urlInfo.m_childPlayList) {
                                        if (urlInfo.m_fileType == UrlInfo.FileType.PlayList) {
                                            val childDlParam = dlParam.clone()
                                            childDlParam.m_urlInfo = urlInfo
                                            isChildOk = downloadAllPlaylist(childDlParam).await()
                                            //状態Errorか
                                            if (isChildOk == false) {
                                                break
                                            }
                                            //ストレージ保存以外なら1個のみDL
                                            if (dlParam.m_isStorageSave == false) {
                                                break
                                            }
                                        }
                                    }
                                }
                                //状態Errorか
                                isChildOk
                            }
                            else {
                                // A playlist that is not a master has no children to fetch here.
                                true
                            }
                        //プレイリストなし
                        else ->
                        {
                            //check download status
                            if (res.state == UrlInfo.Response.Success)
                            {
                                // This branch is reached only under Success, so it yields true.
                                true
                            }
                            else
                            {
                                false
                            }
                        }
                    }
                }
                //その他状態はエラー
                else -> false
            }
        //状態Errorか
        if (isResultOk == false)
        {
            Log.e(headerString, "download error")
            // Returns before the reload-timer step, and isResult stays false for the end log.
            return@coroutineScope false           //error
        }
        //オフライン以外
        if(dlParam.m_isOffline == false && dlParam.m_urlInfo.isLivePlaylist() == true && isLivePlaylist == false){
            //マスタープレイリストの再読み込み用のtimerを設定
            dlParam.m_urlInfo.mastarPlaylistReloadTimerReset()
        }
        // Set just before returning so the finally log shows true; any earlier exit leaves it
        // false.
        isResult = true
        return@coroutineScope true       //complete
    }
    catch (exception:Exception)
    {
        // Exceptions from the main or child downloads are logged and end as false instead of
        // propagating.
        Log.e(headerString, "Exception : ${exception}")
        return@coroutineScope false           //error
    }
    finally
    {
        //end
        Log.d(headerString, "end return [${isResult}]")
    }
}
