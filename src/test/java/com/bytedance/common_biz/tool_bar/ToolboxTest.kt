/*
 * Opens the toolbox from the keyboard toolbar and checks its layout and the app-log events its
 * tools report. The tests cover the stored toolbox style, the editor's send action in the
 * cursor-move report, and pinning a common phrase with a long press.
 */
package com.bytedance.common_biz.tool_bar

import android.content.Context
import android.view.View
import android.view.inputmethod.BaseInputConnection
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethod
import android.widget.LinearLayout
import android.widget.TextView
import com.bytedance.android.doubaoime.ImeService
import com.bytedance.android.doubaoime.InputView
import com.bytedance.android.input.basic.applog.api.IAppLog
import com.bytedance.android.input.keyboard.reporter.PhrasePanel
import com.bytedance.common_biz.tool_bar.view.config.ToolboxStyle
import com.bytedance.common_biz.tool_box.ToolboxItemAction
import com.bytedance.common_biz.tool_box.ToolboxPanel
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class ToolboxTest {
    private val service = Robolectric.buildService(ImeService::class.java).create().get()
    private val inputView = service.onCreateInputView() as InputView

    /**
     * Finds the newest line under the app-log tag that starts with the event name and a space, and
     * parses the rest of the line as JSON. last throws if no such line exists, and the parse
     * throws if the rest is not an object; either one fails the test.
     */
    private fun event(name: String): JSONObject =
        JSONObject(ShadowLog.getLogsForTag(IAppLog.TAG).last { it.msg.startsWith("$name ") }.msg.substringAfter(' '))

    private fun openToolbox(): ToolboxPanel {
        inputView.toolbar.findViewWithTag<View>(InputView.BTN_TOOLBOX).performClick()
        // The cast fails the test if the toolbox button opened some other panel.
        return inputView.panel as ToolboxPanel
    }

    @Test
    fun theToolboxFollowsTheChosenStyleAndReportsItsTools() {
        // The style is stored before the toolbox opens, so the panel is built in the APP style.
        RuntimeEnvironment.getApplication().getSharedPreferences(ToolboxPanel.PREFS, Context.MODE_PRIVATE)
            .edit().putInt(ToolboxPanel.KEY_STYLE, ToolboxStyle.APP.code).commit()
        val toolbox = openToolbox()
        assertEquals(LinearLayout.VERTICAL, toolbox.orientation)
        toolbox.findViewWithTag<View>(ToolboxItemAction.EMOJI).performClick()
        assertEquals("app", event("toolbox_tool_click").getString("show_type"))
        assertEquals("expression", event("toolbox_tool_click").getString("tool_name"))
        // Choosing the emoji tool replaces the toolbox with the emoji panel.
        assertEquals(inputView.emojiPanel, inputView.panel)
    }

    /**
     * Input starts on an editor whose imeOptions carry IME_ACTION_SEND, which the cursor-move
     * report gives as send_type send.
     */
    @Test
    fun movingTheCursorReportsTheEditorsSendAction() {
        (service.onCreateInputMethodInterface() as InputMethod)
            .startInput(BaseInputConnection(inputView, false), EditorInfo().apply { imeOptions = EditorInfo.IME_ACTION_SEND })
        openToolbox().findViewWithTag<View>(ToolboxItemAction.MOVE_CURSOR).performClick()
        assertEquals("send", event("tool_cursormove_click").getString("send_type"))
        // No style is stored in this test, and show_type is default.
        assertEquals("default", event("toolbox_tool_click").getString("show_type"))
    }

    @Test
    fun aLongPressPinsAPhraseFirstAndIsReported() {
        openToolbox().findViewWithTag<View>(ToolboxItemAction.COMMON_PHRASE).performClick()
        val phrases = inputView.panel as PhrasePanel
        assertEquals(listOf("On my way", "Thank you", "See you soon"), phrases.shown)
        (phrases.getChildAt(2) as TextView).performLongClick()
        // Long-pressing the third child, See you soon, moved it to the front.
        assertEquals(listOf("See you soon", "On my way", "Thank you"), phrases.shown)
        val report = event("toolbox_common_phrase_click")
        assertEquals("pin", report.getString("action_type"))
        assertEquals(0, report.getInt("is_pinned"))
    }
}
