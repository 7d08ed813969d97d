/*
 * Writes pinyin commits straight into the host editor, records each write in a HandoffSession, and
 * reads selection updates and text snapshots to confirm that the host kept them. When the host
 * rejects, truncates or misplaces a write, the session records a Fault. It then either freezes the
 * verified prefix as a tracked composing region or hands the round to the candidate view and
 * deletes what was written. appendText starts or extends a session and onUpdateSelection confirms
 * or classifies each host echo. finishRound, the repair methods and the restart handlers repair or
 * end the session. Shared state is session and pendingEditor; after each snapshot capture or edit
 * the code re-checks currentWrapper and wrapper.sequence and stops if either changed.
 */
package com.bytedance.android.input.input_strategy.impl

import android.os.SystemClock
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputConnection
import com.bytedance.android.doubaoime.DeferredSessionTask
import com.bytedance.android.doubaoime.ImeService
import com.bytedance.android.doubaoime.KeyboardJni
import com.bytedance.android.doubaoime.RestartResumeTask
import com.bytedance.android.doubaoime.ValidityCheck
import com.bytedance.android.input.editor.InputConnectionWrapper
import com.bytedance.android.input.input_strategy.i.SelectionUpdateDecision
import com.bytedance.android.input.input_strategy.impl.ImeHostPinyinStrategy.Fault
import com.bytedance.android.input.input_strategy.impl.ImeHostPinyinStrategy.HandoffSession
import com.bytedance.android.input.input_strategy.model.InputStrategyResetSource
import debug.DebugLog
import edit.EditOutcome
import edit.EditTransaction
import executor.ExecutorHolder
import java.util.function.Consumer
import kotlin.math.max
import kotlin.math.min
import logging.ImeLog
import policy.HostPinyinEditorPolicy
import range.TextRange
import strategy.InputStrategy
import thread.MainThread

/**
 * editorPolicy is stored unchanged as the editorFilter predicate, which gates the length-limit,
 * cursor-move and single-letter paths below.
 */
class ImeHostPinyinStrategy(editorPolicy: HostPinyinEditorPolicy) : InputStrategy {
    /**
     * The one tracked session, or null. currentWrapper requires session === handoff, so replacing or
     * clearing this field makes every callback, lambda and check bound to an older HandoffSession
     * fail its validity test.
     */
    @JvmField
    var session: HandoffSession? = null

    /**
     * Editor for which a verified length-limited prefix was frozen. appendText opens new sessions
     * for this same editor directly in CANDIDATES with Fault.LIMIT, so their text is not written
     * inline. reset keeps it except on INPUT_BOX_SWITCH; releaseSession and restoreLimitSession
     * clear it.
     */
    @JvmField
    var pendingEditor: EditorInfo? = null

    @JvmField
    val editorFilter: (EditorInfo) -> Boolean = editorPolicy

    /**
     * Always false. Host regions are tracked through the wrapper here, and onComposingRegion does
     * nothing.
     */
    override fun handlesComposingRegion(): Boolean = false

    override fun adjustCursorPosition(position: Int, start: Int, end: Int): Int = position

    /**
     * True only while the session is flagged repairing and is still bound to the live wrapper, so
     * a stale session never reports repair work.
     */
    override fun isRepairing(): Boolean {
        val handoff = session
        return handoff != null && handoff.repairing && currentWrapper(handoff) != null
    }

    override fun onComposingText(text: String?) = Unit

    override fun onInputFinished() = Unit

    override fun applyCursorPosition(
        position: Int,
        start: Int,
        end: Int,
        outcome: EditOutcome,
        transaction: EditTransaction?
    ): Int {
        // A caller-supplied transaction is handed requireAccepted(false) for this call; without a
        // transaction the position is returned untouched.
        if (transaction != null) {
            EditTransaction.requireAccepted(false)
        }
        return position
    }

    /**
     * Deferred actions are not supported: the action is neither run nor stored, and false tells
     * the caller so.
     */
    override fun runWhenCommitted(
        condition: (() -> Boolean)?,
        action: Runnable?
    ): Boolean {
        return false
    }

    override fun finishComposing(
        commit: Boolean,
        outcome: EditOutcome,
        transaction: EditTransaction?
    ): Boolean = finishRound(commit, outcome, transaction)

    /**
     * Plain commits take the same appendText path, with no outcome bits and no transaction checks.
     */
    override fun commitText(text: String): Boolean = appendText(text, null, null)

    override fun commitTextWithOutcome(
        text: String,
        outcome: EditOutcome,
        transaction: EditTransaction?
    ): Boolean = appendText(text, outcome, transaction)

    /**
     * Every reset drops the session. pendingEditor survives all other sources, so a length-limited
     * editor keeps its frozen state when the same box is reset.
     */
    override fun reset(source: InputStrategyResetSource) {
        session = null
        if (source == InputStrategyResetSource.INPUT_BOX_SWITCH) {
            pendingEditor = null
        }
    }

    override fun onSelectionReset() = Unit

    override fun onComposingRegion(range: TextRange?) = Unit

    /**
     * Both sameField and startInputMethod receive restarting. A null result, meaning no session
     * existed, counts as false.
     */
    override fun onStartInput(info: EditorInfo?, restarting: Boolean): Boolean {
        return onEditorRestarted(info, restarting, restarting) == true
    }

    /**
     * Marks the bound session busy so that onUpdateSelection suppresses updates during the
     * external edit, and drops any repair receipt that could misread them. The returned
     * ExternalEditCallback holds the session. Returns null when no session is bound to the live
     * wrapper.
     */
    override fun beginExternalEdit(): Consumer<Boolean>? {
        val handoff = session ?: return null
        if (currentWrapper(handoff) == null) return null
        handoff.repairReceipt = null
        handoff.busy = true
        return ExternalEditCallback(handoff, this)
    }

