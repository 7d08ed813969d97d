/*
 * Bundles one downloadable resource's metadata (version, checksum, file type, size, candidate
 * URLs, server fields) with a request built from its name and business id.
 */
package com.ss.ugc.effectplatform.algorithm.download

import com.ss.ugc.effectplatform.model.algorithm.FetchModelType

import java.util.ArrayList
import java.util.Collections

class ResourceDownloadInfo constructor(
    private val businessId: Int,
    val resourceName: String,
    val version: String,
    val md5: String,
    val fileType: FetchModelType,
    val downloadSizeBytes: Long,
    urls: List<String>,
    val resourceInfoJson: String,
    val modelSpec: Int,
    private val serverName: String,
    val serverStatus: Int,
    private val rawResponseJson: String = ""
) {
    val request = ResourceRequest(
        name = resourceName,
        businessId = businessId
    )

    /**
     * Copying before wrapping means later changes to the caller's list do not show through, and
     * callers cannot modify this one.
     */
    val urls: List<String> = Collections.unmodifiableList(ArrayList(urls))
}
