/*
 * Builds the text box's views on first use while holding initLock. It redraws the canvas and puts
 * the image view on the canvas layer. It then adds either the justified textView or the editable
 * editText, and gives both the item's rotation. isAddView and isInitOver are set before the lock
 * is released, and the hit-test data is rebuilt afterwards.
 */
package com.norrelix.plugin.videoplayer

import java.util.concurrent.locks.Lock
import kotlin.concurrent.withLock

internal suspend fun CanvasController.CanvasItemTextBox.initMainThreadAsync() {
    (initLock as Lock).withLock {
        remakeCanvas()
        imageView.z = VideoPlayer_Content.Layers.Canvas.z
        parentLayer.layout.addView(imageView)
        setEditText(
            editText, textView, text, editable, origin, size, input_padding,
            text_padding, fontColor, familyName, fontSize, bold, underline, lineHeight,
            verticalAlign, horizontalAlign)
        if (isJustified) {
            parentLayer.layout.addView(textView)
        } else {
            parentLayer.layout.addView(editText)
        }
        // Set only after the chosen view is in the layout.
        isAddView = true
        if (isJustified) {
            textView.rotation = rotationAngle
        } else {
            editText.rotation = rotationAngle
        }
        imageView.rotation = rotationAngle
        // Justified boxes get no text watcher, so they send no text-change events.
        if (!isJustified) {
            editText.addTextChangedListener(textWatcher)
        }
        isInitOver = true
    }
    // Runs outside the lock, after initialisation is marked complete.
    remakeContainsParam()
}
