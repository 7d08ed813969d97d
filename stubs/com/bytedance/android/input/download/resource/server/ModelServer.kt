/*
 * Stand-in for the model server, which cannot be had: a small HTTP server on this machine's
 * loopback. GET /model/api/model?name=... answers a model's metadata as JSON (name, version, md5,
 * size, urls); GET /files/{name} serves its bytes, from an offset when the request carries a
 * Range header (206). A model can advertise another md5 than its bytes have, and the server can
 * send slowly so that a download is still running when it is cancelled.
 */
package com.bytedance.android.input.download.resource.server

import com.sun.net.httpserver.HttpExchange
import java.security.MessageDigest
import java.util.concurrent.ConcurrentHashMap
import org.json.JSONArray
import org.json.JSONObject
import server.LoopbackServer

class ModelServer : LoopbackServer<ModelServer>() {
    class Model(val version: String, val bytes: ByteArray, val advertisedMd5: String = md5(bytes))

    val models = ConcurrentHashMap<String, Model>()

    /** Milliseconds to wait after each 4 KB sent. */
    @Volatile
    var delayPerChunkMs = 0L

    init {
        server.createContext("/model/api/model") { exchange -> exchange.use { metadata(it) } }
        server.createContext("/files/") { exchange -> exchange.use { file(it) } }
    }

    private fun metadata(exchange: HttpExchange) {
        val name = exchange.requestURI.query.orEmpty().split('&')
            .firstOrNull { it.startsWith("name=") }?.substringAfter('=')
        val model = name?.let(models::get)
        if (model == null) {
            exchange.sendResponseHeaders(404, -1)
            return
        }
        val body = JSONObject().put("name", name).put("version", model.version).put("md5", model.advertisedMd5)
            .put("size", model.bytes.size).put("urls", JSONArray().put("$baseUrl/files/$name"))
            .toString().toByteArray()
        exchange.sendResponseHeaders(200, body.size.toLong())
        exchange.responseBody.write(body)
    }

    private fun file(exchange: HttpExchange) {
        val model = models[exchange.requestURI.path.substringAfterLast('/')]
        if (model == null) {
            exchange.sendResponseHeaders(404, -1)
            return
        }
        val from = exchange.requestHeaders.getFirst("Range")?.removePrefix("bytes=")?.substringBefore('-')?.toIntOrNull() ?: 0
        val part = model.bytes.copyOfRange(from.coerceAtMost(model.bytes.size), model.bytes.size)
        exchange.sendResponseHeaders(if (from > 0) 206 else 200, part.size.toLong())
        runCatching {
            for (chunk in part.asList().chunked(4096)) {
                exchange.responseBody.write(chunk.toByteArray())
                exchange.responseBody.flush()
                if (delayPerChunkMs > 0) Thread.sleep(delayPerChunkMs)
            }
        }
    }

    companion object {
        fun md5(bytes: ByteArray): String = MessageDigest.getInstance("MD5").digest(bytes).joinToString("") { "%02x".format(it) }
    }
}
