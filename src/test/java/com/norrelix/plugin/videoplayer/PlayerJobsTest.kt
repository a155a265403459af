package com.norrelix.plugin.videoplayer

import android.graphics.drawable.ColorDrawable
import android.os.Looper
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.FrameLayout
import android.widget.TextView
import com.norrelix.plugin.example.ExampleHost
import com.norrelix.plugin.fileservice.MediaServer
import java.io.ByteArrayOutputStream
import java.io.File
import java.net.InetAddress
import java.net.ServerSocket
import java.time.Duration
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * The player jobs as the JavaScript side calls them, through the example host.
 *
 * Robolectric has no audio or video decoder: the media here are MPEG-1 Layer III frames with a
 * silent payload (and HLS playlists of them). ExoPlayer parses them, finds no decoder for the
 * track, enables no renderer and plays on its standalone clock, which follows Robolectric's
 * SystemClock. So the player reaches STATE_READY (the start answer), has a duration and a
 * position, seeks, plays and pauses; positions move only as pump() advances the clock. No frame is
 * ever decoded, so the texture view never gets a video size and stays at the stage size.
 */
@RunWith(RobolectricTestRunner::class)
class PlayerJobsTest {
    private val server = MediaServer()
    private val host = ExampleHost.Host()
    /**
     * All output of the test collects here, and bodies() scans it for each callback id.
     */
    private val seen = StringBuilder()

    @After
    fun tearDown() {
        // The host is closed before the media server.
        host.close()
        server.close()
    }