    /**
     * Classifies each host selection update for the session. SUPPRESS hides updates that belong to
     * this strategy's own handling; CONTINUE lets the caller process them. Along the way the
     * method confirms writes, records faults, starts cursor moves and ends the session.
     */
    override fun onUpdateSelection(
        oldSelStart: Int,
        oldSelEnd: Int,
        newSelStart: Int,
        newSelEnd: Int,
        candidatesStart: Int,
        candidatesEnd: Int
    ): SelectionUpdateDecision {
        // Without a session every update passes through unchanged.
        val handoff = session ?: return SelectionUpdateDecision.CONTINUE
        // Session not bound: suppress only while isRestartPending holds. That means the same
        // service and editor still have an active wrapper whose connection differs from the
        // session's, so updates from the reconnect cannot end the round.
        val wrapper = currentWrapper(handoff) ?: return if (isRestartPending()) {
            SelectionUpdateDecision.SUPPRESS
        } else {
            SelectionUpdateDecision.CONTINUE
        }
        // Updates arriving while the session is busy, during an edit by this strategy or an
        // external edit, are not judged.
        if (handoff.busy) {
            return SelectionUpdateDecision.SUPPRESS
        }
        val conn = handoff.connection

        // Inline session with a candidate and a bare collapsed caret: check whether the retained
        // draft has settled, meaning no text is left after the anchor.
        if (candidatesStart == -1 && candidatesEnd == -1 && newSelStart == newSelEnd &&
            handoff.candidate != null && !handoff.isActive
        ) {
            // The sequence is read before capturing, so a host edit or rebind during the capture
            // is detected below and the update is suppressed rather than judged on stale text.
            val sequence = wrapper.sequence
            val snapshot = TextSnapshot.capture(conn, true)
            if (currentWrapper(handoff) !== wrapper || wrapper.sequence != sequence) {
                return SelectionUpdateDecision.SUPPRESS
            }
            // Settled, with the caret reported where the snapshot has it: the round is over,
            // preedit tracking is released and the session is dropped.
            if (snapshot != null && snapshot.start == newSelEnd && isSettled(handoff, snapshot)) {
                releaseSelectionTracking(handoff)
                session = null
                return SelectionUpdateDecision.CONTINUE
            }
        }

        // With a CONNECTION fault the queued entries are waiting for repair, so no update may
        // change state.
        if (handoff.fault == Fault.CONNECTION) {
            return SelectionUpdateDecision.SUPPRESS
        }

        // selectionRange is rebuilt on every update. It is set only when the composing region
        // starts at the anchor (or no anchor is known yet) and a collapsed caret sits at its end.
        // Example: anchor 5, region 5..8, caret 8 gives TextRange(5, 8); caret 7 gives null.
        // previousRange keeps the old value for the LIMIT check below.
        val previousRange = handoff.selectionRange
        val currentAnchor = handoff.anchor
        handoff.selectionRange = if (
            candidatesStart >= 0 && candidatesEnd > candidatesStart &&
            (currentAnchor == null || candidatesStart == currentAnchor) &&
            newSelStart == newSelEnd && newSelEnd == candidatesEnd
        ) {
            TextRange(candidatesStart, candidatesEnd)
        } else {
            null
        }
        val entries = handoff.entries

        // Candidate-view branch: the host holds at most a retained prefix, and each update decides
        // whether that prefix is still intact.
        if (handoff.isActive) {
            val candidate = handoff.candidate
            // While a cursor move is in flight, collapsed carets belong to it. A real selection
            // cancels the move record and is judged normally.
            if (handoff.cursorMove != null) {
                if (newSelStart == newSelEnd) {
                    return SelectionUpdateDecision.SUPPRESS
                }
                handoff.cursorMove = null
            }
            // retainsPrefix holds for LIMIT and REPLAY_UNCONFIRMED, the faults that keep host text
            // under a tracked composing region.
            val retainsPrefix = handoff.fault?.retainsPrefix == true
            val editor = handoff.editor
            if (retainsPrefix && candidate != null) {
                val sequence = wrapper.sequence
                val snapshot = TextSnapshot.capture(conn, true)
                if (currentWrapper(handoff) !== wrapper || wrapper.sequence != sequence || handoff.candidate !== candidate) {
                    return SelectionUpdateDecision.SUPPRESS
                }
                // exactCaret: the caret is collapsed at some entry's end, and the reported region
                // spans exactly from the anchor to that end.
                val exactCaret = entries.any { entry ->
                    newSelStart == newSelEnd && entry.end == newSelEnd &&
                        handoff.anchor == candidatesStart && entry.end == candidatesEnd
                }
                val text = snapshotText(handoff, snapshot)
                // Under REPLAY_UNCONFIRMED, the newest entry matching the host text may replace
                // the current candidate; otherwise the candidate itself is tested.
                val replay = findReplayCandidate(handoff, snapshot, text) ?: candidate
                // A caret at the replay end, with host text equal to the replay text, means the
                // prefix is intact. Example: anchor 3, candidate 'ni' ending at 5, caret 5, host
                // text 'ni' after the anchor: suppressed. A REPLAY_UNCONFIRMED session also
                // accepts an unreadable snapshot.
                if (newSelStart == newSelEnd && (replay.end == newSelEnd || exactCaret)) {
                    val replayText = replay.text
                    if (text == replayText || snapshot == null && handoff.fault == Fault.REPLAY_UNCONFIRMED) {
                        // A different matching entry becomes the candidate, and the wrapper
                        // re-tracks its span from the anchor to its end.
                        if (replay !== candidate) {
                            handoff.candidate = replay
                            val start = checkNotNull(handoff.anchor)
                            val end = checkNotNull(replay.end)
                            wrapper.trackComposing(start, end, replayText)
                        }
                        return SelectionUpdateDecision.SUPPRESS
                    }
                }
                // Frozen LIMIT prefix in a filtered editor, with cursor preedit text and no host
                // edit since the freeze. A caret that moved away from the candidate end while the
                // prefix text still sits there is handled as a host cursor move, with rollback.
                val anchor = handoff.anchor
                if (handoff.fault == Fault.LIMIT && editorFilter(editor) && candidate.cursorText != null &&
                    handoff.justCommitted == sequence && anchor != null
                ) {
                    val candidateEnd = candidate.end
                    // Every clause must hold: a known end, a valid anchor snapshot, and a
                    // collapsed non-negative caret that moved and is not at the end. The region
                    // must be absent or be the candidate's own, and the snapshot must be readable
                    // and valid.
                    if (candidateEnd != null &&
                        handoff.snapshot?.valid == true &&
                        newSelStart == newSelEnd && newSelEnd >= 0 && newSelEnd != candidateEnd &&
                        (oldSelStart != newSelStart || oldSelEnd != newSelEnd) &&
                        (candidatesStart == -1 && candidatesEnd == -1 ||
                            candidatesStart == anchor && candidatesEnd == candidateEnd) &&
                        snapshot != null && snapshot.valid
                    ) {
                        val caret = snapshot.start
                        // The prefix is re-read as if the caret were at candidateEnd, and the move
                        // starts only when that text still equals the candidate. Example: anchor
                        // 3, candidate 'zh' ending at 5, caret moved to 1: CursorMove(3, 5, 1).
                        if (caret == snapshot.end && caret != candidateEnd &&
                            snapshotText(handoff, snapshot.copy(start = candidateEnd, end = candidateEnd)) == candidate.text
                        ) {
                            startCursorMove(handoff, wrapper, CursorMove(anchor, candidateEnd, newSelEnd), candidate, true)
                            return SelectionUpdateDecision.SUPPRESS
                        }
                    }
                }
                // Any other update means the retained prefix is gone. Candidate, entries, anchor
                // and preedit tracking are dropped, and an unconfirmed replay also ends the round.
                clearSessionState(handoff)
                if (handoff.fault == Fault.REPLAY_UNCONFIRMED) {
                    resetSession(handoff)
                    handoff.display = Display.ROUND_COMPLETE
                }
                return SelectionUpdateDecision.CONTINUE
            }
            // LIMIT without a candidate comes from a range-only freeze in freezeLimit or from
            // restoreLimitSession. An empty session ignores updates and an unchanged recorded
            // range is suppressed. Anything else clears the tracked state.
            if (handoff.fault == Fault.LIMIT && handoff.candidate == null) {
                if (handoff.anchor == null && entries.isEmpty()) {
                    return SelectionUpdateDecision.CONTINUE
                }
                if (entries.isNotEmpty() && previousRange != null && previousRange == handoff.selectionRange) {
                    return SelectionUpdateDecision.SUPPRESS
                }
                clearSessionState(handoff)
                return SelectionUpdateDecision.CONTINUE
            }
            // A repair receipt marks the echoes of a repair's own caret move so that they are
            // suppressed. It applies only before its deadline, 800 ms after the repair, while the
            // wrapper sequence is unchanged and both selections are collapsed.
            val receipt = handoff.repairReceipt
            if (receipt != null &&
                wrapper.sequence == receipt.sequence &&
                SystemClock.uptimeMillis() <= receipt.deadline &&
                oldSelStart == oldSelEnd &&
                newSelStart == newSelEnd
            ) {
                val previousCaret = receipt.previousCaret
                val regionEnd = receipt.regionEnd
                // fromPrevious: the caret starts from where it was before the repair, or from the
                // end of the moved region.
                val fromPrevious = oldSelEnd == previousCaret || regionEnd != null && oldSelEnd == regionEnd
                val start = receipt.start
                // Echo of the caret move made by the repair itself.
                val echo = candidatesStart == -1 && candidatesEnd == -1 &&
                    (oldSelEnd == start || fromPrevious) &&
                    (newSelEnd == start || oldSelEnd == previousCaret && newSelEnd == previousCaret)
                // regionEcho: the host reports the moved region start..regionEnd with the caret at
                // the previous caret or at the region end. Example for echo: start 3,
                // previousCaret 7, no region; a move from 7 to 3 is an echo, and so is 7 to 7.
                val regionEcho = regionEnd != null && fromPrevious &&
                    (newSelEnd == previousCaret || newSelEnd == regionEnd) &&
                    candidatesStart == start && candidatesEnd == regionEnd
                if (echo || regionEcho) {
                    // A plain receipt is used up once the caret reaches the anchor. A region
                    // receipt stays until its deadline or until a non-echo update arrives.
                    if (newSelEnd == start && regionEnd == null) {
                        handoff.repairReceipt = null
                    }
                    return SelectionUpdateDecision.SUPPRESS
                }
            }
            // Any update not recognised as an echo retires the receipt.
            handoff.repairReceipt = null
            // After a caret reset, the caret may only be at the anchor selection, or at the end of
            // the anchor text where the editor's initial selection put it. Anywhere else the user
            // has moved on, and the round is completed.
            if (handoff.fault == Fault.CARET_RESET && handoff.display == Display.CANDIDATES) {
                val anchor = checkNotNull(handoff.snapshot)
                val atAnchor = newSelStart == anchor.start && newSelEnd == anchor.end
                val atTail = newSelStart == anchor.text.length && newSelEnd == newSelStart &&
                    editor.initialSelStart == newSelStart && editor.initialSelEnd == newSelEnd
                if (!atAnchor && !atTail) {
                    resetSession(handoff)
                    handoff.display = Display.ROUND_COMPLETE
                }
            }
            return SelectionUpdateDecision.CONTINUE
        }

        // Inline branch: with nothing written there is nothing to confirm.
        val latest = entries.lastOrNull() ?: return SelectionUpdateDecision.CONTINUE
        val hasRegion = candidatesStart >= 0 && candidatesEnd > candidatesStart
        // An update confirms a write when the reported region has the length of an entry, starts
        // at the anchor (or no anchor exists yet) and ends at the collapsed caret. Example: anchor
        // 4, entry 'nih' ending at 7, region 4..7, caret 7: match.
        val matching = if (hasRegion && newSelStart == newSelEnd && newSelEnd == candidatesEnd) {
            entries.lastOrNull { entry ->
                val anchor = handoff.anchor
                (anchor == null || anchor == candidatesStart) &&
                    (entry.end == null || entry.end == candidatesEnd) &&
                    entry.text.length == candidatesEnd - candidatesStart
            }
        } else {
            null
        }
        if (matching != null) {
            // Confirmations are ignored while a cursor move runs. The first confirmation fixes the
            // anchor at the region start.
            if (handoff.cursorMove != null) return SelectionUpdateDecision.SUPPRESS
            if (handoff.anchor == null) handoff.anchor = candidatesStart
            // Only the newest entry confirms; a match on an older one is suppressed as an
            // intermediate echo.
            if (matching === latest) {
                // On the first confirmation, with a valid anchor snapshot and no retained prefix,
                // a DeferredSessionTask is posted with an 80 ms delay.
                val firstWrite = handoff.candidate == null
                handoff.candidate = latest
                if (firstWrite && !handoff.prefixRetained && handoff.snapshot?.valid == true) {
                    MainThread.postDelayed(80L, DeferredSessionTask(2, this, handoff))
                }
                val fault = handoff.fault
                // A confirmed write clears INVALID_RANGE and INITIAL_RANGE, the faults raised in
                // this method; other faults persist.
                if (fault == Fault.INVALID_RANGE || fault == Fault.INITIAL_RANGE) {
                    handoff.fault = null
                }
                // Both the wrapper and the native preedit learn the confirmed span.
                wrapper.trackComposing(candidatesStart, candidatesEnd, latest.text)
                KeyboardJni.syncPreeditSelection(candidatesStart, candidatesEnd)
            }
            return SelectionUpdateDecision.SUPPRESS
        }
        // Reached when there is no full match. prefixEntry is the newest entry whose length equals
        // that of a region starting at the anchor.
        val anchorForPrefix = handoff.anchor
        val prefixEntry = if (hasRegion && anchorForPrefix != null && candidatesStart == anchorForPrefix) {
            entries.lastOrNull { it.text.length == candidatesEnd - candidatesStart }
        } else {
            null
        }

        // A collapsed caret that moved off the region end right after our own commit, while the
        // region still holds a written entry, is a host cursor move. The move starts once, and its
        // repeats are suppressed because CursorMove compares by value.
        if (newSelStart == newSelEnd && newSelEnd >= 0 && newSelEnd != candidatesEnd &&
            (oldSelStart != newSelStart || oldSelEnd != newSelEnd) &&
            prefixEntry != null && handoff.justCommitted == wrapper.sequence
        ) {
            val move = CursorMove(candidatesStart, candidatesEnd, newSelEnd)
            if (handoff.cursorMove != move) {
                startCursorMove(handoff, wrapper, move, prefixEntry, false)
            }
            return SelectionUpdateDecision.SUPPRESS
        }

        // selectionChanged: a real, non-collapsed selection with both ends known.
        val selectionChanged = newSelStart >= 0 && newSelEnd >= 0 && newSelStart != newSelEnd
        if (handoff.cursorMove != null) {
            if (!selectionChanged) return SelectionUpdateDecision.SUPPRESS
            handoff.cursorMove = null
        }
        val hasPrefix = prefixEntry != null

        // Detects the host placing a first write before the anchor. Only a collapsed caret with no
        // region counts, and it must come from the anchor or from a position tied to an entry.
        // Before any candidate exists, it must land at an entry's length, or at 0 with a single
        // entry. Example: anchor 6, entry 'ab', caret moves from 6 to 2 with no edit since the
        // commit: INITIAL_RANGE, which repairTail treats as text inserted at offset 0.
        run {
            if (hasRegion || newSelStart != newSelEnd || oldSelStart != oldSelEnd) return@run
            if (oldSelEnd != newSelEnd) {
                val anchor = handoff.anchor
                if ((anchor == null || oldSelEnd != anchor) &&
                    entries.none { it.end == oldSelEnd || it.text.length == oldSelEnd }
                ) {
                    return@run
                }
            }
            if (handoff.candidate == null) {
                if (entries.none { it.text.length == newSelEnd }) {
                    if (newSelEnd != 0) return@run
                    val anchor = handoff.anchor
                    if (anchor == null || oldSelEnd != anchor || entries.size != 1) return@run
                }
                val anchor = handoff.anchor
                if (anchor != null && newSelEnd < anchor && handoff.justCommitted == wrapper.sequence) {
                    updateFault(handoff, Fault.INITIAL_RANGE)
                    return SelectionUpdateDecision.SUPPRESS
                }
            }
        }

        // A collapsed update that is not a prefix move off the region end. With a region, or with
        // a caret not before the anchor, the host did not report the write as expected and
        // INVALID_RANGE is recorded. A caret before the anchor falls through and ends the session.
        if (!selectionChanged && (!hasPrefix || newSelEnd == candidatesEnd)) {
            if (hasRegion) {
                updateFault(handoff, Fault.INVALID_RANGE)
                return SelectionUpdateDecision.SUPPRESS
            }
            val anchor = handoff.anchor
            val beforeAnchor = anchor != null && newSelEnd >= 0 && newSelEnd < anchor
            if (!beforeAnchor) {
                updateFault(handoff, Fault.INVALID_RANGE)
                return SelectionUpdateDecision.SUPPRESS
            }
        }

        // The user has left the draft. busy is set first so that further updates for this session
        // are suppressed. A prefix region is finished so it stays as host text, and tracking is
        // dropped if the session is still bound.
        handoff.busy = true
        if (hasPrefix) {
            wrapper.finishComposingText()
        }
        if (currentWrapper(handoff) === wrapper) {
            releaseSelectionTracking(handoff)
            session = null
        }
        return SelectionUpdateDecision.CONTINUE
    }

    /**
     * The text argument is not used. Finishing always goes through finishRound, with no outcome or
     * transaction.
     */
    override fun finishComposingText(text: String?, commit: Boolean): Boolean = finishRound(commit, null, null)

    override fun setComposingRegion(
        range: TextRange?,
        outcome: EditOutcome,
        transaction: EditTransaction?
    ) {
        // As in applyCursorPosition, composing regions are not set on request, and a supplied
        // transaction is given requireAccepted(false).
        if (transaction != null) {
            EditTransaction.requireAccepted(false)
        }
    }

    override fun onWindowHidden() = Unit

    /**
     * Candidate mode means a display other than INLINE on a session still bound to the live
     * wrapper.
     */
    override fun isCandidateMode(): Boolean {
        val handoff = session
        return handoff != null && handoff.isActive && currentWrapper(handoff) != null
    }

    /**
     * A session is live only if it is the current one, has no deferred callback waiting, and its
     * service, EditorInfo object and connection are still the ones the service and active wrapper
     * report, all compared by identity. WrapperLookup returns null off the main thread, so callers
     * there always get null.
     */
    fun currentWrapper(handoff: HandoffSession): InputConnectionWrapper? {
        val service = KeyboardJni.getService() ?: return null
        if (session === handoff && handoff.pendingCallback == null && service === handoff.service &&
            service.currentInputEditorInfo === handoff.editor
        ) {
            val wrapper = WrapperLookup.activeWrapper()
            if (wrapper != null && wrapper.connection === handoff.connection) {
                return wrapper
            }
        }
        return null
    }

    /**
     * Ends the session only if it is still current. The selection tracker is reset and the native
     * preedit detached only when the service still shows the given editor, so another editor's
     * state is left alone.
     */
    fun releaseSession(handoff: HandoffSession, info: EditorInfo?) {
        if (session !== handoff) return
        session = null
        pendingEditor = null
        val service = KeyboardJni.getService()
        val owner = handoff.service
        if (owner === service && owner.currentInputEditorInfo === info) {
            val tracker = owner.selectionTracker
            if (tracker != null) {
                tracker.reset()
                tracker.lastText = ""
            }
            KeyboardJni.detachPreeditAfterRestart()
        }
    }

