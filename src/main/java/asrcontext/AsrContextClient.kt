/*
 * The ASR global context, kept by the ASR context server at the base URL of the setting
 * "asr_context_base_url": initialize and the user-word and modify-pair writes each post to it and
 * answer its "ret" code, -1 when the server cannot be reached. fetchReply reads the cloud's reply
 * of a kind, which AsrContextResponseHandler then applies.
 */
package asrcontext

import com.bytedance.android.input.basic.data_storage.api.ImeKv
import com.bytedance.android.input.basic.data_storage.api.KvRepoStrategy
import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONObject

class AsrContextClient(
    private val onInitProgress: (Int) -> Unit,
    private val onAddUserWordProgress: (Int) -> Unit,
    private val onCleanUserWord: () -> Unit,
    private val onAddModifyPairProgress: (Int) -> Unit,
    private val onCleanModifyPair: () -> Unit,
    private val onAddBoostWordProgress: (Int) -> Unit,
    private val onCleanBoostWord: () -> Unit,
) {
    class Reply(val httpStatus: Int, val apiStatus: Int?, val body: String?)

    fun initialize(): Int = post("init", "{}").also { onInitProgress(100) }

    /** Replaces the user words with those of [json]. */
    fun addUserWords(json: String): Int {
        onCleanUserWord()
        return post("user_words", json).also { onAddUserWordProgress(100) }
    }

    /** Replaces the modify pairs with those of [json]. */
    fun addModifyPair(json: String): Int {
        onCleanModifyPair()
        return post("modify_pair", json).also { onAddModifyPairProgress(100) }
    }

    private fun post(path: String, json: String): Int = runCatching {
        val reply = request("POST", "context/$path", json)
        if (reply.httpStatus !in 200..299) -1 else JSONObject(reply.body.orEmpty()).optInt("ret", -1)
    }.getOrDefault(-1)

    companion object {
        const val BASE_URL_KEY = "asr_context_base_url"

        fun baseUrl(): String = ImeKv.get(KvRepoStrategy.DEFAULT, BASE_URL_KEY, "")

        /** The cloud's reply of [kind] ("user_words" or "modify_pair"), with its api_status. */
        fun fetchReply(kind: String): Reply = runCatching {
            val reply = request("GET", "reply/$kind", null)
            val apiStatus = reply.body?.let { runCatching { JSONObject(it).optInt("api_status") }.getOrNull() }
            Reply(reply.httpStatus, apiStatus, reply.body)
        }.getOrDefault(Reply(0, null, null))

        private fun request(method: String, path: String, body: String?): Reply {
            val connection = URL("${baseUrl().trimEnd('/')}/$path").openConnection() as HttpURLConnection
            try {
                connection.requestMethod = method
                connection.connectTimeout = TIMEOUT_MS
                connection.readTimeout = TIMEOUT_MS
                if (body != null) {
                    connection.doOutput = true
                    connection.setRequestProperty("Content-Type", "application/json")
                    connection.outputStream.use { it.write(body.toByteArray()) }
                }
                val status = connection.responseCode
                val stream = if (status in 200..299) connection.inputStream else connection.errorStream
                return Reply(status, null, stream?.bufferedReader()?.use { it.readText() })
            } finally {
                connection.disconnect()
            }
        }

        private const val TIMEOUT_MS = 5000
    }
}
