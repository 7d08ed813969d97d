/*
 * Runs "voice send": a speech session that, when the editor's enter action is send,
 * send-expression or search, ends by stopping recognition and handing off to
 * AsrManager.finishVoiceSend. startSession records the active connection and editor info,
 * finishSession attaches a PendingSend and stops recording, and completeSession finishes the send
 * on a final result or on a timeout. Each step re-checks by identity that the session is still
 * current and that the editor is unchanged, and cancels otherwise. finalState decides whether a
 * stop completes at once, waits, or schedules a timeout.
 */
package com.bytedance.android.input.speech

import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputConnection
import com.bytedance.android.doubaoime.ImeService
import com.bytedance.android.doubaoime.KeyboardJni
import com.bytedance.android.input.basic.settings.api.IInputSettings
import com.bytedance.android.input.speech.view.EditorViewInfo
import config.KeyboardConfig
import editor.EditorViewInfoHolder
import executor.ExecutorHolder
import logging.Logger
import java.lang.ref.WeakReference

object VoiceSendController {

    enum class FinalState { WAITING, PROCESSING, PROCESSED, FINALIZING }

    class SpeechSession(
        val longPress: Boolean,
        val actionType: Int,
        connection: InputConnection,
        info: EditorInfo
    ) {
        /**
         * Held weakly; once the connection or editor info is collected, isStillActive returns
         * false.
         */
        val connectionRef = WeakReference(connection)
        val editorInfoRef = WeakReference(info)
        var pendingSend: PendingSend? = null
        var finalizing = false
        var finalState = FinalState.WAITING

        fun isStillActive(): Boolean {
            val service = KeyboardJni.getService()
                ?: return false
            val currentConnection = connectionRef.get()
            val currentEditorInfo = editorInfoRef.get()
            // The check compares by identity with the service's current objects, so switching to
            // another field, even a similar one, makes the session inactive.
            return currentConnection != null && currentConnection === service.currentInputConnection &&
                    currentEditorInfo != null && currentEditorInfo === service.currentInputEditorInfo
        }
    }

    /**
     * Posted as the timeout runnable, and run() completes the session with trigger "timeout". A
     * later finish request can clear send but never set it.
     */
    class PendingSend(val session: SpeechSession, var send: Boolean) : Runnable {
        /**
         * Start time used for elapsed_ms in the log and passed to finishVoiceSend.
         */
        val startTimeMillis = System.currentTimeMillis()

        override fun run() {
            completeSession(this@PendingSend, "timeout")
        }
    }

    @Volatile
    var currentSession: SpeechSession? = null

    @Volatile
    var finishingSession: SpeechSession? = null

    /**
     * Creates the holder on first use and assumes it is an EditorViewInfo.
     */
    private fun editorViewInfo(): EditorViewInfo {
        if (EditorViewInfoHolder.instance == null) {
            EditorViewInfoHolder.instance = EditorViewInfoHolder()
        }
        return EditorViewInfoHolder.instance as EditorViewInfo
    }

    fun startSession(from: String) {
        // Any earlier session is cancelled first, so at most one session is current.
        cancelSession("new_start")
        // Maps the caller tag for logging only, for example "tool" to "toolbar" and any unknown
        // tag to "other".
        val source = when (from) {
            "asso" -> "associate"
            "tool" -> "toolbar"
            "space" -> "space"
            else -> "other"
        }
        if (!isSendAvailable()) {
            logEvent(
                "start_skipped",
                detail = ", reason = scene_disabled, source = $source, available = ${VoiceSendConfig.isAvailable()}, enabled = ${VoiceSendConfig.isEnabled()}, " +
                        "action_type = ${editorViewInfo().actionType()}"
            )
            return
        }
        val service = KeyboardJni.getService() ?: run {
            logEvent("start_skipped", detail = ", reason = no_service")
            return
        }
        val currentConnection = service.currentInputConnection ?: run {
            logEvent("start_skipped", detail = ", reason = no_connection")
            return
        }
        val currentEditorInfo = service.currentInputEditorInfo ?: run {
            logEvent("start_skipped", detail = ", reason = no_editor")
            return
        }
        // Clears the pending stop runnable, the voice-send listener and the stop/result flags that
        // AsrManager still holds, before the new session is stored.
        val runnable = AsrManager.pendingStopRunnable
        if (runnable != null) {
            AsrManager.mainHandler.removeCallbacks(runnable)
        }
        AsrManager.pendingStopRunnable = null
        if (AsrManager.voiceSendListener != null) {
            AsrManager.recognizer.listener = null
        }
        AsrManager.voiceSendListener = null
        AsrManager.stopRequested = false
        AsrManager.resultReceived = false
        currentSession = SpeechSession(
            longPress = from == "space",
            actionType = editorViewInfo().actionType(),
            connection = currentConnection,
            info = currentEditorInfo
        )
        logEvent("start", detail = ", source = $source, action_type = ${currentSession?.actionType}")
    }

