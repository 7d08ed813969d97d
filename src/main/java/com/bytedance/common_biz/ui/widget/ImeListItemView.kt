/*
 * A settings row: its title and a switch.
 */
package com.bytedance.common_biz.ui.widget

import android.content.Context
import android.util.AttributeSet
import android.view.Gravity
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.widget.SwitchCompat
import ui.dp

class ImeListItemView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : LinearLayout(context, attrs) {
    val title = TextView(context)
    val switchButton = SwitchCompat(context)

    init {
        gravity = Gravity.CENTER_VERTICAL
        setPadding(16.dp, 12.dp, 16.dp, 12.dp)
        addView(title, LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f))
        addView(switchButton)
    }
}
