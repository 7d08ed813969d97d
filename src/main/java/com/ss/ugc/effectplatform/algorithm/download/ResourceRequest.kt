/*
 * Keys a resource by name and business id.
 */
package com.ss.ugc.effectplatform.algorithm.download

data class ResourceRequest(
    val name: String,
    val businessId: Int = 0
) {
    init {
        // Throws IllegalArgumentException for names like "" or "  ".
        require(!name.isBlank()) { "Resource name must not be blank" }
    }
}
