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
import com.bytedance.android.doubaoime.proxy.ImeServiceInputBoxSwitchProxy
import com.bytedance.android.input.byte_bench.api.ImeByteBenchService
import com.bytedance.android.input.editor.InputConnectionWrapper
import com.bytedance.android.input.input_strategy.i.SelectionUpdateDecision
import com.bytedance.android.input.input_strategy.impl.ImeHostPinyinStrategy
import com.bytedance.android.input.manager.ActionReceiver
import com.bytedance.android.input.speech.AsrManager
import com.bytedance.android.input.speech.context.AsrContextSync
import com.bytedance.android.input.manager.ScreenStateReceiver
import com.bytedance.android.input.manager.ShutdownSaveReceiver
import edit.EditOutcome
import listener.ListenerOwner
import policy.HostPinyinEditorPolicy
import range.TextRange
import tracing.CandidateTracer
import visibility.VisibilityTracker

class ImeService : InputMethodService() {

    private val owner = ListenerOwner(this)
    private val receivers = mutableListOf<BroadcastReceiver>()

    var screenOn = true
        private set

    /** Writes the letters into the host field as its composing text, for the apps it is on for. */
    val hostPinyin = ImeHostPinyinStrategy(HostPinyinEditorPolicy())

    private val inputBoxSwitchProxy = ImeServiceInputBoxSwitchProxy(::isInputViewShown)

    val selectionTracker: SelectionTracker? = SelectionTracker()

    private var connectionWrapper: InputConnectionWrapper? = null

    /** The wrapper over the editor's connection that the keyboard writes through. */
    fun activeConnectionWrapper(): InputConnectionWrapper? {
        val connection = currentInputConnection ?: return null
        return connectionWrapper?.takeIf { it.connection === connection }
            ?: InputConnectionWrapper(connection, ::followSelection).also { connectionWrapper = it }
    }

    fun isWrapperDetached(wrapper: InputConnectionWrapper): Boolean = wrapper !== connectionWrapper

    override fun onCreate() {
        super.onCreate()
        KeyboardJni.service = this
        register(ScreenStateReceiver(owner), Intent.ACTION_SCREEN_OFF, Intent.ACTION_SCREEN_ON)
        register(ShutdownSaveReceiver(owner), Intent.ACTION_SHUTDOWN)
        register(ActionReceiver(owner) { requestHideSelf(0) }, Intent.ACTION_CLOSE_SYSTEM_DIALOGS)
        AsrContextSync.refresh()
        ImeByteBenchService.instance.init()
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
        hostPinyinEditor = attribute?.let(hostPinyin.editorFilter) == true
        hostPinyin.onStartInput(attribute, restarting)
    }

    override fun onStartInputView(info: EditorInfo?, restarting: Boolean) {
        super.onStartInputView(info, restarting)
        inputBoxSwitchProxy.onStartInputView(info, restarting)
    }

    override fun onUpdateSelection(
        oldSelStart: Int,
        oldSelEnd: Int,
        newSelStart: Int,
        newSelEnd: Int,
        candidatesStart: Int,
        candidatesEnd: Int,
    ) {
        super.onUpdateSelection(oldSelStart, oldSelEnd, newSelStart, newSelEnd, candidatesStart, candidatesEnd)
        val decision = hostPinyin.onUpdateSelection(oldSelStart, oldSelEnd, newSelStart, newSelEnd, candidatesStart, candidatesEnd)
        if (decision == SelectionUpdateDecision.CONTINUE) {
            followSelection(oldSelStart, oldSelEnd, newSelStart, newSelEnd, candidatesStart, candidatesEnd)
        }
    }

    /** The keyboard follows a selection change of the editor, its own edits' included. */
    @Suppress("UNUSED_PARAMETER")
    private fun followSelection(oldStart: Int, oldEnd: Int, start: Int, end: Int, candidatesStart: Int, candidatesEnd: Int) {
        selectionTracker?.follow(candidatesStart, candidatesEnd)
    }

    override fun onFinishInput() {
        hostPinyin.onInputSessionEnded(this, finishComposing = true, clearPendingEditor = false, deferSingleLetter = true)
        super.onFinishInput()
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
        get() = inputView?.internalEditorIC ?: activeConnectionWrapper()

    /** Host pinyin is on for the editor's app, as the settings said when its input started. */
    private var hostPinyinEditor = false

    /** Host pinyin is on for the editor, and no panel takes the keys. */
    private fun hostPinyinOn(): Boolean = inputView?.internalEditorIC == null && hostPinyinEditor

    /** Ends the host pinyin round, taking its draft out of the host field, before a commit. */
    private fun finishHostPinyin() {
        if (hostPinyin.session != null && inputView?.internalEditorIC == null) {
            hostPinyin.finishComposing(true, EditOutcome(), null)
        }
    }

    /**
     * A key of the input view was pressed: a letter goes into the composing text, which stands in
     * a panel's field, or in the host field where host pinyin is on, and else in the candidate
     * bar alone; a space commits the composing word and itself, enter commits it and sends the
     * enter key.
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
            val internal = inputView?.internalEditorIC
            if (internal != null) {
                internal.setComposingText(engine.composingText, 1)
            } else if (hostPinyinOn()) {
                hostPinyin.commitText(engine.composingText)
            }
            inputView?.candidateBar?.show(engine.candidates(), CandidateTracer.start())
        }
    }

    /** A candidate was picked: it is committed in place of the composing text. */
    fun commitCandidate(word: String) {
        val committed = KeyboardJni.getKeyboardJni().engine.commit(word)
        finishHostPinyin()
        editorConnection?.commitText(committed, 1)
        inputView?.candidateBar?.show(emptyList())
    }

    /** Commits the composing text into the editor and the user dictionary. */
    fun commitComposing() {
        val engine = KeyboardJni.getKeyboardJni().engine
        if (engine.composingText.isEmpty()) return
        val word = engine.commit()
        finishHostPinyin()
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

    /** What the keyboard knows of the editor's selection: the replacement a strategy announced. */
    class SelectionTracker {
        var lastText = ""

        private var expected: TextRange? = null

        @Suppress("UNUSED_PARAMETER")
        fun expectReplacement(start: Int, end: Int, text: String) {
            expected = TextRange(start, end)
        }

        fun clearPending() {
            expected = null
        }

        fun reset() {
            expected = null
        }

        /** The composing span that the announced replacement expects has arrived. */
        fun follow(candidatesStart: Int, candidatesEnd: Int) {
            if (expected == TextRange(candidatesStart, candidatesEnd)) expected = null
        }
    }

    companion object {
        @JvmStatic
        var inputView: InputView? = null
    }
}
