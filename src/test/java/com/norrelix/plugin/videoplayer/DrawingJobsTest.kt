/*
 * Robolectric tests that drive the video player plugin's drawing jobs through ExampleHost, the way
 * the JavaScript side would, and then inspect what the plugin built. Each job goes out as a JSON
 * request through send. Everything the host emits is appended to one transcript, `seen`, and
 * answers are found in it by callback id, so earlier answers stay findable and polling only ever
 * adds to them. A test first calls player() so that the view and controllers exist. It then checks
 * the answer codes, the canvas controller's items and layers, and the calls a layer's canvas view
 * records when printed. Touch tests must register the listener and draw the layer once before
 * dispatching events.
 */
package com.norrelix.plugin.videoplayer

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.view.MotionEvent
import android.view.View
import com.norrelix.plugin.example.ExampleHost
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowLegacyCanvas
import org.robolectric.shadows.ShadowLegacyPath
import java.io.ByteArrayOutputStream
import java.io.DataOutputStream
import java.nio.ByteBuffer
import java.util.zip.CRC32
import java.util.zip.DeflaterOutputStream
import java.util.Base64
import javax.imageio.ImageIO

/**
 * Drawing over a player, through the example host as the JavaScript side calls the plugin.
 *
 * The player is built by startPlayer with no movie named: its view, video view and canvas are set
 * up first, then startPlayer answers an argument error for the missing URL. The stage is 640 px
 * wide over a 320 px view (captureImageWidth 640), so a drawing point (x, y) lands on a reactive
 * layer at (2x + 640, 2y + 360): stage scale 2 plus the layer's expansion padding (one stage
 * size on each side).
 *
 * Robolectric's default (legacy) graphics draw no pixels: a Canvas records what was drawn
 * (ShadowLegacyCanvas), which is what these tests read instead of bitmap pixels.
 */
@RunWith(RobolectricTestRunner::class)
class DrawingJobsTest {
    /**
     * A fresh host is made before each test and closed after it.
     */
    private lateinit var host: ExampleHost.Host
    /**
     * Grows through the whole test: send appends each exec output and answerTo appends each poll.
     * bodiesOf re-parses all of it on every look.
     */
    private val seen = StringBuilder()

    @Before
    fun setUp() {
        host = ExampleHost.Host()
    }

    @After
    fun tearDown() {
        host.close()
    }

    // ---- calling the plugin ------------------------------------------------------------------

    /** Sends one call and waits (up to 5 s) for the body answered to its callback id. */
    private fun call(action: String, request: String): JSONObject {
        // The id returned by send is the callback id that every answer to this request carries.
        val id = send(action, request)
        // On timeout the failure message carries the whole transcript, which shows what the plugin
        // did answer instead.
        return answerTo(id, 5000) ?: throw AssertionError("$action answered nothing: $seen")
    }

    private fun send(action: String, request: String): String {
        // exec takes the arguments as JSON array text, so the single request is wrapped in
        // brackets. Element 0 of the result is returned as the callback id, and element 1 joins
        // the transcript.
        val sent = host.exec(action, "[$request]")
        seen.append(sent[1])
        return sent[0]
    }

    /** The first body sent to callbackId, raw (" id s{...}") or evaluated (callbackFromNative('id',...,["{...}"])). */
    private fun answerTo(callbackId: String, timeoutMs: Long, skip: Int = 0): JSONObject? {
        val end = System.currentTimeMillis() + timeoutMs
        while (true) {
            val bodies = bodiesOf(callbackId)
            // skip selects a later body on the same callback. A touch listener answers first for
            // its registration (skip 0) and then once per touch event.
            if (bodies.size > skip) return bodies[skip]
            // Returns null instead of throwing, so tests can also assert that nothing arrived
            // within the time.
            if (System.currentTimeMillis() >= end) return null
            // Each poll waits up to 100 ms, and whatever the host produced is parsed on the next
            // pass.
            seen.append(host.poll(100))
        }
    }

    private fun bodiesOf(callbackId: String): List<JSONObject> = ExampleHost.bodies(seen, callbackId)

    /**
     * For example, req("") gives {"processId":"p1","targetPlayer":"player1"}, and a non-empty body
     * follows a comma. player9 is never started, so it serves as the unknown player.
     */
    private fun req(body: String, target: String = "player1") =
        """{"processId":"p1","targetPlayer":"$target"${if (body.isEmpty()) "" else ","}$body}"""

    /**
     * For example, actionID "019" with errorNo "none" expects "vp_019_none". In these tests "001"
     * answers an unknown handle, layer, player or resource, and "002" answers a missing argument.
     */
    private fun assertAnswer(answer: JSONObject, actionID: String, errorNo: String) =
        assertEquals(answer.toString(), "vp_${actionID}_$errorNo", answer.getString("errorCode"))

    /** Builds player1's view (see the class comment) and returns its controller. */
    private fun player(): TargetController {
        // The startPlayer answer is not checked, since it is the argument error for the missing
        // URL. A 320 px view with captureImageWidth 640 makes the stage scale 2.
        call("startPlayer", req(""""origin":{"x":0,"y":0},"size":{"width":320,"height":180},"options":{"captureImageWidth":640}"""))
        // Controllers are read only after checkViewSetUp answers "vp_502_none", which shows the
        // view is set up.
        assertAnswer(call("checkViewSetUp", req("")), "502", "none")
        return Common_Utils.getTargetController("player1")!!
    }

    // ---- what a layer draws --------------------------------------------------------------------

