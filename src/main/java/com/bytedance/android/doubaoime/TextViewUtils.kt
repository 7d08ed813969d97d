package com.bytedance.android.doubaoime

import android.util.TypedValue
import android.widget.TextView

object TextViewUtils {
    /** Shrinks the text of [view] to fit its width on one line. */
    fun adjustText(view: TextView) {
        val available = view.width - view.totalPaddingLeft - view.totalPaddingRight
        val needed = view.paint.measureText(view.text.toString())
        if (available > 0 && needed > available) {
            view.setTextSize(TypedValue.COMPLEX_UNIT_PX, view.textSize * available / needed)
        }
    }
}
