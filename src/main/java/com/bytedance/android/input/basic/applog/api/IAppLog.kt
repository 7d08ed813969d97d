/*
 * The event reporter. The files send through the companion under several names (track,
 * reportEvent, logEvent, onEvent, DEFAULT); each writes the event and its parameters to the
 * "AppLog" log tag.
 */
package com.bytedance.android.input.basic.applog.api

import android.provider.Settings
import android.util.Log
import com.bytedance.android.input.basic.IAppGlobals
import org.json.JSONObject

interface IAppLog {
    fun onEvent(event: String, params: JSONObject?)

    companion object : IAppLog {
        const val TAG = "AppLog"

        val DEFAULT: Companion
            get() = this

        val deviceId: String
            get() = Settings.Secure.getString(IAppGlobals.context.contentResolver, Settings.Secure.ANDROID_ID) ?: ""

        override fun onEvent(event: String, params: JSONObject?) {
            Log.i(TAG, "$event ${params ?: JSONObject()}")
        }

        fun track(event: String, params: JSONObject?) = onEvent(event, params)

        fun reportEvent(event: String, params: JSONObject?) = onEvent(event, params)

        fun logEvent(event: String, params: JSONObject?) = onEvent(event, params)
    }
}
