package com.bytedance.android.input.basic.settings.api

import com.bytedance.android.input.basic.data_storage.api.ImeKv
import com.bytedance.android.input.basic.data_storage.api.KvRepoStrategy
import e5.CommonConfig

/** The input settings, read from ImeKv. */
class IInputSettings private constructor() {
    /** How long voice send waits for the final result after recording stops. */
    fun voiceSendFinalTimeoutMs(): Long =
        ImeKv.get(KvRepoStrategy.DEFAULT, "voice_send_final_timeout_ms", DEFAULT_FINAL_TIMEOUT_MS.toString()).toLong()

    /** The CPU score the enhanced offline model needs; unset gives -1, which the check replaces by its default. */
    fun offlineCpuThreshold(): Float =
        ImeKv.get(KvRepoStrategy.DEFAULT, "offline_cpu_threshold", "").toFloatOrNull() ?: -1f

    /** The host lists are comma-separated package names. */
    val commonConfig: CommonConfig
        get() = CommonConfig(
            pinyinEnabledHosts = hosts("pinyin_enabled_hosts"),
            pinyinDisabledHosts = hosts("pinyin_disabled_hosts"),
            pinyinAllowedHosts = hosts("pinyin_allowed_hosts"),
            isPinyinEnabledByDefault = ImeKv.get(KvRepoStrategy.DEFAULT, "pinyin_enabled_by_default", true),
            isByteBenchEnabled = ImeKv.get(KvRepoStrategy.DEFAULT, "byte_bench_enabled", true),
        )

    private fun hosts(key: String): List<String> =
        ImeKv.get(KvRepoStrategy.DEFAULT, key, "").split(',').map(String::trim).filter(String::isNotEmpty)

    companion object {
        private const val DEFAULT_FINAL_TIMEOUT_MS = 1500L

        @JvmField
        val instance = IInputSettings()

        fun settings(): IInputSettings = instance

        val commonConfig: CommonConfig
            get() = instance.commonConfig
    }
}