    //#region host helpers
    /** Runs the main looper for ms, advancing its clock in 10 ms steps (each also waited in real time), and collects the results. */
    private fun pump(ms: Long) {
        // There is always at least one step, and a remainder under 10 ms is dropped, so pump(25)
        // advances 20 ms.
        repeat(maxOf(1L, ms / 10).toInt()) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10))
            // A null result adds nothing, and evaluated script is collected along with the
            // messages.
            seen.append(host.bridge.jsRetrieveJsMessages(host.secret, false) ?: "").append(host.engine.takeEvaluated())
            // Real time passes too, so work on other threads, such as the player thread, can keep
            // up with the advanced clock.
            Thread.sleep(10)
        }
    }

    /** Sends one call and waits (at most ms) for its first answer; returns the callback id. */
    private fun send(action: String, request: String, ms: Long = 10_000): String {
        // The callback id is sent[0]. sent[1] goes into seen with the rest of the output.
        val sent = host.exec(action, "[$request]")
        seen.append(sent[1])
        val end = System.currentTimeMillis() + ms
        // If nothing answers within ms this returns without failing, so a caller checks bodies
        // itself; playPlayer relies on this to see no answer yet.
        while (bodies(sent[0]).isEmpty() && System.currentTimeMillis() < end) pump(20)
        return sent[0]
    }

    /** Pumps until done() holds, failing after 10 s. */
    private fun waitFor(what: String, done: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (!done()) {
            assertTrue("no $what: $seen", System.currentTimeMillis() < end)
            pump(20)
        }
    }

    /** Every JSON body sent to the callback id so far, in the order sent. */
    private fun bodies(id: String): List<JSONObject> = ExampleHost.bodies(seen, id)

    /**
     * extra is spliced into the JSON as raw text, so it has to begin with a comma.
     */
    private fun req(extra: String = "", target: String = "player1") = """{"processId":"p1","targetPlayer":"$target"$extra}"""

    /** The first answer to one call on player1. */
    private fun answer(action: String, extra: String = ""): JSONObject =
        bodies(send(action, req(extra))).firstOrNull() ?: throw AssertionError("$action answered nothing: $seen")

    /**
     * Codes carry a "vp_" prefix; for example, "001_none" is checked as "vp_001_none".
     */
    private fun assertCode(expected: String, body: JSONObject) = assertEquals(body.toString(), "vp_$expected", body.getString("errorCode"))

    /** A number one successful call answers. */
    private fun number(action: String, key: String): Double =
        answer(action).also { assertTrue(it.toString(), it.getString("errorCode").endsWith("_none")) }.getString(key).toDouble()

    private fun controller(target: String = "player1") = Common_Utils.getTargetController(target)
    private fun mainView() = controller()!!.m_viewController.getMainReactiveView()!!
    private fun webView() = host.controller.get().appView.view
    //#endregion

    //#region media
    /**
     * MPEG-1 Layer III at 128 kbit/s, 44.1 kHz: frames of 1152 samples, 417 or 418 bytes (the
     * padding bit set where an encoder sets it, so the stream keeps the nominal bit rate), silent.
     */
    private fun mp3(seconds: Double): ByteArray {
        val out = ByteArrayOutputStream()
        // Bytes per frame at 128 kbit/s and 44.1 kHz is 144 × 128000 / 44100 ≈ 417.96, which no
        // whole frame size matches.
        val perFrame = 144 * 128000 / 44100.0
        // Whole frames only, so the stream runs a little short of seconds. For example, 1.5 s
        // gives 57 frames, which is about 1.489 s, and 2.5 s gives 95 frames, which is about 2.482
        // s.
        for (k in 0 until (seconds * 44100 / 1152).toInt()) {
            // Frame sizes alternate so the running total tracks the exact bytes per frame, e.g. k
            // = 0 gives 417 − 0 = 417 and k = 1 gives 835 − 417 = 418.
            val size = ((k + 1) * perFrame).toInt() - (k * perFrame).toInt()
            // The third byte differs only by the padding bit, which marks the 418-byte frames.
            out.write(byteArrayOf(0xFF.toByte(), 0xFB.toByte(), (if (size == 418) 0x92 else 0x90).toByte(), 0x00))
            out.write(ByteArray(size - 4))
        }
        return out.toByteArray()
    }

    private val master = "#EXTM3U\n#EXT-X-STREAM-INF:BANDWIDTH=128000,CODECS=\"mp4a.40.34\"\nlow/index.m3u8\n"
    private val media = "#EXTM3U\n#EXT-X-VERSION:3\n#EXT-X-TARGETDURATION:2\n#EXT-X-MEDIA-SEQUENCE:0\n" +
        "#EXT-X-PROGRAM-DATE-TIME:2024-05-01T10:00:00.000Z\n#EXTINF:2.0,\ns0.mp3\n#EXTINF:2.0,\ns1.mp3\n#EXT-X-ENDLIST\n"

    /** A VOD master playlist with one variant of two 2 s segments under prefix. */
    private fun putHls(prefix: String) {
        server.files["$prefix/master.m3u8"] = master.toByteArray()
        server.files["$prefix/low/index.m3u8"] = media.toByteArray()
        server.files["$prefix/low/s0.mp3"] = mp3(2.0)
        server.files["$prefix/low/s1.mp3"] = mp3(2.0)
    }

    /**
     * This is a JSON fragment meant to follow a comma inside a request object.
     */
    private val area = """"origin":{"x":10,"y":20},"size":{"width":320,"height":180}"""

    /** startPlayer of a file URL given as play_list alone (played as it is, like a stream). */
    private fun startFile(seconds: Double = 10.0, target: String = "player1", options: String = "{}"): JSONObject {
        // Each target gets its own file path, so two players never share a movie.
        server.files["/m/$target.mp3"] = mp3(seconds)
        return bodies(send("startPlayer", req(""",$area,"play_list":"${server.base}/m/$target.mp3","options":$options""", target))).first()
    }
    //#endregion

    @Test
    fun startPlayerPlaysVodThroughLocalServerAndSeeks() {
        putHls("/v")
        // As the app does for VOD: the playlist name under the local server (whose address init
        // answers), its origin folder apart.
        val local = bodies(send("init", """{"processId":"p1","viewName":"main"}""")).single().getString("localhostUrl")
        // This call goes through exec rather than send because its answer only comes once the
        // player is ready, and checkViewSetUp has to be sent before that.
        val start = host.exec("startPlayer", "[" + req(""",$area,"play_list":"${local}master.m3u8","play_listURL":"${server.base}/v/","movieType":"VOD"""") + "]")[0]
        // checkViewSetUp sent at once waits until the view is built.
        val check = send("checkViewSetUp", req())
        waitFor("start answer") { bodies(start).isNotEmpty() }
        assertCode("001_none", bodies(start)[0])
        assertEquals("false", bodies(start)[0].getString("isLive"))
        assertCode("502_none", bodies(check)[0])
        // The view stands in the activity's content frame at the asked place, shown, with the movie in it.
        val view = mainView()
        assertEquals(host.controller.get().findViewById<View>(android.R.id.content), view.parent)
        assertEquals(View.VISIBLE, view.visibility)
        assertEquals(10.0 to 20.0, view.m_x to view.m_y)
        assertEquals(320.0 to 180.0, view.m_nowW to view.m_nowH)
        assertTrue(controller()!!.m_videoPlayer.m_player!!.m_textureView!!.parent === view)
        // Playlists and segments came from the origin through the file service.
        assertEquals(setOf("/v/master.m3u8", "/v/low/index.m3u8", "/v/low/s0.mp3", "/v/low/s1.mp3"), server.requests.map { it.path }.toSet())

        // The duration is the sum of the two 2 s segments in the playlist.
        assertEquals(4.0, number("getMovieDuration", "duration"), 0.0)
        // Without a target the duration comes from the playlist.
        val byUrl = bodies(send("getMovieDuration", """{"processId":"p1","url":"${server.base}/v/master.m3u8"}""")).first()
        assertEquals(4.0, byUrl.getString("duration").toDouble(), 0.0)

        assertCode("016_none", answer("setPlayerCurrentTime", ""","seekTime":3.0"""))
        pump(100)
        assertEquals(3.0, number("getPlayerCurrentTime", "currentTime"), 0.0)
        // 3 s into the movie is 3 s after the first segment's program date-time.
        val pdt = answer("getPlayerCurrentProgramDateTime")
        assertEquals(java.time.Instant.parse("2024-05-01T10:00:03Z").toEpochMilli(), pdt.getString("programDateTime").toLong())
        assertEquals("true", pdt.getString("useApproximateValue"))
        // Seeks past the end stop at the end.
        answer("setPlayerCurrentTime", ""","seekTime":99.0""")
        pump(100)
        // This checks that the seek stopped at the end, within 0.01 s.
        assertEquals(4.0, number("getPlayerCurrentTime", "currentTime"), 0.01)

        assertCode("008_none", answer("headSeek"))
        pump(100)
        assertEquals(0.0, number("getPlayerCurrentTime", "currentTime"), 0.0)
        // One frame at the default 30 fps, forward then back; never before the start.
        assertCode("012_none", answer("forwardPlayer"))
        pump(100)
        // One frame at 30 fps is 1/30 ≈ 0.0333 s.
        assertEquals(0.033, number("getPlayerCurrentTime", "currentTime"), 0.001)
        assertCode("011_none", answer("backwardPlayer"))
        // This second step back would land before 0, so the position stays at the start.
        answer("backwardPlayer")
        pump(100)
        assertEquals(0.0, number("getPlayerCurrentTime", "currentTime"), 0.0)
    }

    @Test
    fun playPauseRateVolumeAndAlpha() {
        assertCode("001_none", startFile())
        val idle = answer("getNativePlayerStatus")
        assertEquals(listOf("pause", "1.0"), listOf(idle.getString("status"), idle.getString("volume")))

        // playPlayer answers when playback stops; a second playPlayer ends the first with "overwrite".
        val play = send("playPlayer", req(), 300)
        assertTrue(bodies(play).isEmpty())
        assertEquals("play", answer("getNativePlayerStatus").getString("status"))
        assertCode("005_none", answer("changeRate", ""","rate":2.0"""))
        val fast = answer("getNativePlayerStatus")
        assertEquals(listOf("play", "2.0"), listOf(fast.getString("status"), fast.getString("playbackRate")))
        val before = number("getPlayerCurrentTime", "currentTime")
        pump(300)
        assertTrue(number("getPlayerCurrentTime", "currentTime") > before)

        val again = send("playPlayer", req(), 300)
        // Starting the second play is what ends the first, and the first answers only then.
        assertEquals("overwrite", bodies(play).single().getString("reason"))
        assertCode("006_none", answer("pausePlayer"))
        pump(100)
        val stopped = bodies(again).single()
        assertCode("007_none", stopped)
        assertEquals(listOf("true", "false", "api control"), listOf(stopped.getString("playStoped"), stopped.getString("reachEnd"), stopped.getString("reason")))
        assertEquals("pause", answer("getNativePlayerStatus").getString("status"))

        assertCode("055_none", answer("setPlayerVolume", ""","volume":0.5"""))
        assertEquals("0.5", answer("getNativePlayerStatus").getString("volume"))
        // A volume above 1 is held at 1.0.
        answer("setPlayerVolume", ""","volume":3.0""")
        assertEquals("1.0", answer("getNativePlayerStatus").getString("volume"))

        // setPlayerAlpha takes a list of targets; an unknown one fails the call.
        assertCode("505_none", bodies(send("setPlayerAlpha", """{"processId":"p1","targetPlayer":["player1"],"value":0.25}""")).first())
        assertEquals(0.25f, controller()!!.m_videoPlayer.m_player!!.m_textureView!!.alpha)
        // The call fails as a whole, so player1 keeps its earlier alpha as well.
        assertCode("505_001", bodies(send("setPlayerAlpha", """{"processId":"p1","targetPlayer":["player1","nobody"],"value":0.5}""")).first())
        assertEquals(0.25f, controller()!!.m_videoPlayer.m_player!!.m_textureView!!.alpha)
    }

    @Test
    fun playerEventsTimeListenerAndTimeRange() {
        startFile(4.0)
        val events = send("addPlayerEventListener", req())
        assertCode("078_none", answer("addPlayerEvent", ""","events":[{"name":"e1","time":0.8},{"name":"e2","time":1.2,"isPause":true}]"""))
        // Paused at 0, the player reports no stop; played from 0, it plays.
        pump(300)
        val times = send("addPlayerCurrentTimeListener", req(""","enable":true,"frequency":0.2"""))
        // The pause event seeks back to its time and pauses there, and playPlayer's answer names it.
        // (The player thread can still take a step of the clock before the pause reaches it.)
        val play = send("playPlayer", req(), 20_000)
        val stop = bodies(play).single()
        assertEquals(listOf("e2", "false"), listOf(stop.getString("reason"), stop.getString("reachEnd")))
        assertEquals(1.2, number("getPlayerCurrentTime", "currentTime"), 0.05)
        val fired = bodies(events).filter { it.has("cause") }.map { it.getString("cause") to it.getString("currentTime").toDouble() }
        assertEquals(listOf("api control", "e1", "e2"), fired.map { it.first })
        // e1 is seen somewhere between its time and the pause, because positions are only checked
        // as the clock steps. e2 is exactly 1.2 because the pause event seeks back to it.
        assertTrue(fired.toString(), fired[1].second in 0.8..1.2 && fired[2].second == 1.2)
        // The time listener (every 0.2 s, on change) reported a rising time up to the stop.
        pump(500)
        // (Its first report can come before its registration answer: the timer starts at once.)
        val reported = bodies(times).filter { it.has("currentTime") }.map { it.getString("currentTime").toDouble() }
        // The upper bound allows the one clock step the player thread can take before the pause
        // arrives.
        assertTrue(reported.toString(), reported.size >= 3 && reported.zipWithNext().all { (a, b) -> a <= b } && reported.last() in 1.2..1.25)

        // Without e2 and inside a range, playback runs from the range start to the range end.
        assertCode("043_none", answer("addPlayerCurrentTimeListener", ""","enable":false"""))
        // The listener is now disabled, so this count must not grow through the next play.
        val reportedCount = bodies(times).size
        assertCode("079_none", answer("removePlayerEvent", ""","eventNames":["e2"]"""))
        assertCode("076_none", answer("setPlayTimeRange", ""","start":0.5,"end":2.0"""))
        answer("headSeek")
        pump(100)
        // A head seek inside a time range lands at the range start.
        assertEquals(0.5, number("getPlayerCurrentTime", "currentTime"), 0.0)
        val range = bodies(send("playPlayer", req(), 20_000)).single()
        assertEquals(listOf("reach end", "true"), listOf(range.getString("reason"), range.getString("reachEnd")))
        assertEquals(2.0, number("getPlayerCurrentTime", "currentTime"), 0.05)
        assertEquals(reportedCount, bodies(times).size)
        // e1 at 0.8 lies inside 0.5 to 2.0, so it fires once in each of the two plays.
        assertEquals(listOf("e1", "e1"), bodies(events).map { it.optString("cause") }.filter { it == "e1" })
    }

    @Test
    fun offlinePlayerPlaysTheStoredItemWithoutTheOrigin() {
        // The item as saveStorage leaves it (StorageItemLoad): every file under its URL-encoded
        // name in storage/<play_list_id>, then info.txt. The origin is a port nobody listens on.
        val origin = "http://127.0.0.1:" + ServerSocket(0, 1, InetAddress.getByName("127.0.0.1")).use { it.localPort } + "/o"
        val dir = File(Common_Utils.getFileService()!!.m_storageDir, "pl1").also { it.mkdirs() }
        // Each file is named by its URL-encoded URL, which is how the stored item is looked up.
        fun store(url: String, body: ByteArray) = File(dir, Common_Utils.urlEncode(url)).writeBytes(body)
        store("$origin/master.m3u8", master.toByteArray())
        store("$origin/low/index.m3u8", media.toByteArray())
        store("$origin/low/s0.mp3", mp3(2.0))
        store("$origin/low/s1.mp3", mp3(2.0))
        File(dir, "info.txt").writeText("play_list_id:pl1\nbaseurl:$origin/master.m3u8\nstarttime:0.0\nendtime:0.0\nversion:2.0")

        val start = bodies(send("offlinePlayer", req(""",$area,"play_list_id":"pl1","url":"$origin/master.m3u8""""))).first()
        assertCode("013_none", start)
        // Unlike the startPlayer answer, the offline answer carries no isLive.
        assertFalse(start.has("isLive"))
        assertEquals(4.0, number("getMovieDuration", "duration"), 0.0)

        // An item that was never stored fails as a download, and no player starts.
        assertCode("013_004", bodies(send("offlinePlayer", req(""",$area,"play_list_id":"pl2","url":"$origin/other.m3u8"""", "player2"))).first())
        // The player2 controller still exists, but it has no player engine.
        assertNull(controller("player2")!!.m_videoPlayer.m_player!!.exoPlayer)
    }

    @Test
    fun playRecordingDataPlaysAFileOfTheCameraFolder() {
        // The name ends in .mp4 although the bytes are MP3 frames; the duration check below shows
        // that the file plays.
        val file = File(Common_Utils.getFileService()!!.cameraFolder, "rec1.mp4")
        file.parentFile!!.mkdirs()
        file.writeBytes(mp3(1.5))
        assertCode("067_none", bodies(send("playRecordingData", req(""",$area,"filePath":"${file.path}""""))).first())
        // The tolerance covers the whole-frame shortfall, since 1.5 s of frames plays for about
        // 1.489 s.
        assertEquals(1.5, number("getMovieDuration", "duration"), 0.03)
        val missing = bodies(send("playRecordingData", req(""",$area,"filePath":"${file.parent}/none.mp4"""", "player2"))).first()
        assertCode("067_013", missing)
    }

    @Test
    fun changeMovieSwitchesTheRunningPlayer() {
        startFile(3.0)
        putHls("/c")
        server.files["/c/b.mp3"] = mp3(2.5)
        // VOD through the file service, then a file given as live, then a playlist that is not there.
        assertCode("083_none", answer("changeMovie", ""","url":"${server.base}/c/master.m3u8""""))
        assertEquals(4.0, number("getMovieDuration", "duration"), 0.0)
        assertTrue(server.requestsTo("/c/low/s1.mp3").isNotEmpty())
        assertCode("083_none", answer("changeMovie", ""","url":"${server.base}/c/b.mp3","movieType":"LIVE""""))
        // This is the same shortfall for 2.5 s, about 2.482 s.
        assertEquals(2.5, number("getMovieDuration", "duration"), 0.03)
        assertCode("083_004", answer("changeMovie", ""","url":"${server.base}/c/none.m3u8""""))
        // The failed change leaves the previous movie in place.
        assertEquals(2.5, number("getMovieDuration", "duration"), 0.03)
    }

    @Test
    fun showHideExitAndFailedStarts() {
        startFile(options = """{"startHidden":true,"zPosition":3}""")
        val view = mainView()
        assertEquals(View.GONE, view.visibility)
        assertEquals(3f, view.z)
        assertCode("004_none", answer("showPlayer"))
        assertEquals(View.VISIBLE, view.visibility)
        assertCode("003_none", answer("hidePlayer"))
        assertEquals(View.GONE, view.visibility)

        val player = controller()!!.m_videoPlayer.m_player!!
        assertCode("002_none", answer("exitPlayer"))
        assertNull(view.parent)
        assertNull(player.exoPlayer)
        // After exit the target is gone, so the status call below fails.
        assertNull(controller())
        assertCode("087_001", answer("getNativePlayerStatus"))

        // A movie that is not there, and a request without its size.
        assertCode("001_004", bodies(send("startPlayer", req(""",$area,"play_list":"${server.base}/m/none.mp3"""", "player2"))).first())
        val noSize = bodies(send("startPlayer", req(""","origin":{"x":0,"y":0},"play_list":"${server.base}/m/none.mp3"""", "player3"))).first()
        assertCode("001_002", noSize)
        assertTrue(noSize.getString("detail").contains("startPlayer/size is null"))
        // A failed start leaves no controller behind.
        assertNull(controller("player3"))
    }

    @Test
    fun geometryMovesZoomsRotatesAndRestacksTheView() {
        startFile()
        val view = mainView()
        // The view is laid out at stage size (960 wide) and scaled down to the asked size.
        val stage = view.m_stageScale
        // The stage scale is 960 / 320 = 3.
        assertEquals(3.0, stage, 0.0)
        fun margins() = (view.layoutParams as FrameLayout.LayoutParams).let { listOf(it.width, it.height, it.leftMargin, it.topMargin) }
        // The view is laid out at stage size (320 × 3 = 960) and scaled about its centre, so its
        // margins move left by half the difference: 10 − (960 − 320) / 2 = 10 − 320.
        assertEquals(listOf(960, 540, 10 - 320, 20 - 180), margins())

        assertCode("040_none", answer("changeNativePlayerSize", ""","size":{"width":160,"height":90}"""))
        // The stage scale stays 3, so 160 wide becomes 480, and the margin offset is (480 − 160) /
        // 2 = 160.
        assertEquals(listOf(480, 270, 10 - 160, 20 - 90), margins())
        answer("changeNativePlayerSize", ""","size":{"width":320,"height":180},"origin":{"x":5,"y":6}""")
        assertEquals(listOf(960, 540, 5 - 320, 6 - 180), margins())
        assertCode("042_none", answer("changeNativePlayerPosition", ""","to":{"x":50,"y":60}"""))
        assertEquals(listOf(960, 540, 50 - 320, 60 - 180), margins())
        // An outside relayout is undone by resetViewLayout.
        view.layoutParams = FrameLayout.LayoutParams(1, 1)
        assertCode("089_none", bodies(send("resetViewLayout", """{"processId":"p1"}""")).first())
        assertEquals(listOf(960, 540, 50 - 320, 60 - 180), margins())

        assertCode("041_none", answer("changeNativePlayerDisplayPosition", ""","to":{"x":30,"y":10}"""))
        // Display positions are given in view units and stored multiplied by the stage scale.
        assertEquals(listOf(30 * stage, 10 * stage), listOf(view.m_viewX, view.m_viewY))
        assertCode("039_none", answer("zoomNativePlayerDisplay", ""","scale":2.0,"displayPosition":{"x":40,"y":20}"""))
        assertEquals(listOf(2.0, 40 * stage, 20 * stage), listOf(view.m_viewScale, view.m_viewX, view.m_viewY))
        answer("zoomNativePlayerDisplay", ""","scale":20.0,"displayPosition":{"x":0,"y":0}""")
        // Zoom is held at MAX_ZOOMIN.
        assertEquals(VideoPlayer_Content.MAX_ZOOMIN, view.m_viewScale, 0.0)
        assertCode("044_none", answer("rotateNativePlayer", ""","angle":350"""))
        answer("rotateNativePlayer", ""","angle":20""")
        // The angles add: 350 + 20 = 370, which wraps to 10.
        assertEquals(10f, view.rotation)
        assertCode("503_none", answer("resetNativePlayerView", ""","displayId":"mainview""""))
        assertEquals(listOf(1.0, 0.0, 0.0), listOf(view.m_viewScale, view.m_viewX, view.m_viewY))
        assertCode("503_002", answer("resetNativePlayerView", ""","displayId":"nope""""))

        // Behind the web view (z < 0) the web view turns transparent; in front it is white again.
        assertCode("081_none", answer("changeNativePlayerZPosition", ""","zPosition":-1"""))
        assertEquals(-1f, view.z)
        // Zero is fully transparent, while −1 below is opaque white (0xffffffff).
        assertEquals(0, shadowOf(webView() as WebView).backgroundColor)
        answer("changeNativePlayerZPosition", ""","zPosition":2""")
        assertEquals(2f, view.z)
        assertEquals(-1, shadowOf(webView() as WebView).backgroundColor)
        assertCode("088_none", answer("changeDeepestLayerStyle", ""","backgroundColor":{"red":1,"green":0,"blue":0,"alpha":0.5}"""))
        // Alpha 0.5 gives 0x7f (127, not rounded up), and red 1 gives 0xff.
        assertEquals(0x7fff0000, (view.background as ColorDrawable).color)
    }

    private fun touch(v: View, action: Int, x: Float, y: Float, time: Long) {
        val event = MotionEvent.obtain(time, time, action, x, y, 0)
        v.dispatchTouchEvent(event)
        event.recycle()
    }

    private fun pinch(v: View, action: Int, time: Long, vararg points: Pair<Float, Float>) {
        val props = Array(points.size) { MotionEvent.PointerProperties().apply { id = it; toolType = MotionEvent.TOOL_TYPE_FINGER } }
        val coords = Array(points.size) { MotionEvent.PointerCoords().apply { x = points[it].first; y = points[it].second; pressure = 1f; size = 1f } }
        val event = MotionEvent.obtain(0, time, action, points.size, props, coords, 0, 0, 1f, 1f, 0, 0, 0, 0)
        v.dispatchTouchEvent(event)
        event.recycle()
    }

    @Test
    fun touchListenersDragDoubleTapAndPinch() {
        startFile()
        val view = mainView()
        val began = send("addTouchBeganEventListener", req())
        val move = send("addTouchMoveEventListener", req())
        val end = send("addTouchEndEventListener", req())
        val drag = send("enableMoveNativePlayerDisplayWithDrag", req(""","enable":true"""))
        val reset = send("enableResetNativePlayerDisplayWithDoubleTap", req(""","enable":true,"options":{"scale":1.5,"displayPosition":{"x":10,"y":5}}"""))
        val zoom = send("enableZoomNativePlayerDisplayWithPinchGesture", req(""","enable":true"""))
        listOf(began, move, end, drag, reset, zoom).forEach { assertTrue(bodies(it).single().getString("errorCode").endsWith("_none")) }

        // Points arrive in stage units (stage scale 3) and are answered in view units.
        touch(view, MotionEvent.ACTION_DOWN, 300f, 150f, 0)
        touch(view, MotionEvent.ACTION_MOVE, 270f, 120f, 10)
        touch(view, MotionEvent.ACTION_UP, 270f, 120f, 20)
        pump(100)
        // Element [0] is the registration answer, so the first touch report is [1]. Here 300 / 3 =
        // 100 and 150 / 3 = 50.
        assertEquals("""{"x":"100.0","y":"50.0"}""", bodies(began)[1].getJSONObject("viewPoint").toString())
        // 270 / 3 = 90 and 120 / 3 = 40.
        assertEquals("""{"x":"90.0","y":"40.0"}""", bodies(move)[1].getJSONObject("viewPoint").toString())
        // The drag pans the display with the finger (30 stage units = 10 view units), so the end
        // touch lands on the same content point as the first.
        assertEquals("""{"x":"10.0","y":"10.0"}""", bodies(drag)[1].getJSONObject("displayPosition").toString())
        // The display position is kept in stage units: 10 view units × 3 = 30.
        assertEquals(listOf(30.0, 30.0), listOf(view.m_viewX, view.m_viewY))
        assertEquals(bodies(began)[1].getJSONObject("contentPoint").toString(), bodies(end)[1].getJSONObject("contentPoint").toString())

        // A double tap goes to the options' scale and position.
        touch(view, MotionEvent.ACTION_DOWN, 100f, 100f, 1000)
        touch(view, MotionEvent.ACTION_UP, 100f, 100f, 1050)
        touch(view, MotionEvent.ACTION_DOWN, 100f, 100f, 1100)
        touch(view, MotionEvent.ACTION_UP, 100f, 100f, 1150)
        pump(100)
        val tapped = bodies(reset)[1]
        assertEquals(listOf("1.5", """{"x":"10.0","y":"5.0"}"""), listOf(tapped.getString("scale"), tapped.getJSONObject("displayPosition").toString()))
        // The options' position in stage units is 10 × 3 = 30 and 5 × 3 = 15.
        assertEquals(listOf(1.5, 30.0, 15.0), listOf(view.m_viewScale, view.m_viewX, view.m_viewY))

        // Two fingers spreading: start, zoom steps, end; the view scale grows.
        pinch(view, MotionEvent.ACTION_DOWN, 2000, 400f to 270f)
        // The pointer index sits in the action's upper bits, so this is the second finger going
        // down.
        pinch(view, MotionEvent.ACTION_POINTER_DOWN or (1 shl MotionEvent.ACTION_POINTER_INDEX_SHIFT), 2010, 400f to 270f, 500f to 270f)
        // Each step moves both fingers 40 apart, widening the gap from 100 to 500 by step 5.
        for (k in 1..5) pinch(view, MotionEvent.ACTION_MOVE, 2010L + 20 * k, 400f - 40 * k to 270f, 500f + 40 * k to 270f)
        pinch(view, MotionEvent.ACTION_POINTER_UP or (1 shl MotionEvent.ACTION_POINTER_INDEX_SHIFT), 2200, 200f to 270f, 700f to 270f)
        pinch(view, MotionEvent.ACTION_UP, 2210, 200f to 270f)
        // The end event can come later than the touches, so the test waits for it instead of
        // asserting at once.
        waitFor("pinch end") { view.m_viewScale > 1.5 && bodies(zoom).last().optString("event") == "end" }
        // The registration answer is dropped first.
        val pinchEvents = bodies(zoom).drop(1).map { it.getString("event") }
        assertEquals("start", pinchEvents.first())
        assertEquals("end", pinchEvents.last())
        assertTrue(pinchEvents.toString(), pinchEvents.contains("zoom"))
        assertTrue(view.m_viewScale > 1.5)

        // Disabled, a drag answers nothing and leaves the view where it is.
        assertCode("038_none", answer("enableMoveNativePlayerDisplayWithDrag", ""","enable":false"""))
        val dragCount = bodies(drag).size
        val x = view.m_viewX
        touch(view, MotionEvent.ACTION_DOWN, 300f, 150f, 3000)
        touch(view, MotionEvent.ACTION_MOVE, 200f, 150f, 3010)
        touch(view, MotionEvent.ACTION_UP, 200f, 150f, 3020)
        pump(100)
        assertEquals(dragCount, bodies(drag).size)
        assertEquals(x, view.m_viewX, 0.0)
    }

    @Test
    fun webViewHitCheckAreaPassesTouchesToThePlayerBehind() {
        startFile()
        val began = send("addTouchBeganEventListener", req())
        answer("changeNativePlayerZPosition", ""","zPosition":-1""")
        assertCode("082_none", bodies(send("setWebViewHitCheckArea",
            """{"processId":"p1","webView_hitCheckArea":[{"type":"pass","origin":{"x":0,"y":0},"size":{"width":200,"height":200}}]}""")).first())
        // (50, 60) lies inside the pass area, so the touch reaches the player behind. The touch at
        // 250 lies outside it and is not reported.
        touch(webView(), MotionEvent.ACTION_DOWN, 50f, 60f, 0)
        touch(webView(), MotionEvent.ACTION_UP, 50f, 60f, 10)
        touch(webView(), MotionEvent.ACTION_DOWN, 250f, 60f, 20)
        pump(100)
        // That makes one registration answer plus one began.
        assertEquals(2, bodies(began).size)
        // An unknown area type fails and leaves the areas as they were.
        assertCode("082_001", bodies(send("setWebViewHitCheckArea",
            """{"processId":"p1","webView_hitCheckArea":[{"type":"bad","origin":{"x":0,"y":0},"size":{"width":10,"height":10}}]}""")).first())
        // The pass area from before still holds after the failed call, so this touch reaches the
        // player.
        touch(webView(), MotionEvent.ACTION_DOWN, 50f, 60f, 30)
        pump(100)
        assertEquals(3, bodies(began).size)
    }

    @Test
    fun trackingIsNotAvailableWithoutTheTrackingController() {
        startFile()
        // startTracking names its player progressId; TrackingController is not part of this build.
        assertCode("043_017", bodies(send("startTracking", """{"processId":"p1","progressId":"player1","sensitivity":0.5}""")).first())
        assertNull(controller()!!.m_trackingController)
        assertCode("085_none", answer("stopTracking"))
    }

    private fun <T : View> views(v: View, type: Class<T>, out: MutableList<T> = mutableListOf()): List<T> {
        // The search is depth first and includes v itself.
        if (type.isInstance(v)) out.add(type.cast(v)!!)
        if (v is ViewGroup) for (k in 0 until v.childCount) views(v.getChildAt(k), type, out)
        return out
    }

    @Test
    fun fullscreenStartsPlaysMovesOnAndExits() {
        startFile(3.0)
        putHls("/f")
        val tc = controller()!!
        val fullscreen = send("fullscreenNativePlayer", req(""","index":0,"list":[
            {"url":"${server.base}/m/player1.mp3","pitchId":"P0","play_list_id":"L0","movieType":"LIVE","title":"first"},
            {"url":"${server.base}/f/master.m3u8","pitchId":"P1","play_list_id":"L1","timestamp":2.0,"title":"second","params":[{"title":"inning","value":"3"}]}],
            "options":{"digestType":"none","headerDisplayMode":"param","isSendPlayState":true,"anglePreset":["a"]}"""), 500)
        // The fullscreen call has answered nothing yet; its answers come with later events.
        assertTrue(bodies(fullscreen).isEmpty())
        // Landscape over the whole frame, black, with the button, header and seekbar layers.
        val view = mainView()
        val frame = view.parent as View
        // The width is the frame's longer side, which is landscape.
        assertEquals(listOf(0.0, 0.0, maxOf(frame.width, frame.height).toDouble()), listOf(view.m_x, view.m_y, view.m_nowW))
        assertEquals(0xff000000.toInt(), (view.background as ColorDrawable).color)
        assertEquals(android.content.pm.ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, host.controller.get().requestedOrientation)
        val buttonLayer = tc.m_viewController.getLayer(VideoPlayer_Content.CANVASLAYER_FULLSCREEN_NAME)!!
        val header = tc.m_viewController.getLayer(VideoPlayer_Content.CANVASLAYER_FULLSCREEN_HEADER_NAME)!!
        assertNotNull(tc.m_viewController.getLayer(VideoPlayer_Content.CANVASLAYER_FULLSCREEN_SEEKBAR_NAME))
        val buttons = views(buttonLayer.layout, CustomImageButton::class.java).associateBy { it.m_buttonInfo.tag }
        fun texts() = views(header.layout, TextView::class.java).filter { it.visibility == View.VISIBLE && it.text.isNotEmpty() }.map { it.text.toString() }
        assertEquals(listOf("first"), texts())
        // Index 0 of two items has no previous item but does have a next one.
        assertEquals(listOf(false, true), listOf(buttons["prev_video"]!!.isEnabled, buttons["next_video"]!!.isEnabled))
        // Frame stepping is off for a live item.
        assertFalse(buttons["next_frame"]!!.isEnabled) // live

        buttons["play"]!!.performClick()
        pump(100)
        assertEquals("play", answer("getNativePlayerStatus").getString("status"))
        // Next movie: the play state of the first is sent, the second starts from its timestamp.
        buttons["next_video"]!!.performClick()
        waitFor("second movie") {
            tc.m_videoPlayer.m_targetUrlInfo?.m_url?.toString()?.endsWith("/f/master.m3u8") == true &&
                tc.m_videoPlayer.m_player?.m_startUpStatus == TargetController.StartUpStatus.run
        }
        val first = bodies(fullscreen).single()
        // The value between "[" and the last character of detail names the answer's kind.
        assertEquals(listOf("playState", "0", "P0"), listOf(first.getString("detail").substringAfter("[").dropLast(1), first.getString("listIndex"), first.getString("pitchId")))
        assertEquals(listOf("second", "inning", "3"), texts())
        assertEquals(listOf(true, false), listOf(buttons["prev_video"]!!.isEnabled, buttons["next_video"]!!.isEnabled))
        assertEquals(2.0, number("getMovieDuration", "duration"), 0.0)

        assertCode("098_none", answer("exitFullscreen"))
        // The exit answer is the one whose detail contains "success".
        val end = bodies(fullscreen).first { it.getString("detail").contains("success") }
        assertEquals(listOf("true", "1", "P1", """["a"]"""),
            listOf(end.getString("playStatus"), end.getString("listIndex"), end.getString("pitchId"), end.getJSONArray("anglePreset").toString()))
        // The area from startFile comes back.
        assertEquals(listOf(10.0, 20.0, 320.0, 180.0), listOf(view.m_x, view.m_y, view.m_nowW, view.m_nowH))
        assertNull(tc.m_viewController.getLayer(VideoPlayer_Content.CANVASLAYER_FULLSCREEN_NAME))
        // Nothing left to end.
        assertCode("098_001", answer("exitFullscreen"))
    }
}
