/*
 * Exercises voice send from the keyboard toolbar against a real EditText in a Robolectric
 * activity. The recognized text comes from SpeechRecognizer.RESULT_FILE, which is written before
 * each test, and every tap of the voice button is followed by idling the main looper. The tests
 * check that the text is committed only once and that the field's editor action runs only for a
 * send-type action. They also check that starting input on another field drops the session and
 * stops recording, and that without a result a delayed completion still performs the action.
 */
package com.bytedance.android.input.speech

import android.app.Activity
import android.text.InputType
import android.view.View
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethod
import android.widget.EditText
import com.bytedance.android.doubaoime.ImeService
import com.bytedance.android.doubaoime.InputView
import com.bytedance.android.input.speech.recognizer.SpeechRecognizer
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowLooper

@RunWith(RobolectricTestRunner::class)
class VoiceSendTest {
    private val app = RuntimeEnvironment.getApplication()
    private val service = Robolectric.buildService(ImeService::class.java).create().get()
    private val inputView = service.onCreateInputView() as InputView
    private val host = Robolectric.buildActivity(Activity::class.java).setup().get()
    /**
     * Holds the editor action ids the field's listener received, in order; an empty list means no
     * action ran.
     */
    private val actions = mutableListOf<Int>()

    @Before
    fun setUp() {
        File(app.filesDir, SpeechRecognizer.RESULT_FILE).writeText("see you at five")
    }

    private fun field(action: Int): EditText {
        val field = EditText(host).apply {
            imeOptions = action
            inputType = InputType.TYPE_CLASS_TEXT
            // Returning true marks the action as handled.
            setOnEditorActionListener { _, id, _ -> actions.add(id); true }
        }
        host.setContentView(field)
        val info = EditorInfo()
        // Binds the service's input to this field's connection, so each call to field switches the
        // service to a new field.
        val connection = field.onCreateInputConnection(info)
        (service.onCreateInputMethodInterface() as InputMethod).startInput(connection, info)
        return field
    }

    private fun tapVoice() {
        inputView.toolbar.findViewWithTag<View>(InputView.BTN_VOICE_SEND).performClick()
        ShadowLooper.idleMainLooper()
    }

    @Test
    fun voiceSendCommitsTheTextAndPerformsTheSendAction() {
        val field = field(EditorInfo.IME_ACTION_SEND)
        tapVoice()
        assertEquals("see you at five", field.text.toString())
        tapVoice()
        assertEquals("see you at five", field.text.toString())
        // After two taps the text appears once, exactly one SEND action has run, and no session
        // remains.
        assertEquals(listOf(EditorInfo.IME_ACTION_SEND), actions)
        assertNull(VoiceSendController.currentSession)
    }

    @Test
    fun aDoneFieldOnlyGetsTheText() {
        val field = field(EditorInfo.IME_ACTION_DONE)
        tapVoice()
        tapVoice()
        assertEquals("see you at five", field.text.toString())
        assertEquals(emptyList<Int>(), actions)
    }

    @Test
    fun switchingFieldsCancelsTheSession() {
        field(EditorInfo.IME_ACTION_SEND)
        tapVoice()
        val second = field(EditorInfo.IME_ACTION_SEND)
        assertNull(VoiceSendController.currentSession)
        assertFalse(AsrManager.isRecording())
        assertEquals("", second.text.toString())
        assertEquals(emptyList<Int>(), actions)
    }

    @Test
    fun withoutAFinalResultTheTimeoutCompletesTheSend() {
        // An empty result file leaves no final text, so only the timed completion can run the
        // action.
        File(app.filesDir, SpeechRecognizer.RESULT_FILE).writeText("")
        field(EditorInfo.IME_ACTION_SEARCH)
        AsrManager.startRecognition("tool")
        VoiceSendController.finishSession("tool", true) { }
        val pending = VoiceSendController.currentSession!!.pendingSend!!
        assertTrue(VoiceSendController.stopRecording(pending))
        // Removing the listener stops any recognizer result from arriving, which leaves the
        // delayed completion to run the action.
        AsrManager.recognizer.listener = null
        // Moves the main looper clock forward 2000 ms so that every delayed task due by then runs.
        ShadowLooper.idleMainLooper(2000, java.util.concurrent.TimeUnit.MILLISECONDS)
        assertEquals(listOf(EditorInfo.IME_ACTION_SEARCH), actions)
    }
}
