/*
 * The toolbox: the tools the keyboard offers, laid out in the ToolboxStyle that the settings chose
 * (a row by default, a list for the app and avatar styles). A tap reports the tool and runs it.
 */
package com.bytedance.common_biz.tool_box

import android.content.Context
import android.widget.LinearLayout
import android.widget.TextView
import com.bytedance.android.input.track.ToolboxReporter
import com.bytedance.common_biz.tool_bar.view.config.ToolboxStyle
import ui.dp

class ToolboxPanel(context: Context, private val onAction: (ToolboxItemAction) -> Unit) : LinearLayout(context) {
    val style = savedStyle(context)

    init {
        orientation = if (style == ToolboxStyle.DEFAULT) HORIZONTAL else VERTICAL
        for ((action, label) in ITEMS) {
            addView(TextView(context).apply {
                text = label
                tag = action
                setPadding(12.dp, 12.dp, 12.dp, 12.dp)
                setOnClickListener {
                    ToolboxReporter.reportToolClick(action, style.name.lowercase(), null)
                    onAction(action)
                }
            })
        }
    }

    companion object {
        const val PREFS = "toolbox"
        const val KEY_STYLE = "toolbox_style"

        private val ITEMS = listOf(
            ToolboxItemAction.EMOJI to "Emoji",
            ToolboxItemAction.COMMON_PHRASE to "Phrases",
            ToolboxItemAction.MOVE_CURSOR to "Cursor ←",
        )

        /** The style stored by its code; DEFAULT when none or an unknown code is stored. */
        fun savedStyle(context: Context): ToolboxStyle {
            val code = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getInt(KEY_STYLE, ToolboxStyle.DEFAULT.code)
            return ToolboxStyle.values().firstOrNull { it.code == code } ?: ToolboxStyle.DEFAULT
        }
    }
}
