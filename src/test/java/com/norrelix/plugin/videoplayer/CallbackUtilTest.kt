package com.norrelix.plugin.videoplayer

import androidx.appcompat.app.AppCompatActivity
import com.norrelix.plugin.videoplayer.VideoPlayer_Content.APIInfo
import com.norrelix.plugin.videoplayer.VideoPlayer_Content.ErrorCode
import org.apache.cordova.CallbackContext
import org.apache.cordova.CordovaInterface
import org.apache.cordova.CordovaWebViewEngine
import org.apache.cordova.CordovaWebViewImpl
import org.apache.cordova.PluginResult
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import java.lang.reflect.Proxy

/**
 * Duplicate handling and result delivery of CallbackUtil. Each test leaves the shared callback
 * list as it found it.
 */
@RunWith(RobolectricTestRunner::class)
class CallbackUtilTest {

    /** A callback context that records what it is sent instead of passing it to a web view. */
    class Recorder(id: String) : CallbackContext(id, null) {
        /**
         * Results are kept in arrival order, so last is the one most recently sent.
         */
        val results = mutableListOf<PluginResult>()
        override fun sendPluginResult(pluginResult: PluginResult) {
            results.add(pluginResult)
        }
        /**
         * Throws NoSuchElementException when nothing has been sent yet, which fails the test at
         * that point.
         */
        val last: PluginResult get() = results.last()
        /**
         * The message must be a JSON object string, which is how every CallbackUtil answer is
         * built.
         */
        fun lastJson() = JSONObject(last.strMessage)
    }

    /**
     * PluginResult.status holds the Status ordinal as an int, so expected values are compared as
     * ordinals.
     */
    private val ok = PluginResult.Status.OK.ordinal
    private val error = PluginResult.Status.ERROR.ordinal

    @Test
    fun duplicateHandling() {
        // Block: the second call is answered with an error, the first stays and gets the result.
        val first = Recorder("b1")
        val second = Recorder("b2")
        // With no target given, the key is the action alone, so any second PlayPlayer call is a
        // duplicate.
        assertTrue(CallbackUtil.addCallback(APIInfo.PlayPlayer, first, DuplicateBlockType.Block))
        assertFalse(CallbackUtil.addCallback(APIInfo.PlayPlayer, second, DuplicateBlockType.Block))
        assertEquals(error, second.last.status)
        assertEquals("vp_007_001", second.lastJson().getString("errorCode"))
        // The rejected context was never registered, so sending to it returns false.
        assertFalse(CallbackUtil.sendCallback(APIInfo.PlayPlayer, second, ErrorCode.Success))
        assertTrue(CallbackUtil.sendCallback(APIInfo.PlayPlayer, first, ErrorCode.Success))
        assertEquals(ok, first.last.status)
        // Exactly one result: rejecting the second call sent nothing to the first.
        assertEquals(1, first.results.size)

        // BeforeCancel: the old one is answered with an error and dropped, the new one is kept.
        val old = Recorder("c1")
        val new = Recorder("c2")
        assertTrue(CallbackUtil.addCallback(APIInfo.PausePlayer, old, DuplicateBlockType.BeforeCancel))
        assertTrue(CallbackUtil.addCallback(APIInfo.PausePlayer, new, DuplicateBlockType.BeforeCancel))
        assertEquals(error, old.last.status)
        assertEquals("vp_006_001", old.lastJson().getString("errorCode"))
        // Registering the new callback sends it nothing; only the cancelled one is answered.
        assertTrue(new.results.isEmpty())
        assertFalse(CallbackUtil.sendCallback(APIInfo.PausePlayer, old, ErrorCode.Success))
        assertTrue(CallbackUtil.sendCallback(APIInfo.PausePlayer, new, ErrorCode.Success))
        // The old callback got only the cancel error; the later send did not reach it.
        assertEquals(1, old.results.size)

        // Delete: the old one is dropped without a reply.
        val gone = Recorder("d1")
        val kept = Recorder("d2")
        assertTrue(CallbackUtil.addCallback(APIInfo.ChangeRatePlayer, gone, DuplicateBlockType.Delete))
        assertTrue(CallbackUtil.addCallback(APIInfo.ChangeRatePlayer, kept, DuplicateBlockType.Delete))
        assertFalse(CallbackUtil.sendCallback(APIInfo.ChangeRatePlayer, gone, ErrorCode.Success))
        // Unlike BeforeCancel, the replaced callback receives no error at all.
        assertTrue(gone.results.isEmpty())
        assertTrue(CallbackUtil.sendCallback(APIInfo.ChangeRatePlayer, kept, ErrorCode.Success))

        // Keys: the same action on two targets does not collide; a repeat on one target does.
        val a = Recorder("k1")
        val b = Recorder("k2")
        val a2 = Recorder("k3")
        // The fourth argument is part of the key, so targetA and targetB are registered side by
        // side.
        assertTrue(CallbackUtil.addCallback(APIInfo.HeadSeekPlayer, a, DuplicateBlockType.Block, "targetA"))
        assertTrue(CallbackUtil.addCallback(APIInfo.HeadSeekPlayer, b, DuplicateBlockType.Block, "targetB"))
        assertFalse(CallbackUtil.addCallback(APIInfo.HeadSeekPlayer, a2, DuplicateBlockType.Block, "targetA"))
        // Rejecting a2 on targetA leaves the targetB callback untouched.
        assertTrue(b.results.isEmpty())
        assertTrue(CallbackUtil.sendCallback(APIInfo.HeadSeekPlayer, b, ErrorCode.Success))
        assertTrue(CallbackUtil.sendCallback(APIInfo.HeadSeekPlayer, a, ErrorCode.Success))
        assertEquals(listOf(1, 1), listOf(a.results.size, b.results.size))
    }

