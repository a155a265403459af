/*
 * Shows the indicator mask and the indicator while a photo is being saved.
 */
package com.norrelix.plugin.videoplayer

import android.view.View

/**
 * 画像保存中インディケータ
 */
private suspend fun CameraPlayer.showSavePhotoIndicator() {
    m_indicatorMask?.visibility = View.VISIBLE
    m_indicator?.visibility = View.VISIBLE
}
