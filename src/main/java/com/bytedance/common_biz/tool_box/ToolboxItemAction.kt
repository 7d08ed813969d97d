package com.bytedance.common_biz.tool_box

/** The tools the toolbox offers. */
enum class ToolboxItemAction {
    VOICE_INPUT,
    COMMON_PHRASE,
    EMOJI,
    CLIPBOARD,
    KEYBOARD_SELECT,
    CUSTOMIZE_TOOLBAR,
    TEXT_ORGANIZE,
    HANDWRITING_LOOKUP,
    TRANSLATE,
    MORE_SETTINGS,
    HANT,
    ONE_HAND,
    VOICE_SEND,
    FEEDBACK,
    SUPER_ASSOCIATION,
    KEYBOARD_ADJUST,
    MOVE_CURSOR,
}
