/*
 * Listens to a TextureView's surface lifecycle. When the surface becomes available, the listener
 * wraps the SurfaceTexture in a Surface, stores it in m_surface, then calls startPreview. Size
 * changes and destruction are only logged.
 */
package com.norrelix.plugin.videoplayer

import android.graphics.SurfaceTexture
import android.view.Surface
import android.view.TextureView
import com.norrelix.plugin.rtmpstream.rtmp.net.ossrs.rtmp.ConnectCheckerRtmp

class CameraPlayer: ConnectCheckerRtmp {
    private val surfaceTextureListener = object : TextureView.SurfaceTextureListener {
        override fun onSurfaceTextureAvailable(surface: SurfaceTexture, width: Int, height: Int) {
            println("surfaceTextureListener : onSurfaceTextureAvailable")

            // m_surface is assigned before startPreview runs, so the new Surface is already in
            // place during that call.
            m_surface = Surface(surface)
            startPreview()
        }
        override fun onSurfaceTextureSizeChanged(surface: SurfaceTexture, width: Int, height: Int) {
            println("surfaceTextureListener : onSurfaceTextureSizeChanged")
        }
        override fun onSurfaceTextureUpdated(surface: SurfaceTexture) {
        }
        override fun onSurfaceTextureDestroyed(surface: SurfaceTexture): Boolean {
            println("surfaceTextureListener : onSurfaceTextureDestroyed")
            // Returning true lets the TextureView release the SurfaceTexture itself after this
            // callback.
            return true
        }
    }

}
