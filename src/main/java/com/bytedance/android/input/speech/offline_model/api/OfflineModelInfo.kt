package com.bytedance.android.input.speech.offline_model.api

/**
 * Per-model snapshot of the locally-installed state. [sizeBytes] / [version]
 * are `null` when they are not known.
 */
data class OfflineModelInfo(
    val model: OfflineModel,
    val resourceName: String = model.resourceName,
    val sizeBytes: Long? = null,
    val version: String? = null,
    val metadataError: String? = null,
)