    /**
     * Runs for the service whose input session ended, and only a session owned by that service is
     * handled. Depending on its state, the session end is deferred for a lone letter, an active
     * limit session on pendingEditor is kept, a truncated inline write is frozen, or the session
     * is dropped.
     */
    fun onInputSessionEnded(
        service: ImeService,
        finishComposing: Boolean,
        clearPendingEditor: Boolean,
        deferSingleLetter: Boolean
    ) {
        if (clearPendingEditor) {
            pendingEditor = null
        }
        val handoff = session?.takeIf { it.service === service } ?: return
        val editor = handoff.editor
        if (deferSingleLetter) {
            // With deferral requested, an already pending callback also counts as handled.
            var handled = false
            if (handoff.pendingCallback == null) {
                // A session qualifies only when it is inline and idle, has no cursor move and has
                // a recoverable fault. It also needs a collapsed valid anchor snapshot equal to
                // handoff.anchor, an editor with a field id or name, and a first entry not touched by a
                // restart edit.
                val first = handoff.entries.firstOrNull()
                val anchor = handoff.snapshot
                // A lone lowercase letter in an identified field is held back before the session ends.
                if (first != null && anchor != null && !handoff.isActive && !handoff.busy && handoff.cursorMove == null &&
                    isRecoverableFault(handoff.fault) && editorFilter(editor) &&
                    !(editor.fieldId <= 0 && editor.fieldName.isNullOrEmpty()) &&
                    anchor.valid && anchor.start == anchor.end &&
                    handoff.anchor == anchor.start && first.edit == RestartEdit.NONE
                ) {
                    // Every entry must be that same letter, ending one past the anchor. Example:
                    // anchor 10, entries 'a' and 'a', both ending at 11: a DeferredRestartTask is
                    // posted for 800 ms and stored as pendingCallback, and currentWrapper rejects
                    // the session meanwhile.
                    val text = first.text
                    val letter = text.singleOrNull()
                    if (letter != null && letter in 'a'..'z' &&
                        handoff.entries.all { it.text == text && it.end == anchor.start + 1 }
                    ) {
                        if (isRestartPending()) {
                            KeyboardJni.detachPreeditAfterRestart()
                        }
                        handoff.timeoutTask = null
                        handoff.deadline = SystemClock.uptimeMillis() + 800L
                        val task = DeferredRestartTask(0, this, handoff)
                        handoff.pendingCallback = task
                        MainThread.postDelayed(800L, task)
                        handled = true
                    }
                }
            } else {
                handled = true
            }
            if (handled) return
        }
        // A session waiting on a deferred callback is only cleared from this field; the posted
        // task was given the session itself.
        if (handoff.pendingCallback != null) {
            session = null
            return
        }
        // Finishing an inline session with no host edit since its last write: if the host kept
        // only a prefix, freezeLimit turns it into a LIMIT candidate. A clearPendingEditor request
        // then also clears the pendingEditor the freeze set.
        if (finishComposing && !handoff.busy) {
            val wrapper = currentWrapper(handoff)
            if (wrapper != null) {
                if (!handoff.isActive && handoff.justCommitted == wrapper.sequence) {
                    val snapshot = TextSnapshot.capture(handoff.connection, true)
                    if (currentWrapper(handoff) === wrapper && handoff.justCommitted == wrapper.sequence) {
                        freezeLimit(handoff, wrapper, snapshot, true)
                        if (clearPendingEditor) {
                            pendingEditor = null
                        }
                    }
                }
                // An active session on the pending limit editor stays alive across the session
                // end.
                if (handoff.isActive && pendingEditor === editor && currentWrapper(handoff) === wrapper) {
                    return
                }
            }
        }
        // Only the current session is ended. An incomplete inline round also detaches the native
        // preedit when a restart is pending.
        if (session !== handoff) return
        if (!handoff.display.completed && !handoff.isActive && isRestartPending()) {
            KeyboardJni.detachPreeditAfterRestart()
        }
        session = null
    }

    /**
     * Finishes or abandons the current round and returns whether the host accepted the final edit.
     * When a transaction is given, outcome steps are not recorded here and each edit result goes
     * to requireAccepted instead. Otherwise steps 4 (commit) and 2 (finish) are bracketed on the
     * outcome.
     */
    fun finishRound(commit: Boolean, outcome: EditOutcome?, transaction: EditTransaction?): Boolean {
        val handoff = session ?: return false
        val wrapper = currentWrapper(handoff) ?: return false
        // During a cursor move the move's callbacks own the round, so finishing only checks the
        // transaction and reports success.
        if (handoff.cursorMove != null) {
            transaction?.ensureActive()
            return true
        }
        val conn = handoff.connection
        // Committing an inline round that already has a fault first runs fallback with step 4.
        // Fallback either freezes a verified prefix or deletes the written text, and shows its
        // notice only when no transaction drives the call.
        if (commit && !handoff.isActive && handoff.fault != null) {
            val sequence = wrapper.sequence
            val snapshot = TextSnapshot.capture(conn, true)
            transaction?.ensureActive()
            if (currentWrapper(handoff) !== wrapper || wrapper.sequence != sequence) {
                return false
            }
            fallback(handoff, wrapper, snapshot, handoff.fault!!, outcome, transaction, step = 4, notify = transaction == null)
            if (currentWrapper(handoff) !== wrapper) {
                return false
            }
        }
        val entries = handoff.entries
        // Still inline with no confirmed range: if the host text after the anchor is the start of
        // some entry, it is adopted as the candidate and replayed as a composing region. Example:
        // anchor 3, host shows 'ni', entry 'nihao': candidate 'ni' ending at 5.
        if (commit && !handoff.isActive && handoff.selectionRange == null && entries.isNotEmpty()) {
            val sequence = wrapper.sequence
            val snapshot = TextSnapshot.capture(conn, true)
            transaction?.ensureActive()
            if (currentWrapper(handoff) !== wrapper || wrapper.sequence != sequence) {
                return false
            }
            val text = snapshotText(handoff, snapshot)
            if (!text.isNullOrEmpty() && entries.any { it.text.startsWith(text) }) {
                val anchor = handoff.snapshot ?: return false
                val start = anchor.start
                handoff.anchor = start
                handoff.candidate = CommitCandidate(text.length + start, text, null)
                if (!commitPrefixReplay(handoff, wrapper, snapshot, outcome, transaction)) {
                    return false
                }
            }
        }
        // From here the session shows candidates; the fallback above may have moved it there.
        if (handoff.isActive) {
            // With nothing tracked, the round completes unless an edit is still running, which is
            // also passed to the transaction through verify.
            if (commit && handoff.candidate == null && entries.isEmpty()) {
                transaction?.ensureActive()
                transaction?.verify(!handoff.busy)
                if (handoff.busy) {
                    return false
                }
                resetSession(handoff)
                handoff.display = Display.ROUND_COMPLETE
                return true
            }
            // A retained prefix is set as the composing region again, so that the empty commit
            // below removes exactly that span.
            if (commit && handoff.fault?.retainsPrefix == true && handoff.candidate != null) {
                val sequence = wrapper.sequence
                val snapshot = TextSnapshot.capture(conn, true)
                transaction?.ensureActive()
                if (currentWrapper(handoff) !== wrapper || wrapper.sequence != sequence ||
                    !commitPrefixReplay(handoff, wrapper, snapshot, outcome, transaction)
                ) {
                    return false
                }
            }
            handoff.busy = true
            try {
                if (commit && (handoff.candidate != null || entries.isNotEmpty())) {
                    // Without a candidate, and with either no confirmed range or a host edit since
                    // our last write, the written text cannot be addressed as a region.
                    // repairTrailing deletes it from before the caret instead, and a failure sets
                    // bit 55 on the outcome.
                    if (handoff.candidate == null && (handoff.selectionRange == null || wrapper.sequence != handoff.justCommitted)) {
                        handoff.busy = false
                        val sequence = wrapper.sequence
                        val snapshot = TextSnapshot.capture(conn, true)
                        transaction?.ensureActive()
                        if (currentWrapper(handoff) !== wrapper || wrapper.sequence != sequence ||
                            !repairTrailing(handoff, wrapper, snapshot, outcome, transaction, 4)
                        ) {
                            outcome?.addFlag(1L shl 55)
                            return false
                        }
                        handoff.busy = true
                        entries.clear()
                        handoff.selectionRange = null
                    } else {
                        // Otherwise an empty commit replaces the tracked composing region, which
                        // removes the draft from the host.
                        if (transaction == null) outcome?.beginStep(4)
                        val cleared = wrapper.commitTextTracked("", transaction, 4)
                        if (transaction == null) outcome?.endStep(4, cleared)
                        if (transaction != null) {
                            EditTransaction.requireAccepted(cleared)
                        }
                        if (!cleared || currentWrapper(handoff) !== wrapper) {
                            return false
                        }
                        handoff.candidate = null
                        entries.clear()
                        handoff.anchor = null
                        handoff.selectionRange = null
                    }
                }
                // finishComposingText ends any remaining region. On success, a commit completes
                // the round, while a cancel only forgets the range.
                if (transaction == null) outcome?.beginStep(2)
                val finished = wrapper.finishComposingTextTracked(transaction)
                if (transaction == null) outcome?.endStep(2, finished)
                if (transaction != null) {
                    EditTransaction.requireAccepted(finished)
                }
                if (finished && currentWrapper(handoff) === wrapper) {
                    if (commit) {
                        resetSession(handoff)
                        handoff.display = Display.ROUND_COMPLETE
                    } else {
                        handoff.selectionRange = null
                    }
                }
                return finished
            } finally {
                if (currentWrapper(handoff) === wrapper) {
                    handoff.justCommitted = wrapper.sequence
                }
                handoff.busy = false
            }
        }
        // Inline branch: a fault-free commit first commits an empty string, replacing any
        // composing text, and then finishes composing. The session is dropped whatever the
        // outcome.
        handoff.busy = true
        try {
            if (commit && handoff.fault == null) {
                if (transaction == null) outcome?.beginStep(4)
                val cleared = wrapper.commitTextTracked("", transaction, 4)
                if (transaction == null) outcome?.endStep(4, cleared)
                if (transaction != null) {
                    EditTransaction.requireAccepted(cleared)
                }
                if (!cleared || currentWrapper(handoff) !== wrapper) {
                    return false
                }
            }
            if (transaction == null) outcome?.beginStep(2)
            val finished = wrapper.finishComposingTextTracked(transaction)
            if (transaction == null) outcome?.endStep(2, finished)
            if (transaction != null) {
                EditTransaction.requireAccepted(finished)
            }
            return finished
        } finally {
            if (session === handoff) {
                session = null
            }
        }
    }

    /**
     * Keeps a host-truncated write as a LIMIT candidate. The newest entry is the requested text.
     * The host text after the anchor counts as verified when it is a non-empty strict prefix of
     * that text. With no snapshot, a tracked range shorter than the request is accepted without
     * text. Example: request 'zhongguo', anchor 2, host shows 'zhong': candidate 'zhong' ending at
     * 7, display CANDIDATES. Returns false when neither case applies or the wrapper changed.
     */
    fun freezeLimit(
        handoff: HandoffSession,
        wrapper: InputConnectionWrapper,
        snapshot: TextSnapshot?,
        notify: Boolean
    ): Boolean {
        val original = handoff.entries.lastOrNull() ?: return false
        val requested = original.text
        val decodedText = snapshotText(handoff, snapshot)
            ?.takeIf {
                it.isNotEmpty() &&
                    it.length < requested.length &&
                    requested.startsWith(it)
            }
        val selection = handoff.selectionRange
        val rangeLimited = snapshot == null && selection != null &&
            (selection.end - selection.start) in 1 until requested.length
        if (decodedText == null && !rangeLimited || currentWrapper(handoff) !== wrapper) {
            return false
        }
        val anchorSnapshot = handoff.snapshot
        val anchor = if (anchorSnapshot != null) {
            anchorSnapshot.start
        } else {
            // The anchor comes from the anchor snapshot, otherwise from the range start; with
            // neither, the freeze is abandoned.
            selection?.start ?: return false
        }

        handoff.anchor = anchor
        handoff.candidate = decodedText?.let {
            CommitCandidate(
                it.length + anchor,
                it,
                KeyboardJni.cursorPinyinCommitText(it, true)
            )
        }
        // Recording the current sequence makes the justCommitted checks elsewhere treat the freeze
        // as the latest own write.
        handoff.justCommitted = wrapper.sequence
        handoff.fault = Fault.LIMIT
        handoff.display = Display.CANDIDATES
        handoff.timeoutTask = null
        handoff.repairing = true
        // Only a verified prefix becomes a tracked composing span and sets pendingEditor; a
        // range-only freeze leaves both alone.
        if (decodedText != null) {
            pendingEditor = handoff.editor
            wrapper.trackComposing(anchor, decodedText.length + anchor, decodedText)
            KeyboardJni.syncPreeditSelection(anchor, decodedText.length + anchor)
        }
        if (notify) {
            KeyboardJni.showHostPinyinFallback()
        }
        // With no verified text, the logged length comes from the range, which rangeLimited
        // already required to exist.
        val actualLength = decodedText?.length ?: (selection!!.end - selection.start)
        ImeLog.info(
            "HostPinyin",
            "[HostPinyin] limit frozen=true actualLength=" + actualLength +
                " requestedLength=" + requested.length +
                " verified=" + (decodedText != null)
        )
        return true
    }

