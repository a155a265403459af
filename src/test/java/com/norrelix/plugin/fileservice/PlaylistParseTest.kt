/*
 * A local HTTP origin serves in-memory playlist and segment bytes, and FileService with its
 * DownloadWorker is run against it to check master and media parsing, duration, live detection and
 * time-range cuts of the playlist copy. putVod lays out one master, one three-segment media
 * playlist and the segment bodies. getMovieDuration, addUrlInfo and cut then fetch them from base.
 * Each test builds its own server and FileService and closes the server afterwards, so files and
 * requests start empty.
 */
package com.norrelix.plugin.fileservice

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.time.Instant
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.Executors
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/**
 * The media origin the tests download from, on 127.0.0.1 at a free port. It serves the bodies in
 * files by path, answers a Range request with 206 and Content-Range (DownloadCachePipe relies on
 * it), 404 for an unknown path, 403 when check refuses the request, and records every request.
 * pause, when set, runs after the first half of a body is sent.
 */
class MediaServer : AutoCloseable {
    /**
     * range and cookie are the raw header values, or null when absent; query is the undecoded
     * query string.
     */
    class Request(val method: String, val path: String, val query: String?, val range: String?, val cookie: String?)

    /**
     * Bodies are keyed by path without the query; a concurrent map lets tests write while handler
     * threads read.
     */
    val files = ConcurrentHashMap<String, ByteArray>()
    /**
     * Holds every request in arrival order, including 404 and 403 ones; copy-on-write lets tests
     * filter it while handlers append.
     */
    val requests = CopyOnWriteArrayList<Request>()
    /**
     * Runs on the handler thread before any body is sent, and only for paths that exist; false
     * gives 403.
     */
    @Volatile var check: (Request) -> Boolean = { true }
    @Volatile var pause: (() -> Unit)? = null
    private val executor = Executors.newFixedThreadPool(4)
    /**
     * Port 0 lets the system pick a free port, which base reads back.
     */
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 0)
    val base: String get() = "http://127.0.0.1:${server.address.port}"

    init {
        server.executor = executor
        server.createContext("/") { handle(it) }
        server.start()
    }

    /**
     * use closes the exchange on every return, including the early 404/403 and HEAD exits.
     */
    private fun handle(ex: HttpExchange) = ex.use {
        val req = Request(ex.requestMethod, ex.requestURI.path, ex.requestURI.rawQuery,
            ex.requestHeaders.getFirst("Range"), ex.requestHeaders.getFirst("Cookie"))
        requests.add(req)
        val body = files[req.path]
        // The short-circuit means check is never called for an unknown path, which always gets
        // 404.
        if (body == null || !check(req)) {
            ex.sendResponseHeaders(if (body == null) 404 else 403, -1)
            return@use
        }
        var from = 0
        var to = body.size - 1
        // Understands "bytes=a-b" and "bytes=a-": "bytes=100-" on a 1000-byte body sends 100..999
        // with Content-Range "bytes 100-999/1000", and an end past the body is clamped to its last
        // byte.
        val range = req.range?.removePrefix("bytes=")?.split("-")
        if (range != null) {
            from = range[0].toInt()
            if (range[1].isNotEmpty()) to = minOf(range[1].toInt(), to)
            ex.responseHeaders.add("Content-Range", "bytes $from-$to/${body.size}")
        }
        // HEAD reports the full body size, not the range length, and sends no body.
        if (req.method == "HEAD") {
            ex.responseHeaders.add("Content-Length", "${body.size}")
            ex.sendResponseHeaders(200, -1)
            return@use
        }
        // 206 is sent whenever a Range header was parsed, even one that spans the whole body.
        ex.sendResponseHeaders(if (range != null) 206 else 200, (to - from + 1).toLong())
        // For a 200,000-byte body from 0, half is 100,000: those bytes go out and are flushed so
        // the client holds partial data before pause runs.
        val half = from + (to - from + 1) / 2
        ex.responseBody.write(body, from, half - from)
        ex.responseBody.flush()
        // pause is read here once per request, so setting or clearing it affects only requests
        // that reach this point afterwards.
        pause?.invoke()
        ex.responseBody.write(body, half, to + 1 - half)
    }

    fun requestsTo(path: String) = requests.filter { it.path == path }

    /** A master playlist with one variant and its VOD media playlist of three TS segments under prefix. */
    fun putVod(prefix: String, live: Boolean = false) {
        files["$prefix/master.m3u8"] = "#EXTM3U\n#EXT-X-STREAM-INF:BANDWIDTH=800000,FRAME-RATE=29.970\nlow/index.m3u8\n".toByteArray()
        // Segments of 4.0, 4.0 and 2.5 s total 10.5; after the discontinuity the date-time jumps
        // to 10:01:00 for seg2. ENDLIST is left out when live is true.
        files["$prefix/low/index.m3u8"] = ("#EXTM3U\n#EXT-X-VERSION:3\n#EXT-X-TARGETDURATION:4\n#EXT-X-MEDIA-SEQUENCE:0\n" +
            "#EXT-X-PROGRAM-DATE-TIME:2024-05-01T10:00:00.000Z\n#EXTINF:4.0,\nseg0.ts\n#EXTINF:4.0,\nseg1.ts\n" +
            "#EXT-X-DISCONTINUITY\n#EXT-X-PROGRAM-DATE-TIME:2024-05-01T10:01:00.000Z\n#EXTINF:2.5,\nseg2.ts\n" +
            (if (live) "" else "#EXT-X-ENDLIST\n")).toByteArray()
        // seg0 is 200,000 bytes, big enough to pause mid-body; seg1 and seg2 are 1001 and 1002
        // bytes.
        for (i in 0..2) files["$prefix/low/seg$i.ts"] = segment(if (i == 0) 200_000 else 1000 + i, i)
    }

    override fun close() {
        // shutdownNow interrupts handler threads, including any still blocked inside pause.
        server.stop(0)
        executor.shutdownNow()
    }

    companion object {
        /**
         * Byte i is (31i + 7·seed + i/251) cut to 8 bits, so the same size and seed always give
         * the same bytes.
         */
        fun segment(size: Int, seed: Int) = ByteArray(size) { (it * 31 + seed * 7 + it / 251).toByte() }
    }
}

