/*
 * Maps screen-off and screen-on broadcasts to setScreenOn(false) and setScreenOn(true) on the
 * host's IME service. Other actions are ignored, as is everything once the host is destroyed.
 */
package com.bytedance.android.input.manager

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import listener.ListenerOwner

class ScreenStateReceiver(val host: ListenerOwner) : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        if (host.isDestroyed) {
            return
        }
        when (intent.action) {
            Intent.ACTION_SCREEN_OFF -> {
                host.imeService.setScreenOn(false)
            }

            Intent.ACTION_SCREEN_ON -> {
                host.imeService.setScreenOn(true)
            }
        }
    }
}
