/*
 * A broadcast receiver that, unless its host is destroyed, asks the native keyboard to save user
 * dictionaries. goAsync keeps the broadcast open, and the pending result is handed to
 * PendingResultCallback to be finished later.
 */
package com.bytedance.android.input.manager

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import com.bytedance.android.doubaoime.KeyboardJni
import com.bytedance.android.input.engine.network.PendingResultCallback
import listener.ListenerOwner

class ShutdownSaveReceiver(val host: ListenerOwner) : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        if (host.isDestroyed) {
            return
        }
        val pendingResult = goAsync()
        try {
            KeyboardJni.getKeyboardJni()
                .saveUsrDicts(true, PendingResultCallback(pendingResult))
        } catch (e: Exception) {
            // The broadcast is finished before the exception is rethrown, so it is not left open.
            pendingResult.finish()
            throw e
        }
    }
}
