/*
 * Refreshes a text box that is already placed, under initLock. It redraws the canvas, reapplies
 * the text settings and rotation, and invalidates the views so they repaint. Unlike
 * initialisation, it adds no views and attaches no watcher.
 */
package com.norrelix.plugin.videoplayer

import java.util.concurrent.locks.Lock
import kotlin.concurrent.withLock

internal suspend fun CanvasController.CanvasItemTextBox.viewUpdateBody() {
    (initLock as Lock).withLock {
        remakeCanvas()
        setEditText(
            editText, textView, text, editable, origin, size, input_padding,
            text_padding, fontColor, familyName, fontSize, bold, underline, lineHeight,
            verticalAlign, horizontalAlign)
        if (isJustified) {
            textView.rotation = rotationAngle
        } else {
            editText.rotation = rotationAngle
        }
        imageView.rotation = rotationAngle
        // Only the view that matches isJustified is invalidated, since only that one was added.
        if (isJustified) {
            textView.invalidate()
        } else {
            editText.invalidate()
        }
        imageView.invalidate()
    }
}