    /**
     * Drops a bound, idle session and refreshes the keyboard display if it was showing candidates.
     * A busy or unbound session is kept.
     */
    fun dropIdleSession() {
        val handoff = session ?: return
        if (currentWrapper(handoff) != null && !handoff.busy) {
            session = null
            if (handoff.isActive) {
                KeyboardJni.refreshHostPinyinDisplay()
            }
        }
    }

    fun isComposing(): Boolean {
        return session?.isActive == true
    }

    /**
     * True while a session exists whose round is not completed and which is not waiting on a
     * deferred callback.
     */
    fun isAwaitingCompletion(): Boolean {
        val handoff = session ?: return false
        return handoff.pendingCallback == null && !handoff.display.completed
    }

    /**
     * Unlike currentWrapper, the active wrapper's connection need not be the session's, so this
     * holds while the same editor is being reconnected.
     */
    fun isRestartPending(): Boolean {
        val handoff = session ?: return false
        if (handoff.pendingCallback != null) return false
        val service = KeyboardJni.getService() ?: return false
        return service === handoff.service &&
            service.currentInputEditorInfo === handoff.editor &&
            WrapperLookup.activeWrapper() != null
    }

    /**
     * Repairs the session before further input. true means nothing is left to repair or the repair
     * succeeded. false means the caller cannot go on, usually with bit 55 set on the outcome.
     */
    fun repairIfNeeded(outcome: EditOutcome?, transaction: EditTransaction?): Boolean {
        val handoff = session ?: return true
        val fault = handoff.fault ?: return true
        val wrapper = currentWrapper(handoff) ?: return false
        val sequence = wrapper.sequence
        val conn = handoff.connection
        // After a caret reset in candidates, the host text must still equal the anchor text with a
        // collapsed caret. At the anchor, nothing is needed. At the text end, where the editor's
        // initial selection put the caret, it is moved back to the anchor selection in one edit,
        // checked by the sequence advancing by exactly one.
        if (handoff.display == Display.CANDIDATES && fault == Fault.CARET_RESET) {
            val anchor = checkNotNull(handoff.snapshot)
            val snapshot = TextSnapshot.capture(conn, true)
            transaction?.ensureActive()
            if (currentWrapper(handoff) === wrapper && wrapper.sequence == sequence &&
                snapshot != null && snapshot.valid &&
                snapshot.text == anchor.text && snapshot.start == snapshot.end
            ) {
                val caret = snapshot.start
                if (caret == anchor.start) {
                    return true
                }
                val editor = handoff.editor
                if (caret == snapshot.text.length &&
                    editor.initialSelStart == caret && editor.initialSelEnd == snapshot.end
                ) {
                    handoff.busy = true
                    // When the caller supplies no transaction, a fresh EditTransaction with a
                    // ReplayCallback is used.
                    val edit = transaction ?: EditTransaction(
                        ReplayCallback(this, handoff, wrapper),
                        TransactionListener(),
                        outcome ?: EditOutcome()
                    )
                    try {
                        return wrapper.setSelectionTracked(anchor.start, anchor.end, edit, 1) &&
                            currentWrapper(handoff) === wrapper &&
                            wrapper.sequence == sequence + 1L
                    } finally {
                        handoff.busy = false
                    }
                }
            }
            outcome?.addFlag(1L shl 55)
            return false
        }

        val entries = handoff.entries
        if (handoff.isActive && handoff.candidate == null && entries.isEmpty()) {
            return true
        }
        // The other repairs need wrapper.sequence to be exactly one past the sequence recorded at
        // our last write.
        if (sequence != handoff.justCommitted + 1L) {
            outcome?.addFlag(1L shl 55)
            return false
        }
        val snapshot = TextSnapshot.capture(conn, true)
        transaction?.ensureActive()
        if (currentWrapper(handoff) === wrapper && wrapper.sequence == sequence && handoff.fault == fault) {
            // A CONNECTION fault is repaired by re-reading the host text and replaying it as a
            // candidate prefix. Success clears the fault and its timeout.
            if (fault == Fault.CONNECTION) {
                if (!commitSnapshot(handoff, wrapper, snapshot, outcome, transaction)) {
                    return false
                }
                handoff.fault = null
                handoff.timeoutTask = null
                return true
            }
            // An inline session falls back. Unless the fallback froze a LIMIT prefix, success
            // means the session is still bound and its written entries were deleted and cleared.
            if (!handoff.isActive) {
                fallback(handoff, wrapper, snapshot, fault, outcome, transaction)
                if (handoff.fault != Fault.LIMIT) {
                    return currentWrapper(handoff) === wrapper && entries.isEmpty()
                }
            }
            if (currentWrapper(handoff) !== wrapper) {
                return false
            }
            // The remaining cases replay the candidate, accept a range-only LIMIT freeze when the
            // host text cannot be read, or adopt the host text through commitSnapshot.
            if (handoff.candidate != null) {
                return commitPrefixReplay(handoff, wrapper, snapshot, outcome, transaction)
            }
            if (handoff.fault == Fault.LIMIT && handoff.selectionRange != null && snapshot == null) {
                return true
            }
            return commitSnapshot(handoff, wrapper, snapshot, outcome, transaction)
        }
        outcome?.addFlag(1L shl 55)
        return false
    }

    /**
     * Sets a faulty round's text as a composing region again before a pending commit. Only
     * sessions with a fault, an incomplete round and tracked text need this. They must be idle,
     * have no cursor move and have seen no host edit since our last write; otherwise the call
     * fails with bit 55.
     */
    fun repairPendingCommit(outcome: EditOutcome?, transaction: EditTransaction?): Boolean {
        val handoff = session ?: return true
        if (handoff.fault != null && !handoff.display.completed && (handoff.candidate != null || handoff.entries.isNotEmpty())) {
            val wrapper = currentWrapper(handoff) ?: return false
            val sequence = wrapper.sequence
            if (!handoff.busy && handoff.cursorMove == null && sequence == handoff.justCommitted) {
                val snapshot = TextSnapshot.capture(handoff.connection, true)
                transaction?.ensureActive()
                if (currentWrapper(handoff) === wrapper && wrapper.sequence == sequence) {
                    val repaired = if (handoff.candidate != null) {
                        commitPrefixReplay(handoff, wrapper, snapshot, outcome, transaction)
                    } else {
                        commitSnapshot(handoff, wrapper, snapshot, outcome, transaction)
                    }
                    DebugLog.debug("HostPinyin", HandoffDebugMessage(repaired, handoff))
                    return repaired
                }
                outcome?.addFlag(1L shl 55)
                return false
            }
            outcome?.addFlag(1L shl 55)
            return false
        }
        return true
    }

    /**
     * Hands a host cursor move to the native side. With rollbackText, the candidate's stored
     * cursorText is the cleanup text; otherwise it is computed from the target text. The valid
     * lambda ties the ValidityCheck, CursorRunnable and CursorCallback to this move, and it stops
     * holding once the session is unbound or another move replaces handoff.cursorMove.
     */
    fun startCursorMove(
        handoff: HandoffSession,
        wrapper: InputConnectionWrapper,
        move: CursorMove,
        target: CommitCandidate,
        rollbackText: Boolean
    ) {
        val sequence = wrapper.sequence
        val cleanup = if (rollbackText) target.cursorText else KeyboardJni.cursorPinyinCommitText(target.text)
        val valid: () -> Boolean = {
            currentWrapper(handoff) === wrapper && handoff.cursorMove === move
        }
        val done = CursorCallback(valid, handoff, rollbackText, this)
        // cursorMove is set before the native call, so valid() already holds when the callbacks
        // run. If the call throws, done runs at once and the failure is logged.
        handoff.cursorMove = move
        handoff.timeoutTask = null
        KeyboardJni.cancelSelectionUpdateForRestart()
        try {
            KeyboardJni.clearAfterHostCursorMove(
                ValidityCheck(1, valid),
                CursorRunnable(handoff, valid, rollbackText, move, wrapper, sequence, this, target, cleanup),
                done
            )
        } catch (e: Exception) {
            done.run()
            ImeLog.warn(
                "HostPinyin",
                "[HostPinyin] cursor cleanup failed: " + e.javaClass.simpleName
            )
        }
    }

    /**
     * After a restart, sets the host text from anchor to end as a composing region again. If the
     * newest entry differs from the text there, it commits the newest text over it in the same
     * transaction, and each step must advance the sequence by one. Example: host 'ni' at 3..5,
     * newest 'nih': REPLAY, region 3..5, commit 'nih', span 3..6 tracked with no candidate and an
     * 800 ms timeout. If a host reset is pending, the commit waits (WAIT_REBUILD) and 'ni' stays
     * shown.
     */
    fun resumeRestart(
        handoff: HandoffSession,
        wrapper: InputConnectionWrapper,
        target: CommitCandidate,
        end: Int
    ): Boolean {
        val latest = handoff.entries.lastOrNull() ?: return false
        val latestText = latest.text
        val anchor = handoff.anchor ?: return false
        val sequence = wrapper.sequence
        val outcome = EditOutcome()
        handoff.busy = true
        try {
            EditTransaction(RestartResumeTask(this, handoff, wrapper, latest), TransactionListener(), outcome).use { transaction ->
                transaction.ensureActive()
                val historical = target.text
                // The tracker is told of the replacement before the region edit is issued.
                handoff.service.selectionTracker?.expectReplacement(anchor, end, historical)
                val changed = historical != latestText
                val waitForRebuild = changed && KeyboardJni.isHostPinyinResetPending()
                latest.edit = when {
                    waitForRebuild -> RestartEdit.WAIT_REBUILD
                    changed -> RestartEdit.REPLAY
                    else -> RestartEdit.REATTACH
                }
                EditTransaction.requireAccepted(wrapper.setComposingRegionTracked(anchor, end, transaction))
                transaction.verify(wrapper.sequence == sequence + 1L)
                if (changed && !waitForRebuild) {
                    EditTransaction.requireAccepted(wrapper.commitTextTracked(latestText, transaction, 4))
                    transaction.verify(wrapper.sequence == sequence + 2L)
                }
                transaction.ensureActive()
                handoff.fault = null
                handoff.repairing = true
                val shown = if (waitForRebuild) target else latest
                val shownText = shown.text
                handoff.candidate = if (historical == shownText) shown else null
                val shownEnd = shownText.length + anchor
                wrapper.trackComposing(anchor, shownEnd, shownText)
                KeyboardJni.syncPreeditSelection(anchor, shownEnd)
                if (handoff.candidate == null) {
                    scheduleTimeout(handoff, 800L)
                }
                ImeLog.info(
                    "HostPinyin",
                    "[HostPinyin] restart resumed=true historicalLength=" + historical.length +
                        " latestLength=" + latestText.length +
                        " waitForRebuild=" + waitForRebuild
                )
            }
            return true
        } catch (e: EditTransaction.Cancelled) {
            return false
        } catch (e: EditTransaction.Aborted) {
            return false
        } catch (e: Exception) {
            ImeLog.warn(
                "HostPinyin",
                "[HostPinyin] restart resume failed: " + e.javaClass.simpleName
            )
            return false
        } finally {
            // Whatever happened, the sequence now becomes the baseline and busy is cleared.
            handoff.justCommitted = wrapper.sequence
            handoff.busy = false
        }
    }

    /**
     * Sets the candidate's span, from anchor to end, as the host composing region again. This
     * happens only if the host text after the anchor equals the candidate text, or a matching
     * entry from findReplayCandidate. The region edit must advance the sequence by exactly one and
     * leave the candidate unchanged. With a caller transaction, cancellation and abort propagate;
     * with the local PrefixTask transaction they become false. A text mismatch sets bit 55.
     */
    fun commitPrefixReplay(
        handoff: HandoffSession,
        wrapper: InputConnectionWrapper,
        snapshot: TextSnapshot?,
        outcome: EditOutcome?,
        transaction: EditTransaction?
    ): Boolean {
        var target = handoff.candidate ?: return false
        val anchor = handoff.anchor ?: return false
        val actual = snapshotText(handoff, snapshot)
        val replay = findReplayCandidate(handoff, snapshot, actual)
        if (replay != null) {
            target = replay
        }
        if (actual == target.text && currentWrapper(handoff) === wrapper) {
            handoff.candidate = target
            val sequence = wrapper.sequence
            handoff.busy = true
            try {
                val edit = transaction ?: EditTransaction(
                    PrefixTask(this, handoff, wrapper, target),
                    TransactionListener(),
                    outcome ?: EditOutcome()
                )
                edit.ensureActive()
                val tracker = handoff.service.selectionTracker
                val text = target.text
                val targetEnd = target.end
                if (tracker != null) {
                    tracker.expectReplacement(anchor, checkNotNull(targetEnd), text)
                }
                val end = checkNotNull(targetEnd)
                EditTransaction.requireAccepted(wrapper.setComposingRegionTracked(anchor, end, edit))
                edit.verify(
                    currentWrapper(handoff) === wrapper && handoff.candidate === target &&
                        wrapper.sequence == sequence + 1L
                )
                wrapper.trackComposing(anchor, end, text)
                KeyboardJni.syncPreeditSelection(anchor, end)
                return true
            } catch (e: EditTransaction.Cancelled) {
                if (transaction != null) throw e
                return false
            } catch (e: EditTransaction.Aborted) {
                if (transaction != null) throw e
                return false
            } catch (e: Exception) {
                ImeLog.warn(
                    "HostPinyin",
                    "[HostPinyin] prefix prepare failed: " + e.javaClass.simpleName
                )
                return false
            } finally {
                if (currentWrapper(handoff) === wrapper) {
                    handoff.justCommitted = wrapper.sequence
                }
                handoff.busy = false
            }
        }
        outcome?.addFlag(1L shl 55)
        return false
    }

