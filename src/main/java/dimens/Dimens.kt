/*
 * Sizes in dp for views built in code.
 */
package dimens

import android.content.res.Resources
import android.util.TypedValue
import android.widget.TextView
import ui.dp

/** [value] dp in pixels, rounded. */
fun dp(value: Float): Int = value.dp

fun Resources.dpToPx(value: Float): Float = value * displayMetrics.density

fun TextView.setTextSizeDp(size: Float) = setTextSize(TypedValue.COMPLEX_UNIT_DIP, size)
