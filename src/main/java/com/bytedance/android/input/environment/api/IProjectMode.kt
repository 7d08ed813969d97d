package com.bytedance.android.input.environment.api

/** The project-mode (debug) overrides of the enhanced offline model's CPU check. */
interface IProjectMode {
    /** The check is to act as if the CPU score were missing. */
    fun isOfflineCpuMissing(): Boolean

    /** The threshold to use in place of [current]. */
    fun getOfflineCpuThreshold(current: Float): Float
}
