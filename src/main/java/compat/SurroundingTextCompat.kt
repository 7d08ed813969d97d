package compat

import android.view.inputmethod.EditorInfo
import android.view.inputmethod.SurroundingText

/** The text around the selection that the editor handed over at the start of input (Android S+). */
object SurroundingTextCompat {
    private const val LENGTH = 128

    fun get(info: EditorInfo): SurroundingText? = info.getInitialSurroundingText(LENGTH, LENGTH, 0)
}
