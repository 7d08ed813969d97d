package com.bytedance.android.input.manager

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import handler.BroadcastActionHandler
import listener.ListenerOwner

/**
 * Calls the handler's onAction for any broadcast while the host is not destroyed. The intent's
 * action is never inspected.
 */
class ActionReceiver(val host: ListenerOwner, val callback: BroadcastActionHandler) : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        if (!host.isDestroyed) {
            callback.onAction()
        }
    }
}
