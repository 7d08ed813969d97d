/*
 * Adapts the effect platform's network requests to streaming HTTP calls. execute percent-escapes
 * and parses the URL, rejecting anything that is not http or https with a host, and rewrites the
 * status query parameter for two model endpoints. It builds an API object for the scheme and
 * authority and picks the GET, JSON POST or form POST call, which it runs synchronously. The
 * response stream is handed back inside StreamBody, whose close also cancels the call. Failures
 * after a call exists are logged, cancel the call and are rethrown.
 */
package com.bytedance.android.input.download.resource.impl.init

import api.Body
import api.Field
import api.FormUrlEncoded
import api.GET
import api.HeaderList
import api.POST
import api.Path
import api.Query
import api.Streaming
import api.Url
import com.bytedance.retrofit2.Call
import com.ss.ugc.effectplatform.EffectConfig
import com.ss.ugc.effectplatform.bridge.network.HTTPMethod
import content.ResponseBody
import defaults.DebugLogger
import defaults.DefaultCreateApi
import defaults.DefaultLogInfo
import defaults.DefaultTestEnvironment
import http.Header
import logging.LogSink
import network.NetworkClient
import network.NetworkResponse
import network.Request
import network.ResponseStream
import java.io.ByteArrayInputStream
import java.io.IOException
import java.io.InputStream
import java.net.URI

/**
 * Every collaborator is a constructor function with a default, so the API factory, loggers and
 * environment check can be replaced.
 */
