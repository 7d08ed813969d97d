/*
 * An edit text that gives every line of its text and its hint a fixed pixel height, with the
 * glyphs centred inside it. A text watcher puts a single FixedLineHeightSpan back over the whole
 * text after each edit. The init block turns off extra line spacing so that this span alone sets
 * the line height. The hint gets its own span of 15f * 1.5f dp.
 */
package com.bytedance.android.input.keyboard.translation

import android.content.Context
import android.graphics.Paint
import android.os.Build
import android.text.Editable
import android.text.NoCopySpan
import android.text.SpannableString
import android.text.Spanned
import android.text.TextWatcher
import android.text.style.LineHeightSpan
import android.util.AttributeSet
import com.bytedance.android.input.keyboard.internaleditor.InternalEditorEditText
import util.DpUtils

class TranslationSourceEditText @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null
) : InternalEditorEditText(context, attrs) {

    companion object {
        @JvmStatic
        fun applyLineHeightSpan(text: Editable?) {
            if (text == null) return
            // An existing span is reused, so repeated edits never stack spans; a new 22.5 dp span
            // is made only when the text has none.
            val span = text.getSpans(0, text.length, FixedLineHeightSpan::class.java)
                .firstOrNull()
                ?: FixedLineHeightSpan(DpUtils.dpToPx(22.5f))
            // setSpan runs only when the span does not already cover 0..length. A new span, which
            // reports a start of -1, is one such case.
            if (text.getSpanStart(span) != 0 || text.getSpanEnd(span) != text.length) {
                text.setSpan(span, 0, text.length, Spanned.SPAN_INCLUSIVE_INCLUSIVE)
            }
        }
    }

    init {
        // With extra 0 and multiplier 1, line height comes only from the font metrics that the
        // span rewrites. On P and later, fallback spacing is off so that fallback fonts cannot
        // make lines taller.
        setLineSpacing(0f, 1f)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            isFallbackLineSpacing = false
        }
        addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
            }

            override fun afterTextChanged(s: Editable?) {
                applyLineHeightSpan(s)
            }
        })
        // The watcher reacts only to later changes, so text present at construction is wrapped
        // here.
        applyLineHeightSpan(text)
        // Rewraps any hint set from attributes, because the text span does not reach the hint.
        setSourceHint(hint)
    }

    // Treats the view as window-focused whenever it holds focus itself.
    override fun hasWindowFocus(): Boolean = isFocused || super.hasWindowFocus()

    fun setSourceHint(hint: CharSequence?) {
        val spannedHint = hint?.let {
            SpannableString(hint).apply {
                setSpan(
                    FixedLineHeightSpan(DpUtils.dpToPx(15f * 1.5f)),
                    0,
                    length,
                    Spanned.SPAN_INCLUSIVE_INCLUSIVE
                )
            }
        }
        setHint(spannedHint)
    }

    class FixedLineHeightSpan(val height: Int) : LineHeightSpan, NoCopySpan {
        override fun chooseHeight(
            text: CharSequence,
            start: Int,
            end: Int,
            spannedStartV: Int,
            lineVerticalBounds: Int,
            fm: Paint.FontMetricsInt
        ) {
            // Centers the glyphs vertically inside a line of fixed height.
            val descent = fm.descent
            val ascent = fm.ascent
            // Example: height 60, ascent -40, descent 10 gives a glyph height of 50. The ascent
            // becomes -40 - 10/2 = -45 and the descent becomes 15. Integer division truncates, so
            // with a height of 61 the odd pixel goes below. If the height is smaller than the
            // glyphs, the difference is negative and the line shrinks evenly.
            fm.ascent = ascent - (height - (descent - ascent)) / 2
            fm.descent = fm.ascent + height
            // top and bottom are set equal to the new ascent and descent, and leading is cleared,
            // so no extra space is added.
            fm.top = fm.ascent
            fm.bottom = fm.descent
            fm.leading = 0
        }
    }
}
