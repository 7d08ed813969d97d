/*
 * The input view that ImeService creates: the toolbar that the keyboard's toolbar config lists, the
 * candidate bar, and the keyboard's keys inside inputViewRoot, which turns to panel mode while a
 * panel is open: the toolbox, emoji and phrase panels cover the keys, the translation panel stands
 * above them; and the internal editor connection that a panel's own text field takes the keys through.
 */
package com.bytedance.android.doubaoime

import android.content.Context
import android.view.KeyEvent
import android.view.View
import android.view.inputmethod.InputConnection
import android.widget.Button
import android.widget.LinearLayout
import com.bytedance.android.input.keyboard.CustomToolbar.ToolbarReporter
import com.bytedance.android.input.basic.applog.api.IAppLog
import com.bytedance.android.input.keyboard.emoji.EmojiPanel
import com.bytedance.android.input.keyboard.translation.TranslationPanel
import com.bytedance.android.input.keyboard.reporter.PhrasePanel
import com.bytedance.android.input.speech.AsrManager
import com.bytedance.android.input.speech.VoiceSendController
import com.bytedance.android.input.track.ToolboxReporter
import com.bytedance.common_biz.tool_box.ToolboxItemAction
import com.bytedance.common_biz.tool_box.ToolboxPanel
import com.bytedance.common_biz.tool_bar.view.views.CandidateBarView
import org.json.JSONObject

class InputView(context: Context, private val service: ImeService) : LinearLayout(context) {

    class InputViewRoot(context: Context) : LinearLayout(context) {
        var isPanelMode = false
    }

    val inputViewRoot = InputViewRoot(context).apply { orientation = VERTICAL }

    var internalEditorIC: InputConnection? = null

    /** The translation panel's source text, which its controller translates. */
    var translationSource = ""

    val toolbar = LinearLayout(context)

    val candidateBar = CandidateBarView(context, KeyboardJni.getKeyboardJni().engine.userWords, service::commitCandidate)

    private val keys = LinearLayout(context).apply { orientation = VERTICAL }

    /** The open panel, if any, which covers the keys unless it is the translation panel. */
    var panel: View? = null
        private set

    val emojiPanel: EmojiPanel?
        get() = panel as? EmojiPanel

    init {
        orientation = VERTICAL
        for (button in ToolbarReporter.readToolbarState()?.buttons.orEmpty().filter { it.enabled }) {
            when (button.buttonName) {
                BTN_EMOJI -> addTool(BTN_EMOJI, "☺") { toggleEmojiPanel() }
                BTN_TRANSLATE -> addTool(BTN_TRANSLATE, "译") { togglePanel<TranslationPanel> { translationPanel() } }
                BTN_TOOLBOX -> addTool(BTN_TOOLBOX, "⋯") { togglePanel<ToolboxPanel> { ToolboxPanel(context, ::onTool) } }
                BTN_HIDE -> addTool(BTN_HIDE, "⌄") { service.requestHideSelf(0) }
                BTN_VOICE_SEND -> addTool(BTN_VOICE_SEND, "🎤", { VoiceSendController.isSendAvailable() }) { toggleVoice() }
            }
        }
        addView(toolbar)
        addView(candidateBar)
        for (row in ROWS) {
            val line = LinearLayout(context)
            for (key in row) {
                line.addView(Button(context).apply {
                    text = key
                    setOnClickListener { service.onKey(key) }
                }, LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f))
            }
            keys.addView(line)
        }
        inputViewRoot.addView(keys)
        addView(inputViewRoot)
    }

    private fun addTool(buttonName: String, label: String, enabled: () -> Boolean? = { null }, action: () -> Unit) {
        toolbar.addView(Button(context).apply {
            text = label
            tag = buttonName
            setOnClickListener {
                ToolbarReporter.reportToolbarClick(buttonName, enabled())
                action()
            }
        })
    }

    fun toggleEmojiPanel() = togglePanel<EmojiPanel> { EmojiPanel(context, ::commitText) }

    /** Closes the open panel if it is a [T], else opens the one [create] makes in its place. */
    private inline fun <reified T : View> togglePanel(create: () -> T) = showPanel(if (panel is T) null else create())

    fun showPanel(view: View?) {
        // The word being typed into a panel's field ends there, not in the next field.
        if (internalEditorIC != null) service.commitComposing()
        panel?.let(inputViewRoot::removeView)
        panel = view
        view?.let { inputViewRoot.addView(it, 0) }
        inputViewRoot.isPanelMode = view != null
        internalEditorIC = (view as? TranslationPanel)?.inputConnection
        keys.visibility = if (view == null || view is TranslationPanel) View.VISIBLE else View.GONE
    }

    private fun commitText(text: String) {
        service.currentInputConnection?.commitText(text, 1)
    }

    private fun onTool(action: ToolboxItemAction) {
        when (action) {
            ToolboxItemAction.EMOJI -> showPanel(EmojiPanel(context, ::commitText))
            ToolboxItemAction.TRANSLATE -> showPanel(translationPanel())
            ToolboxItemAction.COMMON_PHRASE -> showPanel(PhrasePanel(context, ::commitText))
            ToolboxItemAction.MOVE_CURSOR -> {
                ToolboxReporter.reportCursorMoveClick("toolbox")
                service.sendDownUpKeyEvents(KeyEvent.KEYCODE_DPAD_LEFT)
            }
            else -> {}
        }
    }

    /**
     * The translation panel: its translation stands in the host field as composing text, which
     * the panel's editor action commits and closing it takes back.
     */
    private fun translationPanel(): TranslationPanel {
        translationSource = ""
        val host = { service.currentInputConnection }
        return TranslationPanel(
            context,
            onSourceChanged = { translationSource = it },
            onDismiss = {
                host()?.setComposingText("", 1)
                showPanel(null)
            },
            languageSink = { code -> IAppLog.onEvent("translation_language", JSONObject().put("language", code)) },
            sessionHandler = { translation -> host()?.setComposingText(translation, 1) },
            onAnalytics = { event, code -> IAppLog.onEvent("translation_$event", JSONObject().put("language", code)) },
            onSourceCommit = {
                host()?.finishComposingText()
                showPanel(null)
            },
            sessionHost = { panel is TranslationPanel },
        )
    }

    /** The voice tool starts recognition, and on the next tap ends it: with a send where the editor's action allows. */
    private fun toggleVoice() {
        when {
            !AsrManager.isRecording() -> AsrManager.startRecognition("tool")
            VoiceSendController.currentSession != null -> VoiceSendController.finishSession("tool", true, null)
            else -> AsrManager.stopRecognition("tool", false)
        }
    }

    fun hasOpenPanel(): Boolean = inputViewRoot.isPanelMode

    companion object {
        const val SPACE = " "
        const val ENTER = "⏎"
        const val BTN_EMOJI = "btn_toolbar_emoji"
        const val BTN_HIDE = "btn_hide"
        const val BTN_TOOLBOX = "btn_toolbox"
        const val BTN_TRANSLATE = "btn_toolbar_translate"
        const val BTN_VOICE_SEND = "btn_toolbar_voice_send"
        private val ROWS = listOf(
            "qwertyuiop".map { it.toString() },
            "asdfghjkl".map { it.toString() },
            "zxcvbnm".map { it.toString() } + SPACE + ENTER,
        )
    }
}
