/*
 * Stand-in for the translation server, which cannot be had: a small HTTP server on this machine's
 * loopback. POST /translate with {text, target} translates word by word from its own table (words
 * it does not know stay as they are; "auto" takes Chinese text into English and other text into
 * Chinese) and answers {"translation"}. It answers error codes as the real one does: 400
 * unsupported_language for a target outside its table, 451 sensitive_text for a blocked word, and
 * 429 rate_limit while rateLimited is set. It keeps each request it got.
 */
package com.bytedance.android.input.keyboard.translation.server

import com.sun.net.httpserver.HttpExchange
import java.util.concurrent.CopyOnWriteArrayList
import org.json.JSONObject
import server.LoopbackServer

class TranslationServer : LoopbackServer<TranslationServer>() {
    /** Each request's text and target, in order. */
    val requests = CopyOnWriteArrayList<Pair<String, String>>()

    @Volatile
    var rateLimited = false

    init {
        server.createContext("/translate") { exchange -> exchange.use { answer(it) } }
    }

    private fun answer(exchange: HttpExchange) {
        val request = JSONObject(exchange.requestBody.bufferedReader().readText())
        val text = request.getString("text")
        val chinese = text.any { Character.UnicodeScript.of(it.code) == Character.UnicodeScript.HAN }
        val target = request.getString("target").let { if (it == "auto") if (chinese) "en" else "zh" else it }
        requests.add(text to request.getString("target"))
        val words = if (chinese) text.chunked(2).flatMap { w -> if (w in FROM_CHINESE) listOf(w) else w.chunked(1) } else text.split(' ')
        val (status, body) = when {
            rateLimited -> 429 to JSONObject().put("code", "rate_limit")
            words.any { it.lowercase() in BLOCKED } -> 451 to JSONObject().put("code", "sensitive_text")
            target !in TABLE -> 400 to JSONObject().put("code", "unsupported_language")
            else -> {
                val translated = words.map { w -> FROM_CHINESE[w]?.let { TABLE[target]?.get(it) ?: it } ?: TABLE.getValue(target)[w.lowercase()] ?: w }
                200 to JSONObject().put("translation", translated.joinToString(if (target in setOf("zh", "ja")) "" else " "))
            }
        }
        val bytes = body.toString().toByteArray()
        exchange.sendResponseHeaders(status, bytes.size.toLong())
        exchange.responseBody.use { it.write(bytes) }
    }

    companion object {
        private val ENGLISH = listOf("hello", "world", "thank", "you", "good", "morning")
        val TABLE: Map<String, Map<String, String>> = mapOf(
            "en" to ENGLISH.associateWith { it },
            "zh" to ENGLISH.zip(listOf("你好", "世界", "谢谢", "你", "好", "早上")).toMap(),
            "ja" to ENGLISH.zip(listOf("こんにちは", "世界", "ありがとう", "あなた", "良い", "朝")).toMap(),
            "fr" to ENGLISH.zip(listOf("bonjour", "monde", "merci", "vous", "bon", "matin")).toMap(),
            "de" to ENGLISH.zip(listOf("hallo", "Welt", "danke", "du", "gut", "Morgen")).toMap(),
            "es" to ENGLISH.zip(listOf("hola", "mundo", "gracias", "tú", "bueno", "mañana")).toMap(),
        )
        private val FROM_CHINESE = TABLE.getValue("zh").entries.associate { (english, chinese) -> chinese to english }
        val BLOCKED = setOf("forbidden")
    }
}
