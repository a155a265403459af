package com.norrelix.plugin.videoplayer

import android.app.Activity
import com.norrelix.plugin.videoplayer.VideoPlayer_ArgumentCheck.ArgmentParam
import com.norrelix.plugin.videoplayer.VideoPlayer_Content.APIInfo
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/**
 * Rules of VideoPlayer_ArgumentCheck.argumentCheckOne on the real specs, fed the way the plugin
 * feeds them: JSON turned into maps and lists by Common_Utils.changeJsonObject_ToMap.
 */
@RunWith(RobolectricTestRunner::class)
class ArgumentCheckTest {

    /**
     * first() throws if the spec has no such key, so a renamed key fails loudly.
     */
    private fun spec(info: APIInfo, key: String): ArgmentParam =
        VideoPlayer_ArgumentCheck.getArgmentParam(info)!!.first { it.key == key }

    private fun child(p: ArgmentParam, key: String): ArgmentParam = p.child!!.first { it.key == key }

    /**
     * This goes through the plugin's own conversion, so numbers and nested objects reach the check
     * in the same types the plugin passes.
     */
    private fun args(json: String): Map<String, Any> = Common_Utils.changeJsonObject_ToMap(JSONObject(json))

    /** Checks one top-level argument as the plugin does: the path starts at the key. */
    private fun check(info: APIInfo, key: String, json: String, errors: MutableList<String>): Pair<Boolean, Any?> =
        VideoPlayer_ArgumentCheck.argumentCheckOne(args(json)[key], spec(info, key), key, errors)

    @After
    fun resetRatio() {
        // m_displayRatio is global; the xhdpi test sets it to 2.0, and without this reset later
        // tests would see scaled pixel values.
        Common_Utils.m_displayRatio = 1.0
    }

    @Test
    fun requiredAndOptionalArguments() {
        val errors = mutableListOf<String>()
        // Missing required top-level value, and a required String given as "".
        assertEquals(Pair(false, null), check(APIInfo.DrawLine, "processId", "{}", errors))
        assertEquals(Pair(false, null), check(APIInfo.DrawLine, "targetPlayer", """{"targetPlayer":""}""", errors))
        // errors only grows: argumentCheckOne appends and never clears it.
        assertEquals(listOf("processId is null", "targetPlayer is null"), errors)

        // Optional values: absent passes as null, "" passes as null.
        errors.clear()
        assertEquals(Pair(true, null), check(APIInfo.DrawLine, "options", "{}", errors))
        val options = spec(APIInfo.DrawLine, "options")
        // A child checked on its own is named by the full path it is given.
        assertEquals(Pair(true, null), VideoPlayer_ArgumentCheck.argumentCheckOne("", child(options, "layerName"), "options/layerName", errors))
        assertTrue(errors.toString(), errors.isEmpty())

        // A required child that is missing names its path "parent/key".
        val (ok, _) = check(APIInfo.DrawLine, "from", """{"from":{"x":1}}""", errors)
        assertFalse(ok)
        assertEquals("from/y is null", errors[0])
    }

