/*
 * The checks and tasks that the host pinyin strategy posts through the keyboard.
 */
package com.bytedance.android.doubaoime

import com.bytedance.android.input.editor.InputConnectionWrapper
import com.bytedance.android.input.input_strategy.impl.ImeHostPinyinStrategy
import com.bytedance.android.input.input_strategy.impl.ImeHostPinyinStrategy.CommitCandidate
import com.bytedance.android.input.input_strategy.impl.ImeHostPinyinStrategy.HandoffSession
import com.bytedance.android.input.input_strategy.impl.TextSnapshot

/** A check handed to the keyboard; [id] names what it guards in the logs. */
class ValidityCheck(val id: Int, private val check: () -> Boolean) : () -> Boolean {
    override fun invoke(): Boolean = check()
}

/** Holds while the session is bound to the wrapper and [latest] is still its newest write. */
class RestartResumeTask(
    private val strategy: ImeHostPinyinStrategy,
    private val session: HandoffSession,
    private val wrapper: InputConnectionWrapper,
    private val latest: CommitCandidate,
) : () -> Boolean {
    override fun invoke(): Boolean =
        strategy.currentWrapper(session) === wrapper && session.entries.lastOrNull() === latest
}

/**
 * Posted after the first write the host confirmed: when the host still shows the candidate after
 * the anchor, the session counts its prefix as retained.
 */
class DeferredSessionTask(
    val id: Int,
    private val strategy: ImeHostPinyinStrategy,
    private val session: HandoffSession,
) : Runnable {
    override fun run() {
        val wrapper = strategy.currentWrapper(session) ?: return
        val candidate = session.candidate ?: return
        if (session.prefixRetained) return
        val snapshot = TextSnapshot.capture(session.connection, true)
        if (strategy.currentWrapper(session) === wrapper &&
            ImeHostPinyinStrategy.snapshotText(session, snapshot) == candidate.text
        ) {
            session.prefixRetained = true
        }
    }
}
