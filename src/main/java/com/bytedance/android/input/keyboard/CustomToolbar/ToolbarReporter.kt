/*
 * Reads the keyboard's toolbar config and turns toolbar data into tracking output.
 * readToolbarState gets the config string from KeyboardJni and checks it before parsing. On any
 * failure it logs the error and returns null. reportToolbarClick and serializeState both map
 * button names through the Tool table and quietly skip names that are not in it.
 */
package com.bytedance.android.input.keyboard.CustomToolbar

import com.bytedance.android.doubaoime.KeyboardJni
import config.ToolbarState
import logging.Logger
import org.json.JSONArray
import org.json.JSONObject
import tracking.EventTrackerProvider

object ToolbarReporter {

    /** 读取当前工具栏配置，配置为空、缺少 buttons 或解析失败时返回 null。 */
    fun readToolbarState(): ToolbarState? {
        return runCatching {
            val toolbarConfig = KeyboardJni.getKeyboardJni().toolbarConfig
            // require throws an exception that runCatching catches, so a blank config or a missing
            // buttons array ends in the same log entry and null as a parse error.
            require(!toolbarConfig.isNullOrBlank() && JSONObject(toolbarConfig).optJSONArray("buttons") != null)
            ToolbarState.parse(toolbarConfig)
        }.onFailure {
            Logger.e("ToolbarReporter", "read toolbar config failed", it)
        }.getOrNull()
    }

    /**
     * 工具栏点击上报
     * @param buttonName 按钮名，不在映射表里直接跳过
     * @param enabled 语音发送工具上报时携带（true 为直接发送 / false 为进入编辑），其它工具不带该字段
     */
    fun reportToolbarClick(buttonName: String, enabled: Boolean?) {
        val tool = Tool.fromButtonName(buttonName) ?: return
        // Example: ("btn_toolbar_voice_send", false) gives tool_name voice_send and
        // voice_send_mode edit. Any other tool, or a null flag, gives only tool_name.
        val params = buildMap {
            put("tool_name", tool.value)
            if (tool == Tool.VOICE_SEND && enabled != null) {
                put("voice_send_mode", if (enabled) "send" else "edit")
            }
        }
        EventTrackerProvider.tracker.track("toolbar_tool_click", params, true)
    }

    /** 把启用的按钮按顺序序列化为 [{position, type}]，收起键盘按钮的 position 固定为 -1。 */
    fun serializeState(state: ToolbarState): String {
        val array = JSONArray()
        // The index counts every enabled button, including names Tool does not know. Example:
        // enabled [btn_hide, unknown, btn_toolbar_send] gives [{-1, keyboardclear}, {2, send}].
        state.buttons.filter { it.enabled }.forEachIndexed { index, entry ->
            val tool = Tool.fromButtonName(entry.buttonName) ?: return@forEachIndexed
            val item = JSONObject()
            item.put("position", if (tool == Tool.KEYBOARD_CLEAR) -1 else index)
            item.put("type", tool.value)
            array.put(item)
        }
        return array.toString()
    }

    /** 工具栏入口来源。 */
    enum class EntrySource(val value: String) {
        TOOLBOX("toolbox"),
        TOOLBAR_PRESS("toolbar_press"),
        KEYBOARD_SETTING("keyboard_setting"),
        APP("app");

        companion object
    }

    class EntryRecord(val entrySource: EntrySource, val detail: String?)

    /** 按钮名 → 上报用的工具名。 */
    enum class Tool(val buttonName: String, val value: String) {
        ASR_BIG("btn_speech_bar_two", "asr_big"),
        ASR_MEDIUM("btn_speech_bar_medium", "asr_medium"),
        ASR_SMALL("btn_speech_bar_single", "asr_small"),
        CLIPBOARD("btn_toolbar_clipboard", "clipboard"),
        TRANSLATION("btn_toolbar_translate", "translation"),
        EXPRESSION("btn_toolbar_emoji", "expression"),
        PHRASE("btn_toolbar_common_phrase", "phrase"),
        SMART_TEXT("btn_toolbar_text_organize", "smart_text"),
        FIND_WORD("btn_toolbar_handwriting_lookup", "find_word"),
        KEYBOARD_CLEAR("btn_hide", "keyboardclear"),
        TRADITION("btn_toolbar_hans_hant", "tradition"),
        ONE_HAND("btn_toolbar_one_hand", "onehand"),
        VOICE_SEND("btn_toolbar_voice_send", "voice_send"),
        KEYBOARD_SELECT("btn_toolbar_select_board", "keyboardselect"),
        SEND("btn_toolbar_send", "send"),
        SUPER_SUG("btn_toolbar_super_asso", "super_sug"),
        KEYBOARD_HEIGHT("btn_toolbar_keyboard_adjust", "keyboardheight"),
        MOVE_CURSOR("btn_toolbar_move_cursor", "cursormove");

        companion object {
            /**
             * Scans the entries in order and returns the first match, or null for a name that is
             * not in the table.
             */
            fun fromButtonName(buttonName: String): Tool? =
                entries.firstOrNull { it.buttonName == buttonName }
        }
    }
}
