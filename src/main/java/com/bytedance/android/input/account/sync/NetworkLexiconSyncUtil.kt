/*
 * The lexicon sync with the sync server at the base URL of the setting "sync_base_url". The
 * pre-check (a manual sync) sends the user dictionary and the common phrases as the policy allows
 * and answers with sync_state_known; the badge snapshot only asks for the user's state. Both answer
 * the receiver with sync_user, sync_status and sync_time: the server's status and last success
 * time, status 5 when the server cannot be reached, and no status when it answers an error. The
 * reply is sent from the main thread.
 */
package com.bytedance.android.input.account.sync

import android.os.Bundle
import android.os.ResultReceiver
import com.bytedance.android.doubaoime.KeyboardJni
import com.bytedance.android.doubaoime.R
import com.bytedance.android.input.basic.IAppGlobals
import com.bytedance.android.input.basic.data_storage.api.ImeKv
import com.bytedance.android.input.basic.data_storage.api.KvRepoStrategy
import executor.ExecutorHolder
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import org.json.JSONArray
import org.json.JSONObject

object NetworkLexiconSyncUtil {
    const val BASE_URL_KEY = "sync_base_url"

    fun requestSyncBadgeSnapshot(receiver: ResultReceiver, userId: String, userSync: Boolean, phraseSync: Boolean) {
        answer(receiver, exchange(userId, "state", null))
    }

    fun requestSyncPreCheck(receiver: ResultReceiver, userId: String, userSync: Boolean, phraseSync: Boolean) {
        val data = JSONObject()
        if (userSync) {
            val engine = KeyboardJni.getKeyboardJni().engine
            data.put("user_words", JSONArray(synchronized(engine) { engine.userWords.toList() }))
        }
        if (phraseSync) {
            data.put("phrases", JSONArray(IAppGlobals.context.resources.getStringArray(R.array.common_phrases)))
        }
        answer(receiver, exchange(userId, "sync", data.toString()).apply { putBoolean("sync_state_known", containsKey("sync_status")) })
    }

    /** Sends [reply] from the main thread, where a reply from the keyboard's other process arrives. */
    private fun answer(receiver: ResultReceiver, reply: Bundle) = ExecutorHolder.executeDelayed(0L) { receiver.send(0, reply) }

    /** GETs, or POSTs [body] to, {base}/[path]/{user} and turns the server's answer into the reply. */
    private fun exchange(userId: String, path: String, body: String?): Bundle {
        val reply = Bundle().apply { putString("sync_user", userId) }
        val base = ImeKv.get(KvRepoStrategy.DEFAULT, BASE_URL_KEY, "").trimEnd('/')
        try {
            val connection = URL("$base/$path/${URLEncoder.encode(userId, "UTF-8")}").openConnection() as HttpURLConnection
            try {
                connection.connectTimeout = 5000
                connection.readTimeout = 5000
                if (body != null) {
                    connection.requestMethod = "POST"
                    connection.doOutput = true
                    connection.outputStream.use { it.write(body.toByteArray()) }
                }
                if (connection.responseCode == HttpURLConnection.HTTP_OK) {
                    val state = JSONObject(connection.inputStream.bufferedReader().use { it.readText() })
                    reply.putInt("sync_status", state.getInt("status"))
                    reply.putLong("sync_time", state.getLong("time"))
                }
            } finally {
                connection.disconnect()
            }
        } catch (e: IOException) {
            reply.putInt("sync_status", 5)
            reply.putLong("sync_time", 0L)
        }
        return reply
    }
}
