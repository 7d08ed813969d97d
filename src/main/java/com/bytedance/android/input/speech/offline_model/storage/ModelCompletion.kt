package com.bytedance.android.input.speech.offline_model.storage

import com.google.gson.annotations.SerializedName

/**
 * @param enabled 启用模型的信息
 * @param checksum 文件 checksum
 */
data class ModelCompletion(
    @SerializedName("enabled")
    val enabled: EnabledModelRecord,
    @SerializedName("checksum")
    val checksum: String,
)
