/*
 * What the resource download service hands its callers: a resource's metadata, a download task
 * and its snapshots, the stored checkpoint of a partial download, and the result callback.
 */
package resourcemodel

import com.bytedance.android.input.download.resource.api.DownloadError
import com.bytedance.android.input.download.resource.api.ResourceDownloadState
import com.bytedance.android.input.download.resource.api.ResourceRequest

interface ResourceInfo {
    val request: ResourceRequest
    val version: String?
    val size: Long
    val md5: String?
}

data class ResourceDownloadSnapshot(
    val taskId: String,
    val resource: ResourceInfo,
    val state: ResourceDownloadState,
    val downloadedBytes: Long,
    val totalBytes: Long,
    val attempt: Int,
    val fromCache: Boolean,
    val filePath: String?,
    val errorCode: Int,
    val failure: DownloadError?,
    val timestamp: Long,
)

interface ResourceDownloadTask {
    val taskId: String

    fun snapshot(): ResourceDownloadSnapshot

    fun resume(): Boolean

    fun cancel(): Boolean

    fun pause(): Boolean
}

data class ResourceCheckpoint(val resource: ResourceInfo, val downloadedBytes: Long, val updatedAt: Long)

interface ResourceCallback<T> {
    fun onSuccess(value: T)

    fun onFailure(error: DownloadError)
}
