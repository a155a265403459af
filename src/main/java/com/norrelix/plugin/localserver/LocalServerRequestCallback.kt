/*
 * Answers each GET request from the local server by reading playback options from the query string
 * and a byte range from the Range header, then asking FileService.downloadFile for the named file.
 * The response is finished inside the callbacks passed to downloadFile. A cancel gives 503, a
 * failed or incomplete result gives 500, and a successful one streams the data with its size. The
 * callback keeps the context, activity and FileService it was built with and reads no other state.
 */
package com.norrelix.plugin.localserver

import android.app.Activity
import android.content.Context
import android.util.Log
import com.koushikdutta.async.http.server.AsyncHttpServerRequest
import com.koushikdutta.async.http.server.AsyncHttpServerResponse
import com.koushikdutta.async.http.server.HttpServerRequestCallback
import com.norrelix.plugin.fileservice.FileService
import com.norrelix.plugin.fileservice.UrlInfo
import com.norrelix.plugin.videoplayer.Common_Utils
import java.net.URL

class LocalServerRequestCallback(
    _context: Context,
    _activity: Activity,
    _fileService: FileService
) : Activity(), HttpServerRequestCallback
{
    companion object
    {
        private val s_ClassName = LocalServerRequestCallback::class.java.name
    }

    private val m_context: Context = _context
    private val m_activity: Activity = _activity
    private val m_fileService: FileService = _fileService

    /**
     * クライアントの GET リクエストに対し対象ファイルを返します
     *
     * @param request   クライアントからのリクエスト
     * @param response  サーバからのレスポンス
     */
    override fun onRequest(request: AsyncHttpServerRequest?, response: AsyncHttpServerResponse?)
    {
        var logHeader: String = Common_Utils.createLogHeader(s_ClassName, "onRequest")
        Log.d(logHeader, "start - [${Thread.currentThread().name}]")

        try
        {
            // A missing request still gets a 500 whenever a response object exists, so the client
            // receives an answer.
            if (request == null)
            {
                try
                {
                    response?.code(500)
                    response?.end()
                }
                catch (ex:Exception)
                {
                    Log.e(logHeader, "Exception : ${ex}")
                }
                return
            }
            // response が無いとどうしようもないのでチェック
            if (response == null)
            {
                return
            }

            try
            {
                // リクエストされたURLを取得
                val requestUrl = request.url.split("?")[0]

                // URLからクエリを取得
                var query = request.query
                // 開始時間取得
                var startTime: Double = 0.0
                // Only the first value of each parameter is used. A missing one keeps its default
                // of 0.0 or false, and a value that isn't a number throws and is logged by the
                // catch below.
                if(query[LocalServer_Content.Query.starttime.toString()] != null)
                {
                    startTime = query[LocalServer_Content.Query.starttime.toString()]!![0].toDouble()
                }
                // 終了時間取得
                var endTime: Double = 0.0
                if(query[LocalServer_Content.Query.endtime.toString()] != null)
                {
                    endTime = query[LocalServer_Content.Query.endtime.toString()]!![0].toDouble()
                }
                // オフラインフラグ取得
                var isOffline: Boolean = false
                if(query[LocalServer_Content.Query.isoffline.toString()] != null)
                {
                    isOffline = Common_Utils.toBoolean(query[LocalServer_Content.Query.isoffline.toString()]!![0])
                }
                // リロードフラグ取得
                var isReload: Boolean = false
                if(query[LocalServer_Content.Query.isReload.toString()] != null)
                {
                    isReload = Common_Utils.toBoolean(query[LocalServer_Content.Query.isReload.toString()]!![0])
                }

                // URLから対象のファイル名を取得
                var targetFilename = Common_Utils.getUrlFileName(requestUrl);
                Log.d(logHeader, "target filename [${targetFilename}]")


                // リクエストヘッダを取得
                val reqh = request.headers

                // Range ヘッダを取得
                var range = reqh.get("range")

                var start: Long? = null
                var end: Long? = null
                if ( range != null )
                {
                    // リクエストヘッダ中の Range ヘッダの値を分析
                    val finalrange = range.split("=").last()
                    val startEnd = finalrange.split("-")

                    // An empty part before "-" leaves start null, as in "bytes=-500", where only
                    // end becomes 500.
                    if(startEnd[0].length < 1) {
                        start = null
                     }
                    else
                    {
                        start = startEnd[0].toLong()
                    }

                    // Covers both "bytes=100-", whose second part is empty, and a value with no
                    // "-" at all; either way end stays null and only start is set.
                    if(startEnd.size < 2 || startEnd[1].length < 1)
                    {
                        end = null
                    }
                    else
                    {
                        end = startEnd[1].toLong()
                    }
                }

                // ファイルを非同期処理的にダウンロード
                m_fileService.downloadFile(targetFilename, startTime, endTime, start, end, isOffline, isReload,
                    // キャンセル時
                    {
                        // Cancel callback: the download was abandoned, so the client gets 503.
                        response.code(503)
                        response.end()
                    },
                    // 取得完了時
                    {
                        // Completion callback: streaming needs both a stream and a known size, so
                        // anything short of Success with both present ends with 500.
                        downloadResult ->
                        if(downloadResult.state != UrlInfo.Response.Success)
                        {
                            response.code(500)
                            response.end()
                        }
                        else
                        {
                            var stream = downloadResult.stream
                            var contentSize = downloadResult.contentSize
                            if(stream == null)
                            {
                                response.code(500)
                                response.end()
                            }
                            else if(contentSize == null)
                            {
                                response.code(500)
                                response.end()
                            }
                            else
                            {
                                // The content size is passed along with the stream so the server
                                // can state the body length.
                                response?.sendStream(stream, contentSize)
                            }
                        }
                    }
                );
            }
            catch(ex:Exception)
            {
                // Parse errors in the query or Range values, and anything thrown while starting
                // the download, are caught here and only logged.
                Log.e(logHeader, "Exception : ${ex}")
            }
        }
        finally
        {
            Log.d(logHeader, "end")
        }
    }

    // ファイル名を取り出す関数
    protected fun getFilenameFromURL(url: URL): String
    {
        // URLオブジェクトからファイル名を取得
        val parts = url.file.split(Regex("/")).toTypedArray()
        // Keeps the last segment after "/"; for example, "/a/b/video.ts?x=1" gives "video.ts?x=1",
        // which the step below trims to "video.ts".
        var filename = parts[parts.size - 1]

        // ?が含まれる場合は?以降を切り取る。
        if(filename.indexOf("?") > -1)
        {
            filename = filename.substring(0, filename.indexOf("?"))
        }

        return filename
    }
}
