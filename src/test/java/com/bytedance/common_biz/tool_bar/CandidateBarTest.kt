/*
 * Tests the candidate bar's long-press menu, its pin store and undo toast, picking a candidate,
 * and the emoji tool. setUp resets the engine's user words to nihao and nihaoma, builds a fresh
 * service and input view, attaches the view to an activity, and types n then i. The engine offers
 * the composing text first, followed by the learned words that start with it, which gives ni,
 * nihao, nihaoma. Calling setUp again rebuilds the view while the pin store keeps its pins, and
 * one test uses this as a restart.
 */
package com.bytedance.common_biz.tool_bar

import android.app.Activity
import android.view.View
import android.widget.TextView
import com.bytedance.android.doubaoime.ImeService
import com.bytedance.android.doubaoime.InputView
import com.bytedance.android.doubaoime.KeyboardJni
import com.bytedance.android.doubaoime.R
import com.bytedance.android.input.basic.applog.api.IAppLog
import com.bytedance.common_biz.tool_bar.view.pin.CandidatePinStore
import com.bytedance.common_biz.tool_bar.view.views.CandidateBarView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowLooper

@RunWith(RobolectricTestRunner::class)
class CandidateBarTest {
    private val engine = KeyboardJni.getKeyboardJni().engine
    private lateinit var inputView: InputView
    /**
     * Read through inputView on each access, so after setUp runs again it refers to the new view's
     * bar.
     */
    private val bar: CandidateBarView
        get() = inputView.candidateBar

    @Before
    fun setUp() {
        // Committing a blank string clears any composing text without learning a word.
        engine.commit("")
        engine.userWords.clear()
        engine.userWords.addAll(listOf("nihao", "nihaoma"))
        val service = Robolectric.buildService(ImeService::class.java).create().get()
        inputView = service.onCreateInputView() as InputView
        // Attaching the view to an activity lets the bar's list lay out, so findViewByPosition can
        // return its rows.
        Robolectric.buildActivity(Activity::class.java).setup().get().setContentView(inputView)
        service.onKey("n")
        service.onKey("i")
        ShadowLooper.idleMainLooper()
    }

    private fun longPress(position: Int) {
        // Throws a NullPointerException if no row at that position has been laid out.
        bar.list.layoutManager!!.findViewByPosition(position)!!.performLongClick()
        ShadowLooper.idleMainLooper()
    }

    /**
     * The tests use primary_text as the delete action, and secondary_text reads Pin or Unpin.
     */
    private fun menuAction(id: Int): TextView = bar.menu!!.findViewById<TextView>(id)!!

    @Test
    fun pinMovesTheCandidateFirstAndUndoPutsItBack() {
        assertEquals(listOf("ni", "nihao", "nihaoma"), bar.shown)
        longPress(1)
        assertEquals("Pin", menuAction(R.id.secondary_text).text)
        menuAction(R.id.secondary_text).performClick()
        ShadowLooper.idleMainLooper()
        assertNull(bar.menu)
        assertEquals(listOf("nihao", "ni", "nihaoma"), bar.shown)
        val toast = bar.toast!!
        assertEquals("Pinned \"nihao\"", toast.findViewById<TextView>(R.id.candidate_toast_message)!!.text)
        // After pinning, the second child of the row now in first place is expected to be visible.
        assertEquals(View.VISIBLE, bar.list.layoutManager!!.findViewByPosition(0).let { (it as android.view.ViewGroup).getChildAt(1).visibility })

        toast.findViewById<View>(R.id.candidate_toast_undo)!!.performClick()
        assertEquals(listOf("ni", "nihao", "nihaoma"), bar.shown)
        assertNull(bar.toast)
    }

    @Test
    fun aPinnedCandidateOffersUnpinAndStaysFirstAfterARestart() {
        longPress(2)
        menuAction(R.id.secondary_text).performClick()
        ShadowLooper.idleMainLooper()
        // The pin has been saved, and the second setUp below depends on that.
        assertEquals(listOf("nihaoma"), CandidatePinStore(RuntimeEnvironment.getApplication()).pinned)

        // Rebuilds the service and the view; only the pin store carries over, so nihaoma comes
        // first.
        setUp()
        assertEquals(listOf("nihaoma", "ni", "nihao"), bar.shown)
        longPress(0)
        assertEquals("Unpin", menuAction(R.id.secondary_text).text)
        menuAction(R.id.secondary_text).performClick()
        ShadowLooper.idleMainLooper()
        assertEquals(listOf("ni", "nihao", "nihaoma"), bar.shown)
    }

    @Test
    fun deleteRemovesTheCandidateFromTheDictionaryUntilUndone() {
        longPress(1)
        menuAction(R.id.primary_text).performClick()
        ShadowLooper.idleMainLooper()
        assertEquals(listOf("ni", "nihaoma"), bar.shown)
        // Delete removes the word from the engine's user words as well, not only from the bar.
        assertFalse("nihao" in engine.userWords)

        bar.toast!!.findViewById<View>(R.id.candidate_toast_undo)!!.performClick()
        assertEquals(listOf("ni", "nihao", "nihaoma"), bar.shown)
        assertTrue("nihao" in engine.userWords)
    }

    @Test
    fun pickingACandidateCommitsItAndClearsTheBar() {
        bar.list.layoutManager!!.findViewByPosition(1)!!.performClick()
        // Once the composing text is cleared, the engine's candidates() returns an empty list, so
        // the bar shows nothing.
        assertEquals(emptyList<String>(), bar.shown)
        assertEquals("", engine.composingText)
    }

    @Test
    fun theEmojiToolIsReportedAndItsTabsSelect() {
        inputView.toolbar.findViewWithTag<View>(InputView.BTN_EMOJI).performClick()
        assertTrue(ShadowLog.getLogsForTag(IAppLog.TAG).any { it.msg.startsWith("toolbar_tool_click") && it.msg.contains("expression") })
        val panel = inputView.emojiPanel
        assertNotNull(panel)
        assertTrue(inputView.hasOpenPanel())
        // The emoji panel opens on tab 1.
        assertEquals(1, panel!!.selectedTab)
        panel.select(2)
        assertEquals(2, panel.selectedTab)
    }
}
