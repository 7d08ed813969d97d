/*
 * Handles the final result of the ordered visibility check. It runs the pending exit callback only
 * when the reply came before the deadline, the replied pids equal the expected set, and nothing
 * reports being visible. The shared callback reference is cleared and the timeout runnable is
 * cancelled before any check, so a later delivery finds no callback and returns.
 */
package com.bytedance.android.input.basic.tools

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.Handler
import android.os.SystemClock
import kotlin.jvm.internal.Ref
import logging.LazyLog
import visibility.VisibilityTracker

/**
 * 接收可见性有序广播的最终结果：超时、回复不全或仍可见时跳过，否则执行退出回调。
 */
class ExitCheckReceiver(
    private val pendingCallback: Ref.ObjectRef<((Set<Int>) -> Unit)?>,
    private val handler: Handler,
    private val timeoutRunnable: Runnable,
    private val deadline: Long,
    private val packages: Set<Int>,
) : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        // 本次退出流程的标志，置空
        val consumer = pendingCallback.element ?: return
        pendingCallback.element = null
        VisibilityTracker.exitPending = false
        handler.removeCallbacks(timeoutRunnable)
        if (SystemClock.uptimeMillis() >= deadline) {
            LazyLog.debug("AppProcessExit") {
                "event=exit_skipped reason=visibility_timeout"
            }
            return
        }
        val bundle = getResultExtras(false)
        // Set equality ignores order and duplicates. A missing bundle or array gives null, which
        // never equals the expected set. For example, expected {100, 200} with replies [100] is
        // skipped and logged with expected=2 replied=1.
        val visiblePackages = bundle?.getIntArray("pids")?.toHashSet()
        // 外进程可见性
        if (visiblePackages != packages) {
            LazyLog.debug("AppProcessExit") {
                "event=exit_skipped reason=visibility_incomplete expected=${packages.size} replied=${visiblePackages?.size ?: 0}"
            }
            return
        }
        // 自进程可见性
        val stillVisible = bundle.getBoolean("visible", true)
        if (stillVisible || VisibilityTracker.visibleActivities.isNotEmpty() || VisibilityTracker.visible) {
            LazyLog.debug("AppProcessExit") {
                "event=exit_skipped reason=visible_activity"
            }
            return
        }
        try {
            // 执行退出回调
            consumer(packages)
        } catch (t: Exception) {
            LazyLog.error("AppProcessExit") { "event=exit_failed type=${t.javaClass.simpleName}" }
        }
    }
}
