package com.norrelix.plugin.fileservice

import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/**
 * CloudFront-signed downloads: the signature is built from the cookie lists the JavaScript side
 * passes (maps from getMovieDuration and saveStorage, "name=value; Path=" strings from
 * getPlaybackTimeFromTimecode), and every request of the playlist tree carries it as the signed-URL
 * query and as the Cookie header. The origin refuses anything else with 403.
 */
@RunWith(RobolectricTestRunner::class)
class SignatureDownloadTest {
    private val server = MediaServer()
    private val service = FileService(RuntimeEnvironment.getApplication())

    @After
    fun tearDown() = server.close()

    /**
     * The signature is checked on both channels at once: the whole query and the whole Cookie
     * header must equal these strings, in this order, or the request fails the check.
     */
    private fun expect(policy: String, signature: String, keyPairId: String) {
        server.check = {
            it.query == "Policy=$policy&Signature=$signature&Key-Pair-Id=$keyPairId" &&
                it.cookie == "CloudFront-Policy=$policy; CloudFront-Signature=$signature; CloudFront-Key-Pair-Id=$keyPairId"
        }
    }

    /**
     * The "Other" cookie has no CloudFront name and no path; because the check compares whole
     * strings, it must appear in neither the query nor the Cookie header.
     */
    private fun cookieMaps(policy: String, signature: String, keyPairId: String) = listOf<Map<String, Any>>(
        mapOf("name" to "CloudFront-Policy", "value" to policy, "path" to "/"),
        mapOf("name" to "CloudFront-Signature", "value" to signature, "path" to "/"),
        mapOf("name" to "CloudFront-Key-Pair-Id", "value" to keyPairId, "path" to "/"),
        mapOf("name" to "Other", "value" to "x"))

    @Test
    fun bothListShapesSignEveryRequestOfTheTree() = runBlocking {
        withTimeout(30_000) {
            server.putVod("/a")
            expect("P1", "S1", "K1")
            // The cookie list signs the master and, through it, every playlist the duration read
            // fetches.
            val (ok, duration) = service.getMovieDuration(server.base + "/a/master.m3u8", cookieMaps("P1", "S1", "K1"))
            assertTrue(ok)
            assertEquals(10.5, duration, 1e-9)
            // A segment of the tree inherits the signature from its playlist.
            val segment = service.addUrlInfo(server.base + "/a/master.m3u8", null)!!.segmentedPlaylist!!.m_childPlayList[1]
            // Index 1 of the child list is the segment "seg1.ts" under the media playlist.
            assertTrue(service.downloadSegment(DownloadWorker.DownloadParameter(urlInfo = segment)).await())
            // The master is fetched only once: neither addUrlInfo on the same URL nor
            // downloadSegment asks for it again.
            assertEquals(listOf("/a/master.m3u8", "/a/low/index.m3u8", "/a/low/seg1.ts"), server.requests.map { it.path })

            server.putVod("/b")
            expect("P2", "S2", "K2")
            // Only the "name=value" part before the first ";" counts; attributes such as "Path=/"
            // and "Secure" are dropped.
            val signature = CloudFrontSigunature.create_toArray(listOf(
                "CloudFront-Policy=P2; Path=/", "CloudFront-Signature=S2", "CloudFront-Key-Pair-Id=K2; Secure"))
            val info = service.addUrlInfo(server.base + "/b/master.m3u8", signature)!!
            assertTrue(service.downloadAllPlaylist(DownloadWorker.DownloadParameter(urlInfo = info)).await())
            // The whole tree downloaded with the signature: master, media playlist and the
            // segments it lists.
            assertEquals(3, info.segmentedPlaylist!!.m_childPlayList.size)
        }
    }

    @Test
    fun refusedOrMalformedSignatureFails() = runBlocking {
        withTimeout(30_000) {
            server.putVod("/c")
            expect("P2", "S2", "K2")
            // A mismatched signature gets 403, and the result is false with a duration of 0.0.
            assertEquals(Pair(false, 0.0), service.getMovieDuration(server.base + "/c/master.m3u8", cookieMaps("P1", "S1", "K1")))
            // refused at the master: nothing further is asked for
            assertEquals(listOf("/c/master.m3u8"), server.requests.map { it.path })
            // addUrlInfo still returns an entry for the refused master; the failure shows only in
            // its status.
            assertEquals(UrlInfo.Status.Failure, service.addUrlInfo(server.base + "/c/master.m3u8", null)!!.m_status)

            // A cookie string without a value is refused before any request.
            assertNull(CloudFrontSigunature.create_toArray(listOf("CloudFront-Policy=P2", "garbage")))
            val malformed = listOf<Map<String, Any>>(mapOf("name" to "CloudFront-Policy"))
            // A map without a "value" fails before any request, so the count stays at the one
            // refused master request.
            assertFalse(service.getMovieDuration(server.base + "/c/low/index.m3u8", malformed).first)
            assertEquals(1, server.requests.size)
        }
    }
}
