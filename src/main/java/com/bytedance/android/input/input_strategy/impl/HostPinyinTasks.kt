/*
 * The callbacks and posted tasks that ImeHostPinyinStrategy hands out for a HandoffSession. Each
 * acts only while its session is still the strategy's bound one.
 */
package com.bytedance.android.input.input_strategy.impl

import android.os.SystemClock
import com.bytedance.android.doubaoime.KeyboardJni
import com.bytedance.android.input.editor.InputConnectionWrapper
import com.bytedance.android.input.input_strategy.impl.ImeHostPinyinStrategy.CommitCandidate
import com.bytedance.android.input.input_strategy.impl.ImeHostPinyinStrategy.CursorMove
import com.bytedance.android.input.input_strategy.impl.ImeHostPinyinStrategy.Fault
import com.bytedance.android.input.input_strategy.impl.ImeHostPinyinStrategy.HandoffSession
import debug.DebugLog
import edit.EditOutcome
import java.util.function.Consumer
import thread.MainThread

/** Another part's edit is over: the session judges selection updates again. */
class ExternalEditCallback(
    private val session: HandoffSession,
    private val strategy: ImeHostPinyinStrategy,
) : Consumer<Boolean> {
    override fun accept(applied: Boolean) {
        session.busy = false
        DebugLog.debug("HostPinyin") { "[HostPinyin] external edit applied=$applied bound=${strategy.currentWrapper(session) != null}" }
    }
}

/** The deferred end of a session that held a lone letter: unless a restart took it over, it ends now. */
class DeferredRestartTask(
    private val id: Int,
    private val strategy: ImeHostPinyinStrategy,
    private val session: HandoffSession,
) : Runnable {
    override fun run() {
        if (session.pendingCallback !== this) return
        session.pendingCallback = null
        DebugLog.debug("HostPinyin") { "[HostPinyin] deferred session end task=$id" }
        strategy.releaseSession(session, session.editor)
    }
}

/**
 * Waits for the editor's text to become readable after a restart, every 80 ms until the
 * session's deadline, and then repairs the session, unless its fault changed meanwhile.
 */
class NoAckTask(
    private val session: HandoffSession,
    private val fault: Fault?,
    private val strategy: ImeHostPinyinStrategy,
    private val resumeOnStart: Boolean,
) : Runnable {
    override fun run() {
        if (session.timeoutTask !== this) return
        val wrapper = strategy.currentWrapper(session) ?: return
        val snapshot = TextSnapshot.capture(session.connection, true)
        if (strategy.currentWrapper(session) !== wrapper || session.fault != fault) return
        if (snapshot == null && SystemClock.uptimeMillis() < session.deadline) {
            MainThread.postDelayed(80L, this)
            return
        }
        session.timeoutTask = null
        if (!strategy.repairOnEditorStart(session, wrapper, snapshot, resumeOnStart) && strategy.currentWrapper(session) === wrapper) {
            strategy.session = null
        }
    }
}

/** Ends a host cursor move: a move that left a frozen prefix shows its candidates again. */
class CursorCallback(
    private val valid: () -> Boolean,
    private val session: HandoffSession,
    private val rollbackText: Boolean,
    private val strategy: ImeHostPinyinStrategy,
) : Runnable {
    override fun run() {
        if (!valid()) return
        session.cursorMove = null
        if (rollbackText && strategy.isCandidateMode()) KeyboardJni.refreshHostPinyinDisplay()
    }
}

/**
 * After the keyboard cleared its preedit for a host cursor move: the draft between the move's
 * start and end becomes the cleanup text, the caret goes where the user put it, and the round
 * ends with the host keeping that text.
 */
class CursorRunnable(
    private val session: HandoffSession,
    private val valid: () -> Boolean,
    private val rollbackText: Boolean,
    private val move: CursorMove,
    private val wrapper: InputConnectionWrapper,
    private val sequence: Long,
    private val strategy: ImeHostPinyinStrategy,
    private val target: CommitCandidate,
    private val cleanup: String?,
) : Runnable {
    override fun run() {
        if (!valid() || wrapper.sequence != sequence) return
        val text = cleanup ?: target.text
        session.busy = true
        try {
            wrapper.setComposingRegion(move.start, move.end)
            wrapper.commitText(text, 1)
            val caret = if (move.caret > move.end) move.caret + text.length - (move.end - move.start) else move.caret
            wrapper.setSelection(caret, caret)
        } finally {
            session.busy = false
        }
        DebugLog.debug("HostPinyin") { "[HostPinyin] cursor move done rollback=$rollbackText length=${text.length}" }
        strategy.releaseSession(session, session.editor)
    }
}

/** Holds while the session is still bound to the wrapper it started with. */
class ReplayCallback(
    private val strategy: ImeHostPinyinStrategy,
    private val session: HandoffSession,
    private val wrapper: InputConnectionWrapper,
) : () -> Boolean {
    override fun invoke(): Boolean = strategy.currentWrapper(session) === wrapper
}

typealias MoveReplayTask = ReplayCallback

/** Holds while the session is bound to the wrapper and still has [target] as its candidate. */
class PrefixTask(
    private val strategy: ImeHostPinyinStrategy,
    private val session: HandoffSession,
    private val wrapper: InputConnectionWrapper,
    private val target: CommitCandidate,
) : () -> Boolean {
    override fun invoke(): Boolean = strategy.currentWrapper(session) === wrapper && session.candidate === target
}

/** Told when a strategy's edit transaction closes. */
class TransactionListener {
    fun onClosed(outcome: EditOutcome) {
        DebugLog.debug("HostPinyin") { "[HostPinyin] transaction closed flags=${outcome.flags}" }
    }
}

/** A replay that the host has not confirmed yet, with the strategy that holds it. */
class ReplayConfirmation(
    val session: HandoffSession,
    val strategy: ImeHostPinyinStrategy,
)
