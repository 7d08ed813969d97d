/*
 * Tests how the input method writes pinyin into a host EditText as composing text for packages
 * listed in "pinyin_enabled_hosts". The constructor clears the engine, allows the test package,
 * puts two fields in an activity, and creates the ImeService with its InputView. start binds a
 * field's input connection and starts the input view. type sends each key, then reports the
 * selection change back to the service. The tests read the field's composing span and
 * service.hostPinyin.session.
 */
package com.bytedance.android.input.input_strategy

import android.app.Activity
import android.text.InputFilter
import android.text.Selection
import android.view.inputmethod.BaseInputConnection
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethod
import android.widget.EditText
import android.widget.LinearLayout
import com.bytedance.android.doubaoime.ImeService
import com.bytedance.android.doubaoime.InputView
import com.bytedance.android.doubaoime.KeyboardJni
import com.bytedance.android.doubaoime.proxy.ImeServiceInputBoxSwitchProxy
import com.bytedance.android.input.input_strategy.impl.ImeHostPinyinStrategy
import java.util.concurrent.TimeUnit
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowLooper

@RunWith(RobolectricTestRunner::class)
class HostPinyinTest {
    private val service: ImeService
    private val inputView: InputView
    private val host = Robolectric.buildActivity(Activity::class.java).setup().get()
    /**
     * Two fields with ids 100 and 101; start copies the id into fieldId so the service can tell
     * the fields apart.
     */
    private val fields = List(2) { EditText(host).apply { id = 100 + it } }
    private var field = fields[0]
    /**
     * The range last reported to the service, passed as the old selection on each update.
     */
    private var selection = 0 to 0

    init {
        // The engine is cleared first so that letters left from an earlier test do not join this
        // round.
        KeyboardJni.getKeyboardJni().engine.commit("")
        RuntimeEnvironment.getApplication().getSharedPreferences("ime_kv", 0).edit()
            .putString("pinyin_enabled_hosts", "com.example.chat").commit()
        host.setContentView(LinearLayout(host).apply { fields.forEach(::addView) })
        service = Robolectric.buildService(ImeService::class.java).create().get()
        inputView = service.onCreateInputView() as InputView
    }

    @After
    fun clearEngine() {
        KeyboardJni.getKeyboardJni().engine.commit("")
    }

    private fun start(target: EditText, packageName: String = "com.example.chat") {
        field = target
        val info = EditorInfo().apply { this.packageName = packageName }
        val connection = target.onCreateInputConnection(info)
        info.fieldId = target.id
        (service.onCreateInputMethodInterface() as InputMethod).startInput(connection, info)
        service.onStartInputView(info, false)
        selection = Selection.getSelectionStart(target.text) to Selection.getSelectionEnd(target.text)
    }

    /** Each key, then the selection update that the system hands the input method after the host's change. */
    private fun type(keys: String) = keys.forEach {
        service.onKey(it.toString())
        val text = field.text
        val now = Selection.getSelectionStart(text) to Selection.getSelectionEnd(text)
        service.onUpdateSelection(
            selection.first, selection.second, now.first, now.second,
            BaseInputConnection.getComposingSpanStart(text), BaseInputConnection.getComposingSpanEnd(text),
        )
        selection = now
        ShadowLooper.idleMainLooper()
    }

    private fun composing() = field.text.let {
        BaseInputConnection.getComposingSpanStart(it) to BaseInputConnection.getComposingSpanEnd(it)
    }

    @Test
    fun typedLettersStandInTheHostFieldAsComposingTextAndCommitInPlace() {
        start(fields[0])
        type("ni")
        type("hao")
        assertEquals("nihao", field.text.toString())
        assertEquals(0 to 5, composing())

        // Committing the first shown candidate keeps the text but clears the composing span to
        // (-1, -1) and ends the session.
        inputView.candidateBar.shown.first().let(service::commitCandidate)
        assertEquals("nihao", field.text.toString())
        assertEquals(-1 to -1, composing())
        assertNull(service.hostPinyin.session)
    }

    @Test
    fun startingInputInAnotherFieldEndsTheRound() {
        start(fields[0])
        type("ni")
        assertEquals(0 to 2, composing())
        // Starting input in the second field ends the session. The engine is then cleared so "ma"
        // starts a new round, and the first field keeps "ni".
        start(fields[1])
        assertNull(service.hostPinyin.session)
        KeyboardJni.getKeyboardJni().engine.commit("")
        type("ma")
        assertEquals("ma", fields[1].text.toString())
        assertEquals("ni", fields[0].text.toString())
    }

    @Test
    fun aRestartIntoAnotherBoxOfTheSameAppResetsTheRound() {
        start(fields[0])
        type("ni")
        // The proxy's lambda returns true. Restarting into the same fieldId keeps the INLINE
        // session, while restarting into the other field's id clears it.
        val proxy = ImeServiceInputBoxSwitchProxy { true }
        val info = { id: Int -> EditorInfo().apply { packageName = "com.example.chat"; fieldId = id } }
        proxy.onStartInputView(info(fields[0].id), false)
        proxy.onStartInputView(info(fields[0].id), true)
        assertEquals(ImeHostPinyinStrategy.Display.INLINE, service.hostPinyin.session?.display)
        proxy.onStartInputView(info(fields[1].id), true)
        assertNull(service.hostPinyin.session)
    }

    @Test
    fun aHostThatIsNotAllowedGetsNoComposingText() {
        // The package is also listed as disabled here, so letters reach only the candidate bar. A
        // package in neither list gets no composing text either.
        RuntimeEnvironment.getApplication().getSharedPreferences("ime_kv", 0).edit()
            .putString("pinyin_disabled_hosts", "com.example.chat").commit()
        start(fields[0])
        type("ni")
        assertEquals("", field.text.toString())
        assertEquals("ni", inputView.candidateBar.shown.first())
        start(fields[1], "com.example.other")
        type("ni")
        assertEquals("", field.text.toString())
    }

    @Test
    fun aFieldThatKeepsOnlyAPrefixHandsTheRoundToTheCandidates() {
        // A length limit of 2 keeps only "ni" of "nih". After a second of main-looper time, the
        // session must show CANDIDATES with the LIMIT fault, offering "ni", and the field stays
        // "ni".
        fields[0].filters = arrayOf(InputFilter.LengthFilter(2))
        start(fields[0])
        type("nih")
        assertEquals("ni", field.text.toString())
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS)
        val session = service.hostPinyin.session!!
        assertEquals(ImeHostPinyinStrategy.Display.CANDIDATES, session.display)
        assertEquals(ImeHostPinyinStrategy.Fault.LIMIT, session.fault)
        assertEquals("ni", session.candidate?.text)
        assertEquals("ni", field.text.toString())
    }
}
