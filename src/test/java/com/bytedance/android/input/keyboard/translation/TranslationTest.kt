/*
 * Tests the input view's translation panel against a local TranslationServer whose URL is stored
 * when the test object is built. The constructor binds an EditText as the input target and
 * attaches the input view to a second activity so its keys count as shown. Tests press shown keys
 * and tap labels as a user would, then pump the main looper until the translation appears in the
 * host field. They cover choosing and keeping a target language, closing, committing with enter,
 * empty input, and a server error with retry.
 */
package com.bytedance.android.input.keyboard.translation

import android.app.Activity
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.BaseInputConnection
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethod
import android.widget.EditText
import android.widget.TextView
import com.bytedance.android.doubaoime.ImeService
import com.bytedance.android.doubaoime.InputView
import com.bytedance.android.doubaoime.KeyboardJni
import com.bytedance.android.input.keyboard.translation.server.TranslationServer
import java.util.concurrent.TimeUnit
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowLooper
import tooltips.ImeTooltips
import translate.TranslationService

@RunWith(RobolectricTestRunner::class)
class TranslationTest {
    private val server = TranslationServer().start()
    private val service = Robolectric.buildService(ImeService::class.java).create().get()
    private val inputView = service.onCreateInputView() as InputView
    private val field: EditText

    init {
        KeyboardJni.getKeyboardJni().engine.commit("")
        RuntimeEnvironment.getApplication().getSharedPreferences("ime_kv", 0).edit()
            .putString(TranslationService.BASE_URL_KEY, server.baseUrl).commit()
        val host = Robolectric.buildActivity(Activity::class.java).setup().get()
        field = EditText(host).also(host::setContentView)
        val info = EditorInfo()
        (service.onCreateInputMethodInterface() as InputMethod).startInput(field.onCreateInputConnection(info), info)
        // The input view needs a window of its own, or isShown would be false for every key and
        // type would fail.
        Robolectric.buildActivity(Activity::class.java).setup().get().setContentView(inputView)
    }

    @After
    fun stop() = server.stop()

    private fun openPanel(): TranslationPanel {
        inputView.toolbar.findViewWithTag<View>(InputView.BTN_TRANSLATE).performClick()
        ShadowLooper.idleMainLooper()
        // The cast fails the test if the translate button opens any other panel.
        return inputView.panel as TranslationPanel
    }

    /** The key view labelled [label] that the input view shows, if any. */
    private fun shownKey(label: String): View? =
        ArrayList<View>().also { inputView.findViewsWithText(it, label, View.FIND_VIEWS_WITH_TEXT) }
            .firstOrNull { it.isShown && (it as TextView).text.toString() == label }

    /** Presses the shown key views, as a user does; a hidden key fails the test. */
    private fun type(keys: String) = keys.forEach {
        // A newline maps to the enter key's label.
        val label = if (it == '\n') InputView.ENTER else it.toString()
        val key = shownKey(label)
        assertNotNull("key \"$label\" shown", key)
        key!!.performClick()
    }

    /**
     * Climbs from the shown text view to its first clickable ancestor, since a label may sit
     * inside a clickable row. It then allows up to 500 ms of main-looper time.
     */
    private fun tap(root: View, label: String) {
        val found = ArrayList<View>().also { root.findViewsWithText(it, label, View.FIND_VIEWS_WITH_TEXT) }
        var view = found.first { it.isShown }
        while (!view.isClickable) view = view.parent as View
        view.performClick()
        ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS)
    }

    /**
     * Gives up silently after about 300 rounds, so callers assert the awaited text afterwards.
     */
    private fun pumpUntil(done: () -> Boolean) {
        repeat(300) {
            ShadowLooper.idleMainLooper(16, TimeUnit.MILLISECONDS)
            if (done()) return
            Thread.sleep(10)
        }
    }

    @Test
    fun translatesIntoTheChosenLanguageKeepsItAndCommitsIntoTheHostField() {
        val panel = openPanel()
        // After choosing Chinese, typed text appears translated directly in the host field.
        // Picking French then retranslates the same text.
        tap(panel, "Auto")
        tap(panel, "Chinese")
        type("hello world")
        pumpUntil { field.text.toString() == "你好世界" }
        assertEquals("你好世界", field.text.toString())

        tap(panel, "Chinese")
        tap(panel, "French")
        pumpUntil { field.text.toString() == "bonjour monde" }
        assertEquals("bonjour monde", field.text.toString())
        // Closing the panel must clear the translated text from the field.
        tap(panel, RuntimeEnvironment.getApplication().getString(com.bytedance.android.doubaoime.R.string.translation_close_label))
        assertEquals("", field.text.toString())

        // The reopened panel keeps French, so "hello" becomes "bonjour". Enter commits it as plain
        // text, closes the panel and destroys it.
        val reopened = openPanel()
        type("hello")
        pumpUntil { field.text.toString() == "bonjour" }
        type("\n")
        ShadowLooper.idleMainLooper()
        assertEquals(null, inputView.panel)
        assertTrue(reopened.destroyed)
        assertEquals("bonjour", field.text.toString())
        assertEquals(-1, BaseInputConnection.getComposingSpanStart(field.text))

        inputView.toolbar.findViewWithTag<View>(InputView.BTN_EMOJI).performClick()
        assertNull("the emoji panel covers the keys", shownKey("q"))
    }

    @Test
    fun anEmptySourceAsksNothingAndAServerErrorOffersRetry() {
        openPanel()
        // A lone space gives an empty source, so no request may reach the server even after a
        // short wait.
        type(" ")
        ShadowLooper.idleMainLooper()
        Thread.sleep(100)
        assertEquals(emptyList<Pair<String, String>>(), server.requests)

        // While the server is rate limited, the service-error tooltip must appear. Tapping it
        // after the limit is lifted retries and translates.
        server.rateLimited = true
        type("hello")
        val busy = RuntimeEnvironment.getApplication().getString(com.bytedance.android.doubaoime.R.string.translation_service_error)
        pumpUntil { ImeTooltips.message == busy }
        assertEquals(busy, ImeTooltips.message)
        server.rateLimited = false
        tap(inputView, busy)
        pumpUntil { field.text.toString() == "你好" }
        assertEquals("你好", field.text.toString())
    }
}
