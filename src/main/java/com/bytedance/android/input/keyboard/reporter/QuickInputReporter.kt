/*
 * Sends one analytics event for an action on common phrases, built as a JSON object and passed to
 * IAppLog. report() drops calls that carry no usable data, writes booleans as 1 or 0, and adds the
 * optional fields only when they apply.
 */
package com.bytedance.android.input.keyboard.reporter

import com.bytedance.android.input.basic.applog.api.IAppLog
import org.json.JSONObject

object QuickInputReporter {

    @JvmStatic
    fun report(
        action: CommonPhraseActionType,
        pageType: CommonPhrasePageType,
        isPinned: Boolean,
        selectCnt: Int = 1,
        isAllSelect: Boolean = false,
        isAntiSelect: Boolean = false,
        dragBefore: Boolean? = null,
        dragAfter: Boolean? = null,
    ) {
        // && binds tighter than ||, so this returns when selectCnt is 0 or negative, or when the
        // action is DRAG and either pin state is null.
        if (selectCnt <= 0
            || action == CommonPhraseActionType.DRAG
            && (dragBefore == null || dragAfter == null)
        ) return
        IAppLog.onEvent("toolbox_common_phrase_click", JSONObject().apply {
            put("action_type", action.value)
            put("page_type", pageType.value)
            put("is_pinned", if (isPinned) 1 else 0)
            put("select_cnt", selectCnt)
            put("is_all_select", if (isAllSelect) 1 else 0)
            // is_anti_select is sent only together with an all-select.
            if (isAllSelect) {
                put("is_anti_select", if (isAntiSelect) 1 else 0)
            }
            if (action == CommonPhraseActionType.DRAG) {
                put("drag_before", if (dragBefore == true) "pin" else "not_pin")
                put("drag_after", if (dragAfter == true) "pin" else "not_pin")
            }
        })
    }

    enum class CommonPhraseActionType(val value: String) {
        PIN("pin"),
        UNPIN("unpin"),
        DELETE("delete"),
        DRAG("drag"),
        EDIT("edit"),
    }

    enum class CommonPhrasePageType(val value: String) {
        SIMPLE_LIST("simple_list"),
        MULTISELECT("multiselect"),
    }

    enum class ClipboardPageType(val value: String) {
        SIMPLE_LIST("simple_list"),
        MULTISELECT("multiselect"),
    }
}
