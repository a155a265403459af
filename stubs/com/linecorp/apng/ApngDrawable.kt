// Stand-in for com.linecorp.apng.ApngDrawable (LINE's APNG library, which is not served and is not
// rebuilt here). It keeps only what the plugin calls: decode(InputStream) and the Drawable /
// Animatable calls setBounds, draw, isRunning and start. Decoding and frame animation are handed on
// to APNGDrawable of com.github.penfeizhou.android.animation:apng, whose draw ignores the bounds'
// left/top: draw moves the canvas there, so the frame lands inside its bounds.
package com.linecorp.apng

import android.graphics.Canvas
import com.github.penfeizhou.animation.apng.APNGDrawable
import com.github.penfeizhou.animation.apng.decode.APNGParser
import com.github.penfeizhou.animation.io.ByteBufferReader
import com.github.penfeizhou.animation.loader.ByteBufferLoader
import java.io.IOException
import java.io.InputStream
import java.nio.ByteBuffer

class ApngDrawable private constructor(loader: ByteBufferLoader) : APNGDrawable(loader) {

    override fun draw(canvas: Canvas) {
        val saved = canvas.save()
        canvas.translate(bounds.left.toFloat(), bounds.top.toFloat())
        super.draw(canvas)
        canvas.restoreToCount(saved)
    }

    companion object {
        /**
         * Reads the whole stream. Data that is not an animated PNG throws, as the original does.
         */
        @JvmStatic
        fun decode(inputStream: InputStream): ApngDrawable {
            val data = inputStream.readBytes()
            if (!APNGParser.isAPNG(ByteBufferReader(ByteBuffer.wrap(data)))) {
                throw IOException("not an APNG image")
            }
            // Each obtain() gets its own buffer, so the decoder can re-read the data on every loop.
            return ApngDrawable(object : ByteBufferLoader() {
                override fun getByteBuffer(): ByteBuffer = ByteBuffer.wrap(data)
            })
        }
    }
}
