/*
 * Holds what is known about an enabled offline model: its file path, md5, version, update time and
 * a performance warning flag.
 */
package com.bytedance.android.input.speech.offline_model.storage

import com.bytedance.android.input.speech.offline_model.api.OfflineModel
import com.google.gson.annotations.SerializedName

/**
 * Every property has a default, so a record can be created empty and filled in field by field.
 */
data class EnabledModelRecord(
    var model: OfflineModel? = null,
    var path: String? = null,
    var performanceWarning: Boolean = false,
    var updatedAt: Long = 0,
    var md5: String? = null,
    @SerializedName("version")
    var version: String? = null
)
