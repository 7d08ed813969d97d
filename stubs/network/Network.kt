/*
 * Stand-in for the effect platform SDK's network bridge, which no registry serves: the request
 * the SDK hands to the app's NetworkClient, and the streamed response it gets back.
 */
package network

import com.ss.ugc.effectplatform.bridge.network.HTTPMethod

class Request(
    val url: String,
    val method: HTTPMethod = HTTPMethod.GET,
    val headers: Map<String, String>? = null,
    val body: Map<String, Any?> = emptyMap(),
    val contentType: String = "application/json",
    val encrypted: Boolean = false,
)

interface ResponseStream {
    /** Reads up to [count] bytes into the start of [buffer]; -1 at the end. */
    fun read(buffer: ByteArray, count: Int): Int

    fun available(): Boolean

    fun close()
}

class NetworkResponse(
    val statusCode: Int,
    val body: ResponseStream,
    val contentLength: Long,
    val headers: Map<String, String> = emptyMap(),
    val error: String? = null,
)

interface NetworkClient {
    fun execute(request: Request): NetworkResponse
}
