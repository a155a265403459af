/*
 * Runs LocalServer in front of a MediaServer origin and reads from it over HTTP the way a player
 * would. setUp starts the server with the FileService attached. Each test registers origin URLs
 * through addUrlInfo, then asks the local address for the stored fileName. Status codes,
 * Content-Range, bytes and the origin's request log show what was served and how often the origin
 * was asked.
 */
package com.norrelix.plugin.localserver

import android.app.Activity
import com.norrelix.plugin.fileservice.FileService
import com.norrelix.plugin.fileservice.MediaServer
import com.norrelix.plugin.fileservice.UrlInfo
import java.net.HttpURLConnection
import java.net.URL
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/**
 * The local server as ExoPlayer uses it: playlists and segments asked for by their stored name,
 * with Range requests answered 206 and the exact bytes, from a running download or from the cache.
 */
@RunWith(RobolectricTestRunner::class)
class LocalServerTest {
    /**
     * Status code, Content-Range header (null when absent) and the whole body of one reply; text
     * decodes the body with the platform default charset.
     */
    private class Reply(val code: Int, val contentRange: String?, val body: ByteArray) {
        val text: String get() = String(body)
    }

    private val server = MediaServer()
    private val service = FileService(RuntimeEnvironment.getApplication())
    private lateinit var local: LocalServer

    @Before
    fun setUp() {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        local = LocalServer(RuntimeEnvironment.getApplication(), activity)
        // The tests register their URLs with this same service, so the names they request come
        // from its entries.
        local.setFileService(service)
        assertTrue(local.start())
        assertTrue(local.getAddress().startsWith("http://localhost:"))
    }

    @After
    fun tearDown() {
        local.m_server.stop()
        server.close()
    }

    private fun get(nameAndQuery: String, range: String? = null): Reply {
        val connection = URL(local.getAddress() + nameAndQuery).openConnection() as HttpURLConnection
        connection.connectTimeout = 10_000
        connection.readTimeout = 10_000
        range?.let { connection.setRequestProperty("Range", it) }
        try {
            val code = connection.responseCode
            // From 400 up the body is on errorStream, which may be null; an absent body becomes an
            // empty array, so Reply never holds null.
            val body = (if (code < 400) connection.inputStream else connection.errorStream)?.use { it.readBytes() }
            return Reply(code, connection.getHeaderField("Content-Range"), body ?: ByteArray(0))
        } finally {
            connection.disconnect()
        }
    }

    @Test
    fun segmentRangeFromRunningDownloadAndFromCache() {
        server.putVod("/s")
        val bytes = server.files["/s/low/seg0.ts"]!!
        val segment = service.addUrlInfo(server.base + "/s/low/seg0.ts", null)!!

        // Not cached yet: the range is piped out of the download that fills the cache.
        val first = get(segment.fileName, "bytes=1000-70999")
        assertEquals(206, first.code)
        // Ranges are inclusive: 1000-70999 is 70000 bytes, which copyOfRange takes with the
        // exclusive end 71000; the total after the slash is the 200000-byte file.
        assertEquals("bytes 1000-70999/200000", first.contentRange)
        assertArrayEquals(bytes.copyOfRange(1000, 71000), first.body)
        // Polls at most 100 times at 100 ms, about 10 s, for the download behind the first reply
        // to finish.
        for (i in 0 until 100) if (segment.m_status != UrlInfo.Status.Finish) Thread.sleep(100)
        assertEquals(UrlInfo.Status.Finish, segment.m_status)

        // An open range runs to the last byte: 150000- becomes 150000-199999, 50000 bytes.
        val tail = get(segment.fileName, "bytes=150000-")
        assertEquals(206, tail.code)
        assertEquals("bytes 150000-199999/200000", tail.contentRange)
        assertArrayEquals(bytes.copyOfRange(150000, 200000), tail.body)
        val whole = get(segment.fileName)
        assertEquals(200, whole.code)
        assertArrayEquals(bytes, whole.body)
        // Three reads but one origin request: after the first, the bytes come from the cache.
        assertEquals(1, server.requestsTo("/s/low/seg0.ts").size)
    }

    @Test
    fun playlistsAndSegmentsByStoredName() {
        server.putVod("/p")
        val master = service.addUrlInfo(server.base + "/p/master.m3u8", null)!!
        val masterCopy = get(master.fileName)
        assertEquals(200, masterCopy.code)
        // single fails unless the master copy holds exactly one URI line.
        val childLine = masterCopy.text.lines().single { it.isNotEmpty() && !it.startsWith("#") }
        // The query is cut off so the child can be asked for with a range of its own.
        val childName = childLine.substringBefore('?')

        // A player started on a time range asks for the media playlist with that range first,
        // a later plain start asks for it without one.
        val ranged = get("$childName?starttime=4.0&endtime=8.0&isReload=true")
        assertEquals(200, ranged.code)
        assertEquals(1, Regex("#EXTINF").findAll(ranged.text).count())
        val plain = get(childLine)
        assertEquals(200, plain.code)
        val segmentLines = plain.text.lines().filter { it.isNotEmpty() && !it.startsWith("#") }
        assertEquals(3, segmentLines.size)

        val segment = get(segmentLines[2])
        assertEquals(200, segment.code)
        assertArrayEquals(server.files["/p/low/seg2.ts"], segment.body)

        // Unknown names and files the origin does not have end in 500.
        assertEquals(500, get("nothing.ts").code)
        // Registered, but the origin has no such file.
        val gone = service.addUrlInfo(server.base + "/p/low/gone.ts", null)!!
        assertEquals(500, get(gone.fileName).code)
    }
}
