/*
 * Stand-in for the ASR context server, which cannot be had: a small HTTP server on this machine's
 * loopback. It keeps the context that AsrContextClient posts (init, user_words, modify_pair,
 * answering {"ret": 0}), shows it at GET /context, and answers GET /reply/{user_words,modify_pair}
 * from its own table with the api_status set in replyApiStatus.
 */
package com.bytedance.android.input.speech.context.server

import com.sun.net.httpserver.HttpExchange
import org.json.JSONArray
import org.json.JSONObject
import server.LoopbackServer

class AsrContextServer : LoopbackServer<AsrContextServer>() {
    /** What the client posted, by kind. */
    val context: MutableMap<String, String> = java.util.concurrent.ConcurrentHashMap()

    @Volatile
    var replyApiStatus = API_SUCCESS

    init {
        server.createContext("/") { exchange -> exchange.use { answer(it) } }
    }

    private fun answer(exchange: HttpExchange) {
        val path = exchange.requestURI.path.trim('/')
        val (status, body) = when {
            exchange.requestMethod == "POST" && path.startsWith("context/") -> {
                context[path.removePrefix("context/")] = exchange.requestBody.bufferedReader().readText()
                200 to JSONObject().put("ret", 0)
            }
            path == "context" -> 200 to JSONObject(context as Map<*, *>)
            path == "reply/user_words" ->
                200 to JSONObject().put("api_status", replyApiStatus).put("user_words", JSONArray(USER_WORDS))
            path == "reply/modify_pair" ->
                200 to JSONObject().put("api_status", replyApiStatus).put("pairs", JSONArray(MODIFY_PAIRS.map {
                    JSONObject().put("from", it.first).put("to", it.second)
                }))
            else -> 404 to JSONObject().put("error", "not found")
        }
        val bytes = body.toString().toByteArray()
        exchange.sendResponseHeaders(status, bytes.size.toLong())
        exchange.responseBody.use { it.write(bytes) }
    }

    companion object {
        const val API_SUCCESS = 20000000
        val USER_WORDS = listOf("see you", "five")
        val MODIFY_PAIRS = listOf("5" to "five")
    }
}
