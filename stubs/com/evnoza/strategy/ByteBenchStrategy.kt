/*
 * Stand-in for the ByteBench SDK's strategy, whose native scoring library is not rebuilt. Its
 * tasks score the device in Java from BXDeviceInfo, each from 0 to 10, skipping the tasks whose
 * ids the banned-task query names; the overall score is their mean. The scores are kept in a Keva
 * repo and the task results in the SDK's database.
 */
package com.evnoza.strategy

import android.content.ContentValues
import android.database.sqlite.SQLiteDatabase
import android.os.Bundle
import com.bytedance.keva.Keva
import com.evnoza.ByteBenchBundle
import com.evnoza.db.BXDBHelper
import com.evnoza.device.BXDeviceInfo
import com.evnoza.netUtils.NetworkUtils
import com.evnoza.port.ByteBench
import com.evnoza.port.IBTCStrategy
import com.evnoza.port.IBXStrategyInfoCallback
import com.evnoza.port.IByteBenchStrategy
import com.evnoza.tools.BXLogUtils
import org.json.JSONObject

class ByteBenchStrategy(private val aid: Int) : IByteBenchStrategy {
    private class Task(val id: Long, val key: String, val score: (ByteBenchBundle) -> Double)

    @Volatile
    override var isInit = false
        private set

    private var callback: IBXStrategyInfoCallback? = null

    private val repo by lazy { Keva.getRepo("bytebench_strategy_$aid") }

    override fun registerBXStrategyInfoCallback(callback: IBXStrategyInfoCallback?) {
        this.callback = callback
    }

    override fun init(config: Bundle): Int {
        val context = ByteBench.getConfiguration()?.context ?: return -1
        val banned = NetworkUtils.getBannedTaskIds(config.getLong("group_id", aid.toLong())).toSet()
        val info = ByteBenchBundle().also { BXDeviceInfo.getAllDeviceInfoToBundle(context, it) }
        val scores = JSONObject()
        for (task in TASKS) {
            if (task.id in banned) {
                BXLogUtils.i(TAG, "task ${task.id} banned")
                continue
            }
            val score = task.score(info).coerceIn(0.0, 10.0)
            scores.put(task.key, score)
            BXDBHelper.handler?.writableDatabase?.insertWithOnConflict(
                "task_result", null,
                ContentValues().apply { put("task_id", task.id); put("score", score) },
                SQLiteDatabase.CONFLICT_REPLACE,
            )
        }
        if (scores.length() > 0) {
            scores.put("overall", scores.keys().asSequence().map(scores::getDouble).average())
        }
        repo.storeString(SCORES, scores.toString())
        isInit = true
        callback?.onScoresUpdated(this)
        return 0
    }

    override fun getDeviceFeature(name: String, output: Bundle): Boolean? {
        if (!isInit || name != DEVICE_SCORE) return false
        val scores = JSONObject(repo.getString(SCORES, null) ?: return false)
        scores.keys().forEach { output.putFloat(it, scores.getDouble(it).toFloat()) }
        return true
    }

    override fun release() {
        isInit = false
        callback = null
    }

    override fun <T : IBTCStrategy> obtain(type: Class<T>): T? = if (type.isInstance(this)) type.cast(this) else null

    private companion object {
        const val TAG = "ByteBenchStrategy"
        const val DEVICE_SCORE = "device_score"
        const val SCORES = "scores"
        const val GB = 1024.0 * 1024 * 1024

        val TASKS = listOf(
            // Cores times GHz, halved; the device info's frequency comes out in MHz, and an
            // unknown one counts as 1 GHz.
            Task(1, "cpu") {
                val ghz = BXDeviceInfo.getCPUMaxFreqKHz().takeIf { it > 0 }?.div(1000.0) ?: 1.0
                BXDeviceInfo.getNumberOfCPUCores().coerceAtLeast(1) * ghz / 2
            },
            // Twice the screen's megapixels.
            Task(2, "gpu") { (it.getNumber("screen_width")?.toDouble() ?: 0.0) * (it.getNumber("screen_height")?.toDouble() ?: 0.0) / 500_000 },
            // Gigabytes of memory.
            Task(3, "memory") { (it.getNumber("memory_total_size")?.toDouble() ?: 0.0) / GB },
            // Gigabytes of internal storage over 16.
            Task(4, "io") { (it.getNumber("storage_total_internal_size")?.toDouble() ?: 0.0) / GB / 16 },
            // The API level over 4.
            Task(5, "video") { (it.getNumber("os_api_level")?.toDouble() ?: 0.0) / 4 },
        )
    }
}
