/*
 * Tests the device scoring service and the banned-task list that a stored server reply feeds it.
 * bannedTasks writes that reply into the "ime_kv" preferences, and it must run before init for the
 * ban to apply. The registered service is polled until it scores the device, and its scores must
 * also land in ScoreCache.
 */
package com.bytedance.android.input.byte_bench

import benchcore.ScoreCache
import benchresult.ImeByteBenchResult
import com.bytedance.android.input.byte_bench.api.ImeByteBenchService
import com.bytedance.android.input.byte_bench.api.ImeByteBenchUnavailableReason
import com.bytedance.android.input.byte_bench.impl.ImeByteBenchServiceImpl
import com.evnoza.netUtils.NetworkManager
import com.evnoza.netUtils.NetworkUtils
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowLooper
import services.SafeServiceManager

@RunWith(RobolectricTestRunner::class)
class ByteBenchTest {
    private val prefs = RuntimeEnvironment.getApplication().getSharedPreferences("ime_kv", 0)

    private fun bannedTasks(vararg ids: Long) {
        // For ids 3 and 5 this gives
        // [{"task_id":3,"reason":"test"},{"task_id":5,"reason":"test"}]. The array is then quoted,
        // so the reply's data field holds it as a JSON string rather than a nested array.
        val data = ids.joinToString(",", "[", "]") { """{"task_id":$it,"reason":"test"}""" }
        prefs.edit().putString(NetworkManager.BANNED_TASKS_KEY, """{"status_code":0,"data":${org.json.JSONObject.quote(data)}}""").commit()
    }

    @Test
    fun aQueryBeforeInitSaysNotInitialized() {
        assertEquals(
            ImeByteBenchResult.Unavailable(ImeByteBenchUnavailableReason.NOT_INITIALIZED),
            ImeByteBenchServiceImpl().query(),
        )
    }

    @Test
    fun theServiceScoresTheDeviceWithoutTheBannedTasksAndServesTheCacheAfterwards() {
        bannedTasks(2)
        // The implementation that the Application registered, started as ImeService.onCreate starts it.
        val service = SafeServiceManager.get(ImeByteBenchService::class.java)!!
        service.init()
        var result = service.query()
        // Polls up to 500 rounds of about 10 ms each, idling the main looper so posted results
        // land. return@repeat only ends the current round, so once Success arrives the later
        // rounds just skip.
        repeat(500) {
            if (result is ImeByteBenchResult.Success) return@repeat
            Thread.sleep(10)
            ShadowLooper.idleMainLooper()
            result = service.query()
        }
        val scores = (result as ImeByteBenchResult.Success).scores
        // With task 2 banned, the gpu score is expected null. overall must be the plain mean of
        // the non-null scores, so cpu, memory, io and video of 4, 6, 8 and 10 must give 7.
        assertNull(scores.gpu)
        assertTrue(scores.cpu!! > 0f)
        val ran = listOfNotNull(scores.cpu, scores.memory, scores.io, scores.video)
        assertEquals(ran.average().toFloat(), scores.overall, 0.001f)
        assertEquals(scores, ScoreCache.read())

        // A fresh implementation that was never initialised must still return these scores once
        // they sit in ScoreCache.
        assertEquals(ImeByteBenchResult.Success(scores), ImeByteBenchServiceImpl().query())
    }

    @Test
    fun bannedTaskIdsComeFromTheReplyAndAnUnreadableReplyBansNone() {
        bannedTasks(3, 5)
        assertArrayEquals(longArrayOf(3, 5), NetworkUtils.getBannedTaskIds(401734))
        prefs.edit().putString(NetworkManager.BANNED_TASKS_KEY, "{not json").commit()
        assertArrayEquals(longArrayOf(), NetworkUtils.getBannedTaskIds(401734))
    }
}
