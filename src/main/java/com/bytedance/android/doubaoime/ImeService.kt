/*
 * The input method: creates the input view, follows the editor and writes the keys' text into it.
 */
package com.bytedance.android.doubaoime

import android.content.BroadcastReceiver
import android.content.Intent
import android.content.IntentFilter
import android.inputmethodservice.InputMethodService
import android.view.KeyEvent
import android.view.View
import android.view.inputmethod.EditorInfo
import androidx.core.content.ContextCompat
import com.bytedance.android.input.manager.ActionReceiver
import com.bytedance.android.input.speech.AsrManager
import com.bytedance.android.input.speech.context.AsrContextSync
import com.bytedance.android.input.manager.ScreenStateReceiver
import com.bytedance.android.input.manager.ShutdownSaveReceiver
import listener.ListenerOwner
import tracing.CandidateTracer
import visibility.VisibilityTracker

class ImeService : InputMethodService() {

    private val owner = ListenerOwner(this)
    private val receivers = mutableListOf<BroadcastReceiver>()

    var screenOn = true
        private set

    override fun onCreate() {
        super.onCreate()
        KeyboardJni.service = this
        register(ScreenStateReceiver(owner), Intent.ACTION_SCREEN_OFF, Intent.ACTION_SCREEN_ON)
        register(ShutdownSaveReceiver(owner), Intent.ACTION_SHUTDOWN)
        register(ActionReceiver(owner) { requestHideSelf(0) }, Intent.ACTION_CLOSE_SYSTEM_DIALOGS)
        AsrContextSync.refresh()
    }

    private fun register(receiver: BroadcastReceiver, vararg actions: String) {
        val filter = IntentFilter().apply { actions.forEach(::addAction) }
        ContextCompat.registerReceiver(this, receiver, filter, ContextCompat.RECEIVER_NOT_EXPORTED)
        receivers.add(receiver)
    }

    /** The screen turned on or off; with it off the composing text is committed. */
    fun setScreenOn(on: Boolean) {
        screenOn = on
        if (!on) commitComposing()
    }

    override fun onStartInput(attribute: EditorInfo?, restarting: Boolean) {
        super.onStartInput(attribute, restarting)
        // Another field ends a voice session of the one before.
        if (!restarting && AsrManager.isRecording()) AsrManager.cancel("input_switched")
    }

    override fun onWindowShown() {
        super.onWindowShown()
        VisibilityTracker.visible = true
    }

    override fun onWindowHidden() {
        super.onWindowHidden()
        VisibilityTracker.visible = false
    }

    override fun onCreateInputView(): View = InputView(this, this).also { inputView = it }

    /** Where the keys write: a panel's own field while it takes them, else the editor's field. */
    private val editorConnection
        get() = inputView?.internalEditorIC ?: currentInputConnection

    /**
     * A key of the input view was pressed: a letter goes into the composing text, a space commits
     * the composing word and itself, enter commits it and sends the enter key.
     */
    fun onKey(text: String) {
        val engine = KeyboardJni.getKeyboardJni().engine
        if (text == InputView.ENTER) {
            commitComposing()
            for (action in intArrayOf(KeyEvent.ACTION_DOWN, KeyEvent.ACTION_UP)) {
                editorConnection?.sendKeyEvent(KeyEvent(action, KeyEvent.KEYCODE_ENTER))
            }
        } else if (text == InputView.SPACE) {
            commitComposing()
            editorConnection?.commitText(text, 1)
        } else {
            engine.type(text)
            editorConnection?.setComposingText(engine.composingText, 1)
            inputView?.candidateBar?.show(engine.candidates(), CandidateTracer.start())
        }
    }

    /** A candidate was picked: it is committed in place of the composing text. */
    fun commitCandidate(word: String) {
        val committed = KeyboardJni.getKeyboardJni().engine.commit(word)
        editorConnection?.commitText(committed, 1)
        inputView?.candidateBar?.show(emptyList())
    }

    /** Commits the composing text into the editor and the user dictionary. */
    fun commitComposing() {
        val engine = KeyboardJni.getKeyboardJni().engine
        if (engine.composingText.isEmpty()) return
        val word = engine.commit()
        editorConnection?.commitText(word, 1)
        inputView?.candidateBar?.show(emptyList())
    }

    override fun onDestroy() {
        owner.isDestroyed = true
        receivers.forEach(::unregisterReceiver)
        if (KeyboardJni.service === this) KeyboardJni.service = null
        inputView = null
        super.onDestroy()
    }

    companion object {
        @JvmStatic
        var inputView: InputView? = null
    }
}
