/*
 * Sends toolbox analytics events through the shared event tracker, always passing true as the
 * tracker's third argument. The cursor-move click event carries the editor's current send-action
 * name. The tool click event looks up the Tool entry for a ToolboxItemAction and reports its
 * string as tool_name; actions without an entry send nothing.
 */
package com.bytedance.android.input.track

import logging.DebugLog
import com.bytedance.android.doubaoime.KeyboardJni
import com.bytedance.common_biz.tool_box.ToolboxItemAction
import editor.EditorViewInfoHolder
import tracking.EventTrackerProvider

object ToolboxReporter {

    fun reportCursorMoveClick(clickStation: String?) {
        val tracker = EventTrackerProvider.tracker
        // Creates the shared holder when none exists, so the cast below finds an instance.
        if (EditorViewInfoHolder.instance == null) {
            EditorViewInfoHolder.instance = EditorViewInfoHolder()
        }
        val editorViewInfo = EditorViewInfoHolder.instance as EditorViewInfoHolder
        tracker.track("tool_cursormove_click", mapOf(
            "send_type" to KeyboardJni.getActionTypeName(editorViewInfo.currentActionType()),
            "click_station" to clickStation
        ), true)
    }

    fun reportToolClick(action: ToolboxItemAction, showType: String?, isSendMode: Boolean?) {
        // The search is a linear scan of the entries and the first match wins; an action with no
        // matching entry returns without logging or tracking.
        val tool = Tool.values().find { it.action == action } ?: return
        DebugLog.log("ToolboxReporter") { "event=toolbox_tool_click show_type=$showType tool_name=${tool.value}" }
        EventTrackerProvider.tracker.track("toolbox_tool_click", buildMap {
            put("show_type", showType)
            put("tool_name", tool.value)
            // voice_send_mode is added only for VOICE_SEND when the mode is known: false gives
            // "edit", true gives "send", and null leaves the key out. show_type is always put,
            // even when null.
            if (tool == Tool.VOICE_SEND && isSendMode != null) {
                put("voice_send_mode", if (isSendMode) "send" else "edit")
            }
        }, true)
    }

    /**
     * Each entry pairs a toolbox action with the string reported as tool_name, so adding a toolbox
     * action needs an entry here for it to be tracked.
     */
    enum class Tool(val action: ToolboxItemAction, val value: String) {
        ASR(ToolboxItemAction.VOICE_INPUT, "asr"),
        PHRASE(ToolboxItemAction.COMMON_PHRASE, "phrase"),
        EXPRESSION(ToolboxItemAction.EMOJI, "expression"),
        CLIPBOARD(ToolboxItemAction.CLIPBOARD, "clipboard"),
        KEYBOARD_SELECT(ToolboxItemAction.KEYBOARD_SELECT, "keyboardselect"),
        CUSTOM(ToolboxItemAction.CUSTOMIZE_TOOLBAR, "custom"),
        SMART_TEXT(ToolboxItemAction.TEXT_ORGANIZE, "smart_text"),
        FIND_WORD(ToolboxItemAction.HANDWRITING_LOOKUP, "find_word"),
        TRANSLATION(ToolboxItemAction.TRANSLATE, "translation"),
        SETTING(ToolboxItemAction.MORE_SETTINGS, "setting"),
        TRADITION(ToolboxItemAction.HANT, "tradition"),
        ONE_HAND(ToolboxItemAction.ONE_HAND, "onehand"),
        VOICE_SEND(ToolboxItemAction.VOICE_SEND, "voice_send"),
        FEEDBACK(ToolboxItemAction.FEEDBACK, "feedback"),
        SUPER_SUG(ToolboxItemAction.SUPER_ASSOCIATION, "super_sug"),
        KEYBOARD_HEIGHT(ToolboxItemAction.KEYBOARD_ADJUST, "keyboardheight"),
        MOVE_CURSOR(ToolboxItemAction.MOVE_CURSOR, "cursormove"),
    }
}
