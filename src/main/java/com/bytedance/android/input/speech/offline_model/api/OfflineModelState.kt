package com.bytedance.android.input.speech.offline_model.api

import com.google.gson.annotations.SerializedName

/**
 * Immutable snapshot of the offline model state.
 */
data class OfflineModelState(
    val models: List<OfflineModelInfo> = emptyList(),
    val selected: OfflineModel = OfflineModel.BASIC,
    val enabled: OfflineModel? = null,
    val phase: OfflineModelPhase = OfflineModelPhase.IDLE,
    val mode: OfflineDownloadMode = OfflineDownloadMode.NONE,
    val downloadedBytes: Long = 0L,
    val totalBytes: Long = 0L,
    val taskId: String? = null,
    @SerializedName("intent_id")
    val intentId: String? = null,
    val error: String? = null,
    val performanceWarning: Boolean = false,
    /**
     * Device-level gate: whether 增强模型 (advanced speech) is supported on
     * this device. Defaults to `true`.
     */
    val supportsEnhanced: Boolean = true,
    /**
     * Structured failure reason, `null` when there is none.
     */
    @SerializedName("failure_reason")
    val failureReason: OfflineModelFailure? = null,
)
