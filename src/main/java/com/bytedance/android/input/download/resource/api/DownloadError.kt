/*
 * Describes a failed resource request with a category code, an optional message and backend code,
 * and a retry flag that defaults to false.
 */
package com.bytedance.android.input.download.resource.api

data class DownloadError(
    val code: Code,
    val message: String?,
    val backendCode: String? = null,
    val canRetry: Boolean = false,
) {
    enum class Code {
        SERVICE_UNAVAILABLE,
        NOT_IMPLEMENTED,
        INVALID_ARGUMENT,
        CONFLICT,
        METADATA_FAILED,
        LOCAL_QUERY_FAILED,
        LOCAL_DELETE_FAILED,
        DOWNLOAD_FAILED,
        INSUFFICIENT_STORAGE
    }
}