    /**
     * Returns false when there is no session or it was cancelled here, and true when the finish
     * was accepted or merged. A non-null addPending takes over the new PendingSend instead of
     * stopping the recording right away.
     */
    fun finishSession(from: String, send: Boolean, addPending: ((PendingSend) -> Unit)?): Boolean {
        val session = currentSession ?: return false
        logEvent("finish_requested", session, ", send = $send, waiting = ${session.pendingSend != null}")
        if (!isSendAvailable()) {
            cancelSession("scene_disabled")
            return false
        }
        if (!session.isStillActive()) {
            cancelSession("editor_changed")
            return false
        }
        val pendingSend = session.pendingSend
        // A repeated finish merges into the existing PendingSend. Send can only be turned off:
        // send=true followed by send=false ends as false.
        if (pendingSend != null) {
            if (!send) {
                pendingSend.send = false
                AsrManager.finishSource = from
            }
            logEvent("finish_merged", session, ", send = ${pendingSend.send}")
            // A merged request with no addPending stops recording itself when the recording still
            // belongs to this PendingSend.
            if (addPending == null && AsrManager.recordingSession?.pendingSend === pendingSend) {
                stopRecording(pendingSend)
            }
            return true
        }
        val newPendingSend = PendingSend(session, send)
        session.pendingSend = newPendingSend
        AsrManager.finishSource = from
        // invoke returns Unit, which is never null, so stopRecording runs only when addPending is
        // null.
        addPending?.invoke(newPendingSend) ?: stopRecording(newPendingSend)
        return true
    }

    /**
     * Clears both current and finishing sessions and logs each one; recording and pending timeouts
     * are left untouched.
     */
    fun cancelSession(reason: String) {
        val session = currentSession
        currentSession = null
        val finishing = finishingSession
        finishingSession = null
        finishing?.let { logEvent("send_canceled", it, ", reason = $reason") }
        session?.let { logEvent("cancel", it, ", reason = $reason, waiting = ${it.pendingSend != null}") }
    }

    /**
     * True only for the current session with no pending finish, an unchanged editor, voice send
     * available, and recording in progress.
     */
    fun isReadyToSend(session: SpeechSession): Boolean {
        return currentSession === session && session.pendingSend == null &&
                session.isStillActive() && isSendAvailable() && AsrManager.isRecording()
    }

    fun isSendAvailable(): Boolean {
        if (!VoiceSendConfig.isEnabled()) {
            return false
        }
        // Voice send is off while common phrases, an open panel or panel mode is shown. Otherwise
        // it depends on the enter action type matching one of three ordinals.
        if (KeyboardConfig.isShowCommonPhrase || ImeService.inputView?.hasOpenPanel() == true ||
            ImeService.inputView?.inputViewRoot?.isPanelMode == true
        ) {
            return false
        }
        val actionType = editorViewInfo().actionType()
        return actionType == KeyboardJni.EnterActionType.kIME_ACTION_SEND.ordinal ||
                actionType == KeyboardJni.EnterActionType.kIME_ACTION_SEND_EXPRESSION.ordinal ||
                actionType == KeyboardJni.EnterActionType.kIME_ACTION_SEARCH.ordinal
    }