    /**
     * Repairs a write the host placed at the wrong offset of a draft shorter than 50 characters.
     * Both the anchor and the host caret must be collapsed, and no host edit may have followed our
     * last write. The text after the anchor caret and after the host caret must match apart from
     * trailing line breaks. Outside INITIAL_RANGE, they must differ exactly in those breaks, and
     * the fault must be INVALID_RANGE or SKIPPED_WRITE.
     */
    fun repairTail(
        handoff: HandoffSession,
        wrapper: InputConnectionWrapper,
        snapshot: TextSnapshot?,
        notify: Boolean
    ): Boolean {
        val anchor = handoff.snapshot ?: return false
        if (!anchor.valid) return false
        val anchorEnd = anchor.end
        var start = anchor.start
        if (start != anchorEnd) return false
        val anchorText = anchor.text
        if (anchorText.length >= 50 || snapshot == null || !snapshot.valid) return false
        val caret = snapshot.start
        val caretEnd = snapshot.end
        if (caret != caretEnd || currentWrapper(handoff) !== wrapper || handoff.justCommitted != wrapper.sequence) {
            return false
        }
        // Example: anchor 'hello' with caret 5; host 'hellowo' plus a line break, caret 7; entry
        // 'wo' ending at 7. The suffixes, empty and a lone line break, match once trimmed. The
        // insert is 'wo', and the anchor snapshot becomes 'hello' plus the line break, at 5.
        val predictedSuffix = anchorText.substring(anchorEnd)
        val snapshotString = snapshot.text
        val observedSuffix = snapshotString.substring(caretEnd)
        if (predictedSuffix.trimEnd('\r', '\n') != observedSuffix.trimEnd('\r', '\n')) {
            return false
        }
        val fault = handoff.fault
        val initialRange = fault == Fault.INITIAL_RANGE
        if (!initialRange) {
            if (fault != Fault.INVALID_RANGE && fault != Fault.SKIPPED_WRITE || predictedSuffix == observedSuffix) {
                return false
            }
            if (handoff.anchor != start) {
                return false
            }
        }
        // INITIAL_RANGE assumes the write went in at offset 0, so everything before the caret is
        // the insert. It is refused when a candidate exists or the anchor text already contains
        // that insert, and it keeps only the matching entry.
        if (initialRange) {
            start = 0
        }
        if (caretEnd <= start || !snapshotString.regionMatches(0, anchorText, 0, start)) {
            return false
        }
        val inserted = snapshotString.substring(start, caretEnd)
        val entries = handoff.entries
        val entry = entries.lastOrNull { entry ->
            entry.text == inserted && (initialRange || entry.end == caretEnd)
        } ?: return false
        if (initialRange && (handoff.candidate != null || anchorText.contains(inserted))) {
            return false
        }
        // The anchor snapshot becomes the host text without the insert, collapsed at start, and
        // the entry is replayed as an unconfirmed candidate ending at the caret.
        val remainingDraft = snapshotString.substring(0, start) + observedSuffix
        handoff.snapshot = TextSnapshot(remainingDraft, start, start)
        handoff.anchor = start
        val replayEntry = entry.copy(end = caretEnd)
        if (initialRange) {
            entries.clear()
            entries.addLast(replayEntry)
        }
        return replayPending(handoff, wrapper, replayEntry, snapshot.end, notify)
    }

    /**
     * Drops a bound ROUND_COMMITTED session if it is idle, and returns true only if it was
     * actually dropped.
     */
    fun flushCommitted(): Boolean {
        val handoff = session ?: return false
        if (handoff.display == Display.ROUND_COMMITTED && currentWrapper(handoff) != null) {
            dropIdleSession()
            return session !== handoff
        }
        return false
    }

    /**
     * Applies to a completed round on a bound session. If its editor is the filtered
     * pendingEditor, the session reopens in CANDIDATES and is kept, returning false. Otherwise
     * session and pendingEditor are cleared and the display refreshed, returning true.
     */
    fun dropCompletedSession(): Boolean {
        val handoff = session ?: return false
        if (handoff.display.completed && currentWrapper(handoff) != null) {
            val editor = handoff.editor
            if (pendingEditor === editor && editorFilter(editor)) {
                handoff.display = Display.CANDIDATES
                return false
            }
            session = null
            pendingEditor = null
            KeyboardJni.refreshHostPinyinDisplay()
            return true
        }
        return false
    }

    /**
     * Deletes the text our writes appended after the anchor. The host text after the anchor must
     * be the start of some entry; empty text needs no work and succeeds. Composing is finished
     * first. A fresh snapshot must then equal the earlier one, and the sequence must have advanced
     * by exactly one, so the delete acts on known text. Example: host shows 'ni' after the anchor,
     * so 2 characters before the caret are deleted.
     */
    fun repairTrailing(
        handoff: HandoffSession,
        wrapper: InputConnectionWrapper,
        snapshot: TextSnapshot?,
        outcome: EditOutcome?,
        transaction: EditTransaction?,
        step: Int
    ): Boolean {
        val anchor = handoff.snapshot ?: return false
        // Anchor texts of 50 characters or more are not repaired.
        if (!anchor.valid || snapshot == null || !snapshot.valid || anchor.text.length >= 50) {
            return false
        }
        val appended = snapshotText(handoff, snapshot) ?: return false
        if (appended.isEmpty()) return true
        if (!handoff.entries.any { it.text.startsWith(appended) } || currentWrapper(handoff) !== wrapper) {
            return false
        }

        handoff.busy = true
        try {
            val sequence = wrapper.sequence
            if (transaction == null) outcome?.beginStep(2)
            val finished = wrapper.finishComposingTextTracked(transaction)
            if (transaction == null) outcome?.endStep(2, finished)
            if (!finished || currentWrapper(handoff) !== wrapper) {
                return false
            }
            val expected = sequence + 1L
            if (wrapper.sequence != expected) {
                return false
            }
            val verified = TextSnapshot.capture(handoff.connection, true)
            transaction?.ensureActive()
            if (verified != snapshot || currentWrapper(handoff) !== wrapper || wrapper.sequence != expected) {
                return false
            }
            if (transaction == null) outcome?.beginStep(step)
            val deleted = wrapper.deleteSurroundingTextTracked(appended.length, 0, transaction, step)
            if (transaction == null) outcome?.endStep(step, deleted)
            return deleted
        } catch (e: EditTransaction.Cancelled) {
            throw e
        } catch (e: EditTransaction.Aborted) {
            throw e
        } catch (e: Exception) {
            ImeLog.warn(
                "HostPinyin",
                "[HostPinyin] repair failed: " + e.javaClass.simpleName
            )
            return false
        } finally {
            handoff.busy = false
        }
    }

    /**
     * The first fault sticks. A later one is ignored unless it is REJECTED, which always
     * overrides, or INITIAL_RANGE replacing INVALID_RANGE. Each accepted fault schedules an 80 ms
     * timeout, which scheduleTimeout always posts.
     */
    fun updateFault(handoff: HandoffSession, fault: Fault) {
        val current = handoff.fault
        if (current != null &&
            fault != Fault.REJECTED &&
            (current != Fault.INVALID_RANGE || fault != Fault.INITIAL_RANGE)
        ) {
            return
        }
        handoff.fault = fault
        scheduleTimeout(handoff, 80L)
    }

    /**
     * Decides what happens to the session when the host restarts input. Returns null when there
     * was no session, false when a restored session keeps handling the round, and true when the
     * session was dropped or could not be restored. In the completed-round case it returns whether
     * candidate mode failed to resume.
     */
    fun onEditorRestarted(
        info: EditorInfo?,
        sameField: Boolean,
        startInputMethod: Boolean
    ): Boolean? {
        // A session waiting on a deferred callback is discarded first, so the no-session path
        // below handles it.
        if (session?.pendingCallback != null) {
            session = null
        }
        val existing = session
        if (existing == null) {
            // With no session, only a pending length-limit editor can be carried over.
            restoreLimitSession(info, startInputMethod)
            return null
        }
        // A session in mid-edit is not moved to the new connection.
        if (existing.busy) {
            if (!startInputMethod) {
                releaseSession(existing, info)
            } else {
                session = null
            }
            return true
        }
        val wrapper = WrapperLookup.activeWrapper()
        val connection = wrapper?.connection
        // Same field, same service and same EditorInfo object: the session is rebuilt around the
        // new connection, because HandoffSession fixes service, editor and connection at
        // construction.
        if (sameField && info != null && wrapper != null && connection != null) {
            val service = KeyboardJni.getService()
            val owner = existing.service
            if (owner === service && owner.currentInputEditorInfo === info) {
                var snapshot: TextSnapshot? = null
                // For a plain restart the host text is read first. Any change during the capture
                // abandons the restore, and text that shouldRepairOnRestart does not recognise
                // releases the session.
                if (!startInputMethod) {
                    val sequence = wrapper.sequence
                    snapshot = TextSnapshot.capture(connection, true)
                    if (session !== existing) return true
                    if (WrapperLookup.activeWrapper()?.connection !== connection ||
                        owner.currentInputEditorInfo !== info ||
                        wrapper.sequence != sequence
                    ) {
                        return true
                    }
                    if (!shouldRepairOnRestart(existing, info, snapshot)) {
                        releaseSession(existing, info)
                        return true
                    }
                }
                // frozen: an unconfirmed replay already in candidates goes through the inline path
                // below.
                val frozen = existing.display == Display.CANDIDATES &&
                    existing.fault == Fault.REPLAY_UNCONFIRMED
                val entries = existing.entries
                // Active session: pendingEditor follows the editor to the new EditorInfo. A
                // completed round becomes a fresh limit placeholder, and a LIMIT candidate is
                // replayed on the new connection. Anything else restarts in candidates, keeping
                // only a CARET_RESET anchor.
                if (existing.isActive && !frozen) {
                    val sameEditor = pendingEditor === existing.editor
                    if (sameEditor) {
                        pendingEditor = info
                    }
                    if (existing.display.completed) {
                        restoreLimitSession(info, sameEditor && editorFilter(info))
                        return !isCandidateMode()
                    }
                    val fault = existing.fault
                    if (fault == Fault.LIMIT && existing.candidate != null) {
                        // The copy carries entries and candidate. If the prefix replay fails, its
                        // state is cleared, and a plain restart also clears pendingEditor through
                        // reset.
                        val restored = HandoffSession(existing.service, info, connection, existing.snapshot, existing.anchor)
                        restored.entries.addAll(entries)
                        restored.candidate = existing.candidate
                        restored.fault = Fault.LIMIT
                        restored.display = Display.CANDIDATES
                        session = restored
                        val sequence = wrapper.sequence
                        val current = snapshot ?: TextSnapshot.capture(connection, true)
                        if (currentWrapper(restored) === wrapper && wrapper.sequence == sequence) {
                            if (commitPrefixReplay(restored, wrapper, current, null, null)) {
                                restored.repairing = true
                                KeyboardJni.showHostPinyinFallback()
                                return false
                            }
                            if (currentWrapper(restored) === wrapper) {
                                clearSessionState(restored)
                                if (!startInputMethod) {
                                    reset(InputStrategyResetSource.INPUT_BOX_SWITCH)
                                }
                            }
                            return true
                        }
                        return true
                    }
                    val kept = existing.snapshot.takeIf { fault == Fault.CARET_RESET }
                    val restored = HandoffSession(existing.service, info, connection, kept, kept?.start)
                    restored.display = Display.CANDIDATES
                    restored.fault = existing.fault
                    restored.repairing = existing.repairing
                    if (kept != null) {
                        restored.justCommitted = wrapper.sequence
                    }
                    session = restored
                    return false
                }
                // Inline or frozen session: a copy with all tracked state is bound to the new
                // connection. resumeOnStart allows resuming only for start-input restarts without
                // a cursor move.
                val restored = HandoffSession(existing.service, info, connection, existing.snapshot, existing.anchor)
                restored.entries.addAll(entries)
                restored.candidate = existing.candidate
                restored.prefixRetained = existing.prefixRetained
                restored.fault = existing.fault
                restored.display = existing.display
                session = restored
                val resumeOnStart = startInputMethod && existing.cursorMove == null
                val sequence = wrapper.sequence
                val current = snapshot ?: TextSnapshot.capture(connection, true)
                if (currentWrapper(restored) === wrapper && wrapper.sequence == sequence) {
                    // A settled draft needs nothing more.
                    if (isSettled(restored, current)) {
                        releaseSelectionTracking(restored)
                        session = null
                        return true
                    }
                    val fault = restored.fault
                    // Host text unreadable: the copy waits under a CONNECTION fault, or keeps
                    // REPLAY_UNCONFIRMED when frozen. A NoAckTask is posted for 80 ms with an 800
                    // ms deadline. Under CONNECTION, appendText queues writes meanwhile.
                    if (current == null &&
                        (frozen || fault == null || fault == Fault.INVALID_RANGE || fault == Fault.CONNECTION)
                    ) {
                        if (!frozen) {
                            restored.fault = Fault.CONNECTION
                        }
                        restored.justCommitted = sequence
                        restored.repairing = true
                        restored.deadline = SystemClock.uptimeMillis() + 800L
                        val task = NoAckTask(restored, restored.fault, this, resumeOnStart)
                        restored.timeoutTask = task
                        MainThread.postDelayed(80L, task)
                        return false
                    }
                    return !repairOnEditorStart(restored, wrapper, current, resumeOnStart)
                }
                return true
            }
        }
        // Leaving the field releases the session fully. Staying in the field without a usable
        // wrapper or editor match only forgets it.
        if (!sameField) {
            releaseSession(existing, info)
        } else {
            session = null
        }
        return true
    }

