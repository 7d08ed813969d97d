/*
 * A group of editor edits that holds while its check does: ensureActive throws Cancelled once the
 * check fails, verify and requireAccepted throw Aborted for a failed condition or a refused edit.
 * Closing it tells the listener how it ended.
 */
package edit

import com.bytedance.android.input.input_strategy.impl.TransactionListener

class EditTransaction(
    private val active: () -> Boolean,
    private val listener: TransactionListener,
    @JvmField val outcome: EditOutcome,
) : AutoCloseable {

    /** The owner of the edits is gone, so they stop. */
    class Cancelled : RuntimeException("edit cancelled")

    /** An edit was refused or did not have the expected effect. */
    class Aborted : RuntimeException("edit aborted")

    fun ensureActive() {
        if (!active()) throw Cancelled()
    }

    fun verify(condition: Boolean) {
        if (!condition) throw Aborted()
    }

    override fun close() {
        listener.onClosed(outcome)
    }

    companion object {
        @JvmStatic
        fun requireAccepted(accepted: Boolean) {
            if (!accepted) throw Aborted()
        }
    }
}
