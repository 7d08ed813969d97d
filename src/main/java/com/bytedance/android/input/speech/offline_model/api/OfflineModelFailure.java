/*
 * Offline model failure causes. Gson maps each constant to its SerializedName string, for example
 * NETWORK to "network_error".
 */
package com.bytedance.android.input.speech.offline_model.api;

import com.google.gson.annotations.SerializedName;

/** 离线模型失败原因。 */
public enum OfflineModelFailure {
    @SerializedName("performance")
    PERFORMANCE,
    @SerializedName("network_error")
    NETWORK,
    @SerializedName("storage_error")
    STORAGE,
    @SerializedName("cleanup")
    CLEANUP,
    @SerializedName("other")
    OTHER
}
