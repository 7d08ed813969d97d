/*
 * Answers an ordered visibility-check broadcast. It appends this process's pid to the "pids"
 * result array and sets "visible" when this process is visible.
 */
package com.bytedance.android.input.basic.tools

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Process
import visibility.VisibilityTracker

/**
 * 应答有序广播 CHECK_EXIT_VISIBILITY：回传本进程 pid，本进程可见时标记 visible。
 */
class InstallReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        val resultBundle: Bundle
        if (isOrderedBroadcast && intent.action == context.packageName + ".CHECK_EXIT_VISIBILITY") {
            resultBundle = getResultExtras(true) ?: return
            val list = resultBundle.getIntArray("pids") ?: IntArray(0)
            // 回传本进程 pid
            val pid = Process.myPid()
            // Grows the array by one and writes the pid into the new last slot, so [101, 102]
            // becomes [101, 102, pid].
            val newList = list.copyOf(list.size + 1)
            newList[newList.lastIndex] = pid
            resultBundle.putIntArray("pids", newList)
            // 确实VISIBLE
            if (VisibilityTracker.visibleActivities.isNotEmpty() || VisibilityTracker.visible) {
                // Only true is ever written, so a true set by an earlier receiver is never cleared
                // here.
                resultBundle.putBoolean("visible", true)
            }
            setResultExtras(resultBundle)
        }
    }
}
