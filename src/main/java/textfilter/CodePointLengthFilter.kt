package textfilter

import android.text.InputFilter
import android.text.Spanned

/**
 * Keeps a text at [maxCodePoints] code points: input that would pass it is cut to what fits, never
 * inside a surrogate pair, and [onLimit] is told.
 */
class CodePointLengthFilter(private val maxCodePoints: Int, private val onLimit: () -> Unit) : InputFilter {
    override fun filter(source: CharSequence, start: Int, end: Int, dest: Spanned, dstart: Int, dend: Int): CharSequence? {
        val kept = Character.codePointCount(dest, 0, dstart) + Character.codePointCount(dest, dend, dest.length)
        val room = maxCodePoints - kept
        val incoming = Character.codePointCount(source, start, end)
        if (incoming <= room) return null
        onLimit()
        if (room <= 0) return ""
        return source.subSequence(start, Character.offsetByCodePoints(source, start, room))
    }
}
