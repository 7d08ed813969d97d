/*
 * Stand-in for the account sync server, which cannot be had: a small HTTP server on this
 * machine's loopback. POST /sync/{user} takes the user words and phrases sent (each kind only when
 * present) and answers status 1, syncing, with the last success time; once it has stored them the
 * user's state is 2, success, at that time. GET /state/{user} answers the user's status and last
 * success time, 0 and 0 before any sync.
 */
package com.bytedance.android.input.account.sync.server

import com.sun.net.httpserver.HttpExchange
import java.net.URLDecoder
import java.util.concurrent.ConcurrentHashMap
import org.json.JSONArray
import org.json.JSONObject
import server.LoopbackServer

class SyncServer : LoopbackServer<SyncServer>() {
    class UserData {
        @Volatile var status = 0
        @Volatile var time = 0L
        @Volatile var userWords: List<String> = emptyList()
        @Volatile var phrases: List<String> = emptyList()
    }

    val users = ConcurrentHashMap<String, UserData>()

    init {
        server.createContext("/") { exchange -> exchange.use { answer(it) } }
    }

    private fun answer(exchange: HttpExchange) {
        val parts = exchange.requestURI.path.trim('/').split('/')
        if (parts.size != 2 || parts[0] !in setOf("sync", "state")) {
            exchange.sendResponseHeaders(404, -1)
            return
        }
        val data = users.getOrPut(URLDecoder.decode(parts[1], "UTF-8")) { UserData() }
        val sent = if (parts[0] == "sync") JSONObject(exchange.requestBody.bufferedReader().readText()) else null
        if (sent != null) data.status = 1
        val bytes = JSONObject().put("status", data.status).put("time", data.time).toString().toByteArray()
        exchange.sendResponseHeaders(200, bytes.size.toLong())
        exchange.responseBody.use { it.write(bytes) }
        if (sent != null) {
            sent.optJSONArray("user_words")?.let { data.userWords = it.strings() }
            sent.optJSONArray("phrases")?.let { data.phrases = it.strings() }
            data.time = System.currentTimeMillis()
            data.status = 2
        }
    }

    private fun JSONArray.strings() = (0 until length()).map { getString(it) }

}
