/*
 * The settings' current values by key, kept in SharedPreferences; a key never set reads null.
 */
package com.bytedance.android.input.basic.settings.api

import android.content.Context
import com.bytedance.android.input.basic.IAppGlobals

object ISettingsConfigNextService {
    private val prefs
        get() = IAppGlobals.context.getSharedPreferences("settings_config_next", Context.MODE_PRIVATE)

    fun getValue(key: String): Any? = prefs.all[key]

    fun setValue(key: String, value: Boolean) = prefs.edit().putBoolean(key, value).apply()
}
