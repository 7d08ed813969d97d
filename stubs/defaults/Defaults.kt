/*
 * Stand-in for the effect platform SDK's default network collaborators: an API over
 * HttpURLConnection for the streaming calls, the loggers, and the environment check (online
 * unless the setting model_test_environment is on).
 */
package defaults

import com.bytedance.android.input.basic.data_storage.api.ImeKv
import com.bytedance.android.input.basic.data_storage.api.KvRepoStrategy
import com.bytedance.android.input.download.resource.impl.init.EffectPlatformNetwork
import com.bytedance.retrofit2.Call
import com.bytedance.retrofit2.RawResponse
import com.bytedance.retrofit2.p0_2
import content.ResponseBody
import http.Header
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import logging.ImeLog
import org.json.JSONObject

class DebugLogger(private val sink: (String) -> Unit) : (String) -> Unit {
    override fun invoke(line: String) = sink(line)
}

object DefaultLogInfo : (String) -> Unit {
    override fun invoke(line: String) = ImeLog.info("EffectPlatform", line)
}

object DefaultTestEnvironment : () -> Boolean {
    override fun invoke(): Boolean = ImeKv.get(KvRepoStrategy.DEFAULT, "model_test_environment", false)
}

internal object DefaultCreateApi : (String) -> EffectPlatformNetwork.StreamingApi {
    override fun invoke(baseUrl: String): EffectPlatformNetwork.StreamingApi = object : EffectPlatformNetwork.StreamingApi {
        override fun get(encrypted: Boolean, timeoutMs: Int, url: String, headers: List<Header>?): Call<ResponseBody> =
            HttpCall(url, "GET", headers, null, null)

        override fun postForm(encrypted: Boolean, timeoutMs: Int, url: String, fields: Map<String, Any?>, headers: List<Header>?): Call<ResponseBody> =
            HttpCall(url, "POST", headers, "application/x-www-form-urlencoded",
                fields.entries.joinToString("&") { (k, v) -> URLEncoder.encode(k, "UTF-8") + "=" + URLEncoder.encode(v.toString(), "UTF-8") })

        override fun postJson(encrypted: Boolean, timeoutMs: Int, url: String, body: Map<String, Any?>, headers: List<Header>?): Call<ResponseBody> =
            HttpCall(url, "POST", headers, "application/json", JSONObject(body).toString())
    }

    private class HttpCall(
        private val url: String,
        private val method: String,
        private val headers: List<Header>?,
        private val contentType: String?,
        private val body: String?,
    ) : Call<ResponseBody> {
        @Volatile
        private var connection: HttpURLConnection? = null

        override fun execute(): p0_2<ResponseBody> {
            val conn = (URL(url).openConnection() as HttpURLConnection).also { connection = it }
            conn.requestMethod = method
            headers?.forEach { conn.setRequestProperty(it.key, it.value) }
            if (body != null) {
                conn.doOutput = true
                conn.setRequestProperty("Content-Type", contentType)
                conn.outputStream.use { it.write(body.toByteArray()) }
            }
            val status = conn.responseCode
            val raw = RawResponse(status, conn.headerFields.filterKeys { it != null }.map { (k, v) -> Header(k, v.joinToString(",")) })
            val length = conn.contentLengthLong
            return if (status in 200..299) {
                p0_2(raw, ResponseBody(conn.inputStream, length), null)
            } else {
                p0_2(raw, null, ResponseBody(conn.errorStream ?: "".byteInputStream(), length))
            }
        }

        override fun cancel() {
            connection?.disconnect()
        }
    }
}
