/*
 * Static-style wrappers over ui's dp extensions. dpToPxFloat instead uses the given resources'
 * density and does not round.
 */
package units

import android.content.res.Resources
import android.util.TypedValue
import android.widget.TextView
import ui.dp

object DpUtils {
    fun dpToPx(dp: Int): Int = dp.dp

    fun dpToPx(dp: Float): Int = dp.dp

    fun dpToPxFloat(resources: Resources, dp: Float): Float = dp * resources.displayMetrics.density

    fun setTextSizeDp(view: TextView, size: Float) = view.setTextSize(TypedValue.COMPLEX_UNIT_DIP, size)
}