    /** Draws the layer's canvas view (its main-canvas items) onto a fresh canvas and returns the record. */
    private fun printed(layer: CanvasController.CanvasLayer): ShadowLegacyCanvas {
        // Only the recorded calls are read, so the 100 x 100 size does not clip coordinates such
        // as 660 from the record.
        val canvas = Canvas(Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888))
        // Drawing the layer's image view is what makes it draw its items; each item's calls land
        // in this canvas's record.
        layer.imageView.draw(canvas)
        return Shadow.extract(canvas)
    }

    /**
     * index counts drawn paths in order, so a filled polygon's fill path is 0 and its stroke path
     * is 1.
     */
    private fun points(canvas: ShadowLegacyCanvas, index: Int = 0) =
        (Shadow.extract(canvas.getDrawnPath(index)) as ShadowLegacyPath).points.map { Pair(it.x, it.y) }

    /**
     * For example, x(10f) = 660 and y(10f) = 380. y uses 360 because the stage is 640 x 360 and
     * the padding is one stage size.
     */
    private fun x(v: Float) = 2 * v + 640
    private fun y(v: Float) = 2 * v + 360

    /** A finger put down and lifted on the main view where it shows drawing point (x, y): stage point (2x, 2y). */
    private fun touch(tc: TargetController, x: Float, y: Float) {
        val main = tc.m_viewController.getMainReactiveView()!!
        for (action in listOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP)) {
            // Event coordinates are in main-view (stage) pixels, with no layer padding. Drawing
            // point (20, 15) is sent as (40, 30).
            val event = MotionEvent.obtain(0L, 0L, action, 2 * x, 2 * y, 0)
            // A down then an up, so a listener should report a began and then an end for a hit.
            main.dispatchTouchEvent(event)
            event.recycle()
        }
    }

    /**
     * "drawing" is the layer every player has without createDrawingLayer, and jobs without
     * options.layerName draw on it.
     */
    private fun layer(tc: TargetController, name: String = "drawing") = tc.m_canvasController.getLayer(name)!!

    private fun png64(w: Int, h: Int): String {
        val img = java.awt.image.BufferedImage(w, h, java.awt.image.BufferedImage.TYPE_INT_ARGB)
        // Every pixel is opaque green in ARGB, so any part of the image that lands on a real
        // bitmap reads as Color.GREEN.
        for (i in 0 until w) for (j in 0 until h) img.setRGB(i, j, 0xFF00FF00.toInt())
        val out = ByteArrayOutputStream()
        ImageIO.write(img, "png", out)
        return Base64.getEncoder().encodeToString(out.toByteArray())
    }

    /** An animated PNG of one frame (acTL, then fcTL before the IDAT), w x h, solid green. */
    private fun apng64(w: Int, h: Int): String {
        val bytes = ByteArrayOutputStream()
        val out = DataOutputStream(bytes)
        // ByteBuffer writes big-endian, so ints(w, h) is eight bytes with the width first.
        fun ints(vararg v: Int) = ByteBuffer.allocate(4 * v.size).apply { v.forEach { putInt(it) } }.array()
        fun chunk(type: String, data: ByteArray) {
            val body = type.toByteArray() + data
            // The length field counts only the data. The CRC that follows covers the type and data
            // together, as PNG chunks require.
            out.writeInt(data.size)
            out.write(body)
            out.writeInt(CRC32().apply { update(body) }.value.toInt())
        }
        // The eight-byte PNG signature precedes the chunks.
        out.write(byteArrayOf(-119, 80, 78, 71, 13, 10, 26, 10))
        chunk("IHDR", ints(w, h) + byteArrayOf(8, 6, 0, 0, 0))
        chunk("acTL", ints(1, 0))
        chunk("fcTL", ints(0, w, h, 0, 0) + byteArrayOf(0, 1, 0, 10, 0, 0))
        // Each row is a filter byte of 0 followed by four bytes per pixel, with the second and
        // fourth byte of each pixel set to 0xFF (-1). For w = 4 that makes 17 bytes.
        val row = byteArrayOf(0) + ByteArray(4 * w) { if (it % 4 == 1 || it % 4 == 3) -1 else 0 }
        // All h rows are deflated as one stream into a single IDAT. `use` closes the deflater,
        // which finishes the stream before the bytes are read.
        chunk("IDAT", ByteArrayOutputStream().also { z -> DeflaterOutputStream(z).use { d -> repeat(h) { d.write(row) } } }.toByteArray())
        chunk("IEND", ByteArray(0))
        return Base64.getEncoder().encodeToString(bytes.toByteArray())
    }

    companion object {
        /**
         * Colour components run from 0 to 1, and the tests compare them with Color.RED and
         * Color.BLUE after drawing.
         */
        const val RED = """{"red":1,"green":0,"blue":0,"alpha":1}"""
        const val BLUE = """{"red":0,"green":0,"blue":1,"alpha":1}"""
        /**
         * These are fields rather than a whole object, so callers wrap them in braces and may add
         * cornerRadius or fillColor. lineWidth 4 draws 8 at stage scale 2.
         */
        const val STROKE = """"lineWidth":4,"lineColor":$RED"""
        /**
         * fontSize 12 is drawn as textSize 24 at stage scale 2.
         */
        const val FONT = """{"fontSize":12,"fontColor":$RED,"bold":false,"underline":false}"""
    }

    // ---- jobs ------------------------------------------------------------------------------------

    @Test
    fun lineIsDrawnUpdatedInPlaceAndRefused() {
        val tc = player()
        val drawn = call("drawLine", req(""""from":{"x":10,"y":10},"to":{"x":100,"y":20},"style":{$STROKE}"""))
        assertAnswer(drawn, "019", "none")
        // The first item on a player gets handle "0".
        assertEquals("0", drawn.getString("handleID"))
        var canvas = printed(layer(tc))
        // The path runs from (660, 380) to (840, 400).
        assertEquals(listOf(Pair(x(10f), y(10f)), Pair(x(100f), y(20f))), points(canvas))
        assertEquals(Color.RED, canvas.getDrawnPathPaint(0).color)
        // lineWidth 4 times stage scale 2.
        assertEquals(8f, canvas.getDrawnPathPaint(0).strokeWidth)

        val updated = call("updateLine", req(""""handleID":0,"from":{"x":20,"y":30},"to":{"x":40,"y":30},"style":{"lineWidth":2,"lineColor":$BLUE}"""))
        assertAnswer(updated, "046", "none")
        assertEquals("0", updated.getString("handleID"))
        canvas = printed(layer(tc))
        // Only one path is recorded, so the update replaced the line instead of adding another.
        assertEquals(1, canvas.pathPaintHistoryCount)
        assertEquals(listOf(Pair(x(20f), y(30f)), Pair(x(40f), y(30f))), points(canvas))
        assertEquals(Color.BLUE, canvas.getDrawnPathPaint(0).color)

        // unknown handle, missing arguments, unknown layer, unknown player
        assertAnswer(call("updateLine", req(""""handleID":99,"from":{"x":1,"y":1},"to":{"x":2,"y":2},"style":{$STROKE}""")), "046", "001")
        // The request has no "to" and no style, which gives "002".
        assertAnswer(call("drawLine", req(""""from":{"x":1,"y":1}""")), "019", "002")
        // An unknown layerName and an unknown player are both refused with "001".
        assertAnswer(call("drawLine", req(""""from":{"x":1,"y":1},"to":{"x":2,"y":2},"style":{$STROKE},"options":{"layerName":"none"}""")), "019", "001")
        assertAnswer(call("drawLine", req(""""from":{"x":1,"y":1},"to":{"x":2,"y":2},"style":{$STROKE}""", "player9")), "019", "001")
        // None of the refused calls added an item.
        assertEquals(1, layer(tc).itemList.size)
    }

    @Test
    fun rectOvalAndArcAreDrawnWithTheirGeometry() {
        val tc = player()
        // A negative height moves the origin up: y 10 with height -30 covers -20..10.
        val rect = call("drawRect", req(""""origin":{"x":10,"y":10},"size":{"width":50,"height":-30},"style":{$STROKE,"cornerRadius":3,"fillColor":$BLUE}"""))
        assertAnswer(rect, "020", "none")
        var canvas = printed(layer(tc))
        // A filled rectangle is recorded as two round rects: the blue fill first, then the red
        // stroke.
        assertEquals(2, canvas.roundRectPaintHistoryCount)
        val fill = canvas.getDrawnRoundRect(0)
        // RectF(660, 320, 760, 380): the top comes from y -20 and the bottom from y 10.
        assertEquals(android.graphics.RectF(x(10f), y(-20f), x(60f), y(10f)), fill.rect)
        // cornerRadius 3 times stage scale 2.
        assertEquals(6f, fill.rx)
        assertEquals(Color.BLUE, fill.paint.color)
        assertEquals(Color.RED, canvas.getDrawnRoundRect(1).paint.color)

        val item = tc.m_canvasController.m_canvasItemList.single()
        val updated = call("updateRect", req(""""handleID":0,"origin":{"x":5,"y":5},"size":{"width":20,"height":10},"style":{$STROKE,"cornerRadius":0,"fillColor":$BLUE}"""))
        assertAnswer(updated, "047", "none")
        // The same item object survives updateRect, so the update changed it in place.
        assertSame(item, tc.m_canvasController.m_canvasItemList.single())
        assertEquals(android.graphics.RectF(x(5f), y(5f), x(25f), y(15f)), printed(layer(tc)).getDrawnRoundRect(0).rect)

        // updating with another shape's job replaces the item under the same handle
        val oval = call("updateOval", req(""""handleID":0,"origin":{"x":0,"y":0},"size":{"width":40,"height":20},"style":{$STROKE,"fillColor":$BLUE}"""))
        assertAnswer(oval, "049", "none")
        assertEquals("0", oval.getString("handleID"))
        assertEquals(CanvasController.HandwriteType.Oval, tc.m_canvasController.m_canvasItemList.single().type)
        canvas = printed(layer(tc))
        // No round rect is left after the oval replaced the rectangle under handle 0.
        assertEquals(0, canvas.roundRectPaintHistoryCount)
        assertEquals(android.graphics.RectF(x(0f), y(0f), x(40f), y(20f)), canvas.getDrawnOval(0).oval)

        val arc = call("drawArc", req(""""origin":{"x":60,"y":60},"radius":20,"startAngle":30,"endAngle":120,"style":{$STROKE,"fillColor":$BLUE}"""))
        assertAnswer(arc, "021", "none")
        // Handle 1, because handle 0 is still held by the oval.
        assertEquals("1", arc.getString("handleID"))
        canvas = printed(layer(tc))
        val drawnArc = canvas.getDrawnArc(0)
        // The centre (60, 60) with radius 20 gives 40..80 on both axes, which is 720..800 by
        // 440..520 on the layer.
        assertEquals(android.graphics.RectF(x(40f), y(40f), x(80f), y(80f)), drawnArc.oval)
        assertEquals(30f, drawnArc.startAngle)
        // The sweep is endAngle minus startAngle: 120 - 30 = 90.
        assertEquals(90f, drawnArc.sweepAngle)
        assertAnswer(call("updateArc", req(""""handleID":1,"origin":{"x":60,"y":60},"radius":10,"startAngle":0,"endAngle":45,"style":{$STROKE,"fillColor":$BLUE}""")), "048", "none")
        // Radius 10 about (60, 60) gives 50..70 on both axes.
        assertEquals(android.graphics.RectF(x(50f), y(50f), x(70f), y(70f)), printed(layer(tc)).getDrawnArc(0).oval)

        // A drawOval with no style is refused as a missing argument.
        assertAnswer(call("drawOval", req(""""origin":{"x":0,"y":0},"size":{"width":4,"height":2}""")), "022", "002")
        assertAnswer(call("updateRect", req(""""handleID":7,"origin":{"x":5,"y":5},"size":{"width":20,"height":10},"style":{$STROKE,"cornerRadius":0,"fillColor":$BLUE}""")), "047", "001")
    }

    @Test
    fun polygonAndPolygonalLineFollowTheirPoints() {
        val tc = player()
        val style = """"style":{$STROKE,"cornerRadius":0,"fillColor":$BLUE}"""
        val polygon = call("drawPolygon", req(""""points":[{"x":10,"y":10},{"x":60,"y":10},{"x":30,"y":50}],$style"""))
        assertAnswer(polygon, "023", "none")
        val triangle = listOf(Pair(x(10f), y(10f)), Pair(x(60f), y(10f)), Pair(x(30f), y(50f)))
        var canvas = printed(layer(tc))
        // The fill path follows the three points in the order given.
        assertEquals(triangle, points(canvas, 0))
        assertEquals(Color.BLUE, canvas.getDrawnPathPaint(0).color)
        assertEquals(Color.RED, canvas.getDrawnPathPaint(1).color)
        assertAnswer(call("updatePolygone", req(""""handleID":0,"points":[{"x":0,"y":0},{"x":20,"y":0},{"x":20,"y":20},{"x":0,"y":20}],$style""")), "050", "none")
        // The updated path has the four corners of the square.
        assertEquals(4, points(printed(layer(tc)), 0).size)

        val line = call("drawPolygonalLine", req(""""points":[{"x":10,"y":10},{"x":60,"y":10},{"x":30,"y":50}],"style":{$STROKE,"cornerRadius":0}"""))
        assertAnswer(line, "035", "none")
        assertEquals("1", line.getString("handleID"))
        assertAnswer(call("updatePolygonalLine", req(""""handleID":1,"points":[{"x":1,"y":2},{"x":3,"y":4}],"style":{$STROKE,"cornerRadius":0}""")), "051", "none")
        canvas = printed(layer(tc))
        // The polygonal line's paths come after the polygon's, so the last recorded path is its
        // own.
        assertEquals(listOf(Pair(x(1f), y(2f)), Pair(x(3f), y(4f))), points(canvas, canvas.pathPaintHistoryCount - 1))
        // A point with no y counts as a missing argument.
        assertAnswer(call("drawPolygon", req(""""points":[{"x":10}],$style""")), "023", "002")
    }

    @Test
    fun imagesComeFromAResourceOrBase64Data() {
        val tc = player()
        val image = call("drawImage", req(""""imagePath":"drawable/videoplayer_fullscreen_play","origin":{"x":10,"y":10},"size":{"width":40,"height":30}"""))
        assertAnswer(image, "023", "none")
        var description = printed(layer(tc)).description
        // Size 40 x 30 is drawn as width 80 and height 60 at (660, 380), and the description names
        // the resource.
        assertTrue(description, description.contains("drawable/videoplayer_fullscreen_play at (${x(10f)},${y(10f)}) with height=60.0 and width=80.0"))
        assertAnswer(call("updateImage", req(""""handleID":0,"imagePath":"drawable/videoplayer_fullscreen_live","origin":{"x":10,"y":10},"size":{"width":40,"height":30}""")), "052", "none")
        description = printed(layer(tc)).description
        assertTrue(description, description.contains("drawable/videoplayer_fullscreen_live") && !description.contains("_play"))
        // A resource name that does not resolve is answered with "001".
        assertAnswer(call("drawImage", req(""""imagePath":"drawable/no_such_image","origin":{"x":1,"y":1},"size":{"width":4,"height":4}""")), "023", "001")

        val base64 = call("drawBase64Image", req(""""base64ImageData":"${png64(4, 3)}","origin":{"x":0,"y":0},"size":{"width":8,"height":6}"""))
        assertAnswer(base64, "045", "none")
        assertEquals("1", base64.getString("handleID"))
        description = printed(layer(tc)).description
        // The whole 4 x 3 PNG is the source rect, stretched to 16 x 12.
        assertTrue(description, description.contains("at (${x(0f)},${y(0f)}) with height=12.0 and width=16.0 taken from Rect(0, 0 - 4, 3)"))
        assertAnswer(call("updateBase64Image", req(""""handleID":1,"base64ImageData":"${png64(2, 2)}","origin":{"x":0,"y":0},"size":{"width":8,"height":6}""")), "053", "none")
        description = printed(layer(tc)).description
        assertTrue(description, description.contains("taken from Rect(0, 0 - 2, 2)"))
        // a sprite sheet needs its frame rate
        assertAnswer(call("drawBase64Image", req(""""base64ImageData":"${png64(2, 2)}","origin":{"x":0,"y":0},"size":{"width":8,"height":6},"options":{"type":"spritesheet"}""")), "045", "001")
        // The refused sprite sheet left the two images as the only items.
        assertEquals(2, layer(tc).itemList.size)
    }

    /** Real pixels here: the APNG's frame must land inside the item's bounds on the layer. */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun apngIsDrawnAtItsOrigin() {
        val tc = player()
        // On the layer the item spans x 660..676 and y 380..392.
        val apng = call("drawBase64Image", req(""""base64ImageData":"${apng64(4, 3)}","origin":{"x":10,"y":10},"size":{"width":8,"height":6},"options":{"type":"apng"}"""))
        assertAnswer(apng, "045", "none")
        // The first draw starts the animation, whose frame is decoded on its own thread.
        val bitmap = Bitmap.createBitmap(1920, 1080, Bitmap.Config.ARGB_8888)
        val end = System.currentTimeMillis() + 5000
        do {
            // Polling lets the host keep delivering work while the frame is decoded.
            seen.append(host.poll(100))
            // Clearing before each draw keeps a stale pixel from passing the check.
            bitmap.eraseColor(Color.TRANSPARENT)
            layer(tc).imageView.draw(Canvas(bitmap))
        } while (bitmap.getPixel(x(12f).toInt(), y(12f).toInt()) != Color.GREEN && System.currentTimeMillis() < end)
        // (664, 384) lies inside the item.
        assertEquals(Color.GREEN, bitmap.getPixel(x(12f).toInt(), y(12f).toInt()))
        // (652, 384) lies just left of the item's x 660, so the frame must not spread past its
        // bounds.
        assertEquals(Color.TRANSPARENT, bitmap.getPixel(x(6f).toInt(), y(12f).toInt()))
    }

    @Test
    fun textTextBoxAndSeekbar() {
        val tc = player()
        val text = call("drawText", req(""""text":"hello","origin":{"x":10,"y":10},"style":$FONT"""))
        assertAnswer(text, "024", "none")
        var canvas = printed(layer(tc))
        assertEquals("hello", canvas.getDrawnTextEvent(0).text)
        assertEquals(24f, canvas.getDrawnTextEvent(0).paint.textSize)
        assertAnswer(call("updateText", req(""""handleID":0,"text":"bye","origin":{"x":10,"y":10},"style":$FONT""")), "054", "none")
        canvas = printed(layer(tc))
        // After the update only one text is recorded, so the old one was replaced.
        assertEquals(1, canvas.textHistoryCount)
        assertEquals("bye", canvas.getDrawnTextEvent(0).text)

        // A text box is made of views on the layer, not drawn on its canvas view.
        val boxStyle = """"textFontStyle":$FONT,"textInputStyle":{$STROKE,"fillColor":$BLUE},"textBoxStyle":{$STROKE,"cornerRadius":2,"fillColor":$BLUE}"""
        val box = call("drawTextBox", req(""""text":"box","editable":true,"origin":{"x":10,"y":40},"size":{"width":80,"height":30},$boxStyle"""))
        assertAnswer(box, "056", "none")
        // Gives the host time to add the box's views before they are counted.
        host.poll(200)
        val item = tc.m_canvasController.m_canvasItemList.last() as CanvasController.CanvasItemTextBox
        // After clearAllShape one child remains, so the box adds two views to the layout.
        assertEquals(3, layer(tc).layout.childCount)
        assertEquals("box", item.getEditText().text.toString())
        // updateTextBox writes its text into the same item's edit field.
        assertAnswer(call("updateTextBox", req(""""handleID":1,"text":"changed","editable":true,"origin":{"x":10,"y":40},"size":{"width":80,"height":30},$boxStyle""")), "057", "none")
        host.poll(200)
        assertEquals("changed", item.getEditText().text.toString())

        val seekbar = call("drawSeekbar", req(""""origin":{"x":10,"y":150},"size":{"width":300,"height":20}"""))
        assertAnswer(seekbar, "075", "none")
        // Handle 2 follows the text (0) and the box (1).
        assertEquals("2", seekbar.getString("handleID"))
        assertAnswer(call("updateSeekbar", req(""""handleID":2,"origin":{"x":10,"y":140},"size":{"width":200,"height":20}""")), "080", "none")
        assertAnswer(call("updateSeekbar", req(""""handleID":9,"origin":{"x":10,"y":140},"size":{"width":200,"height":20}""")), "080", "001")
        assertAnswer(call("drawText", req(""""origin":{"x":10,"y":10},"style":$FONT""")), "024", "002")
    }

    @Test
    fun shapesAreScaledMovedRotatedReorderedAndCleared() {
        val tc = player()
        val cc = tc.m_canvasController
        val rectStyle = """"style":{$STROKE,"cornerRadius":0,"fillColor":$BLUE}"""
        assertAnswer(call("drawRect", req(""""origin":{"x":10,"y":10},"size":{"width":20,"height":10},$rectStyle""")), "020", "none")
        assertAnswer(call("drawLine", req(""""from":{"x":0,"y":0},"to":{"x":5,"y":5},"style":{$STROKE}""")), "019", "none")
        // The rectangle was drawn first, so it holds handle 0.
        val rect = cc.m_canvasItemList.first() as CanvasController.CanvasItemRect

        // scaled about its centre (20, 15)
        val scaled = call("scaleShape", req(""""handleID":0,"scale":2"""))
        assertAnswer(scaled, "029", "none")
        assertEquals("0", scaled.getString("handleID"))
        // A 20 x 10 rect at 10..30 by 10..20, scaled by 2 about (20, 15), becomes 0..40 by 5..25.
        assertEquals(android.graphics.RectF(x(0f), y(5f), x(40f), y(25f)), printed(layer(tc)).getDrawnRoundRect(0).rect)
        // Scaling also doubles the stroke: 8 becomes 16.
        assertEquals(16f, rect.paint.strokeWidth)

        assertAnswer(call("moveShape", req(""""handleID":0,"to":{"x":100,"y":50}""")), "027", "none")
        // "to" becomes the new origin and the scaled 40 x 20 size is kept.
        assertEquals(android.graphics.RectF(x(100f), y(50f), x(140f), y(70f)), printed(layer(tc)).getDrawnRoundRect(0).rect)

        assertAnswer(call("rotateShape", req(""""handleID":0,"rotationAngle":200""")), "028", "none")
        assertAnswer(call("rotateShape", req(""""handleID":0,"rotationAngle":200""")), "028", "none")
        // Two turns of 200 make 400, which is held as 40.
        assertEquals(40f, rect.rotationAngle)

        // the layer draws its items by zPosition, then by handle
        assertEquals(listOf(0L, 1L), layer(tc).itemList.map { it.handleID })
        assertAnswer(call("setZPosition", req(""""handleID":0,"zPosition":5""")), "058", "none")
        assertEquals(5, rect.zPostion)
        // With zPosition 5 the rectangle now sorts after the line's default.
        assertEquals(listOf(1L, 0L), layer(tc).itemList.map { it.handleID })

        for ((action, id, args) in listOf(Triple("scaleShape", "029", """"scale":2"""), Triple("moveShape", "027", """"to":{"x":1,"y":1}"""),
                Triple("rotateShape", "028", """"rotationAngle":1"""), Triple("setZPosition", "058", """"zPosition":1"""), Triple("clearShape", "025", ""))) {
            // Handle 42 does not exist, so every job is refused with "001". clearShape has no
            // other arguments, so no comma is added.
            assertAnswer(call(action, req(""""handleID":42${if (args.isEmpty()) "" else ","}$args""")), id, "001")
        }
        // scaleShape without "scale" is a missing argument.
        assertAnswer(call("scaleShape", req(""""handleID":0""")), "029", "002")

        val cleared = call("clearShape", req(""""handleID":1"""))
        assertAnswer(cleared, "025", "none")
        assertEquals("1", cleared.getString("handleID"))
        assertEquals(listOf(0L), cc.m_canvasItemList.map { it.handleID })
        // With the line gone, only the rectangle is drawn, and it draws as a round rect, not a
        // path.
        assertEquals(0, printed(layer(tc)).pathPaintHistoryCount)

        // clearing all also takes a text box's views off the layer
        assertAnswer(call("drawTextBox", req(""""text":"t","origin":{"x":1,"y":1},"size":{"width":80,"height":30},"textFontStyle":$FONT,"textInputStyle":{$STROKE,"fillColor":$BLUE},"textBoxStyle":{$STROKE,"cornerRadius":2,"fillColor":$BLUE}""")), "056", "none")
        host.poll(200)
        assertEquals(3, layer(tc).layout.childCount)
        assertAnswer(call("clearAllShape", req("")), "026", "none")
        host.poll(200)
        assertTrue(cc.m_canvasItemList.isEmpty())
        assertTrue(layer(tc).itemList.isEmpty())
        // Only the layout's own child is left once the box's two views are removed.
        assertEquals(1, layer(tc).layout.childCount)
        assertEquals(0, printed(layer(tc)).roundRectPaintHistoryCount)
    }

    @Test
    fun drawingLayersAreCreatedChangedAndRemoved() {
        // asked before the player exists: kept until its view is built, then answered
        val early = send("createDrawingLayer", req(""""layerId":"early""""))
        val tc = player()
        assertAnswer(answerTo(early, 5000)!!, "069", "none")
        val cc = tc.m_canvasController
        val main = tc.m_viewController.getMainReactiveView()!!
        // An ordinary drawing layer's layout is placed on the main reactive view.
        assertSame(main, layer(tc, "early").layout.parent)

        assertAnswer(call("createDrawingLayer", req(""""layerId":"L1","options":{"zPosition":5,"isFollowDisplay":false}""")), "069", "none")
        val l1 = layer(tc, "L1")
        assertSame(main, l1.layout.parent)
        // zPosition 5 places the layout 0.1005 above the canvas layer's z.
        assertEquals(VideoPlayer_Content.Layers.Canvas.z + 0.1005f, l1.layout.z, 1e-6f)
        assertAnswer(call("createDrawingLayer", req(""""layerId":"L1"""")), "069", "001")
        // An id already in use, including the default "drawing", is refused.
        assertAnswer(call("createDrawingLayer", req(""""layerId":"drawing"""")), "069", "001")

        // a layer that does not follow the display has no padding: (x, y) lands on (2x, 2y)
        val rectStyle = """"style":{$STROKE,"cornerRadius":0,"fillColor":$BLUE}"""
        assertAnswer(call("drawRect", req(""""origin":{"x":10,"y":10},"size":{"width":20,"height":10},$rectStyle,"options":{"layerName":"L1"}""")), "020", "none")
        assertAnswer(call("drawRect", req(""""origin":{"x":0,"y":0},"size":{"width":5,"height":5},$rectStyle,"options":{"layerName":"L1"}""")), "020", "none")
        // Without padding, (10, 10) with size 20 x 10 lands at 20..60 by 20..40.
        assertEquals(android.graphics.RectF(20f, 20f, 60f, 40f), printed(l1).getDrawnRoundRect(0).rect)
        // Items drawn on L1 stay off the default layer.
        assertTrue(layer(tc).itemList.isEmpty())
        // an update naming another layer moves the item there
        assertAnswer(call("updateRect", req(""""handleID":1,"origin":{"x":0,"y":0},"size":{"width":5,"height":5},$rectStyle,"options":{"layerName":"drawing"}""")), "047", "none")
        // The moved item keeps handle 1 on its new layer, and L1 keeps only handle 0.
        assertEquals(listOf(0L), l1.itemList.map { it.handleID })
        assertEquals(listOf(1L), layer(tc).itemList.map { it.handleID })
        assertAnswer(call("drawRect", req(""""origin":{"x":0,"y":0},"size":{"width":5,"height":5},$rectStyle,"options":{"layerName":"L9"}""")), "020", "001")

        assertAnswer(call("changeOptionDrawingLayer", req(""""layerId":"L1","options":{"isHidden":true,"alpha":0.5,"zPosition":-1000}""")), "070", "none")
        assertEquals(View.INVISIBLE, l1.layout.visibility)
        assertEquals(0.5f, l1.layout.alpha)
        // The test expects zPosition -1000 to leave the layout at the canvas layer's z, not below
        // it.
        assertEquals(VideoPlayer_Content.Layers.Canvas.z, l1.layout.z, 1e-6f)
        assertAnswer(call("changeOptionDrawingLayer", req(""""layerId":"L9","options":{"isHidden":true}""")), "070", "001")

        // removeDrawingLayer names its player by progressId
        val removed = call("removeDrawingLayer", """{"processId":"p1","progressId":"player1","layerId":"L1"}""")
        assertAnswer(removed, "071", "none")
        // handleIDs lists the items removed with the layer. Handle 1 had moved to "drawing", so it
        // survives.
        assertEquals("[\"0\"]", removed.getJSONArray("handleIDs").toString())
        assertNull(l1.layout.parent)
        assertNull(cc.getLayer("L1"))
        assertEquals(listOf(1L), cc.m_canvasItemList.map { it.handleID })
        assertAnswer(call("removeDrawingLayer", """{"processId":"p1","progressId":"player1","layerId":"L1"}"""), "071", "001")
        // The default layer cannot be removed and is still present afterwards.
        assertAnswer(call("removeDrawingLayer", """{"processId":"p1","progressId":"player1","layerId":"drawing"}"""), "071", "001")
        assertNotNull(cc.getLayer("drawing"))

        // a separated layer gets a view of its own
        assertAnswer(call("createDrawingLayer", req(""""layerId":"S1","options":{"isSeparation":true,"separationOrigin":{"x":0,"y":200},"separationSize":{"width":100,"height":50}}""")), "069", "none")
        // A separated layer's view is looked up by the layer's id and holds the layer's layout.
        val separate = tc.m_viewController.getReactiveView("S1")!!
        assertSame(separate, layer(tc, "S1").layout.parent)
        assertAnswer(call("removeDrawingLayer", """{"processId":"p1","progressId":"player1","layerId":"S1"}"""), "071", "none")
        // Removing the layer also removes its separate view.
        assertNull(tc.m_viewController.getReactiveView("S1"))
    }

    @Test
    fun touchOnADrawnItemNamesItsHandle() {
        val tc = player()
        val listener = send("addDrawingTouchEventListener", """{"processId":"p1","progressId":"player1","layerId":"drawing"}""")
        // Body 0 on the listener's callback is the registration answer. Touch reports come after
        // it.
        assertAnswer(answerTo(listener, 5000)!!, "072", "none")
        // As on a device, the layer has been drawn before anything is touched.
        printed(layer(tc))
        assertAnswer(call("drawRect", req(""""origin":{"x":10,"y":10},"size":{"width":20,"height":10},"style":{$STROKE,"cornerRadius":0,"fillColor":$BLUE}""")), "020", "none")
        // Gives the host time to set the new item up; the test expects its pointResetState to be
        // Done.
        host.poll(200)
        val rect = tc.m_canvasController.m_canvasItemList.single() as CanvasController.CanvasItemRect
        assertEquals(CanvasController.PointResetState.Done, rect.pointResetState)
        // Legacy graphics leave the hit-test bitmap blank: paint it as the rectangle's fill would.
        rect.hc_bitmap!!.eraseColor(Color.BLUE)
        touch(tc, 20f, 15f)
        // Body 1 is the began report for the touch down.
        val began = answerTo(listener, 2000, 1) ?: throw AssertionError("the touch on the rectangle was not reported")
        assertAnswer(began, "072", "none")
        assertEquals("0", began.getString("handleID"))
        assertEquals("Rect", began.getString("drawingType"))
        assertEquals("drawing", began.getString("layerName"))
        assertEquals("began", began.getString("eventType"))
        // Body 2 is the end report for the lift.
        assertEquals("end", answerTo(listener, 2000, 2)!!.getString("eventType"))

        // outside the shape, or on a hidden layer, nothing is reported
        touch(tc, 60f, 15f)
        assertAnswer(call("changeOptionDrawingLayer", req(""""layerId":"drawing","options":{"isHidden":true}""")), "070", "none")
        touch(tc, 20f, 15f)
        // No fourth body arrives within 500 ms after either touch.
        assertNull(answerTo(listener, 500, 3))
    }

    @Test
    fun imageFromNativePlayer() {
        val tc = player()
        assertAnswer(call("drawRect", req(""""origin":{"x":10,"y":10},"size":{"width":20,"height":10},"style":{$STROKE,"cornerRadius":0,"fillColor":$BLUE}""")), "020", "none")
        // No movie frame ever reaches the video view under Robolectric, so the job finds no
        // texture to capture and answers a failure.
        assertAnswer(call("getImageFromNativePlayer", req(""""options":{"outputLayer":["drawing"]}""")), "033", "001")
        // An unknown player is refused with the same code.
        assertAnswer(call("getImageFromNativePlayer", req("", "player9")), "033", "001")

        // What it would capture once a texture exists: the drawing layers at the requested size.
        var result: Pair<Boolean, ViewController.GetImageResult>? = null
        // A TextureView that never receives content stands in as the texture argument.
        val texture = ViewController.TextureViewResult(android.view.TextureView(tc.m_context), 0f, 0f)
        val worker = Thread {
            // The requested size 64 x 36 sets the image's size.
            result = tc.m_viewController.getImage(mapOf("outputLayer" to listOf("drawing"), "size" to mapOf("width" to 64f, "height" to 36f)), texture)
        }
        worker.start()
        // Polling instead of join keeps the host delivering its work while the worker is inside
        // getImage.
        while (worker.isAlive) host.poll(20)
        val (ok, image) = result!!
        assertTrue(ok)
        assertEquals(64, image.imageWidth)
        assertEquals(36, image.imageHeight)
        assertTrue(image.imageData.isNotEmpty())
        // With no layers named, the first element of the result is false.
        val empty = Thread { result = tc.m_viewController.getImage(mapOf("outputLayer" to listOf<String>()), texture) }
        empty.start()
        while (empty.isAlive) host.poll(20)
        assertFalse(result!!.first)
    }

    /**
     * Each kind of shape is hit where it appears. Line, rectangle, arc, polygon and polygonal line
     * laid out their hit-test bitmaps with the layer's padding or without the stage scale, so a
     * touch on them was never reported.
     */
    @Test
    fun touchesWhereEachShapeAppearsHitIt() {
        val tc = player()
        val listener = send("addDrawingTouchEventListener", """{"processId":"p1","progressId":"player1","layerId":"drawing"}""")
        assertAnswer(answerTo(listener, 5000)!!, "072", "none")
        printed(layer(tc))
        val fill = """"fillColor":$BLUE"""
        // each shape, and a point inside it in drawing units
        val shapes = listOf(
            Triple("drawLine", """"from":{"x":10,"y":10},"to":{"x":100,"y":10},"style":{$STROKE}""", Pair(55f, 10f)),
            Triple("drawRect", """"origin":{"x":10,"y":10},"size":{"width":40,"height":20},"style":{$STROKE,"cornerRadius":0,$fill}""", Pair(30f, 20f)),
            Triple("drawArc", """"origin":{"x":60,"y":60},"radius":20,"startAngle":0,"endAngle":360,"style":{$STROKE,$fill}""", Pair(60f, 60f)),
            Triple("drawOval", """"origin":{"x":10,"y":10},"size":{"width":40,"height":20},"style":{$STROKE,$fill}""", Pair(30f, 20f)),
            Triple("drawPolygon", """"points":[{"x":10,"y":10},{"x":60,"y":10},{"x":60,"y":50}],"style":{$STROKE,"cornerRadius":0,$fill}""", Pair(50f, 20f)),
            Triple("drawPolygonalLine", """"points":[{"x":10,"y":10},{"x":60,"y":10},{"x":60,"y":50}],"style":{$STROKE,"cornerRadius":0}""", Pair(35f, 10f)),
            Triple("drawImage", """"imagePath":"drawable/videoplayer_fullscreen_play","origin":{"x":10,"y":10},"size":{"width":40,"height":30}""", Pair(30f, 25f)),
            Triple("drawBase64Image", """"base64ImageData":"${png64(4, 4)}","origin":{"x":10,"y":10},"size":{"width":40,"height":30}""", Pair(30f, 25f)),
            // (legacy text bounds are empty, leaving only the 1 px margin at the origin to touch)
            Triple("drawText", """"text":"hello","origin":{"x":10,"y":10},"style":$FONT""", Pair(10f, 10f)),
            Triple("drawTextBox", """"text":"t","origin":{"x":10,"y":10},"size":{"width":80,"height":30},"textFontStyle":$FONT,"textInputStyle":{$STROKE,$fill},"textBoxStyle":{$STROKE,"cornerRadius":2,$fill}""", Pair(50f, 25f)),
        )
        // Starts at 1 because body 0 is the registration answer. Each reported hit then adds a
        // began and an end.
        var answers = 1
        // Collects every miss or wrong handle, so one run names all the failing shapes.
        val report = StringBuilder()
        for ((job, args, inside) in shapes) {
            val handle = call(job, req(args)).getString("handleID")
            host.poll(100)
            // single() holds because clearAllShape runs at the end of each round.
            val item = tc.m_canvasController.m_canvasItemList.single()
            // Legacy graphics leave hit-test bitmaps blank: fill the item's as if the shape covered it.
            (item.javaClass.getMethod("getHc_bitmap").invoke(item) as Bitmap).eraseColor(Color.BLUE)
            touch(tc, inside.first, inside.second)
            // A miss shows up as no body at the expected index within 300 ms.
            val hit = answerTo(listener, 300, answers)
            if (hit == null) report.append("$job missed; ") else {
                answers += 2
                // A hit must name the handle that the draw job answered.
                if (hit.getString("handleID") != handle) report.append("$job named ${hit.getString("handleID")}; ")
            }
            // Clearing everything lets the next shape start again from an empty layer.
            assertAnswer(call("clearAllShape", req("")), "026", "none")
        }
        // An empty report means every shape was hit and named correctly.
        assertEquals("", report.toString())
    }
}
