/*
 * The common phrases, pinned ones first: a tap picks a phrase, a long press pins or unpins it, and
 * each pin action is reported through QuickInputReporter.
 */
package com.bytedance.android.input.keyboard.reporter

import android.content.Context
import android.widget.LinearLayout
import android.widget.TextView
import com.bytedance.android.doubaoime.R
import com.bytedance.android.input.keyboard.reporter.QuickInputReporter.CommonPhraseActionType
import com.bytedance.android.input.keyboard.reporter.QuickInputReporter.CommonPhrasePageType
import com.bytedance.common_biz.tool_bar.view.pin.CandidatePinStore
import ui.dp

class PhrasePanel(context: Context, private val onPick: (String) -> Unit) : LinearLayout(context) {
    /**
     * Phrase pins live in their own preferences file, apart from the candidate bar's default
     * store.
     */
    private val pins = CandidatePinStore(context, "phrase_pins")
    private val phrases = context.resources.getStringArray(R.array.common_phrases).toList()

    /**
     * Recomputed on every read from the resource phrases and the current pins: phrases [A, B, C]
     * with C pinned give [C, A, B].
     */
    val shown: List<String>
        get() = pins.order(phrases)

    init {
        orientation = VERTICAL
        refresh()
    }

    /**
     * Rebuilds every row, so a pin change reorders the list at once.
     */
    private fun refresh() {
        removeAllViews()
        for (phrase in shown) {
            addView(TextView(context).apply {
                text = phrase
                setPadding(12.dp, 8.dp, 12.dp, 8.dp)
                setOnClickListener { onPick(phrase) }
                setOnLongClickListener {
                    // The state is read before toggling, so the reported action and the flag
                    // passed to report both describe the phrase as it was before the long press.
                    val pinned = pins.isPinned(phrase)
                    if (pinned) pins.unpin(phrase) else pins.pin(phrase)
                    val action = if (pinned) CommonPhraseActionType.UNPIN else CommonPhraseActionType.PIN
                    QuickInputReporter.report(action, CommonPhrasePageType.SIMPLE_LIST, pinned)
                    refresh()
                    // Returning true consumes the long press, so the tap handler does not also
                    // pick the phrase.
                    true
                }
            })
        }
    }
}
