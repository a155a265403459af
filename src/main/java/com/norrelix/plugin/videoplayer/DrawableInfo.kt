/*
 * Pairs a Drawable with its PaddingD, and builds one from a drawable name looked up through
 * Common_Utils.getDrawbleBody.
 */
package com.norrelix.plugin.videoplayer

import android.graphics.drawable.Drawable
import android.util.Log

data class DrawableInfo (val drawable:Drawable, val padding: PaddingD) {
    companion object{
        fun makeDrawableInfo(name:String, padding: PaddingD): DrawableInfo? {
            val drawbleBody = Common_Utils.getDrawbleBody(name)
            // A failed lookup is logged and returns null instead of a DrawableInfo, so callers
            // must handle null.
            if (drawbleBody == null) {
                Log.e("makeDrawableInfo","${name} が取得できませんでした")
                return null
            }
            return DrawableInfo(drawbleBody, padding)
        }
    }
}
