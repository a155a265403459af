/*
 * Runs a small HTTP server bound to localhost that hands every GET request to
 * LocalServerRequestCallback, which serves files through a FileService. The port is picked in the
 * constructor, and setFileService must be called before start. getAddress gives the base URL that
 * clients use. The static start flag lets callers without an instance check whether start has
 * succeeded.
 */
package com.norrelix.plugin.localserver

import android.app.Activity
import android.content.Context
import android.util.Log
import com.koushikdutta.async.AsyncServer
import com.koushikdutta.async.http.server.AsyncHttpServer
import com.norrelix.plugin.fileservice.FileService
import com.norrelix.plugin.videoplayer.Common_Utils
import java.io.IOException
import java.net.InetAddress
import java.net.Socket

class LocalServer @Throws(IOException::class) constructor(private val m_context: Context, private val m_activity: Activity)
{
    companion object
    {
        private val s_ClassName = LocalServer::class.java.name

        // Static, because NativePlayer_DynamicAccess.isLocalServer calls isStart on the class by
        // reflection, without an instance.
        var m_isStart: Boolean = false

        @JvmStatic
        fun isStart(): Boolean
        {
            return m_isStart
        }
    }

    var m_port: Int = 5000
    var m_server: AsyncHttpServer = AsyncHttpServer()
    var m_fileService: FileService? = null

    /**
     * Binding a throwaway socket to a null address makes the system choose a free ephemeral port,
     * which replaces the default 5000. The socket is closed when use ends, and only the port
     * number is kept.
     */
    init
    {
        // 空きポートを割り当てる
        Socket().use {
            it.bind(null)
            m_port = it.localPort
        }
    }

    public fun setFileService(fileService: FileService?)
    {
        this.m_fileService = fileService
    }

    /**
     * ローカルサーバーを起動します
     */
    public fun start(): Boolean
    {
        var logHeader: String = Common_Utils.createLogHeader(s_ClassName, "start")
        Log.d(logHeader, "start - [${Thread.currentThread().name}]")
        var result = false
        try
        {
            // Without a FileService there is nothing to serve, so start fails before any route or
            // listener is set up.
            if (m_fileService == null)
            {
                Log.e(logHeader, "error : ファイルサービスが設定されていません")
                return false
            }
            try
            {
                // HTTP のディスパッチ処理登録(全てのパスを受け取るようにするため、.+を指定)
                m_server.get("/.+", LocalServerRequestCallback(m_context, m_activity, m_fileService!!))
                // ポートでリッスン開始(localhost のみで待ち受け)
                AsyncServer.getDefault().listen(InetAddress.getByName("localhost"), m_port, m_server.listenCallback)
                // Set only after both the route and the listener were set up without throwing;
                // nothing in this class sets it back to false.
                m_isStart = true
            }
            catch (ex:Exception)
            {
                Log.e(logHeader, "Exception : ${ex}")
                return false
            }
            result = true
            return true
        }
        finally
        {
            // Runs on every exit path, including the early returns, so each start call logs its
            // outcome and the address.
            Log.d(logHeader, "end [${result},${getAddress()}]")
        }
    }

    /**
     * ローカルサーバーのアドレスを取得します
     *
     * @return localhost でアクセスする場合のアドレス
     */
    public fun getAddress(): String
    {
        return "http://localhost:${m_port}/"
    }

}
