package com.norrelix.plugin.fileservice

import com.norrelix.plugin.example.ExampleHost
import com.norrelix.plugin.pictiming.AnalysisMpeg2tsTest.cat
import com.norrelix.plugin.pictiming.AnalysisMpeg2tsTest.nal
import com.norrelix.plugin.pictiming.AnalysisMpeg2tsTest.pes
import com.norrelix.plugin.pictiming.AnalysisMpeg2tsTest.picTimingSei
import com.norrelix.plugin.pictiming.AnalysisMpeg2tsTest.slice
import com.norrelix.plugin.pictiming.AnalysisMpeg2tsTest.sps
import com.norrelix.plugin.pictiming.AnalysisMpeg2tsTest.stream
import com.norrelix.plugin.videoplayer.Common_Utils
import android.os.Looper
import java.io.File
import java.time.Duration
import java.time.Instant
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog

/**
 * The offline and cache jobs through the host, called as the JavaScript side calls them, against
 * the MediaServer origin. The plugin's FileService is process-wide (Common_Utils), so each test
 * uses its own offlineIDs, play_list_ids and origin paths and looks only at its own entries.
 */
@RunWith(RobolectricTestRunner::class)
class OfflineJobsTest {
    private val server = MediaServer()
    private val host = ExampleHost.Host()
    private val seen = StringBuilder()
    /**
     * The same instance the host's plugin uses, so the storage and cache directories checked here
     * are the ones the calls write.
     */
    private val service: FileService = Common_Utils.getFileService()!!

    @After
    fun tearDown() {
        host.close()
        server.close()
    }

    // --- calls through the host ---

    /** Sends one call; returns its callback id. */
    private fun send(action: String, request: String): String =
        host.exec(action, "[$request]").let { seen.append(it[1]); it[0] }

    /** The JSON body answered to callback id, waiting while the main looper idles. */
    private fun answer(id: String, timeoutMs: Long = 20_000): JSONObject {
        val end = System.currentTimeMillis() + timeoutMs
        var body = find(id)
        while (body == null && System.currentTimeMillis() < end) {
            pump()
            body = find(id)
        }
        // On timeout the failure message carries all output seen so far.
        assertNotNull("$id answered nothing: $seen", body)
        return body!!
    }

    private fun call(action: String, request: String) = answer(send(action, request))

    private fun find(id: String): JSONObject? = ExampleHost.bodies(seen, id).firstOrNull()

    /** Idles the host until condition holds. */
    private fun until(what: String, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 20_000
        while (!condition()) {
            assertTrue("timed out waiting for $what: $seen", System.currentTimeMillis() < end)
            pump()
        }
    }

