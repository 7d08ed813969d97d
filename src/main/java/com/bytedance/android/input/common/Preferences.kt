package com.bytedance.android.input.common

import com.bytedance.android.input.basic.data_storage.api.ImeKv
import com.bytedance.android.input.basic.data_storage.api.KvRepoStrategy

/** The app's preferences, in ImeKv's default store. */
object Preferences {
    /** The string stored under [key], or [default]. */
    fun get(default: String, key: String): String = ImeKv.get(KvRepoStrategy.DEFAULT, key, default)
}