    /**
     * Repairs a rebuilt session after a restart and returns whether it keeps handling the round.
     * It first finds where the written text ends in the host (cursor), then replays, resumes or
     * moves the draft to candidates. Failing those, it falls back with INVALID_RANGE and drops the
     * session if nothing was repaired.
     */
    fun repairOnEditorStart(
        handoff: HandoffSession,
        wrapper: InputConnectionWrapper,
        snapshot: TextSnapshot?,
        resumeOnStart: Boolean
    ): Boolean {
        val sequence = wrapper.sequence
        val entries = handoff.entries
        var cursor = commitCursorCandidate(handoff, handoff.editor, snapshot)
        // When commitCursorCandidate finds nothing, a start-input restart may still locate the
        // draft end by keeping the length of the text after the anchor. Example: anchor 'abcd'
        // collapsed at 2, host 'abXYcd' with caret 6 matching the initial selection: afterDraft =
        // 6 - 2 = 4. It is accepted only if no entry ends at 6 and an entry ending at 4 carries
        // the text textAgainst reports there.
        if (cursor == null && resumeOnStart) {
            val anchor = handoff.snapshot
            val anchorPosition = handoff.anchor
            if (anchor != null && isRecoverableFault(handoff.fault) && anchor.valid &&
                snapshot != null && snapshot.valid &&
                anchorPosition != null && anchorPosition == anchor.start
            ) {
                val caret = snapshot.start
                val editor = handoff.editor
                if (caret > anchor.start && caret == snapshot.end &&
                    editor.initialSelStart == caret && editor.initialSelEnd == snapshot.end
                ) {
                    val text = snapshot.text
                    val afterDraft = text.length - (anchor.text.length - anchor.end)
                    if (afterDraft > anchor.start && afterDraft <= text.length && afterDraft != caret &&
                        entries.none { it.end == caret }
                    ) {
                        val inserted = snapshot.copy(start = afterDraft, end = afterDraft).textAgainst(anchor)
                        if (inserted != null && entries.any { it.end == afterDraft && it.text == inserted }) {
                            cursor = afterDraft
                        }
                    }
                }
            }
        }
        val cursorText = if (cursor == null) {
            null
        } else {
            snapshotText(handoff, snapshot?.copy(start = cursor, end = cursor))
        }
        // replay: the newest non-empty entry whose text equals the host text up to the cursor.
        val replay = entries.lastOrNull { it.text.isNotEmpty() && it.text == cursorText }
        val latest = entries.lastOrNull()
        val fault = handoff.fault
        // An unconfirmed replay survives only if the caret sits right at the cursor; otherwise the
        // round ends.
        if (fault == Fault.REPLAY_UNCONFIRMED) {
            if (replay != null && cursor != null && snapshot?.start == cursor) {
                return replayPending(handoff, wrapper, replay, cursor, true)
            }
            clearSessionState(handoff)
            resetSession(handoff)
            handoff.display = Display.ROUND_COMPLETE
            return false
        }
        val connection = handoff.connection
        // Recoverable fault with a matching entry: a caret at the cursor resumes the restart, and
        // a caret elsewhere moves the draft into candidates.
        if (replay != null && isRecoverableFault(fault)) {
            if (snapshot?.valid == true && handoff.snapshot?.valid == true) {
                handoff.prefixRetained = true
            }
            val end = checkNotNull(cursor)
            val current = checkNotNull(snapshot)
            val caret = current.start
            val text = replay.text
            val recovered = if (caret == end) {
                if (latest != null) {
                    // coherent: the newest entry's restart edit agrees with the replay. REPLAY
                    // must carry the same text, while REATTACH and WAIT_REBUILD never agree, so
                    // those get an unconfirmed replay instead.
                    val coherent = when (latest.edit) {
                        RestartEdit.NONE -> true
                        RestartEdit.REPLAY -> latest.text == text
                        RestartEdit.REATTACH,
                        RestartEdit.WAIT_REBUILD -> false
                    }
                    if (!coherent) {
                        replayPending(handoff, wrapper, replay, end, true)
                    } else {
                        resumeRestart(handoff, wrapper, replay, end)
                    }
                } else {
                    resumeRestart(handoff, wrapper, replay, end)
                }
            } else {
                val anchor = handoff.anchor
                if (anchor == null) {
                    false
                } else {
                    // The caret sits inside the draft: drop the host text and continue in candidates.
                    val moveSequence = wrapper.sequence
                    val outcome = EditOutcome()
                    handoff.busy = true
                    try {
                        // In one MoveReplayTask transaction, the region from anchor to end is set
                        // and then replaced by an empty commit. Afterwards the host must show
                        // exactly the anchor snapshot, and the sequence must be two past its start
                        // value.
                        EditTransaction(MoveReplayTask(this, handoff, wrapper), TransactionListener(), outcome).use { transaction ->
                            EditTransaction.requireAccepted(wrapper.setComposingRegionTracked(anchor, end, transaction))
                            transaction.verify(wrapper.sequence == moveSequence + 1L)
                            EditTransaction.requireAccepted(wrapper.commitTextTracked("", transaction, 4))
                            val typed = TextSnapshot.capture(connection, true)
                            transaction.ensureActive()
                            transaction.verify(wrapper.sequence == moveSequence + 2L && typed == handoff.snapshot)
                        }
                        // The session restarts in candidates with CARET_RESET. The receipt lets
                        // onUpdateSelection suppress this move's echoes for 800 ms, and a
                        // synthetic update reports the caret moving from its place to the anchor.
                        resetSession(handoff)
                        handoff.display = Display.CANDIDATES
                        handoff.fault = Fault.CARET_RESET
                        handoff.repairing = true
                        handoff.repairReceipt = RepairReceipt(
                            anchor,
                            caret,
                            SystemClock.uptimeMillis() + 800L,
                            wrapper.sequence,
                            end
                        )
                        handoff.service.selectionTracker?.clearPending()
                        wrapper.dispatchSelectionUpdate(caret, caret, anchor, anchor, -1, -1)
                        KeyboardJni.showHostPinyinFallback()
                        ImeLog.info(
                            "HostPinyin",
                            "[HostPinyin] restart moved_to_candidates=true composingLength=" + text.length +
                                " cursorInside=" + (caret < end)
                        )
                        true
                    } catch (e: EditTransaction.Cancelled) {
                        false
                    } catch (e: EditTransaction.Aborted) {
                        false
                    } catch (e: Exception) {
                        ImeLog.warn(
                            "HostPinyin",
                            "[HostPinyin] transfer failed: " + e.javaClass.simpleName
                        )
                        false
                    } finally {
                        handoff.justCommitted = wrapper.sequence
                        handoff.busy = false
                    }
                }
            }
            if (recovered) return true
        }
        // Fallback runs only on a bound session with no foreign edit: the sequence is either
        // unchanged or changed only through our own write (justCommitted). The snapshot is re-read
        // if the sequence changed.
        if (currentWrapper(handoff) !== wrapper) return false
        val changed = wrapper.sequence != sequence
        val fallbackSnapshot = if (changed) {
            TextSnapshot.capture(connection, true)
        } else {
            snapshot
        }
        if (currentWrapper(handoff) === wrapper && (!changed || wrapper.sequence == handoff.justCommitted)) {
            // Freezing is tried only when no entry matched. The result becomes repairing, and an
            // unrepaired session is dropped.
            handoff.repairing = fallback(
                handoff,
                wrapper,
                fallbackSnapshot,
                Fault.INVALID_RANGE,
                null,
                null,
                tryFreeze = replay == null,
                detachIfUnrepaired = true
            )
            if (!handoff.repairing && currentWrapper(handoff) === wrapper) {
                session = null
            }
            return handoff.repairing
        }
        return false
    }

    /**
     * Keeps host text as an unconfirmed candidate. The entry takes end as its end, the display
     * switches to CANDIDATES with REPLAY_UNCONFIRMED, and the span from anchor to end is tracked
     * without any host edit. The notice and log appear only when an inline session is promoted and
     * notify is set.
     */
    fun replayPending(
        handoff: HandoffSession,
        wrapper: InputConnectionWrapper,
        candidate: CommitCandidate,
        end: Int,
        notify: Boolean
    ): Boolean {
        val start = handoff.anchor ?: return false
        if (currentWrapper(handoff) !== wrapper) return false
        val promoted = !handoff.isActive
        handoff.candidate = candidate.copy(end = end)
        handoff.justCommitted = wrapper.sequence
        handoff.display = Display.CANDIDATES
        handoff.fault = Fault.REPLAY_UNCONFIRMED
        handoff.timeoutTask = null
        handoff.repairing = true
        wrapper.trackComposing(start, end, candidate.text)
        if (promoted && notify) {
            KeyboardJni.cancelHostPinyinPress()
            KeyboardJni.showHostPinyinFallback()
            ImeLog.info(
                "HostPinyin",
                "[HostPinyin] restart replay unconfirmed; retain verified prefix"
            )
        }
        return true
    }

    /**
     * The deadline always moves. An 800 ms request does not replace an already posted task; it
     * only moves handoff.deadline. Example: a write with a task pending sets the deadline 800 ms ahead
     * and posts nothing. An 80 ms request always posts a new CommitRunnable and makes it the
     * session's task.
     */
    fun scheduleTimeout(handoff: HandoffSession, delayMs: Long) {
        handoff.deadline = SystemClock.uptimeMillis() + delayMs
        if (handoff.timeoutTask != null && delayMs == 800L) return
        val task = CommitRunnable(handoff, this)
        handoff.timeoutTask = task
        MainThread.postDelayed(delayMs, task)
    }

    /**
     * True when an incomplete, idle session's editor is still the service's editor and
     * shouldRepairOnRestart finds the written text in the host, with nothing changing while the
     * snapshot is taken.
     */
    fun isInputUnchanged(info: EditorInfo?): Boolean {
        val handoff = session ?: return false
        if (handoff.display.completed || handoff.busy || info == null) {
            return false
        }
        val service = KeyboardJni.getService()
        val owner = handoff.service
        if (owner === service && owner.currentInputEditorInfo === info) {
            val wrapper = WrapperLookup.activeWrapper() ?: return false
            val connection = wrapper.connection ?: return false
            val sequence = wrapper.sequence
            val snapshot = TextSnapshot.capture(connection, true)
            if (session === handoff && owner.currentInputEditorInfo === info &&
                WrapperLookup.activeWrapper()?.connection === connection &&
                wrapper.sequence == sequence &&
                shouldRepairOnRestart(handoff, info, snapshot)
            ) {
                return true
            }
        }
        return false
    }

