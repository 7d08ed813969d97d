package com.bytedance.android.input.fragment.settings

import android.util.TypedValue
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

object ContentDescription {
    /** Keeps the text in [view] from growing past [maxScale] times its size with the system font scale. */
    fun applyMaxScale(view: View, maxScale: Float) {
        val scale = view.resources.configuration.fontScale
        if (scale <= maxScale) return
        if (view is TextView) view.setTextSize(TypedValue.COMPLEX_UNIT_PX, view.textSize / scale * maxScale)
        if (view is ViewGroup) for (i in 0 until view.childCount) applyMaxScale(view.getChildAt(i), maxScale)
    }
}