/**
 * m3u8 parsing as getMovieDuration, preload and the player reach it: DownloadWorker downloads the
 * playlist, parsePlaylistTask reads it and writes the local-server copy cut to a time range.
 */
@RunWith(RobolectricTestRunner::class)
class PlaylistParseTest {
    private val server = MediaServer()
    private val service = FileService(RuntimeEnvironment.getApplication())

    @After
    fun tearDown() = server.close()

    /**
     * This is UrlInfo's file name for the server URL of path; the written playlist copies refer to
     * files by this name.
     */
    private fun encoded(path: String) = UrlInfo(java.net.URL(server.base + path), null, false).fileName

    /**
     * Asks DownloadWorker for the stream of info's playlist copy cut to [start, end]. It fails
     * unless the response is Success, then returns the text.
     */
    private suspend fun cut(info: UrlInfo, start: Double, end: Double): String {
        val res = service.m_downloadWorker.download(DownloadWorker.DownloadParameter(
            urlInfo = info, startTime = start, endTime = end, _needStream = true)).await()
        assertEquals(UrlInfo.Response.Success, res.state)
        return res.stream!!.bufferedReader().use { it.readText() }
    }

    @Test
    fun masterWithVodChildGivesDurationDateTimeAndTimeCut() = runBlocking {
        withTimeout(30_000) {
            server.putVod("/vod")
            // 10.5 is the media playlist's 4.0 + 4.0 + 2.5, reached through the master's one
            // variant.
            val (ok, duration) = service.getMovieDuration(server.base + "/vod/master.m3u8", listOf())
            assertTrue(ok)
            assertEquals(10.5, duration, 1e-9)

            val master = service.addUrlInfo(server.base + "/vod/master.m3u8", null)!!
            assertEquals(UrlInfo.PlayListType.MasterPlaylist, master.m_PlaylistType)
            assertEquals(listOf(server.base + "/vod/low/index.m3u8"), master.m_childPlayList.map { it.m_url })
            val media = master.m_childPlayList[0]
            assertTrue(media === master.segmentedPlaylist)
            // Taken from the variant's FRAME-RATE=29.970 attribute.
            assertEquals(29.97, master.getFramerate(), 1e-9)
            assertEquals(listOf(4.0, 4.0, 2.5), media.m_childPlayList.map { it.m_movietime })
            assertEquals(listOf("seg0.ts", "seg1.ts", "seg2.ts"), media.m_childPlayList.map { it.m_FileName })
            assertFalse(master.isLivePlaylist())
            assertFalse(master.wasLivePlaylist())

            // Estimated from the nearest EXT-X-PROGRAM-DATE-TIME at or before the position.
            val t0 = Instant.parse("2024-05-01T10:00:00Z").toEpochMilli()
            // At 5.0 s the position is under the 10:00:00 tag, so the time is t0 + 5 s. At 9.0 s
            // it is 1 s into seg2, which starts at 8.0 under 10:01:00, giving t0 + 61 s.
            val at5 = master.getProgramDataTime(5.0, null)
            assertEquals(UrlInfo.GetProgramDataTimeResult.Status.EstimatedValue, at5.status)
            assertEquals(t0 + 5_000, at5.time)
            assertEquals(t0 + 61_000, master.getProgramDataTime(9.0, null).time)

            // The master's local copy points at the child by its stored name, reloaded online.
            val masterCopy = cut(master, 0.0, 0.0)
            assertTrue(masterCopy, masterCopy.contains(encoded("/vod/low/index.m3u8") + "?isReload=true"))
            assertFalse(masterCopy.contains("low/index.m3u8\n"))

            // [4, 8) keeps exactly seg1: seg0 ends at 4, seg2 starts at 8.
            val text = cut(media, 4.0, 8.0)
            assertFalse(text, text.contains(encoded("/vod/low/seg0.ts")))
            assertTrue(text, text.contains(encoded("/vod/low/seg1.ts")))
            assertFalse(text, text.contains(encoded("/vod/low/seg2.ts")))
            // With seg0 dropped, the media sequence rises from 0 to 1.
            assertTrue(text, text.contains("#EXT-X-MEDIA-SEQUENCE:1\n"))
            assertEquals(1, Regex("#EXTINF").findAll(text).count())
            // seg2's discontinuity date-time leaves with seg2.
            assertFalse(text, text.contains("10:01:00"))
            assertTrue(text.contains("#EXT-X-ENDLIST"))
            // single fails unless exactly one stored cut has this requested start and end.
            val timeCut = media.m_timeCutPlaylistList.single { it.m_starttime == 4.0 && it.m_endtime == 8.0 }
            assertEquals(4.0, timeCut.m_playlistStartTime, 1e-9)
            assertEquals(8.0, timeCut.m_playlistEndTime, 1e-9)
            assertTrue(File(timeCut.m_filePath).exists())
        }
    }

