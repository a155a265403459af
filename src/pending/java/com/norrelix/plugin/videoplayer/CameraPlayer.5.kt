package com.norrelix.plugin.videoplayer

import android.app.Activity
import android.graphics.Color
import android.graphics.SurfaceTexture
import android.util.Log
import android.view.Surface
import android.view.TextureView
import android.view.View
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.ImageView
import android.widget.RelativeLayout
import com.norrelix.plugin.rtmpstream.rtmp.net.ossrs.rtmp.ConnectCheckerRtmp
import java.io.InputStream
import java.io.InputStreamReader

class CameraPlayer: ConnectCheckerRtmp {
    companion object {
        private val s_ClassName = CameraPlayer::class.java.name
    }

    //  Constants
    //----------------------------------------------------------------

    enum class OrientationInfo(val caseString: String, val angle: Int) {
        Portrait("portrait", 90),
        PortraitUpsideDown("portraitupsidedown", 270),
        LandscapeRight("landscaperight", 0),
        LandscapeLeft("landscapeleft", 180)
    }

    //  Variables
    //----------------------------------------------------------------
    private val m_activity: Activity

    //  View
    //--------------------------------
    private lateinit var m_orientation: OrientationInfo
    private var m_bufferSizeW: Int = 0
    private var m_bufferSizeH: Int = 0
    private var m_aspect: Int = VideoPlayer_Content.Aspect.Contain.getInt()
    private var m_viewAngle: Double = 0.0
    private var m_offsetX: Float = 0.0f
    private var m_offsetY: Float = 0.0f

    private val m_textureView: TextureView
    private val m_ImageView: ImageView

    private var m_parentView: ViewController.CustomRelativeLayout? = null
    private var m_indicator: WebView? = null
    private var m_indicatorMask: RelativeLayout? = null
    private var m_isImageViewShow: Boolean = false

    private val surfaceTextureListener = object : TextureView.SurfaceTextureListener {
        override fun onSurfaceTextureAvailable(surface: SurfaceTexture, width: Int, height: Int) {
            println("surfaceTextureListener : onSurfaceTextureAvailable")

            // The preview can start only after the texture has a surface. This is why setViewInfo
            // attaches the listener before adding the view.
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
            // Returning true lets the TextureView release the SurfaceTexture after it is
            // destroyed.
            return true
        }
    }

