/*
 * The editor's text and selection read at one moment. start and end are offsets in the whole
 * text; offset is where the read text begins in it.
 */
package com.bytedance.android.input.input_strategy.impl

import android.view.inputmethod.ExtractedTextRequest
import android.view.inputmethod.InputConnection
import logging.ImeLog

data class TextSnapshot(
    val text: String,
    val start: Int,
    val end: Int,
    val offset: Int = 0,
) {
    /** The whole text was read and the selection lies inside it. */
    val valid: Boolean
        get() = offset == 0 && start in 0..text.length && end in 0..text.length

    /**
     * The text written since [anchor] was read: what stands between the anchor's caret and this
     * caret, when the text before the anchor and after it are unchanged; null otherwise.
     * Example: 'abXYcd' with caret 4 against 'abcd' at 2 gives 'XY'.
     */
    fun textAgainst(anchor: TextSnapshot): String? {
        if (!valid || !anchor.valid || start < anchor.start || end < start) return null
        val suffix = anchor.text.substring(anchor.end)
        if (!text.regionMatches(0, anchor.text, 0, anchor.start) ||
            text.length - end != suffix.length || !text.endsWith(suffix)
        ) {
            return null
        }
        return text.substring(anchor.start, start)
    }

    companion object {
        /** Reads the editor through [connection]; null when it cannot be read. */
        @JvmStatic
        fun capture(connection: InputConnection?, isSilent: Boolean): TextSnapshot? {
            val extracted = try {
                connection?.getExtractedText(ExtractedTextRequest(), 0)
            } catch (e: RuntimeException) {
                if (!isSilent) ImeLog.warn("TextSnapshot", "capture failed: " + e.javaClass.simpleName)
                null
            } ?: return null
            val text = extracted.text?.toString() ?: return null
            val offset = extracted.startOffset
            return TextSnapshot(text, offset + extracted.selectionStart, offset + extracted.selectionEnd, offset)
        }
    }
}