    @Test
    fun mediaPlaylistWithoutEndListIsLive() = runBlocking {
        withTimeout(30_000) {
            server.putVod("/live", live = true)
            // The bare media URL of an open list still sums to 10.5 s.
            val (ok, duration) = service.getMovieDuration(server.base + "/live/low/index.m3u8", listOf())
            assertTrue(ok)
            assertEquals(10.5, duration, 1e-9)
            val live = service.addUrlInfo(server.base + "/live/low/index.m3u8", null)!!
            assertEquals(UrlInfo.PlayListType.MediaPlaylist, live.m_PlaylistType)
            assertTrue(live.isLivePlaylist())
            assertTrue(live.wasLivePlaylist())
            assertTrue(live.containtProgramDataTime())

            assertFalse(cut(live, 0.0, 0.0).contains("#EXT-X-ENDLIST"))
            // A live cut whose segments already reach its end time is ended for the player.
            val ended = cut(live, 1.0, 6.0)
            // [1, 6] touches seg0 (0–4) and seg1 (4–8), giving two EXTINF lines; seg1 ends at 8,
            // past 6.
            assertEquals(2, Regex("#EXTINF").findAll(ended).count())
            assertTrue(ended, ended.trimEnd().endsWith("#EXT-X-ENDLIST"))
            // One that does not reach it yet stays open.
            assertFalse(cut(live, 1.0, 20.0).contains("#EXT-X-ENDLIST"))
        }
    }
}
