/*
 * Runs speech input: the recogniser's partial results are the editor's composing text and its
 * final result is committed. In a voice-send session (VoiceSendController) the final result waits
 * for the session, and finishVoiceSend commits it and performs the editor's action.
 */
package com.bytedance.android.input.speech

import android.os.Handler
import android.os.Looper
import android.view.inputmethod.EditorInfo
import com.bytedance.android.doubaoime.KeyboardJni
import com.bytedance.android.input.common.asr.api.IOfflineAsrModelHandle
import com.bytedance.android.input.speech.VoiceSendController.FinalState
import com.bytedance.android.input.speech.VoiceSendController.SpeechSession
import com.bytedance.android.input.speech.recognizer.SpeechRecognizer
import ia.ModelPathProvider

object AsrManager {
    val mainHandler = Handler(Looper.getMainLooper())
    val recognizer = SpeechRecognizer()

    /** The voice-send session whose recording is still running. */
    var recordingSession: SpeechSession? = null
    var pendingStopRunnable: Runnable? = null
    var voiceSendListener: SpeechRecognizer.Listener? = null
    var stopRequested = false
    var resultReceived = false
    var finishSource: String? = null
    private var finalText = ""

    fun isRecording(): Boolean = recognizer.isRunning

    /** Starts recognition, in a voice-send session when the editor's action allows it. */
    fun startRecognition(from: String) {
        // An enabled offline model is loaded for the session; the guard may refuse it.
        if (ModelPathProvider.localPath() != null) {
            IOfflineAsrModelHandle.prepare()
            IOfflineAsrModelHandle.start()
        }
        VoiceSendController.startSession(from)
        val session = VoiceSendController.currentSession
        recordingSession = session
        val listener = Listener(session)
        if (session != null) voiceSendListener = listener
        recognizer.listener = listener
        recognizer.start()
    }

    fun stopRecognition(reason: String, cancel: Boolean) {
        stopRequested = true
        finishSource = reason
        recordingSession = null
        if (cancel) recognizer.cancel() else recognizer.stop()
    }

    /** Drops the recognition and its session, as when the editor changes. */
    fun cancel(reason: String) {
        VoiceSendController.cancelSession(reason)
        recognizer.cancel()
        recognizer.listener = null
        recordingSession = null
        voiceSendListener = null
    }

    /** Commits the session's final text and, for a send, performs the editor's action. */
    fun finishVoiceSend(session: SpeechSession, startTimeMillis: Long, send: Boolean) {
        val connection = session.connectionRef.get() ?: return
        connection.commitText(finalText, 1)
        if (send) {
            val info = session.editorInfoRef.get() ?: return
            connection.performEditorAction(info.imeOptions and EditorInfo.IME_MASK_ACTION)
        }
        voiceSendListener = null
        VoiceSendController.logEvent("sent", session, ", send = $send, elapsed_ms = ${System.currentTimeMillis() - startTimeMillis}")
    }

    private class Listener(private val session: SpeechSession?) : SpeechRecognizer.Listener {
        override fun onPartialResult(text: String) {
            KeyboardJni.getService()?.currentInputConnection?.setComposingText(text, 1)
        }

        override fun onFinalResult(text: String) {
            resultReceived = true
            finalText = text
            recognizer.listener = null
            if (session == null) {
                KeyboardJni.getService()?.currentInputConnection?.commitText(text, 1)
                return
            }
            session.finalState = FinalState.PROCESSING
            session.connectionRef.get()?.setComposingText(text, 1)
            session.finalState = FinalState.PROCESSED
            if (recordingSession === session) recordingSession = null
            session.pendingSend?.let { VoiceSendController.completeSession(it, "final_ready") }
        }
    }
}
