/*
 * The app's key-value store over SharedPreferences, one file for each KvRepoStrategy. Preferences
 * reads and writes through it too.
 */
package com.bytedance.android.input.basic.data_storage.api

import android.content.Context
import android.content.SharedPreferences
import com.bytedance.android.input.basic.IAppGlobals

/**
 * fileName names the SharedPreferences file, so renaming it moves the store to a new, empty file.
 */
enum class KvRepoStrategy(val fileName: String) {
    DEFAULT("ime_kv"),
    DEFAULT_MULTI_PROCESS("ime_kv_multi_process"),
}

object ImeKv {
    /**
     * Looked up on each call through the application context.
     */
    private fun prefs(strategy: KvRepoStrategy): SharedPreferences =
        IAppGlobals.context.getSharedPreferences(strategy.fileName, Context.MODE_PRIVATE)

    /**
     * SharedPreferences throws ClassCastException when the key holds a non-Boolean.
     */
    fun get(strategy: KvRepoStrategy, key: String, default: Boolean): Boolean = prefs(strategy).getBoolean(key, default)

    /**
     * getString's nullable result falls back to the default.
     */
    fun get(strategy: KvRepoStrategy, key: String, default: String): String = prefs(strategy).getString(key, default) ?: default

    /**
     * apply writes in the background; reads in this process see the value at once.
     */
    fun put(strategy: KvRepoStrategy, key: String, value: Boolean) = prefs(strategy).edit().putBoolean(key, value).apply()

    fun put(strategy: KvRepoStrategy, key: String, value: String) = prefs(strategy).edit().putString(key, value).apply()
}
