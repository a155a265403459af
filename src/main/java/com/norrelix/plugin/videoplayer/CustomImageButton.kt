package com.norrelix.plugin.videoplayer

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.drawable.Drawable
import android.graphics.drawable.LayerDrawable
import android.graphics.drawable.StateListDrawable
import android.view.MotionEvent
import androidx.appcompat.widget.AppCompatImageView

/**
 * フルスクリーン用ボタン
 * The images come from the ButtonInfo resources: touching while pressed, selected while selected,
 * the plain ones otherwise. A button with selected resources toggles isSelected on each click,
 * before the click action runs.
 */
@SuppressLint("ClickableViewAccessibility", "ViewConstructor")
class CustomImageButton(context: Context, val m_buttonInfo: ButtonInfo) : AppCompatImageView(context) {

    var m_clickAction: ((CustomImageButton) -> Unit)? = null
    var m_touchDownAction: ((CustomImageButton) -> Unit)? = null
    var m_touchUpAction: ((CustomImageButton) -> Unit)? = null

    init {
        val states = StateListDrawable()
        // StateListDrawable uses the first state that matches, in the order added, so pressed wins
        // over selected, and the empty state set, added last, matches every other case.
        makeDrawable(m_buttonInfo.touchingResouces)?.let { states.addState(intArrayOf(android.R.attr.state_pressed), it) }
        makeDrawable(m_buttonInfo.selectedResouces)?.let { states.addState(intArrayOf(android.R.attr.state_selected), it) }
        // A null or empty list adds no state; with no states at all the view shows nothing.
        makeDrawable(m_buttonInfo.resouces)?.let { states.addState(intArrayOf(), it) }
        setImageDrawable(states)
        scaleType = ScaleType.FIT_XY

        setOnClickListener {
            if (m_buttonInfo.selectedResouces != null) {
                isSelected = !isSelected
            }
            m_clickAction?.invoke(this)
        }
        // The touch is left to the view as well (false), so the pressed state and the click work.
        setOnTouchListener { _, event ->
            when (event.actionMasked) {
                MotionEvent.ACTION_DOWN -> m_touchDownAction?.invoke(this)
                MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> m_touchUpAction?.invoke(this)
            }
            false
        }
    }

    // A button that does not apply is shown faded and takes no touches.
    fun setButtonEnabled(enabled: Boolean) {
        isEnabled = enabled
        alpha = if (enabled) 1.0f else 0.3f
    }

    // リソース一覧を重ねた描画（各リソースの余白付き）
    private fun makeDrawable(resources: List<ResourceInfo>?): Drawable? {
        // Entries whose makeDrawableInfo gives null are skipped; a null list returns null before
        // the empty check.
        val infos = resources?.mapNotNull { it.makeDrawableInfo() } ?: return null
        if (infos.isEmpty()) {
            return null
        }
        // Layers are drawn in list order, the first one at the bottom.
        val layers = LayerDrawable(infos.map { it.drawable }.toTypedArray())
        // Padding values are truncated to whole numbers by toInt.
        infos.forEachIndexed { i, info ->
            layers.setLayerInset(i, info.padding.left.toInt(), info.padding.top.toInt(),
                info.padding.right.toInt(), info.padding.bottom.toInt())
        }
        return layers
    }
}
