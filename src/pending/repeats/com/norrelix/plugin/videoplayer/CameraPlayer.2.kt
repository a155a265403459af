/*
 * Turns each frame from an ImageReader into a Bitmap and shows it in m_ImageView on the main
 * thread. The first frame that arrives while neither recording nor RTMP streaming is active also
 * attaches that view to m_parentView, and m_isImageViewShow keeps it from being attached twice.
 */
package com.norrelix.plugin.videoplayer

import android.app.Activity
import android.content.Context
import android.graphics.BitmapFactory
import android.media.ImageReader
import com.norrelix.plugin.rtmpstream.rtmp.net.ossrs.rtmp.ConnectCheckerRtmp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.async

class CameraPlayer (_id: String,
                    _context: Context,
                    _activity: Activity) : ConnectCheckerRtmp {
    internal val mOnImageAvailableListener: ImageReader.OnImageAvailableListener = ImageReader.OnImageAvailableListener { reader ->
        val image = reader.acquireLatestImage() ?: return@OnImageAvailableListener
        val buffer = image.planes[0].buffer
        val ba = ByteArray(buffer.remaining())

        buffer.get(ba)
        // decodeByteArray expects encoded image bytes such as JPEG in plane 0, and returns null
        // when it can't decode them.
        val bitmap = BitmapFactory.decodeByteArray(ba, 0, ba.size)
        // The Image is closed as soon as its bytes are copied, because an ImageReader holds only a
        // fixed number of open images.
        image.close()

        GlobalScope.async(Dispatchers.Main) {
            m_ImageView.setImageBitmap(bitmap)

            if (!m_isImageViewShow && !(m_isRecording || m_isRTMPStreaming)) {
                m_isImageViewShow = true
                try {
                    m_parentView?.addView(m_ImageView)
                } catch (ex: Exception) {

                }
            }
        }
    }
}