    /**
     * Writes one commit to the host, or only records it. Outcome bits: 57 when there is no active
     * wrapper, 55 when the write is refused or tracking was lost, and 54 on each true return where
     * commitTextTracked did not deliver the text here (queued, skipped, during a cursor move, or
     * rejected). Each entry list is capped at 24, dropping the oldest.
     */
    fun appendText(
        text: String,
        outcome: EditOutcome?,
        transaction: EditTransaction?
    ): Boolean {
        val wrapper = WrapperLookup.activeWrapper()
        if (wrapper == null) {
            outcome?.addFlag(1L shl 57)
            return false
        }
        val service = KeyboardJni.getService() ?: return false
        val editor = service.currentInputEditorInfo ?: return false
        val connection = wrapper.connection ?: return false

        val current = session
        if (current?.pendingCallback != null) {
            outcome?.addFlag(1L shl 55)
            return false
        }
        if (current?.cursorMove != null && currentWrapper(current) === wrapper) {
            if (outcome != null) outcome.flags = outcome.flags or (1L shl 54)
            return true
        }
        // While the connection is being replaced, writes are only queued with their expected end,
        // and the session is marked CONNECTION for later repair.
        if (current != null && isRestartPending() && currentWrapper(current) == null) {
            val end = current.anchor?.let { text.length + it }
            current.entries.addLast(CommitCandidate(end, text, null))
            if (current.entries.size > 24) {
                current.entries.removeFirst()
            }
            current.fault = Fault.CONNECTION
            if (outcome != null) outcome.flags = outcome.flags or (1L shl 54)
            return true
        }

        val target: HandoffSession
        // A bound session is reused. Otherwise a new one starts from a fresh snapshot, with the
        // anchor at the caret.
        val reusable = current?.takeIf { currentWrapper(it) === wrapper }
        if (reusable != null) {
            target = reusable
        } else {
            val sequence = wrapper.sequence
            var snapshot = TextSnapshot.capture(connection, true)
            // Example: text 'abcdef' at offset 0 with selection 4..2 is normalised to 2..4; the
            // text becomes 'abef', and caret and anchor are 2.
            if (snapshot != null && snapshot.start != snapshot.end) {
                val from = min(snapshot.start, snapshot.end)
                val to = max(snapshot.start, snapshot.end)
                // Treat the selected host text as already replaced.
                snapshot = snapshot.copy(
                    text = snapshot.text.removeRange(from - snapshot.offset, to - snapshot.offset),
                    start = from,
                    end = from
                )
            }
            transaction?.ensureActive()
            // The new session is installed only if nothing changed during the capture: same
            // session, editor, service, connection and sequence.
            if (session === current &&
                service.currentInputEditorInfo === editor &&
                service === KeyboardJni.getService() &&
                WrapperLookup.activeWrapper()?.connection === connection &&
                sequence == wrapper.sequence
            ) {
                val anchor = snapshot?.let { min(it.start, it.end) }
                target = HandoffSession(service, editor, connection, snapshot, anchor)
                session = target
                // An editor with a frozen limit starts directly in candidates, so the write below
                // is not sent to the host.
                if (pendingEditor === editor) {
                    target.display = Display.CANDIDATES
                    target.fault = Fault.LIMIT
                }
            } else {
                outcome?.addFlag(1L shl 55)
                return false
            }
        }

        transaction?.ensureActive()
        // A busy session refuses new writes.
        if (target.busy) {
            outcome?.addFlag(1L shl 55)
            return false
        }

        val entries = target.entries
        if (target.fault == Fault.CONNECTION) {
            val end = target.anchor?.let { text.length + it }
            entries.addLast(CommitCandidate(end, text, null))
            if (entries.size > 24) {
                entries.removeFirst()
            }
            if (outcome != null) outcome.flags = outcome.flags or (1L shl 54)
            return true
        }
        // Normal inline path. The entry is recorded before the write, so any selection update
        // handled during commitTextTracked already sees it. The write must leave the session bound
        // with that entry still the newest.
        if (!target.isActive && target.fault == null) {
            val previous = entries.lastOrNull()
            val end = target.anchor?.let { text.length + it }
            val entry = CommitCandidate(end, text, null)
            entries.addLast(entry)
            if (entries.size > 24) {
                entries.removeFirst()
            }
            if (transaction == null) outcome?.beginStep(4)
            val delivered = wrapper.commitTextTracked(text, transaction, 4)
            if (transaction == null) outcome?.endStep(4, delivered)
            val tracked = currentWrapper(target) === wrapper && entries.lastOrNull() === entry
            transaction?.verify(tracked)
            if (!tracked) {
                outcome?.addFlag(1L shl 55)
                return false
            }
            target.justCommitted = wrapper.sequence
            // A host refusal raises REJECTED, overriding other faults. A delivered write that is
            // not yet confirmed arms the 800 ms timeout when it is the first write, changes
            // length, or no candidate exists.
            if (!delivered) {
                if (outcome != null) outcome.flags = outcome.flags or (1L shl 54)
                updateFault(target, Fault.REJECTED)
            } else if (target.candidate !== entry && target.fault == null &&
                (previous == null || entry.text.length != previous.text.length || target.candidate == null)
            ) {
                scheduleTimeout(target, 800L)
            }
            return true
        }
        // Writes skipped after INVALID_RANGE turn the fault into SKIPPED_WRITE, which repairTail
        // also accepts.
        if (target.fault == Fault.INVALID_RANGE) {
            target.fault = Fault.SKIPPED_WRITE
        }
        if (outcome != null) outcome.flags = outcome.flags or (1L shl 54)
        return true
    }

    /**
     * Adopts the host text after the anchor as the candidate when it is the start of some entry,
     * then replays it. While the session is bound, the temporary candidate is removed again if the
     * replay fails or throws, and the exception is rethrown.
     */
    fun commitSnapshot(
        handoff: HandoffSession,
        wrapper: InputConnectionWrapper,
        snapshot: TextSnapshot?,
        outcome: EditOutcome?,
        transaction: EditTransaction?
    ): Boolean {
        val text = snapshotText(handoff, snapshot)
        val start = handoff.snapshot?.start
        if (start != null && !text.isNullOrEmpty() && handoff.entries.any { it.text.startsWith(text) }) {
            handoff.anchor = start
            handoff.candidate = CommitCandidate(text.length + start, text, null)
            val committed = try {
                commitPrefixReplay(handoff, wrapper, snapshot, outcome, transaction)
            } catch (e: Throwable) {
                if (currentWrapper(handoff) === wrapper) {
                    handoff.candidate = null
                }
                throw e
            }
            if (!committed && currentWrapper(handoff) === wrapper) {
                handoff.candidate = null
            }
            return committed
        }
        outcome?.addFlag(1L shl 55)
        return false
    }

    /**
     * True for a bound inline session whose newest entry resumeRestart marked WAIT_REBUILD.
     */
    fun isWaitingForRebuild(): Boolean {
        val handoff = session ?: return false
        return !handoff.isActive && currentWrapper(handoff) != null &&
            handoff.entries.lastOrNull()?.edit == RestartEdit.WAIT_REBUILD
    }

    /**
     * Always drops the session. pendingEditor is kept, and moved to info, when the same EditorInfo
     * returns or movedBetweenFields allows it. Then, if the service shows info and a connection
     * exists, a placeholder session with ROUND_COMPLETE and LIMIT is installed. appendText writes
     * nothing inline for that placeholder, and dropCompletedSession reopens candidates for it.
     */
    fun restoreLimitSession(info: EditorInfo?, movedBetweenFields: Boolean) {
        val previous = pendingEditor
        session = null
        val keep = info != null && previous != null && (movedBetweenFields || previous === info)
        pendingEditor = if (keep) info else null
        if (!keep) return
        val service = KeyboardJni.getService() ?: return
        val connection = WrapperLookup.activeWrapper()?.connection ?: return
        if (service.currentInputEditorInfo !== info) return
        val editor = checkNotNull(info)
        val restored = HandoffSession(service, editor, connection, null, null)
        restored.display = Display.ROUND_COMPLETE
        restored.fault = Fault.LIMIT
        session = restored
    }

    /**
     * Offers the text around a verified candidate. Only range faults and unconfirmed replays
     * qualify, with no host edit since our last write, and repairTail is tried first unless the
     * replay is already unconfirmed. The host text must equal the candidate, which must end at the
     * caret. Example: host 'abXYcd', anchor 2, end 4 gives 'ab' and 'cd'.
     */
    fun prefixRecovery(): InputStrategy.PrefixRecovery? {
        val handoff = session ?: return null
        val fault = handoff.fault
        if (fault != Fault.INITIAL_RANGE && fault != Fault.REPLAY_UNCONFIRMED &&
            fault != Fault.INVALID_RANGE && fault != Fault.SKIPPED_WRITE
        ) {
            return null
        }
        val wrapper = currentWrapper(handoff) ?: return null
        val sequence = wrapper.sequence
        if (sequence != handoff.justCommitted) return null
        val snapshot = TextSnapshot.capture(handoff.connection, true) ?: return null
        if (currentWrapper(handoff) !== wrapper || wrapper.sequence != sequence) {
            return null
        }
        if (handoff.fault != Fault.REPLAY_UNCONFIRMED && !repairTail(handoff, wrapper, snapshot, false)) {
            return null
        }
        val original = handoff.candidate ?: return null
        val anchor = handoff.anchor ?: return null
        val text = snapshotText(handoff, snapshot) ?: return null
        val target = findReplayCandidate(handoff, snapshot, text) ?: original
        val end = target.end ?: return null
        if (!snapshot.valid || handoff.snapshot?.valid != true ||
            text != target.text || anchor < 0 || anchor >= end || end != snapshot.start
        ) {
            return null
        }
        val all = snapshot.text
        if (end > all.length) return null
        // The returned action replays the prefix only if exactly one host edit has happened since,
        // the candidate and the REPLAY_UNCONFIRMED fault are unchanged, and the host text equals
        // the snapshot taken here; otherwise it sets bit 55.
        return InputStrategy.PrefixRecovery(
            all.substring(0, anchor),
            all.substring(end)
        ) { outcome: EditOutcome?, transaction: EditTransaction? ->
            val latest = if (currentWrapper(handoff) === wrapper && wrapper.sequence == sequence + 1L &&
                handoff.candidate === original && handoff.fault == Fault.REPLAY_UNCONFIRMED
            ) {
                TextSnapshot.capture(handoff.connection, true)
            } else {
                null
            }
            transaction?.ensureActive()
            if (latest == snapshot && currentWrapper(handoff) === wrapper &&
                wrapper.sequence == sequence + 1L &&
                handoff.candidate === original && handoff.fault == Fault.REPLAY_UNCONFIRMED
            ) {
                commitPrefixReplay(handoff, wrapper, latest, outcome, transaction)
            } else {
                outcome?.addFlag(1L shl 55)
                false
            }
        }
    }

    /**
     * Available only for an unconfirmed replay; the ReplayConfirmation receives the session and
     * this strategy.
     */
    fun replayConfirmation(): ReplayConfirmation? {
        val handoff = session?.takeIf { it.fault == Fault.REPLAY_UNCONFIRMED } ?: return null
        return ReplayConfirmation(handoff, this)
    }

    /**
     * Hands the round back to the candidate view, or first tries to keep the verified
     * prefix of a length-limited field.
     */
    fun fallback(
        handoff: HandoffSession,
        wrapper: InputConnectionWrapper,
        snapshot: TextSnapshot?,
        reason: Fault,
        outcome: EditOutcome?,
        transaction: EditTransaction?,
        step: Int = 1,
        tryFreeze: Boolean = true,
        detachIfUnrepaired: Boolean = false,
        notify: Boolean = true
    ): Boolean {
        var repaired = true
        transaction?.ensureActive()
        // freezeLimit is tried first unless tryFreeze is false. A successful freeze returns true
        // without touching the written text.
        if (!tryFreeze || !freezeLimit(handoff, wrapper, snapshot, notify)) {
            // Otherwise the round moves to candidates with the given reason, and repairTrailing
            // deletes the written text.
            handoff.display = Display.CANDIDATES
            handoff.fault = reason
            handoff.timeoutTask = null
            repaired = repairTrailing(handoff, wrapper, snapshot, outcome, transaction, step)
            if (currentWrapper(handoff) !== wrapper) {
                repaired = false
            } else {
                handoff.service.selectionTracker?.clearPending()
                // After a successful repair, the host caret is reported moving from its current
                // place to the anchor. When the two differ, a receipt lets onUpdateSelection
                // suppress the echo for 800 ms.
                val anchor = handoff.snapshot
                if (repaired && snapshot != null && anchor != null) {
                    val caret = snapshot.start
                    val anchorStart = anchor.start
                    if (caret != anchorStart) {
                        handoff.repairReceipt = RepairReceipt(
                            anchorStart,
                            caret,
                            SystemClock.uptimeMillis() + 800L,
                            wrapper.sequence,
                            null
                        )
                    }
                    wrapper.dispatchSelectionUpdate(caret, snapshot.end, anchorStart, anchor.end, -1, -1)
                }
                // Entries survive a failed repair. While the session is bound, the candidate is
                // dropped either way.
                if (repaired) {
                    handoff.entries.clear()
                    handoff.selectionRange = null
                }
                handoff.candidate = null
                // With notify, an unrepaired restart detaches the preedit when detachIfUnrepaired
                // asks for it; otherwise the fallback notice is shown.
                if (notify) {
                    if (!repaired && detachIfUnrepaired) {
                        KeyboardJni.detachPreeditAfterRestart()
                    } else {
                        KeyboardJni.showHostPinyinFallback()
                    }
                }
                ImeLog.info(
                    "HostPinyin",
                    "[HostPinyin] fallback reason=$reason repaired=$repaired"
                )
            }
        }
        return repaired
    }

    /**
     * retainsPrefix is true only for LIMIT and REPLAY_UNCONFIRMED, the faults under which host
     * text is kept as a tracked candidate. isRecoverableFault accepts null, INVALID_RANGE and
     * CONNECTION.
     */
    enum class Fault(val retainsPrefix: Boolean = false) {
        REJECTED,
        INITIAL_RANGE,
        INVALID_RANGE,
        SKIPPED_WRITE,
        NO_ACK,
        LIMIT(retainsPrefix = true),
        CONNECTION,
        CARET_RESET,
        REPLAY_UNCONFIRMED(retainsPrefix = true)
    }

