/*
 * Intercepts every touch a RecyclerView receives and then ignores it, so the list neither scrolls
 * nor hands touches to its items.
 */
package com.bytedance.common_biz.more_candidate

import android.view.MotionEvent
import androidx.recyclerview.widget.RecyclerView

class BlockScrollListener : RecyclerView.SimpleOnItemTouchListener() {
    override fun onInterceptTouchEvent(rv: RecyclerView, e: MotionEvent): Boolean {
        return true
    }
}