    @Test
    fun typesAreCheckedAndConverted() {
        val errors = mutableListOf<String>()
        val opts = spec(APIInfo.DrawLine, "options")
        // Int (zPosition): "12" and 12 pass as Int; "1.5" is a type error that hands back the raw value.
        assertEquals(Pair(true, 12), VideoPlayer_ArgumentCheck.argumentCheckOne("12", child(opts, "zPosition"), "options/zPosition", errors))
        // On a type error, the second value is the raw input rather than null.
        assertEquals(Pair(false, "1.5"), VideoPlayer_ArgumentCheck.argumentCheckOne("1.5", child(opts, "zPosition"), "options/zPosition", errors))
        assertEquals("options/zPosition is change error type[Int] param[1.5]", errors.single())
        errors.clear()

        // Long (handleID of UpdateLine) beyond the Int range.
        assertEquals(Pair(true, 9000000000L), check(APIInfo.UpdateLine, "handleID", """{"handleID":9000000000}""", errors))
        assertFalse(check(APIInfo.UpdateLine, "handleID", """{"handleID":"h1"}""", errors).first)
        // Double (volume) from an Int and from text; bad text fails.
        assertEquals(Pair(true, 1.0), check(APIInfo.SetPlayerVolume, "volume", """{"volume":1}""", errors))
        assertEquals(Pair(true, 0.25), check(APIInfo.SetPlayerVolume, "volume", """{"volume":"0.25"}""", errors))
        assertFalse(check(APIInfo.SetPlayerVolume, "volume", """{"volume":"loud"}""", errors).first)
        // String from a number.
        assertEquals(Pair(true, "5"), check(APIInfo.DrawLine, "processId", """{"processId":5}""", errors))
        // Bool: only "true" in any case is true; nothing is an error.
        val gesture = child(opts, "gestureEventPropagation")
        assertEquals(Pair(true, true), VideoPlayer_ArgumentCheck.argumentCheckOne("TRUE", gesture, "g", errors))
        assertEquals(Pair(true, false), VideoPlayer_ArgumentCheck.argumentCheckOne(1, gesture, "g", errors))
        // Only the failing Long and Double inputs added errors; the String and Bool conversions
        // added none.
        assertEquals(listOf("handleID is change error type[Long] param[h1]", "volume is change error type[Double] param[loud]"), errors)
        errors.clear()

        // JSONObject: children converted (Float), keys without a spec kept.
        val (ok, from) = check(APIInfo.DrawLine, "from", """{"from":{"x":1,"y":"2.5","extra":"e"}}""", errors)
        assertTrue(ok)
        // Numbers become Float, and "extra", which has no spec, is kept unchanged.
        assertEquals(mapOf("x" to 1.0f, "y" to 2.5f, "extra" to "e"), from)

        // JSONArray with several child specs (points of DrawPolygon): each element rebuilt from its spec;
        // a bad element names "points[i]/key".
        val (okPts, pts) = check(APIInfo.DrawPolygon, "points", """{"points":[{"x":1,"y":2,"z":9},{"x":3,"y":4}]}""", errors)
        assertTrue(okPts)
        // Unlike the object case, array elements are rebuilt from the spec, so "z" is dropped.
        assertEquals(listOf(mapOf("x" to 1.0f, "y" to 2.0f), mapOf("x" to 3.0f, "y" to 4.0f)), pts)
        assertFalse(check(APIInfo.DrawPolygon, "points", """{"points":[{"x":1,"y":2},{"x":"a","y":4}]}""", errors).first)
        assertEquals("points[1]/x is change error type[Float] param[a]", errors[0])
        // The element's error comes first and the array's own error last.
        assertTrue(errors.last(), errors.last().startsWith("points is change error type[JSONArray]"))
        errors.clear()
        // An element that is not an object is a type error of the array, not an exception.
        assertFalse(check(APIInfo.DrawPolygon, "points", """{"points":[{"x":1,"y":2},5]}""", errors).first)
        assertTrue(errors.toString(), errors.single().startsWith("points is change error type[JSONArray]"))
        errors.clear()

        // JSONArray with one child spec (lineDash.pattern): the spec applies to every element.
        val pattern = child(child(spec(APIInfo.DrawLine, "style"), "lineDash"), "pattern")
        // Every element goes through the single child spec, the text "0.5" included.
        assertEquals(Pair(true, listOf(2.0f, 0.5f)), VideoPlayer_ArgumentCheck.argumentCheckOne(listOf(2, "0.5"), pattern, "style/lineDash/pattern", errors))
        assertTrue(errors.toString(), errors.isEmpty())
    }