    /**
     * Lets 50 ms pass on the main looper's clock too (Robolectric's clock stands still, and the
     * jobs wait with delay() on the main thread), then collects what arrived.
     */
    private fun pump() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
        seen.append(host.poll(50))
    }

    private fun save(offlineID: String, vararg items: String) =
        send("saveStorage", """{"processId":"p","offlineID":"$offlineID","list":[${items.joinToString(",")}]}""")

    private fun item(id: String, prefix: String, extra: String = "") =
        """{"play_list_id":"$id","play_list":"${server.base}$prefix/master.m3u8"$extra}"""

    private fun status(offlineID: String): String? =
        call("searchResultNotification", """{"processId":"p"}""").getJSONArray("list").let { list ->
            (0 until list.length()).map { list.getJSONObject(it) }.lastOrNull { it.getString("offlineID") == offlineID }?.getString("status")
        }

    private fun infoOffline(playListId: String): JSONObject? =
        call("getInfoOffline", """{"processId":"p"}""").getJSONArray("list").let { list ->
            (0 until list.length()).map { list.getJSONObject(it) }.firstOrNull { it.getString("play_list_id") == playListId }
        }

    private fun stored(playListId: String, path: String) = File(File(service.m_storageDir, playListId), encoded(path))
    private fun cached(path: String) = File(service.m_cacheDir, encoded(path))
    /**
     * Names come from UrlInfo itself, so the expected files match the plugin's own naming of each
     * URL.
     */
    private fun encoded(path: String) = UrlInfo(java.net.URL(server.base + path), null, false).fileName

    /** Holds the origin half-way through the bodies of paths until opened. */
    private inner class Gate(vararg paths: String) {
        /**
         * One count per path; a second request to a path already counted does not lower it
         * further.
         */
        val reached = CountDownLatch(paths.size)
        private val release = CountDownLatch(1)
        /**
         * check and pause run on the same server thread for one request, so a ThreadLocal passes
         * each request's path from one to the other.
         */
        private val current = ThreadLocal<String>()

        init {
            // Replaces any earlier check; it refuses nothing and only records the path.
            server.check = { current.set(it.path); true }
            // Paths not listed pass at once; a held request waits at most 20 s, so server threads
            // are never stuck for good.
            server.pause = { if (current.get() in paths) { reached.countDown(); release.await(20, TimeUnit.SECONDS) } }
        }

        fun awaitReached() = until("the origin to pause") { reached.count == 0L }
        fun open() = release.countDown()
    }

    // --- tests ---

    @Test
    fun saveStorageWritesWhatGetInfoOfflineListsAndRemoveStorageDeletes() {
        server.putVod("/sa")
        server.putVod("/sb")
        server.files["/sb/low/seg0.ts"] = MediaServer.segment(1_300_000, 5)
        // pl-a asks for the range 4.5 s to 7 s only; pl-b asks for no range.
        val saved = answer(save("off-save", item("pl-a", "/sa", ""","timestamp":4.5,"end_timestamp":7"""), item("pl-b", "/sb")))
        assertEquals(saved.toString(), "vp_104_none", saved.getString("errorCode"))
        val results = saved.getJSONArray("list")
        assertEquals("pl-a", results.getJSONObject(0).getString("id"))
        assertTrue(results.getJSONObject(0).getBoolean("result"))
        // Whole MB, rounded down: 1.3 MB of segments gives 1.
        assertEquals(0, results.getJSONObject(0).getInt("size"))
        assertEquals(1, results.getJSONObject(1).getInt("size"))

        // The range [4.5, 7] lies inside seg1 (4 to 8) and keeps only it; pl-b stores the whole tree.
        assertTrue(stored("pl-a", "/sa/master.m3u8").exists())
        assertTrue(stored("pl-a", "/sa/low/index.m3u8").exists())
        assertTrue(stored("pl-a", "/sa/low/seg1.ts").exists())
        assertFalse(stored("pl-a", "/sa/low/seg0.ts").exists())
        assertFalse(stored("pl-a", "/sa/low/seg2.ts").exists())
        for (i in 0..2) assertTrue(stored("pl-b", "/sb/low/seg$i.ts").exists())
        assertEquals(1_300_000L, stored("pl-b", "/sb/low/seg0.ts").length())

        // getInfoOffline reads info.txt back; baseurl keeps the colons of its URL.
        val info = infoOffline("pl-a")!!
        assertEquals(server.base + "/sa/master.m3u8", info.getString("baseurl"))
        assertEquals("4.5", info.getString("starttime"))
        // The end time "7" sent in the request is written back as a Double.
        assertEquals("7.0", info.getString("endtime"))
        assertEquals(FileService_Content.saveStorageVersion, info.getString("version"))
        assertEquals(1, infoOffline("pl-b")!!.getInt("size"))
        assertEquals("Finish", status("off-save"))

        // A failed item fails the save with its cause and leaves nothing getInfoOffline lists; an
        // id that climbs out of the storage is refused before any download.
        val failed = answer(save("off-fail", item("../pl-up", "/sa"), item("pl-404", "/none")))
        // vp_104_004: at least one item failed.
        assertEquals(failed.toString(), "vp_104_004", failed.getString("errorCode"))
        // The refused id is reported with an empty id, not the one sent.
        assertEquals("", failed.getJSONArray("list").getJSONObject(0).getString("id"))
        assertFalse(failed.getJSONArray("list").getJSONObject(1).getBoolean("result"))
        assertFalse(File(service.m_storageDir, "../pl-up").exists())
        assertEquals(null, infoOffline("pl-404"))

        // removeStorage deletes each listed folder; one that is not there fails the call.
        val removed = call("removeStorage", """{"processId":"p","offlineID":"off-save","list":["pl-a"]}""")
        assertEquals(removed.toString(), "vp_105_none", removed.getString("errorCode"))
        assertEquals("pl-a", removed.getJSONArray("list").getJSONObject(0).getString("id"))
        assertFalse(File(service.m_storageDir, "pl-a").exists())
        assertEquals(null, infoOffline("pl-a"))
        assertNotNull(infoOffline("pl-b"))
        // The same removal a second time finds no folder and fails with vp_105_001.
        assertEquals("vp_105_001", call("removeStorage", """{"processId":"p","offlineID":"off-save","list":["pl-a"]}""").getString("errorCode"))
    }

    @Test
    fun cancelsStopRunningSavesWhichAnswerCanceled() {
        server.putVod("/ca")
        server.putVod("/cb")
        // Both saves are held half-way through seg0, so both are still running when the cancels
        // arrive.
        val gate = Gate("/ca/low/seg0.ts", "/cb/low/seg0.ts")
        val saveA = save("off-ca", item("pl-ca", "/ca"))
        val saveB = save("off-cb", item("pl-cb", "/cb"))
        gate.awaitReached()
        // "Saveing" is the status string exactly as the plugin reports it.
        assertEquals("Saveing", status("off-ca"))

        // cancelDownloadIdOffline stops only its own save; an ID with no running save fails.
        assertEquals("vp_108_none", call("cancelDownloadIdOffline", """{"processId":"p","offlineID":"off-ca"}""").getString("errorCode"))
        assertEquals("vp_108_001", call("cancelDownloadIdOffline", """{"processId":"p","offlineID":"off-none"}""").getString("errorCode"))
        assertEquals("Cancel", status("off-ca"))
        assertEquals("Saveing", status("off-cb"))
        // cancelDownloadOffline stops every running save.
        assertEquals("vp_107_none", call("cancelDownloadOffline", """{"processId":"p"}""").getString("errorCode"))
        assertEquals("Cancel", status("off-cb"))
        // Opened only after both cancels, so each download sees its cancel mid-body.
        gate.open()

        for ((id, playListId, prefix) in listOf(Triple(saveA, "pl-ca", "/ca"), Triple(saveB, "pl-cb", "/cb"))) {
            val body = answer(id)
            // vp_104_005 is the answer of a cancelled save.
            assertEquals(body.toString(), "vp_104_005", body.getString("errorCode"))
            assertFalse(body.getJSONArray("list").getJSONObject(0).getBoolean("result"))
            // The half-received segment is not kept and no info.txt marks the folder complete.
            assertFalse(stored(playListId, "$prefix/low/seg0.ts").exists())
            assertFalse(File(File(service.m_storageDir, playListId), "info.txt").exists())
            assertEquals(null, infoOffline(playListId))
        }
        // After its answer, the cancelled save's status moves on from Cancel to Finish.
        assertEquals("Finish", status("off-ca"))

        // The cancelled ID saves again from the start.
        server.pause = null
        assertEquals("vp_104_none", answer(save("off-ca", item("pl-ca", "/ca"))).getString("errorCode"))
        assertTrue(stored("pl-ca", "/ca/low/seg0.ts").exists())
        assertNotNull(infoOffline("pl-ca"))
    }

    @Test
    fun removeStorageDuringASaveCancelsItThenDeletes() {
        server.putVod("/rs")
        val gate = Gate("/rs/low/seg0.ts")
        val saving = save("off-rs", item("pl-rs", "/rs"))
        gate.awaitReached()
        // The master playlist is stored before seg0, so the folder already exists when
        // removeStorage arrives.
        assertTrue(stored("pl-rs", "/rs/master.m3u8").exists())
        val remove = send("removeStorage", """{"processId":"p","offlineID":"off-rs","list":["pl-rs"]}""")
        // Open the gate only once the save is flagged cancelled; opened earlier, the save could
        // complete before removeStorage cancels it.
        until("the save to be cancelled") { service.m_storageActionList.any { it.m_offlineInfo == "off-rs" && it.isCancel } }
        gate.open()
        assertEquals("vp_104_005", answer(saving).getString("errorCode"))
        // removeStorage answers after the cancelled save has answered, and then the folder is
        // gone.
        assertEquals("vp_105_none", answer(remove).getString("errorCode"))
        assertFalse(File(service.m_storageDir, "pl-rs").exists())
    }

    @Test
    fun preloadFillsTheQueueAndCacheWhichClearCacheEmpties() {
        server.putVod("/pa")
        server.putVod("/pb")
        // An empty playListInfoArray is a success, not an error.
        assertEquals("vp_103_none", call("preload", """{"processId":"p","playListInfoArray":[]}""").getString("errorCode"))

        // With one preload at a time, the entries wait in the queue behind the paused one.
        val limit = service.preloadLimit
        // The service is process-wide, so the old limit is restored in finally even when an
        // assertion fails.
        service.preloadLimit = 1
        try {
            val gate = Gate("/pa/low/seg0.ts")
            val preload = send("preload", """{"processId":"p","playListInfoArray":[
                {"video_m3u8":"${server.base}/pa/master.m3u8","time_sec":0},
                {"video_m3u8":"${server.base}/pb/master.m3u8","time_sec":5},
                {"video_m3u8":"${server.base}/none/master.m3u8","time_sec":0}]}""")
            gate.awaitReached()
            val queued = queueRunFlags()
            assertEquals(3, queued.size)
            // Of the three queued entries only the first runs; /pb's master has not even been
            // requested.
            assertEquals(1, queued.count { it })
            assertTrue(server.requestsTo("/pb/master.m3u8").isEmpty())
            gate.open()
            // One answer once the last entry ends; one failed entry fails the call.
            val body = answer(preload)
            // The /none entry's 404 turns the whole call into vp_103_001, and the answer comes
            // only after the last entry ends.
            assertEquals(body.toString(), "vp_103_001", body.getString("errorCode"))
            assertTrue(queueRunFlags().isEmpty())
        } finally {
            service.preloadLimit = limit
        }
        // 6 s from time_sec land in the cache: seg0 and seg1 from 0, seg1 and seg2 from 5.
        assertTrue(cached("/pa/low/seg0.ts").exists())
        assertTrue(cached("/pa/low/seg1.ts").exists())
        assertFalse(cached("/pa/low/seg2.ts").exists())
        assertFalse(cached("/pb/low/seg0.ts").exists())
        assertTrue(cached("/pb/low/seg2.ts").exists())

        val trash = call("createCacheTrash", """{"processId":"p"}""")
        assertEquals("vp_1001_none", trash.getString("errorCode"))
        // The trash file is exactly 1 MiB (1,048,576 bytes) and lives in the cache directory.
        assertEquals(1024L * 1024, File(trash.getString("filePath")).length())
        assertTrue(service.isCacheDirPath(trash.getString("filePath")))

        assertEquals("vp_109_none", call("clearCache", """{"processId":"p"}""").getString("errorCode"))
        // clearCache leaves the cache directory present but empty, trash file included.
        assertEquals(0, File(service.m_cacheDir).list()!!.size)

        // Preloading again after the clear fetches from the origin again and fills the cache.
        server.pause = null
        assertEquals("vp_103_none", call("preload", """{"processId":"p","playListInfoArray":[{"video_m3u8":"${server.base}/pa/master.m3u8","time_sec":0}]}""").getString("errorCode"))
        // Two requests for seg0: the first preload's and this one after the clear.
        assertEquals(2, server.requestsTo("/pa/low/seg0.ts").size)
        assertEquals(200_000L, cached("/pa/low/seg0.ts").length())
    }

    /** isRun of each entry in the preload queue. */
    private fun queueRunFlags(): List<Boolean> = kotlinx.coroutines.runBlocking {
        // Locks the same mutex the service guards its queue with, so the flags are read from a
        // consistent queue; runBlocking because lock() suspends.
        service.preloadDispachQueueMutex.lock()
        try { service.preloadQueueItems.map { it.isRun } } finally { service.preloadDispachQueueMutex.unlock() }
    }

    @Test
    fun getMovieDurationByUrl() {
        server.putVod("/md")
        val body = call("getMovieDuration", """{"processId":"p","url":"${server.base}/md/master.m3u8"}""")
        assertEquals(body.toString(), "vp_034_none", body.getString("errorCode"))
        // 10.5 = 4.0 + 4.0 + 2.5, the child playlist's EXTINF sum reached through the master.
        assertEquals(10.5, body.getString("duration").toDouble(), 1e-9)
        // No url gives vp_034_002; a URL that is no m3u8 gives vp_034_001.
        assertEquals("vp_034_002", call("getMovieDuration", """{"processId":"p"}""").getString("errorCode"))
        assertEquals("vp_034_001", call("getMovieDuration", """{"processId":"p","url":"${server.base}/md/movie.mp4"}""").getString("errorCode"))
    }

    @Test
    fun getPlaybackTimeFromTimecodeFindsTheFrame() {
        // Two 2.002 s segments of 60 frames at 29.97 fps, each frame carrying its pic_timing clock:
        // 12:34:56 plus n frames of 2002 / 60000 s, n = 0..119 across the two segments.
        val dateTime = "2024-05-01T12:34:56.000Z"
        server.files["/tc/index.m3u8"] = ("#EXTM3U\n#EXT-X-TARGETDURATION:3\n#EXT-X-PROGRAM-DATE-TIME:$dateTime\n" +
            "#EXTINF:2.002,\ntc0.ts\n#EXTINF:2.002,\ntc1.ts\n#EXT-X-ENDLIST\n").toByteArray()
        server.files["/tc/tc0.ts"] = timecodeSegment(0)
        server.files["/tc/tc1.ts"] = timecodeSegment(60)
        // Frame n = 70 (frame 10 of tc1) starts at 12:34:58.335.
        val timecode = Instant.parse(dateTime).toEpochMilli() + 70 * 2002 / 60
        val body = call("getPlaybackTimeFromTimecode", """{"processId":"p","movieInfo":{"url":"${server.base}/tc/index.m3u8","signature":[]},"timecode":$timecode}""")
        assertEquals(body.toString(), "vp_504_none", body.getString("errorCode"))
        assertEquals("false", body.getString("useApproximateValue"))
        assertEquals(timecode.toString(), body.getString("timecode"))
        // The frame's start in the movie, 1 ms on.
        assertEquals(2.002 + 10 * 2.002 / 60 + 0.001, body.getString("playbackTime").toDouble(), 1e-6)

        // The error paths: no signature list, a URL that is no playlist, a playlist the origin
        // does not have, one without EXT-X-PROGRAM-DATE-TIME, segments without pic_timing.
        server.putVod("/nt")
        // No EXT-X-PROGRAM-DATE-TIME here, and its segment carries no pic_timing either.
        server.files["/np/index.m3u8"] = "#EXTM3U\n#EXT-X-TARGETDURATION:4\n#EXTINF:4.0,\nseg.ts\n#EXT-X-ENDLIST\n".toByteArray()
        server.files["/np/seg.ts"] = MediaServer.segment(1000, 1)
        for ((movieInfo, code) in listOf(
            """{"url":"${server.base}/tc/index.m3u8"}""" to "vp_504_002",
            """{"url":"${server.base}/tc/tc0.ts","signature":[]}""" to "vp_504_002",
            """{"url":"${server.base}/gone/index.m3u8","signature":[]}""" to "vp_504_004",
            """{"url":"${server.base}/np/index.m3u8","signature":[]}""" to "vp_504_001",
            """{"url":"${server.base}/nt/low/index.m3u8","signature":[]}""" to "vp_504_001")) {
            val error = call("getPlaybackTimeFromTimecode", """{"processId":"p","movieInfo":$movieInfo,"timecode":$timecode}""")
            assertEquals(error.toString(), code, error.getString("errorCode"))
        }
    }

    @Test
    fun showLogUrlInfoLogsTheKnownUrls() {
        server.putVod("/lg")
        assertEquals("vp_034_none", call("getMovieDuration", """{"processId":"p","url":"${server.base}/lg/master.m3u8"}""").getString("errorCode"))
        ShadowLog.clear()
        assertEquals("vp_1002_none", call("showLogUrlInfo", """{"processId":"p"}""").getString("errorCode"))
        val lines = ShadowLog.getLogsForTag("urlInfoLogWrite").map { it.msg }
        // getMovieDuration above added the child media playlist, so its URL must appear in the
        // log.
        assertTrue(lines.toString(), lines.any { it.trim() == "url : ${server.base}/lg/low/index.m3u8" })
    }

    // --- TS with pic_timing, built by AnalysisMpeg2tsTest's generators ---

    /** 60 frames, n = first until first + 60; the first carries the SPS and the full clock. */
    private fun timecodeSegment(first: Int): ByteArray = stream(*(0 until 60).map { i ->
        val n = first + i
        // PES stream 0xE0 carries SPS, SEI and slice NAL units; the PTS starts at 900_000 (10 s at
        // 90 kHz) and steps 3003 ticks per frame, 3003 / 90000 = 2002 / 60000 s.
        pes(0xE0, 900_000L + 3003L * n, null, cat(nal(0x67, sps()), nal(0x06, picTimingSei(i == 0, n)), nal(0x41, slice(40))))
    }.toTypedArray())
}
