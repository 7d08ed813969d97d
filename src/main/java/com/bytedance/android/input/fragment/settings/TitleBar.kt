/*
 * The settings screen's title bar: a back button and the title.
 */
package com.bytedance.android.input.fragment.settings

import android.content.Context
import android.graphics.Typeface
import android.view.Gravity
import android.widget.LinearLayout
import android.widget.TextView
import ui.dp

/**
 * The back control is a plain text arrow, padded 16dp on each side so it can be tapped beyond the
 * glyph itself.
 */
class TitleBar(context: Context) : LinearLayout(context) {
    val back = TextView(context).apply { text = "‹"; textSize = 24f; setPadding(16.dp, 0, 16.dp, 0) }
    val title = TextView(context).apply { textSize = 18f }

    init {
        gravity = Gravity.CENTER_VERTICAL
        minimumHeight = 48.dp
        addView(back)
        // Zero width with weight 1 gives the title all the width left after the back arrow, so
        // setTitleCentered centers it within that space rather than across the whole bar.
        addView(title, LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f))
    }

    fun setTitleCentered() {
        title.gravity = Gravity.CENTER
    }

    fun setTextFont(typeface: Typeface) {
        title.typeface = typeface
    }

    /**
     * Each call replaces the arrow's earlier click listener; BaseSettingsFragment sets it again
     * every time a page's view is created.
     */
    fun setOnBackClickListener(listener: () -> Unit) {
        back.setOnClickListener { listener() }
    }
}
