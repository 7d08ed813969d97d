/*
 * Identifies a requested resource by name, with a business id that defaults to 0.
 */
package com.bytedance.android.input.download.resource.api

data class ResourceRequest(
    val name: String,
    val businessId: Int = 0,
)
