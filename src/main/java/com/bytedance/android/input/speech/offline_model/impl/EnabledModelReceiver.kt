/*
 * Forwards offline-model broadcasts: the operation-released action calls onOperationReleased, and
 * any other intent, including a null one, calls onEnabledChanged.
 */
package com.bytedance.android.input.speech.offline_model.impl

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

import ia.EnabledModelCallbacks

internal class EnabledModelReceiver(
    private val callbacks: EnabledModelCallbacks,
) : BroadcastReceiver() {
    override fun onReceive(context: Context?, intent: Intent?) {
        if (intent?.action == "com.bytedance.android.doubaoime.OFFLINE_MODEL_OPERATION_RELEASED") {
            callbacks.onOperationReleased()
        } else callbacks.onEnabledChanged()
    }

}
