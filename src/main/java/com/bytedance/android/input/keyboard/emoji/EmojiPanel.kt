/*
 * The emoji panel: a row of tabs (recent emoji as an icon, then the emoji groups as text) over the
 * selected tab's emoji. Selecting a tab marks it selected and moves the indicator under it, which
 * follows the tab's layout through one single-instance layout listener.
 */
package com.bytedance.android.input.keyboard.emoji

import android.content.Context
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import com.bytedance.android.doubaoime.R
import listeners.SingleInstanceListener
import ui.dp

class EmojiPanel(context: Context, private val onEmoji: (String) -> Unit) : LinearLayout(context) {
    /**
     * Recently tapped emoji, newest first and without repeats; it exists only in this panel
     * instance, so every new panel starts with it empty.
     */
    private val recent = ArrayDeque<String>()
    private val tabs: List<View>
    private val content = LinearLayout(context)
    private val indicator = View(context).apply { setBackgroundResource(R.color.ime_color_primary) }
    /**
     * One listener is shared by all tabs and select moves it from the old tab to the new one, so
     * only the selected tab's layout places the indicator: its left edge becomes the indicator's
     * x, and its width becomes the indicator's width.
     */
    private val indicatorListener = object : SingleInstanceListener {
        override fun onLayoutChange(v: View, l: Int, t: Int, r: Int, b: Int, ol: Int, ot: Int, or: Int, ob: Int) {
            indicator.translationX = l.toFloat()
            indicator.layoutParams = indicator.layoutParams.apply { width = r - l }
        }
    }

    /**
     * Is -1 until the first select, and getOrNull turns that into no previous tab to clear.
     */
    var selectedTab = -1
        private set

    init {
        orientation = VERTICAL
        val row = LinearLayout(context)
        // Tab 0 is the recent icon, and tab i from 1 up shows GROUPS[i - 1], labelled by that
        // group's first emoji; for example, tab 2 shows "👍".
        tabs = listOf<View>(EmojiTabIcon(context).apply { setImageResource(R.drawable.ic_emoji_recent) }) +
            GROUPS.map { group -> EmojiTabText(context).apply { text = group.first() } }
        tabs.forEachIndexed { index, tab ->
            tab.setOnClickListener { select(index) }
            row.addView(tab, LayoutParams(0, 36.dp, 1f))
        }
        addView(row)
        addView(indicator, LayoutParams(0, 2.dp))
        addView(content)
        // At construction recent is still empty, so this opens tab 1, the first group.
        select(if (recent.isEmpty()) 1 else 0)
    }

    /**
     * index must lie within tabs, since tabs[index] throws otherwise; selecting the open tab again
     * rebuilds its content.
     */
    fun select(index: Int) {
        tabs.getOrNull(selectedTab)?.apply {
            isSelected = false
            removeOnLayoutChangeListener(indicatorListener)
        }
        selectedTab = index
        tabs[index].isSelected = true
        tabs[index].addOnLayoutChangeListener(indicatorListener)
        content.removeAllViews()
        // The recent tab shows a copy taken now, so taps that reorder recent show up only when a
        // tab is selected again.
        for (emoji in if (index == 0) recent.toList() else GROUPS[index - 1]) {
            content.addView(TextView(context).apply {
                text = emoji
                setPadding(8.dp, 8.dp, 8.dp, 8.dp)
                setOnClickListener {
                    // Removing before addFirst moves a repeated emoji to the front: tapping 😂 with
                    // recent [😀, 😂] gives [😂, 😀].
                    recent.remove(emoji)
                    recent.addFirst(emoji)
                    onEmoji(emoji)
                }
            })
        }
    }

    private companion object {
        val GROUPS = listOf(
            listOf("😀", "😂", "😊", "😍", "😭", "😅"),
            listOf("👍", "👏", "🙏", "👌", "✌", "💪"),
        )
    }
}
