/*
 * Kotlin extensions that turn dp into whole pixels with the system display density, and that set
 * text size in sp.
 */
package ui

import android.content.res.Resources
import android.util.TypedValue
import android.widget.TextView

/** This many dp in pixels, rounded. */
val Int.dp: Int
    get() = toFloat().dp

val Float.dp: Int
    get() = Math.round(this * Resources.getSystem().displayMetrics.density)

fun TextView.setTextSizeSp(size: Float) = setTextSize(TypedValue.COMPLEX_UNIT_SP, size)
