package com.bytedance.android.input.fragment.settings

import android.app.Activity
import android.view.Gravity
import android.widget.Toast

object SyncToast {
    /** Shows [message] at [yOffset] pixels above the bottom of the screen. */
    fun show(activity: Activity, yOffset: Int, message: String) {
        Toast.makeText(activity, message, Toast.LENGTH_SHORT).apply {
            setGravity(Gravity.BOTTOM or Gravity.CENTER_HORIZONTAL, 0, yOffset)
        }.show()
    }
}
