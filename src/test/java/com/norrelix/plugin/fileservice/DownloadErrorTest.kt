package com.norrelix.plugin.fileservice

import java.net.InetAddress
import java.net.ServerSocket
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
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
 * The failures the jobs rest on: a missing, unreachable or non-m3u8 playlist fails (and a failed
 * URL is downloaded again later), an offline request never goes to the network, and a cancelled
 * download (StorageActionInfo.cancel, as removeStorage and the offline cancels use it) stops.
 */
@RunWith(RobolectricTestRunner::class)
class DownloadErrorTest {
    private val server = MediaServer()
    private val service = FileService(RuntimeEnvironment.getApplication())

    @After
    fun tearDown() = server.close()

    @Test
    fun missingUnreachableOrBadPlaylistFailsAndIsRetried() = runBlocking {
        withTimeout(30_000) {
            val url = server.base + "/late/master.m3u8"
            // Before the origin has the playlist, the duration fails and the URL's info is left at
            // Failure.
            assertEquals(Pair(false, 0.0), service.getMovieDuration(url, listOf()))
            assertEquals(UrlInfo.Status.Failure, service.addUrlInfo(url, null)!!.m_status)
            server.putVod("/late")
            // The same URL now succeeds, so a Failure entry is fetched again rather than reused;
            // 10.5 = 4.0 + 4.0 + 2.5.
            assertEquals(Pair(true, 10.5), service.getMovieDuration(url, listOf()))

            // Binding port 0 and closing the socket at once leaves a port with nothing listening
            // on it.
            val closedPort = ServerSocket(0, 1, InetAddress.getByName("127.0.0.1")).use { it.localPort }
            assertFalse(service.getMovieDuration("http://127.0.0.1:$closedPort/x/master.m3u8", listOf()).first)

            // An HTML body under an .m3u8 path must fail as a playlist.
            server.files["/bad/index.m3u8"] = "<html>error</html>".toByteArray()
            assertFalse(service.getMovieDuration(server.base + "/bad/index.m3u8", listOf()).first)
            assertEquals(UrlInfo.Status.Failure, service.addUrlInfo(server.base + "/bad/index.m3u8", null)!!.m_status)

            // Offline, a file in neither storage nor cache fails without asking the origin.
            server.putVod("/off")
            val segment = service.addUrlInfo(server.base + "/off/low/seg1.ts", null)!!
            assertFalse(service.downloadSegment(DownloadWorker.DownloadParameter(urlInfo = segment, isOffline = true)).await())
            assertTrue(server.requestsTo("/off/low/seg1.ts").isEmpty())
        }
    }

    @Test
    fun cancelledDownloadStops() = runBlocking {
        withTimeout(30_000) {
            server.putVod("/cx")
            val action = FileService.StorageActionInfo("offline-1")
            val small = service.addUrlInfo(server.base + "/cx/low/seg1.ts", null)!!
            // Cancelled before the call: the download must fail without a single request reaching
            // the origin.
            action.cancel()
            assertFalse(service.downloadSegment(DownloadWorker.DownloadParameter(urlInfo = small, _cancelToken = action.m_cancelToken)).await())
            assertTrue(server.requests.isEmpty())

            // Cancelled while the body arrives: failure, and the partial file is gone.
            action.cancelOff()
            val halfSent = CountDownLatch(1)
            val release = CountDownLatch(1)
            // pause runs after half the body is sent; it signals, then holds the response for up
            // to 10 s.
            server.pause = { halfSent.countDown(); release.await(10, TimeUnit.SECONDS) }
            val big = service.addUrlInfo(server.base + "/cx/low/seg0.ts", null)!!
            val running = service.downloadSegment(DownloadWorker.DownloadParameter(urlInfo = big, _cancelToken = action.m_cancelToken))
            assertTrue(halfSent.await(10, TimeUnit.SECONDS))
            // The cancel lands while the origin holds the body half-way.
            action.cancel()
            release.countDown()
            assertFalse(running.await())
            assertEquals(UrlInfo.Status.Failure, big.m_status)
            assertFalse(big.isFileExist())

            // With the cancel lifted, the same download runs to the end.
            server.pause = null
            action.cancelOff()
            assertTrue(service.downloadSegment(DownloadWorker.DownloadParameter(urlInfo = big, _cancelToken = action.m_cancelToken)).await())
            // 200_000 is the size putVod gives seg0.
            assertEquals(200_000L, big.fileControl!!.length())
        }
    }
}
