/*
 * Holds two private helpers for a host pinyin handoff session: a debug message built only when
 * invoked, and a timeout task that decides whether the session's last entry gets committed.
 * CommitRunnable acts only while it is still the session's timeoutTask and the strategy still
 * returns a wrapper for the session. Before the deadline it reschedules itself for the time left.
 * After the deadline it clears timeoutTask, checks the session's state and generation, and takes a
 * silent text snapshot. It then tries repairTail and falls back to applyCommit.
 */
package com.bytedance.android.input.input_strategy.impl

import android.os.SystemClock
import com.bytedance.android.input.input_strategy.impl.ImeHostPinyinStrategy.Fault
import com.bytedance.android.input.input_strategy.impl.ImeHostPinyinStrategy.HandoffSession
import executor.ExecutorHolder

private class HandoffDebugMessage(
    private val prepared: Boolean,
    private val session: HandoffSession,
) : () -> String {
    /**
     * The length part prints null when the session has no candidate.
     */
    override fun invoke(): String =
        "[HostPinyin] handoff prepared=$prepared fault=${session.fault} " +
            "start=${session.anchor} length=${session.candidate?.text?.length}"
}

private class CommitRunnable(
    private val session: HandoffSession,
    private val strategy: ImeHostPinyinStrategy,
) : Runnable {
    override fun run() {
        // Once a newer task replaces timeoutTask, this one is stale and does nothing.
        if (session.timeoutTask !== this) return
        if (strategy.currentWrapper(session) == null) return
        // Example: with a deadline of 1500 at uptime 1200, the task reruns after 300 ms and
        // repeats all of these checks.
        val remaining = session.deadline - SystemClock.uptimeMillis()
        if (remaining > 0L) {
            ExecutorHolder.executeDelayed(delayMillis = remaining, task = this)
            return
        }
        session.timeoutTask = null
        if (session.isActive || session.busy) return
        val wrapper2 = strategy.currentWrapper(session) ?: return
        val entry = session.entries.lastOrNull() ?: return
        val issue = session.fault ?: Fault.NO_ACK
        val fault = session.fault
        // With no fault, and the candidate already being the last entry, there is nothing left to
        // commit.
        if (fault == null && session.candidate === entry) return
        val generation = wrapper2.generation
        // If the wrapper's generation has moved away from the session's sequence, the strategy
        // drops the whole session.
        if (generation != session.sequence) {
            strategy.session = null
            return
        }
        val tryGetCurrentSnapshot =
            TextSnapshot.capture(session.connection, isSilent = true)
        // The snapshot is taken between two checks, so the wrapper, its generation and the last
        // entry are checked again before the snapshot is used.
        if (strategy.currentWrapper(session) !== wrapper2 || wrapper2.generation != generation || entry !== session.entries.lastOrNull()) return
        if (strategy.repairTail(
                session,
                wrapper2,
                tryGetCurrentSnapshot,
                blocking = true,
            )
        ) {
            return
        }
        // When the field already shows the entry text, the missing acknowledgement needs no
        // commit.
        if (issue == Fault.NO_ACK && strategy.snapshotText(session, tryGetCurrentSnapshot) == entry.text) {
            return
        }
        if (issue == Fault.NO_ACK && tryGetCurrentSnapshot == null && session.selectionRange == null) return
        strategy.applyCommit(
            session,
            wrapper2,
            tryGetCurrentSnapshot,
            issue,
            null,
            null,
        )
    }
}
