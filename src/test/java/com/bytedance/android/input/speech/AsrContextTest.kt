/*
 * Checks that AsrContextSync.refresh fetches context from a local AsrContextServer and writes it
 * into that server's context map. A reply with a failing status must write neither user_words nor
 * modify_pair, and refresh returns null when no base URL is stored. Each test instance starts its
 * own server, and its URL is put into the default preferences before any test runs.
 */
package com.bytedance.android.input.speech

import android.content.Context
import asrcontext.AsrContextClient
import com.bytedance.android.input.basic.data_storage.api.KvRepoStrategy
import com.bytedance.android.input.speech.context.AsrContextSync
import com.bytedance.android.input.speech.context.server.AsrContextServer
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class AsrContextTest {
    private val server = AsrContextServer().start()
    private val prefs = RuntimeEnvironment.getApplication()
        .getSharedPreferences(KvRepoStrategy.DEFAULT.fileName, Context.MODE_PRIVATE)

    /**
     * commit() writes synchronously, so the URL is already stored when refresh reads it.
     */
    init {
        prefs.edit().putString(AsrContextClient.BASE_URL_KEY, server.baseUrl).commit()
    }

    @After
    fun tearDown() = server.stop()

    @Test
    fun theFetchedContextIsAppliedToTheServersContext() {
        // refresh returns a job, and join waits for it so the asserts see the applied context.
        runBlocking { AsrContextSync.refresh()!!.join() }
        assertEquals("{}", server.context["init"])
        assertEquals("see you", JSONObject(server.context["user_words"]!!).getJSONArray("user_words").getString(0))
        assertTrue(server.context["modify_pair"]!!.contains("\"to\":\"five\""))
    }

    @Test
    fun aFailedReplyIsNotWritten() {
        server.replyApiStatus = 50000000
        runBlocking { AsrContextSync.refresh()!!.join() }
        assertFalse("user_words" in server.context)
        assertFalse("modify_pair" in server.context)
    }

    @Test
    fun withoutABaseUrlNothingIsFetched() {
        prefs.edit().remove(AsrContextClient.BASE_URL_KEY).commit()
        assertNull(AsrContextSync.refresh())
    }
}
