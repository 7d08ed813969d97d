/*
 * The translation server at the base URL of the setting "translation_base_url": POST /translate
 * with the text and the target language's code answers the translation, or an error code that
 * maps to a TranslationError. A server that cannot be reached is a NETWORK error.
 */
package translate

import com.bytedance.android.input.basic.data_storage.api.ImeKv
import com.bytedance.android.input.basic.data_storage.api.KvRepoStrategy
import com.bytedance.android.input.keyboard.translation.TranslationError
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * Carries the TranslationError that TranslationController reads back in onFailure, and its message
 * is the error's name.
 */
class TranslationFailure(val error: TranslationError) : Exception(error.name)

class TranslationService {
    /**
     * All work runs on the IO dispatcher inside runCatching, so any exception thrown here, whether
     * a TranslationFailure or not, comes back as a failed Result.
     */
    suspend fun translate(text: String, target: String): Result<String> = withContext(Dispatchers.IO) {
        runCatching {
            // Trailing slashes are trimmed, so a base that ends in "/" still joins to a single
            // slash before translate.
            val base = ImeKv.get(KvRepoStrategy.DEFAULT, BASE_URL_KEY, "").trimEnd('/')
            val connection = try {
                (URL("$base/translate").openConnection() as HttpURLConnection).apply {
                    connectTimeout = 5000
                    readTimeout = 5000
                    requestMethod = "POST"
                    doOutput = true
                    outputStream.use { it.write(JSONObject().put("text", text).put("target", target).toString().toByteArray()) }
                }
            } catch (e: IOException) {
                // Failing to open the connection or to write the JSON body counts as NETWORK, not
                // as a server error.
                throw TranslationFailure(TranslationError.NETWORK)
            }
            try {
                val status = try { connection.responseCode } catch (e: IOException) { throw TranslationFailure(TranslationError.NETWORK) }
                // A non-200 reply is read from errorStream. That stream can be null, and the null
                // case parses as an empty JSON object.
                val stream = if (status == HttpURLConnection.HTTP_OK) connection.inputStream else connection.errorStream
                val reply = JSONObject(stream?.bufferedReader()?.use { it.readText() } ?: "{}")
                // getString throws when "translation" is missing. That JSONException, like an
                // unparsable body, is a plain failure, which TranslationController reports as
                // SERVICE.
                if (status == HttpURLConnection.HTTP_OK) return@runCatching reply.getString("translation")
                // An unknown or absent error code falls back to SERVICE.
                throw TranslationFailure(ERRORS[reply.optString("code")] ?: TranslationError.SERVICE)
            } finally {
                // Runs after the early return with the translation as well as after every throw
                // that follows a successful open.
                connection.disconnect()
            }
        }
    }

    companion object {
        const val BASE_URL_KEY = "translation_base_url"

        private val ERRORS = mapOf(
            "rate_limit" to TranslationError.RATE_LIMIT,
            "unsupported_language" to TranslationError.UNSUPPORTED_LANGUAGE,
            "sensitive_text" to TranslationError.SENSITIVE_TEXT,
            "input_too_long" to TranslationError.INPUT_TOO_LONG,
        )
    }
}