    fun setViewInfo(update: Boolean, isShowIndicator: Boolean): Boolean {
        val funcName = "setViewInfo"
        val TAG = Common_Utils.createLogHeader(s_ClassName, funcName)
        Log.d(TAG, "start - [${Thread.currentThread().name}]")
        var ret = false

        try {
            var bufferW = m_bufferSizeW
            var bufferH = m_bufferSizeH
            // Portrait modes swap buffer width and height because the camera buffer arrives in
            // landscape; the swapped pair is used for all fitting below. Each case also sets the
            // rotation later applied to the texture view.
            when(m_orientation) {
                OrientationInfo.Portrait -> {
                    bufferW = m_bufferSizeH
                    bufferH = m_bufferSizeW
                    m_viewAngle = 0.0
                }
                OrientationInfo.PortraitUpsideDown -> {
                    bufferW = m_bufferSizeH
                    bufferH = m_bufferSizeW
                    m_viewAngle = 180.0
                }
                OrientationInfo.LandscapeRight -> {
                    m_viewAngle = 270.0
                }
                OrientationInfo.LandscapeLeft -> {
                    m_viewAngle = 90.0
                }
            }
            // ret becomes true only when a parent view exists. With no parent, nothing is laid out
            // and the error below is logged.
            ret = false
            m_parentView?.run {
                val stageSize = getStageSize()
                var w = stageSize.first
                var h = stageSize.second
                // Aspect value 3 fills the stage and crops, scaling by the larger of the two
                // ratios. Any other value fits the whole buffer inside the stage. Example: stage
                // 1080x1920, buffer 1920x1080 in portrait gives 1080x1920 after the swap, so both
                // scales are 1.0 and the size stays 1080x1920.
                when(m_aspect) {
                    3 -> {
                        val scaleW = w.toFloat()/bufferW.toFloat()
                        val scaleH = h.toFloat()/bufferH.toFloat()
                        if (scaleW >= scaleH) {
                            h = (scaleW * bufferH.toFloat()).toInt()
                        } else {
                            w = (scaleH * bufferW.toFloat()).toInt()
                        }
                        // In landscape the computed box is swapped so that, once the view is
                        // rotated 90 or 270 degrees, its on-screen footprint matches the fitted
                        // size.
                        if (m_orientation == OrientationInfo.LandscapeRight
                            || m_orientation == OrientationInfo.LandscapeLeft) {
                            val tmp = h
                            h = w
                            w = tmp
                        }
                        // A negative offset means the view overflows the stage and is centred by
                        // pulling its margins outward, so the excess is cropped evenly on both
                        // sides.
                        m_offsetX = (stageSize.first.toFloat()-w.toFloat()) / 2.0f
                        m_offsetY = (stageSize.second.toFloat()-h.toFloat()) / 2.0f
                        val layoutParams = RelativeLayout.LayoutParams(w, h)
                        val margin = getStageMargin()
                        layoutParams.setMargins(
                            (margin.left+m_offsetX).toInt(),
                            (margin.top+m_offsetY).toInt(),
                            (margin.right+m_offsetX).toInt(),
                            (margin.bottom+m_offsetY).toInt())
                        m_textureView.layoutParams = layoutParams
                        val scale = getViewScale()
                        m_textureView.scaleX = scale.toFloat()
                        m_textureView.scaleY = scale.toFloat()

                        if (m_isImageViewShow) {
                            m_ImageView.layoutParams = layoutParams
                            m_ImageView.scaleX = scale.toFloat()
                            m_ImageView.scaleY = scale.toFloat()
                            // The image view gets the same placement as the video but stays hidden
                            // until it is shown elsewhere.
                            m_ImageView.visibility = View.INVISIBLE
                        }
                    }
                    else -> {
                        // The offsets first hold the full stage size, then have the fitted size
                        // subtracted and are halved, leaving the centring offset. Example: stage
                        // 1000x800, buffer 400x400 gives ratio 1.0 and newW=newH=800, so the
                        // offsets are 100 and 0.
                        m_offsetX = w.toFloat()
                        m_offsetY = h.toFloat()
                        val ratio = bufferH.toDouble() / bufferW.toDouble()
                        var newW = w
                        var newH = (w.toDouble() * ratio).toInt()
                        // If fitting by width would be taller than the stage, fit by height
                        // instead, so the whole buffer stays visible.
                        if (h <= newH) {
                            newH = h
                            newW = (h.toDouble() / ratio).toInt()
                        }
                        if (m_orientation == OrientationInfo.LandscapeRight
                            || m_orientation == OrientationInfo.LandscapeLeft) {
                            val temp = newH
                            newH = newW
                            newW = temp
                        }
                        m_offsetX -= newW.toFloat()
                        m_offsetY -= newH.toFloat()
                        m_offsetX /= 2.0f
                        m_offsetY /= 2.0f
                        val layoutParams = RelativeLayout.LayoutParams(newW, newH)
                        val margin = getStageMargin()
                        layoutParams.setMargins(
                            (margin.left + m_offsetX).toInt(),
                            (margin.top + m_offsetY).toInt(),
                            (margin.right + m_offsetX).toInt(),
                            (margin.bottom + m_offsetY).toInt())
                        m_textureView.layoutParams = layoutParams
                        val scale = getViewScale()
                        m_textureView.scaleX = scale.toFloat()
                        m_textureView.scaleY = scale.toFloat()
                        // Only this branch applies the rotation angle; the cropping branch leaves
                        // the texture view's current rotation as it is.
                        m_textureView.rotation = m_viewAngle.toFloat()

                        if (m_isImageViewShow) {
                            m_ImageView.layoutParams = layoutParams
                            m_ImageView.scaleX = scale.toFloat()
                            m_ImageView.scaleY = scale.toFloat()
                            m_ImageView.visibility = View.INVISIBLE
                        }
                    }
                }

                // A first call adds the views and attaches the listener. When update is true only
                // the layout is recomputed, so the views are not added to the parent a second
                // time.
                if (!update) {
                    m_textureView.visibility = View.VISIBLE
                    m_textureView.surfaceTextureListener = surfaceTextureListener
                    addView(m_textureView)
                    if (m_isImageViewShow) {
                        addView(m_ImageView)
                    }
                }

                if (isShowIndicator) {
                    // The mask and indicator are built once and reused afterwards; later calls
                    // only make them visible again.
                    if (m_indicatorMask != null) {
                        m_indicatorMask!!.visibility = View.VISIBLE
                    } else {
                        m_indicatorMask = RelativeLayout(m_activity).apply {
                            layoutParams = RelativeLayout.LayoutParams(
                                RelativeLayout.LayoutParams.MATCH_PARENT,
                                RelativeLayout.LayoutParams.MATCH_PARENT)
                            // Half-transparent black dims the video while loading.
                            setBackgroundColor(Color.argb(128, 0, 0, 0))
                            z = VideoPlayer_Content.Layers.LoadingIndicatorMask.getZ()
                        }
                        addView(m_indicatorMask)
                    }

                    if (m_indicator != null) {
                        m_indicator!!.visibility = View.VISIBLE
                    } else {
                        m_indicator = WebView(m_activity).apply {
                            // The indicator is an SVG drawn by a WebView, so it is scaled with
                            // setInitialScale as a percentage of the stage scale. A scale of 1.5
                            // gives 150.
                            webViewClient = WebViewClient()
                            // rawリソース videoplayer_puff の中身を読み出す
                            val application = m_activity.application
                            val packageName: String = application.packageName
                            val resources = application.resources
                            val inputStream: InputStream = resources.openRawResource(
                                resources.getIdentifier("videoplayer_puff", "raw", packageName)
                            ) // ファイル名をセット
                            val svgData = InputStreamReader(inputStream, "UTF-8").readText()
                            // Color.alpha(0) evaluates to 0, which leaves the WebView background
                            // fully transparent.
                            setBackgroundColor(Color.alpha(0))
                            loadData(svgData, "image/svg+xml", "UTF-8")

                            val scaleTmp = getStageScale()

                            layoutParams = RelativeLayout.LayoutParams(
                                (VideoPlayer_Content.Layers.LoadingIndicator.getW()*scaleTmp).toInt(),
                                (VideoPlayer_Content.Layers.LoadingIndicator.getH()*scaleTmp).toInt()
                            )

                            (layoutParams as RelativeLayout.LayoutParams).addRule(RelativeLayout.CENTER_IN_PARENT)
                            setInitialScale((scaleTmp*100).toInt())
                            z = VideoPlayer_Content.Layers.LoadingIndicator.getZ()
                        }
                        addView(m_indicator)
                    }
                }

                ret = true
            }
            if (!ret) {
                Log.e(TAG, "error : ビュー設定に失敗しました")
            }
        } catch(e: Exception) {
            Log.e(TAG, "Exception : $e")
            ret = false
        } finally {
            Log.d(TAG, "end [$ret]")
        }
        return ret
    }

}
