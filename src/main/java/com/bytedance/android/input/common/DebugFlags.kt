package com.bytedance.android.input.common

import com.bytedance.android.input.basic.data_storage.api.ImeKv
import com.bytedance.android.input.basic.data_storage.api.KvRepoStrategy

/** Debug switches kept in ImeKv under their names; an unset or unreadable flag gives the default. */
object DebugFlags {
    @JvmStatic
    @Suppress("UNCHECKED_CAST")
    fun <T : Any> get(default: T, name: String): T {
        val raw = ImeKv.get(KvRepoStrategy.DEFAULT, name, "")
        if (raw.isEmpty()) return default
        return when (default) {
            is Boolean -> raw.toBooleanStrictOrNull() ?: default
            is Int -> raw.toIntOrNull() ?: default
            else -> raw
        } as T
    }
}