    /**
     * How resumeRestart last treated an entry. NONE is the default, and copy resets to it. REPLAY
     * means newer text was committed over the old, REATTACH means only the region was set, and
     * WAIT_REBUILD means the commit waits for a host reset.
     */
    enum class RestartEdit {
        NONE, REPLAY, REATTACH, WAIT_REBUILD
    }

    /**
     * completed is true for ROUND_COMPLETE and ROUND_COMMITTED; every value except INLINE counts
     * as active.
     */
    enum class Display(
        val completed: Boolean = false
    ) {
        INLINE, CANDIDATES, ROUND_COMPLETE(completed = true),
        ROUND_COMMITTED(completed = true)
    }

    object WrapperLookup {
        /**
         * Returns the service's wrapper only on the main thread, and only when its connection is
         * the service's current one and the service has not detached it.
         */
        @JvmStatic
        fun activeWrapper(): InputConnectionWrapper? {
            if (!MainThread.isCurrent()) {
                return null
            }
            val service = KeyboardJni.getService() ?: return null
            val wrapper = service.activeConnectionWrapper()
            return if (wrapper != null &&
                wrapper.connection === service.currentInputConnection &&
                !service.isWrapperDetached(wrapper)
            ) {
                wrapper
            } else {
                null
            }
        }
    }

    /**
     * A host cursor move: region start, region end and the new caret. Value equality lets
     * onUpdateSelection skip repeats of the same move.
     */
    data class CursorMove(
        @JvmField val start: Int,
        @JvmField val end: Int,
        @JvmField val caret: Int
    )

    /**
     * Expected echo of a repair's caret move. It holds the anchor start, the caret before the
     * repair, the expiry on the uptime clock, the wrapper sequence after the repair, and the end
     * of the moved region, or null when no region was moved.
     */
    data class RepairReceipt(
        @JvmField val start: Int,
        @JvmField val previousCaret: Int,
        @JvmField val deadline: Long,
        @JvmField val sequence: Long,
        @JvmField val regionEnd: Int?
    )

    /** Text written to the host, its expected end offset and the preedit text for cursor moves. */
    class CommitCandidate(
        @JvmField val end: Int?,
        @JvmField val text: String,
        @JvmField val cursorText: String?
    ) {
        /**
         * Restart handling state. It is not part of equality, and copy creates a new candidate
         * with NONE.
         */
        @JvmField
        var edit: RestartEdit = RestartEdit.NONE

        fun copy(
            text: String = this.text,
            end: Int? = this.end,
            cursorText: String? = this.cursorText
        ): CommitCandidate = CommitCandidate(end, text, cursorText)

        /**
         * Equality compares text, end and cursorText only. Where entries must be told apart, as in
         * appendText, identity is used instead.
         */
        override fun equals(other: Any?): Boolean {
            if (this === other) return true
            if (other !is CommitCandidate) return false
            return text == other.text &&
                end == other.end &&
                cursorText == other.cursorText
        }

        override fun hashCode(): Int =
            (text.hashCode() * 31 + (end?.hashCode() ?: 0)) * 31 + (cursorText?.hashCode() ?: 0)

        override fun toString(): String =
            "Write(text=$text, end=$end, cursorText=$cursorText)"
    }

    /**
     * service, editor and connection are fixed at construction, which is why restarts build a new
     * session. snapshot starts as the host text at creation, though repairTail may rewrite it, and
     * anchor is the offset where the written text starts.
     */
    class HandoffSession(
        @JvmField val service: ImeService,
        @JvmField val editor: EditorInfo,
        @JvmField val connection: InputConnection?,
        @JvmField var snapshot: TextSnapshot?,
        @JvmField var anchor: Int?
    ) {
        /**
         * Writes in order, oldest first; appendText caps the list at 24.
         */
        @JvmField
        val entries = ArrayDeque<CommitCandidate>()

        /**
         * Wrapper sequence recorded after our last own edit, -1 until then. Checks compare the
         * current sequence with it, or with it plus one.
         */
        @JvmField
        var justCommitted: Long = -1L

        var display: Display = Display.INLINE

        @JvmField
        var candidate: CommitCandidate? = null

        /**
         * Set when repairOnEditorStart resumes with valid snapshots. isSettled and the
         * first-confirmation task depend on it.
         */
        @JvmField
        var prefixRetained = false

        @JvmField
        var selectionRange: TextRange? = null

        /**
         * The posted timeout. Setting it to null does not unpost the task. scheduleTimeout skips
         * posting an 800 ms task only while this is non-null.
         */
        @JvmField
        var timeoutTask: Runnable? = null

        /**
         * Uptime in milliseconds, set by scheduleTimeout and by the deferral and no-ack paths.
         */
        @JvmField
        var deadline = 0L

        @JvmField
        var fault: Fault? = null

        /**
         * True while this strategy or an external edit changes the host. onUpdateSelection
         * suppresses updates meanwhile, and appendText refuses writes.
         */
        @JvmField
        var busy = false

        @JvmField
        var repairing = false

        @JvmField
        var repairReceipt: RepairReceipt? = null

        @JvmField
        var cursorMove: CursorMove? = null

        /**
         * Deferred restart task. While it is set, currentWrapper rejects the session, and
         * onEditorRestarted and onInputSessionEnded only drop it.
         */
        @JvmField
        var pendingCallback: Runnable? = null

        /**
         * Any display other than INLINE counts as active, including the completed ones.
         */
        val isActive: Boolean
            get() = display != Display.INLINE
    }

    companion object {
        @JvmStatic
        fun isRecoverableFault(fault: Fault?): Boolean =
            fault == null || fault == Fault.INVALID_RANGE ||
                fault == Fault.CONNECTION

        /**
         * Finds the host offset where the written text ends. If textAgainst yields text at the
         * host caret, the caret is that offset. Otherwise it needs a collapsed caret at the very
         * end of the text, matching the editor's initial selection, and a collapsed anchor with
         * text after it. The offset then keeps the anchor's suffix length: host 'abXYcd' against
         * anchor 'abcd' at 2 gives 6 - 2 = 4, if textAgainst accepts it.
         */
        @JvmStatic
        fun commitCursorCandidate(
            handoff: HandoffSession,
            editor: EditorInfo,
            snapshot: TextSnapshot?
        ): Int? {
            if (snapshot == null) return null
            val anchor = handoff.snapshot ?: return null
            if (snapshot.textAgainst(anchor) != null) {
                return snapshot.start
            }
            if (!isRecoverableFault(handoff.fault) ||
                editor.initialSelStart != snapshot.start ||
                editor.initialSelEnd != snapshot.end ||
                !snapshot.valid || !anchor.valid ||
                anchor.start != anchor.end ||
                snapshot.start != snapshot.text.length ||
                snapshot.end != snapshot.start ||
                anchor.end == anchor.text.length
            ) {
                return null
            }
            val cursor = snapshot.text.length - (anchor.text.length - anchor.end)
            if (cursor <= anchor.start) return null
            return if (snapshot.copy(start = cursor, end = cursor).textAgainst(anchor) != null) {
                cursor
            } else {
                null
            }
        }

        /**
         * True when the host still shows our written text. At a cursor other than the caret, it
         * must equal an entry. At the caret, it may equal the candidate or any entry, or be a
         * prefix of the newest entry.
         */
        @JvmStatic
        fun shouldRepairOnRestart(
            handoff: HandoffSession,
            info: EditorInfo,
            snapshot: TextSnapshot?
        ): Boolean {
            val anchor = handoff.snapshot ?: return false
            if (snapshot == null || !snapshot.valid || !anchor.valid) return false
            val cursor = commitCursorCandidate(handoff, info, snapshot) ?: return false
            val text = snapshotText(handoff, snapshot.copy(start = cursor, end = cursor)) ?: return false
            val entries = handoff.entries
            if (cursor != snapshot.start) {
                return text.isNotEmpty() && entries.any { it.text == text }
            }
            val last = entries.lastOrNull()
            if (text.isEmpty()) return false
            if (handoff.candidate?.text != text && entries.none { it.text == text }) {
                return last != null && last.text.startsWith(text)
            }
            return true
        }

        /**
         * Null unless both the anchor snapshot and the given snapshot exist; the comparison itself
         * is TextSnapshot.textAgainst.
         */
        @JvmStatic
        fun snapshotText(
            handoff: HandoffSession,
            snapshot: TextSnapshot?
        ): String? {
            val anchor = handoff.snapshot
            return if (anchor != null && snapshot != null) snapshot.textAgainst(anchor) else null
        }

        /**
         * Works only under REPLAY_UNCONFIRMED, and only when the host text differs from the
         * candidate's. Returns the newest entry with that text, copied with its end moved to the
         * snapshot's start.
         */
        @JvmStatic
        fun findReplayCandidate(
            handoff: HandoffSession,
            snapshot: TextSnapshot?,
            actual: String?
        ): CommitCandidate? {
            if (handoff.fault != Fault.REPLAY_UNCONFIRMED ||
                snapshot == null || actual.isNullOrEmpty() ||
                handoff.candidate?.text == actual
            ) {
                return null
            }
            return handoff.entries.lastOrNull { it.text == actual }
                ?.copy(end = snapshot.start)
        }

        /**
         * Forgets the tracked text and resets prefixRetained, but leaves fault, display and native
         * preedit tracking alone.
         */
        @JvmStatic
        fun resetSession(handoff: HandoffSession) {
            handoff.candidate = null
            handoff.prefixRetained = false
            handoff.selectionRange = null
            handoff.entries.clear()
            handoff.anchor = null
            handoff.timeoutTask = null
            handoff.repairing = false
        }

        /**
         * Unlike resetSession, keeps prefixRetained but also releases selection tracking and the
         * native preedit.
         */
        @JvmStatic
        fun clearSessionState(handoff: HandoffSession) {
            handoff.candidate = null
            handoff.selectionRange = null
            handoff.entries.clear()
            handoff.anchor = null
            handoff.timeoutTask = null
            handoff.repairing = false
            releaseSelectionTracking(handoff)
        }

        /**
         * Clears the tracker's pending expectation and detaches the native preedit.
         */
        @JvmStatic
        fun releaseSelectionTracking(handoff: HandoffSession) {
            handoff.service.selectionTracker?.clearPending()
            KeyboardJni.detachPreeditAfterRestart()
        }

        /**
         * Settled means the session is inline, the prefix is retained, a candidate exists, both
         * snapshots are valid, and no text is left after the anchor.
         */
        @JvmStatic
        fun isSettled(
            handoff: HandoffSession,
            snapshot: TextSnapshot?
        ): Boolean {
            return !handoff.isActive &&
                handoff.prefixRetained &&
                handoff.candidate != null &&
                handoff.snapshot?.valid == true &&
                snapshot?.valid == true &&
                snapshotText(handoff, snapshot) == ""
        }
    }
}

/*
 * Holds two private helpers for a host pinyin handoff session: a debug message built only when
 * invoked, and a timeout task that decides whether the session's last entry gets committed.
 * CommitRunnable acts only while it is still the session's timeoutTask and the strategy still
 * returns a wrapper for the session. Before the deadline it reschedules itself for the time left.
 * After the deadline it clears timeoutTask, checks the session's state and the wrapper's sequence,
 * and takes a silent text snapshot. It then tries repairTail and falls back to fallback.
 */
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
        val wrapper = strategy.currentWrapper(session) ?: return
        val entry = session.entries.lastOrNull() ?: return
        val issue = session.fault ?: Fault.NO_ACK
        val fault = session.fault
        // With no fault, and the candidate already being the last entry, there is nothing left to
        // commit.
        if (fault == null && session.candidate === entry) return
        val generation = wrapper.sequence
        // If another edit moved the wrapper's sequence on since the session's last write, the
        // strategy drops the whole session.
        if (generation != session.justCommitted) {
            strategy.session = null
            return
        }
        val tryGetCurrentSnapshot =
            TextSnapshot.capture(session.connection, isSilent = true)
        // The snapshot is taken between two checks, so the wrapper, its sequence and the last
        // entry are checked again before the snapshot is used.
        if (strategy.currentWrapper(session) !== wrapper || wrapper.sequence != generation || entry !== session.entries.lastOrNull()) return
        if (strategy.repairTail(
                session,
                wrapper,
                tryGetCurrentSnapshot,
                notify = true,
            )
        ) {
            return
        }
        // When the field already shows the entry text, the missing acknowledgement needs no
        // commit.
        if (issue == Fault.NO_ACK && ImeHostPinyinStrategy.snapshotText(session, tryGetCurrentSnapshot) == entry.text) {
            return
        }
        if (issue == Fault.NO_ACK && tryGetCurrentSnapshot == null && session.selectionRange == null) return
        strategy.fallback(
            session,
            wrapper,
            tryGetCurrentSnapshot,
            issue,
            null,
            null,
        )
    }
}
