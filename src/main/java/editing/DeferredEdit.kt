package editing

import com.bytedance.android.input.keyboard.internaleditor.InternalEditorEditText

/**
 * An edit that arrived off the main thread, run there later unless the editor's focus changed or it
 * was detached since ([changeCounter] no longer matches).
 */
class DeferredEdit(
    private val changeCounter: Int,
    private val editor: InternalEditorEditText,
    private val connection: InternalEditorEditText.InternalInputConnection,
    private val rebuildDraft: Boolean?,
    private val action: () -> Boolean,
) : Runnable {
    override fun run() {
        if (editor.changeCounter == changeCounter) connection.runEdit(rebuildDraft, action)
    }
}
