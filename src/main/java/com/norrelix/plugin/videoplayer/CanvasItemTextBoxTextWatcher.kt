/*
 * Forwards edits in a text box to its textChangeEvent listener, sending the new text and the box's
 * handleID. Identical consecutive text is filtered out by using lastText.
 */
package com.norrelix.plugin.videoplayer

import android.text.Editable
import android.text.TextWatcher

class CanvasItemTextBoxTextWatcher(private val box: CanvasController.CanvasItemTextBox) : TextWatcher {
    override fun afterTextChanged(s: Editable?) {
        // A null Editable is treated as empty text.
        val text = s?.toString() ?: ""
        // The event fires only when the content actually differs from the last reported text.
        if (box.lastText != text) {
            box.lastText = text
            box.textChangeEvent?.let {
                val code = VideoPlayer_Content.ErrorCode.Success
                val info = SendInfo(RepeatCode.Repeat, SendBlock.Listener2)
                it.onSuccess(code, "callListener", info, *arrayOf<Common_Utils.AddtionalCallback>(
                    Common_Utils.AddtionalCallback_String("text", text),
                    Common_Utils.AddtionalCallback_String("handleID", box.handleID.toString())
                ))
            }
        }
    }
    /**
     * Only afterTextChanged reports changes.
     */
    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
}