    @Test
    @Config(qualifiers = "xhdpi")
    fun pixelConversionFollowsDisplayRatio() {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        // The xhdpi qualifier gives a ratio of 2.0.
        Common_Utils.setDisplayRatio(activity)
        assertEquals(2.0, Common_Utils.m_displayRatio, 0.0)

        val errors = mutableListOf<String>()
        val style = spec(APIInfo.DrawLine, "style")
        // lineWidth (Float, pixelConvert) scales; lineColor.red (Float, no pixelConvert) doesn't.
        assertEquals(Pair(true, 6.0f), VideoPlayer_ArgumentCheck.argumentCheckOne(3, child(style, "lineWidth"), "style/lineWidth", errors))
        assertEquals(Pair(true, 0.5f), VideoPlayer_ArgumentCheck.argumentCheckOne(0.5, child(child(style, "lineColor"), "red"), "style/lineColor/red", errors))
        // touchMargin (Double, pixelConvert) scales; volume (Double, no pixelConvert) doesn't.
        assertEquals(Pair(true, 8.0), VideoPlayer_ArgumentCheck.argumentCheckOne(4, child(spec(APIInfo.DrawLine, "options"), "touchMargin"), "options/touchMargin", errors))
        assertEquals(Pair(true, 4.0), check(APIInfo.SetPlayerVolume, "volume", """{"volume":4}""", errors))
        // Converted inside nested objects and arrays too.
        val (_, pts) = check(APIInfo.DrawPolygon, "points", """{"points":[{"x":1,"y":2}]}""", errors)
        // x: 1 → 2 and y: 2 → 4, each scaled by the ratio of 2.0.
        assertEquals(listOf(mapOf("x" to 2.0f, "y" to 4.0f)), pts)
        assertTrue(errors.toString(), errors.isEmpty())
    }

    @Test
    fun nestedChildErrorIsReportedWithItsPathAndEveryParent() {
        val errors = mutableListOf<String>()
        val json = """{"style":{"lineWidth":2,"lineColor":{"green":0,"blue":0,"alpha":1}}}"""
        val (ok, value) = check(APIInfo.DrawLine, "style", json, errors)
        assertFalse(ok)
        // On failure, the whole unconverted input object comes back.
        assertEquals(args(json)["style"], value)
        // The innermost error is reported first, then one error for each enclosing object, working
        // outward.
        assertEquals(3, errors.size)
        assertEquals("style/lineColor/red is null", errors[0])
        assertTrue(errors[1], errors[1].startsWith("style/lineColor is change error type[JSONObject]"))
        assertTrue(errors[2], errors[2].startsWith("style is change error type[JSONObject]"))
    }

    @Test
    fun everyActionWithArgumentsHasASpec() {
        // Only these actions may lack a spec; a new action must either get a spec or be listed
        // here.
        val noArguments = setOf(
            APIInfo.Error, APIInfo.CancelDownloadOffline, APIInfo.CancelMovieExport, APIInfo.ClearCache,
            APIInfo.GetCameraInfo, APIInfo.GetInfoOffline, APIInfo.GetRecordingInfo, APIInfo.LogShowUrlInfo,
            APIInfo.SearchResultNotification
        )
        for (info in APIInfo.values()) {
            val params = VideoPlayer_ArgumentCheck.getArgmentParam(info)
            if (info in noArguments) assertNull(info.name, params) else assertNotNull(info.name, params)
        }
        assertEquals(listOf("processId", "targetPlayer", "from", "to", "style", "options"),
            VideoPlayer_ArgumentCheck.getArgmentParam(APIInfo.DrawLine)!!.map { it.key })
        assertEquals(listOf("processId", "targetPlayer"), VideoPlayer_ArgumentCheck.getArgmentParam(APIInfo.ExitPlayer)!!.map { it.key })
        assertEquals("handleID", VideoPlayer_ArgumentCheck.getArgmentParam(APIInfo.UpdateLine)!!.last().key)
        assertEquals(listOf("processId", "targetPlayer", "volume"), VideoPlayer_ArgumentCheck.getArgmentParam(APIInfo.SetPlayerVolume)!!.map { it.key })
    }
}
