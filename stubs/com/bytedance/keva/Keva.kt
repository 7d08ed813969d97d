/*
 * Stand-in for the Keva key-value store, which no registry serves: each repo is a
 * SharedPreferences file of the context that KevaBuilder was given.
 */
package com.bytedance.keva

import android.content.Context
import android.content.SharedPreferences

class Keva private constructor(private val prefs: SharedPreferences) {
    fun getLong(key: String, default: Long): Long = prefs.getLong(key, default)

    fun storeLong(key: String, value: Long) = prefs.edit().putLong(key, value).apply()

    fun getString(key: String, default: String?): String? = prefs.getString(key, default)

    fun storeString(key: String, value: String?) = prefs.edit().putString(key, value).apply()

    companion object {
        private fun context(): Context = checkNotNull(KevaBuilder.getInstance().context) { "KevaBuilder has no context" }

        @JvmStatic
        fun getRepo(name: String): Keva = Keva(context().getSharedPreferences("keva_$name", Context.MODE_PRIVATE))

        /** Fails when no context was set, as any repo would. */
        @JvmStatic
        fun forceInit() {
            context()
        }
    }
}

class KevaBuilder private constructor() {
    @Volatile
    var context: Context? = null

    companion object {
        private val instance = KevaBuilder()

        @JvmStatic
        fun getInstance(): KevaBuilder = instance
    }
}