    fun logEvent(event: String, session: SpeechSession? = currentSession, detail: String = "") {
        // The identity hash tags log lines per session; 0 means no session.
        val sessionId = if (session == null) 0 else System.identityHashCode(session)
        val sceneType = when (session?.longPress) {
            true -> "long_press"
            false -> "toolbar"
            null -> "none"
        }
        Logger.d(
            "[ASR-Flow]-[VoiceSend]",
            "[ASR-Flow]-[VoiceSend] event = $event, session = $sessionId, scene = $sceneType$detail"
        )
    }

    fun completeSession(pending: PendingSend, trigger: String) {
        // Ignored as stale if the session was replaced, the PendingSend was superseded, or
        // completion already started. For example, a timeout that fires after a final_ready
        // completion is ignored.
        if (currentSession !== pending.session || pending.session.pendingSend !== pending ||
            pending.session.finalState == FinalState.FINALIZING
        ) {
            logEvent("completion_ignored", pending.session, ", trigger = $trigger, reason = stale_request")
            return
        }
        if (!pending.session.isStillActive()) {
            cancelSession("editor_changed")
            return
        }
        // While recording still belongs to this PendingSend, nothing completes; another trigger
        // has to call back later.
        if (AsrManager.recordingSession?.pendingSend === pending) {
            logEvent("wait_recording", pending.session, ", trigger = $trigger")
            return
        }
        // A timeout that arrives while the final result is processing waits instead of forcing
        // completion.
        if (trigger == "timeout" && pending.session.finalState == FinalState.PROCESSING) {
            logEvent("wait_processing", pending.session, ", reason = final_arrived")
            return
        }
        // Send is re-checked here, so a scene that changed since finish turns this into a non-send
        // completion.
        val isSend = pending.send && isSendAvailable()
        logEvent(
            "completion", pending.session,
            ", trigger = $trigger, send = $isSend, final_state = ${pending.session.finalState}, " +
                    "elapsed_ms = ${System.currentTimeMillis() - pending.startTimeMillis}"
        )
        // FINALIZING is set before the hand-off so that any further trigger hits the stale guard.
        // The finally block clears currentSession even on an exception, but only if no newer
        // session replaced it.
        pending.session.finalState = FinalState.FINALIZING
        try {
            AsrManager.finishVoiceSend(pending.session, pending.startTimeMillis, isSend)
        } finally {
            if (currentSession === pending.session) {
                currentSession = null
            }
        }
    }

    // Stops recording, then completes at once or waits for the final result.
    fun stopRecording(pending: PendingSend): Boolean {
        // The same stale guard as completeSession, but this one returns false.
        if (currentSession !== pending.session || pending.session.pendingSend !== pending) {
            return false
        }
        if (!isSendAvailable() || !pending.session.isStillActive()) {
            cancelSession("stop_context_changed")
            return false
        }
        AsrManager.stopRecognition("voice_send", false)
        // currentSession can change during stopRecognition; if it did, finish still counts as
        // accepted and nothing completes.
        if (currentSession !== pending.session) {
            logEvent("finish_aborted", pending.session, ", reason = canceled_during_stop")
            return true
        }
        logEvent("recording_stopped", pending.session, ", final_state = ${pending.session.finalState}")
        // PROCESSED completes now. PROCESSING only logs and leaves completion to a later trigger.
        // WAITING schedules a timeout, and FINALIZING does nothing.
        when (pending.session.finalState) {
            FinalState.PROCESSED -> completeSession(pending, "final_ready")
            FinalState.PROCESSING -> logEvent("wait_processing", pending.session, ", send = ${pending.send}")
            FinalState.WAITING -> {
                val timeoutMs = IInputSettings.settings().voiceSendFinalTimeoutMs()
                logEvent("wait_final", pending.session, ", timeout_ms = $timeoutMs, send = ${pending.send}")
                // The PendingSend itself is posted. If it fires after completion, completeSession
                // ignores it because the session is no longer current or is FINALIZING.
                ExecutorHolder.postDelayed(timeoutMs, pending)
            }
            else -> {}
        }
        return true
    }
}
