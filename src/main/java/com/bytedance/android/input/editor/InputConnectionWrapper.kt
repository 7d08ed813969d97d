/*
 * The service's InputConnection as the keyboard writes through it. Every edit that passes, from the
 * keyboard or a strategy, moves sequence on by one, so a strategy can tell its own edits from the
 * others. The tracked calls also check the caller's transaction and record their step in its
 * outcome. trackComposing makes no edit: the strategy keeps the span it holds as composing.
 */
package com.bytedance.android.input.editor

import android.view.KeyEvent
import android.view.inputmethod.InputConnection
import edit.EditTransaction

class InputConnectionWrapper(
    @JvmField val connection: InputConnection?,
    private val onSelection: (Int, Int, Int, Int, Int, Int) -> Unit,
) : android.view.inputmethod.InputConnectionWrapper(connection, false) {

    @Volatile
    var sequence = 0L
        private set

    private inline fun edit(block: () -> Boolean): Boolean = try {
        block()
    } finally {
        sequence++
    }

    private inline fun tracked(transaction: EditTransaction?, step: Int, block: () -> Boolean): Boolean {
        transaction?.ensureActive()
        transaction?.outcome?.beginStep(step)
        val accepted = block()
        transaction?.outcome?.endStep(step, accepted)
        return accepted
    }

    override fun commitText(text: CharSequence?, newCursorPosition: Int) = edit { super.commitText(text, newCursorPosition) }

    override fun setComposingText(text: CharSequence?, newCursorPosition: Int) =
        edit { super.setComposingText(text, newCursorPosition) }

    override fun setComposingRegion(start: Int, end: Int) = edit { super.setComposingRegion(start, end) }

    override fun finishComposingText(): Boolean = edit { super.finishComposingText() }

    override fun deleteSurroundingText(beforeLength: Int, afterLength: Int) =
        edit { super.deleteSurroundingText(beforeLength, afterLength) }

    override fun setSelection(start: Int, end: Int) = edit { super.setSelection(start, end) }

    override fun sendKeyEvent(event: KeyEvent?) = edit { super.sendKeyEvent(event) }

    /** Writes [text] over the composing text as the new composing text; an empty text removes the draft. */
    fun commitTextTracked(text: String, transaction: EditTransaction?, step: Int): Boolean =
        tracked(transaction, step) { setComposingText(text, 1) }

    fun finishComposingTextTracked(transaction: EditTransaction?): Boolean =
        tracked(transaction, STEP_FINISH) { finishComposingText() }

    fun setComposingRegionTracked(start: Int, end: Int, transaction: EditTransaction?): Boolean {
        transaction?.ensureActive()
        return setComposingRegion(start, end)
    }

    fun setSelectionTracked(start: Int, end: Int, transaction: EditTransaction, step: Int): Boolean =
        tracked(transaction, step) { setSelection(start, end) }

    fun deleteSurroundingTextTracked(before: Int, after: Int, transaction: EditTransaction?, step: Int): Boolean =
        tracked(transaction, step) { deleteSurroundingText(before, after) }

    @Suppress("UNUSED_PARAMETER")
    fun trackComposing(start: Int, end: Int, text: String) = Unit

    /** Reports a selection change that the wrapper's own edits made to the keyboard. */
    fun dispatchSelectionUpdate(
        oldSelStart: Int,
        oldSelEnd: Int,
        newSelStart: Int,
        newSelEnd: Int,
        candidatesStart: Int,
        candidatesEnd: Int,
    ) = onSelection(oldSelStart, oldSelEnd, newSelStart, newSelEnd, candidatesStart, candidatesEnd)

    private companion object {
        const val STEP_FINISH = 2
    }
}