    @Test
    fun sendCallbackEndsOrKeeps() {
        // Success: OK, then removed (a second send finds nothing).
        val done = Recorder("s1")
        CallbackUtil.addCallback(APIInfo.ShowPlayer, done)
        assertTrue(CallbackUtil.sendCallback(APIInfo.ShowPlayer, done, ErrorCode.Success))
        assertEquals(ok, done.last.status)
        // keepCallback false lets Cordova drop the JavaScript callback after this single result.
        assertFalse(done.last.keepCallback)
        assertFalse(CallbackUtil.sendCallback(APIInfo.ShowPlayer, done, ErrorCode.Success))

        // An error code: ERROR, then removed.
        val failed = Recorder("s2")
        CallbackUtil.addCallback(APIInfo.ShowPlayer, failed)
        assertTrue(CallbackUtil.sendCallback(APIInfo.ShowPlayer, failed, ErrorCode.Argument, "targetPlayer is null"))
        assertEquals(error, failed.last.status)
        assertFalse(CallbackUtil.sendCallback(APIInfo.ShowPlayer, failed, ErrorCode.Success))

        // SaveStorageError and Retry are reported as OK results.
        for (code in listOf(ErrorCode.SaveStorageError, ErrorCode.Retry)) {
            val cb = Recorder("s-" + code.name)
            CallbackUtil.addCallback(APIInfo.SaveStorage, cb)
            assertTrue(CallbackUtil.sendCallback(APIInfo.SaveStorage, cb, code))
            // The code's name is the assertion message, so a failure shows which code went wrong.
            assertEquals(code.name, ok, cb.last.status)
            // For SaveStorage the code reads "vp_104_" plus the code's errorNo.
            assertEquals("vp_104_" + code.errorNo, cb.lastJson().getString("errorCode"))
        }

        // Repeat: sent at once through the web view with keepCallback, and the callback stays
        // registered, so the next Repeat reaches it too. That path reads CallbackContext's and
        // CordovaWebViewImpl's own fields, so it takes real ones over an engine that records.
        val activity = Robolectric.buildActivity(AppCompatActivity::class.java).get()
        // Every method except getActivity returns null, so the path under test must not call one
        // with a primitive return type. Proxy throws NullPointerException when it unboxes that
        // null.
        val cordova = Proxy.newProxyInstance(javaClass.classLoader, arrayOf(CordovaInterface::class.java)) { _, m, _ ->
            if (m.name == "getActivity") activity else null
        } as CordovaInterface
        val evaluated = mutableListOf<String>()
        // Records each script instead of running it; the second argument (the result callback) is
        // ignored.
        val engine = Proxy.newProxyInstance(javaClass.classLoader, arrayOf(CordovaWebViewEngine::class.java)) { _, m, a ->
            if (m.name == "evaluateJavascript") evaluated.add(a[0] as String)
            null
        } as CordovaWebViewEngine
        val webView = CordovaWebViewImpl(engine)
        // The field is not public, so it is set through reflection. The web view needs it to reach
        // the activity.
        CordovaWebViewImpl::class.java.getDeclaredField("cordova").apply { isAccessible = true }.set(webView, cordova)
        val listener = CallbackContext("r1", webView)
        CallbackUtil.addCallback(APIInfo.AddPlayerCurrentTimeListener, listener)
        val repeat = SendInfo(RepeatCode.Repeat, SendBlock.Normal)
        assertTrue(CallbackUtil.sendCallback(APIInfo.AddPlayerCurrentTimeListener, listener, ErrorCode.Success, "", repeat))
        // The second send succeeds only because Repeat left the callback registered.
        assertTrue(CallbackUtil.sendCallback(APIInfo.AddPlayerCurrentTimeListener, listener, ErrorCode.Success, "", repeat))
        assertEquals(2, evaluated.size)
        // cordova.callbackFromNative(id, success, status, [message], keepCallback)
        assertTrue(evaluated[0], evaluated[0].startsWith("cordova.callbackFromNative('r1',true,$ok,["))
        assertTrue(evaluated[0], evaluated[0].endsWith("],true);"))
        assertTrue(evaluated[0], evaluated[0].contains("vp_043_none"))
        // Stays false because every Repeat result carries keepCallback true.
        assertFalse(listener.isFinished)
        CallbackUtil.removeCallback(APIInfo.AddPlayerCurrentTimeListener, listener)
        // Once removed, even a Repeat send finds nothing and returns false.
        assertFalse(CallbackUtil.sendCallback(APIInfo.AddPlayerCurrentTimeListener, listener, ErrorCode.Success, "", repeat))
    }

