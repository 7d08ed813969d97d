package com.bytedance.android.input.engine.network

import android.content.BroadcastReceiver
import com.bytedance.android.input.manager.SaveFailureMessage
import logging.LazyLog

/**
 * Finishes a broadcast kept open by goAsync once the keyboard engine's work ends; a failure is
 * logged with [SaveFailureMessage].
 */
class PendingResultCallback(private val pendingResult: BroadcastReceiver.PendingResult) {
    fun onResult(success: Boolean) {
        if (!success) LazyLog.error("ShutdownSave", SaveFailureMessage)
        pendingResult.finish()
    }
}
