/*
 * How the keyboard's text reaches the editor: the calls ImeService makes on an input strategy for
 * each commit, composing step and selection update of the editor it serves.
 */
package strategy

import android.view.inputmethod.EditorInfo
import com.bytedance.android.input.input_strategy.i.SelectionUpdateDecision
import com.bytedance.android.input.input_strategy.model.InputStrategyResetSource
import edit.EditOutcome
import edit.EditTransaction
import java.util.function.Consumer
import range.TextRange

interface InputStrategy {
    fun handlesComposingRegion(): Boolean

    fun adjustCursorPosition(position: Int, start: Int, end: Int): Int

    fun isRepairing(): Boolean

    fun onComposingText(text: String?)

    fun onInputFinished()

    fun applyCursorPosition(position: Int, start: Int, end: Int, outcome: EditOutcome, transaction: EditTransaction?): Int

    fun runWhenCommitted(condition: (() -> Boolean)?, action: Runnable?): Boolean

    fun finishComposing(commit: Boolean, outcome: EditOutcome, transaction: EditTransaction?): Boolean

    fun commitText(text: String): Boolean

    fun commitTextWithOutcome(text: String, outcome: EditOutcome, transaction: EditTransaction?): Boolean

    fun reset(source: InputStrategyResetSource)

    fun onSelectionReset()

    fun onComposingRegion(range: TextRange?)

    fun onStartInput(info: EditorInfo?, restarting: Boolean): Boolean

    /** Called before another part edits the editor; the consumer is told whether the edit went in. */
    fun beginExternalEdit(): Consumer<Boolean>?

    fun onUpdateSelection(
        oldSelStart: Int,
        oldSelEnd: Int,
        newSelStart: Int,
        newSelEnd: Int,
        candidatesStart: Int,
        candidatesEnd: Int,
    ): SelectionUpdateDecision

    fun finishComposingText(text: String?, commit: Boolean): Boolean

    fun setComposingRegion(range: TextRange?, outcome: EditOutcome, transaction: EditTransaction?)

    fun onWindowHidden()

    fun isCandidateMode(): Boolean

    /**
     * The editor's text before and after a draft that can be written again, and the action that
     * writes it.
     */
    class PrefixRecovery(
        val before: String,
        val after: String,
        val replay: (EditOutcome?, EditTransaction?) -> Boolean,
    )
}
