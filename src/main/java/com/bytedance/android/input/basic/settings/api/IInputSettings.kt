package com.bytedance.android.input.basic.settings.api

import com.bytedance.android.input.basic.data_storage.api.ImeKv
import com.bytedance.android.input.basic.data_storage.api.KvRepoStrategy

/** The input settings, read from ImeKv. */
class IInputSettings private constructor() {
    /** How long voice send waits for the final result after recording stops. */
    fun voiceSendFinalTimeoutMs(): Long =
        ImeKv.get(KvRepoStrategy.DEFAULT, "voice_send_final_timeout_ms", DEFAULT_FINAL_TIMEOUT_MS.toString()).toLong()

    companion object {
        private const val DEFAULT_FINAL_TIMEOUT_MS = 1500L
        private val settings = IInputSettings()

        fun settings(): IInputSettings = settings
    }
}