    @Test
    fun responseJson() {
        val cb = Recorder("j1")
        CallbackUtil.addCallback(APIInfo.DrawLine, cb)
        // Each extra becomes a top-level key of the answer: a string as is, a map as a JSON
        // object, a list as a JSON array.
        CallbackUtil.sendCallback(
            APIInfo.DrawLine, cb, ErrorCode.Argument, "from/y is null", SendInfo(RepeatCode.End, SendBlock.Normal),
            Common_Utils.AddtionalCallback_String("targetPlayer", "p1"),
            Common_Utils.AddtionalCallback_Object("size", mapOf("width" to 2)),
            Common_Utils.AddtionalCallback_List("handleIDs", listOf(7, 8)),
        )
        val json = cb.lastJson()
        assertEquals("vp_019_002", json.getString("errorCode"))
        assertEquals("VideoPlayerError", json.getString("message"))
        // detail is the code's label followed by the extra text in brackets.
        assertEquals("Argument Error [from/y is null]", json.getString("detail"))
        assertEquals("drawLine", json.getString("action"))
        assertEquals("p1", json.getString("targetPlayer"))
        assertEquals(2, json.getJSONObject("size").getInt("width"))
        assertEquals(8, json.getJSONArray("handleIDs").getInt(1))

        // Without extra detail there is no bracket suffix.
        val plain = JSONObject(Common_Utils.createCallbackResponce(ErrorCode.Success, APIInfo.Init, ""))
        assertEquals("Success", plain.getString("detail"))
        assertEquals("vp_101_none", plain.getString("errorCode"))
        assertEquals("VideoPlayerSuccess", plain.getString("message"))
    }
}