internal class EffectPlatformNetwork(
    private val createApi: (String) -> StreamingApi = DefaultCreateApi,
    private val logDebug: (String) -> Unit = DebugLogger(LogSink),
    private val logInfo: (String) -> Unit = DefaultLogInfo,
    private val isTestEnvironment: () -> Boolean = DefaultTestEnvironment,
) : NetworkClient {

    override fun execute(request: Request): NetworkResponse {
        val method = request.method
        logInfo("event = http_request, method = $method")
        // Escaping comes before parsing, since URI rejects raw characters such as spaces; "a b"
        // becomes "a%20b".
        val rawUrl = request.url.encodeIllegalUrlCharacter()
        // A URL that still fails to parse becomes null and takes the rejection branch below
        // instead of throwing.
        val uri = runCatching { URI(rawUrl) }.getOrNull()
        if (uri == null || uri.scheme !in listOf("https", "http") || uri.host.isNullOrBlank()) {
            logInfo("event = http_url_rejected")
            // Rejection returns a response rather than throwing: status 601, an empty body whose
            // cancel does nothing, and contentLength -1.
            return NetworkResponse(
                statusCode = 601,
                body = StreamBody(ByteArrayInputStream(ByteArray(0))) {},
                contentLength = -1,
                error = "Invalid resource URL"
            )
        }

        // Model endpoints carry a status parameter that selects the test or online model environment.
        val resolvedUrl =
            if (method == HTTPMethod.GET &&
                uri.host.equals("assets.example", ignoreCase = true) &&
                (uri.rawPath == "/model/api/arithmetics" || uri.rawPath == "/model/api/model")
            ) {
                // The environment check runs only for matching model requests, so other requests
                // never call it.
                val testEnv = isTestEnvironment()
                logInfo("event = model_environment, test_environment = $testEnv")
                val targetEnv =
                    if (testEnv) EffectConfig.ModelFileEnv.TEST.ordinal
                    else EffectConfig.ModelFileEnv.ONLINE.ordinal
                // A missing or empty query gives an empty list, so only the status pair is
                // written.
                val params = uri.rawQuery?.takeIf { it.isNotEmpty() }?.split('&').orEmpty()
                val updatedParams =
                    if (params.any { it.substringBefore('=') == "status" }) {
                        params.joinToString("&") {
                            if (it.substringBefore('=') == "status") "status=$targetEnv" else it
                        }
                    } else {
                        (listOf("status=$targetEnv") + params).joinToString("&")
                    }
                buildString {
                    // Query and fragment are cut off the string form and rebuilt, so the fragment
                    // stays after the new query.
                    append(uri.toString().substringBefore('#').substringBefore('?'))
                    append('?')
                    append(updatedParams)
                    uri.rawFragment?.let { append('#').append(it) }
                }
            } else {
                rawUrl
            }

        // The base URL holds only scheme and authority plus a trailing slash, and the full
        // resolved URL is passed separately to each call.
        val baseUrl = "${uri.scheme}://${uri.rawAuthority}/"
        val api = createApi(baseUrl)
        // Null request headers stay null rather than becoming an empty list.
        val headers = request.headers?.map { (name, value) -> Header(name, value) }
        val call =
            when (method) {
                HTTPMethod.GET ->
                    api.get(
                        encrypted = request.encrypted,
                        timeoutMs = -1,
                        url = resolvedUrl,
                        headers = headers
                    )

                HTTPMethod.POST -> {
                    // Parameters such as "; charset=utf-8" are dropped before the match, which is
                    // case-sensitive. Any other type throws before a call is created, so there is
                    // nothing to cancel.
                    when (request.contentType.substringBefore(';')) {
                        "application/json" ->
                            api.postJson(
                                encrypted = request.encrypted,
                                timeoutMs = -1,
                                url = resolvedUrl,
                                body = request.body,
                                headers = headers,
                            )

                        "application/x-www-form-urlencoded" ->
                            api.postForm(
                                encrypted = request.encrypted,
                                timeoutMs = -1,
                                url = resolvedUrl,
                                fields = request.body,
                                headers = headers,
                            )

                        else -> throw IOException("Unsupported resource request content type")
                    }
                }
            }

        // A failed execute cancels the call before the exception is rethrown.
        val response =
            try {
                call.execute()
            } catch (error: Exception) {
                logInfo("event = http_failed")
                logDebug("event = http_failure_detail, error = ${error.javaClass.simpleName}")
                call.cancel()
                throw error
            }

        return try {
            // If neither body is present an IOException is thrown, and the outer catch cancels the
            // call.
            val body = response.b ?: response.c ?: throw IOException("Resource response has no body")
            val input = body.input()
            // The inner catch closes the opened stream when building the response fails, then the
            // outer catch cancels the call.
            try {
                val rawResponse = response.a
                val contentLength = body.length()
                val statusCode = rawResponse.statusCode
                // associate keeps the last value when a header name repeats.
                val headerMap = rawResponse.headers.associate { it.key to it.value }
                logInfo("event = http_response, method = $method, status = $statusCode")
                logDebug("event = http_response, method = $method, status = $statusCode")
                NetworkResponse(
                    statusCode = statusCode,
                    body = StreamBody(input) { call.cancel() },
                    contentLength = contentLength,
                    headers = headerMap
                )
            } catch (error: Exception) {
                input.close()
                throw error
            }
        } catch (error: Exception) {
            logInfo("event = http_failed")
            logDebug("event = http_failure_detail, error = ${error.javaClass.simpleName}")
            call.cancel()
            throw error
        }
    }

    // Percent-encodes every byte outside the unreserved and reserved URL characters, keeping existing escapes.
    private fun String.encodeIllegalUrlCharacter(): String =
        buildString {
            // Work is done on UTF-8 bytes, so a non-ASCII character becomes several escapes: "é"
            // becomes "%C3%A9".
            val bytes = toByteArray(Charsets.UTF_8)
            var index = 0
            while (index < bytes.size) {
                val current = bytes[index].toInt() and 0xff
                val char = current.toChar()
                // A '%' is kept as is only when two hex digits follow it, and those digits then
                // pass through as ordinary alphanumerics.
                val percentEncoded =
                    char == '%' &&
                        index + 2 < bytes.size &&
                        bytes[index + 1].toInt().toChar().uppercaseChar() in "0123456789ABCDEF" &&
                        bytes[index + 2].toInt().toChar().uppercaseChar() in "0123456789ABCDEF"
                if (char in 'a'..'z' || char in 'A'..'Z' || char in '0'..'9' || char in "-._~:/?#[]@!$&'()*+,;=" || percentEncoded) {
                    append(char)
                    index += 1
                } else {
                    append('%')
                    // High nibble then low nibble: a space, 0x20, becomes "%20".
                    append("0123456789ABCDEF"[current shr 4])
                    append("0123456789ABCDEF"[current and 15])
                    index += 1
                }
            }
        }

    /**
     * Wraps the response input so that closing it also runs the cancel action given at creation.
     */
    private class StreamBody(
        private val stream: InputStream,
        private val onCancel: () -> Unit,
    ) : ResponseStream {

        /**
         * Reads always start at offset 0 of the buffer.
         */
        override fun read(buffer: ByteArray, count: Int): Int = stream.read(buffer, 0, count)

        override fun available(): Boolean = stream.available() >= 0

        /**
         * The finally block runs onCancel even when closing the stream throws.
         */
        override fun close() {
            try {
                stream.close()
            } finally {
                onCancel()
            }
        }
    }

    internal interface StreamingApi {

        @Streaming
        @GET
        fun get(
            @Query encrypted: Boolean,
            @Path timeoutMs: Int,
            @Url url: String,
            @HeaderList headers: List<Header>?,
        ): Call<ResponseBody>

        /**
         * Sends the request's body map as form fields.
         */
        @Streaming
        @POST
        @FormUrlEncoded
        fun postForm(
            @Query encrypted: Boolean,
            @Path timeoutMs: Int,
            @Url url: String,
            @Field fields: Map<String, Any?>,
            @HeaderList headers: List<Header>?,
        ): Call<ResponseBody>

        /**
         * Sends the request's body map as the request body, used for JSON content.
         */
        @Streaming
        @POST
        fun postJson(
            @Query encrypted: Boolean,
            @Path timeoutMs: Int,
            @Url url: String,
            @Body body: Map<String, Any?>,
            @HeaderList headers: List<Header>?,
        ): Call<ResponseBody>
    }
}
