/*
 * Checks OfflineModelPerformance.checkPerformance against a CPU score threshold that is stored as
 * a string in the ime_kv preferences.
 */
package com.bytedance.android.input.speech

import benchcore.ByteBenchFeatures
import benchcore.ScoreCache
import com.bytedance.android.input.speech.offline_model.OfflineModelPerformance
import com.bytedance.android.input.speech.offline_model.OfflineModelPerformance.CheckResult
import k5.BenchScoreProvider
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class OfflineModelPerformanceTest {
    /**
     * Writes the threshold synchronously so that the next check reads the new value.
     */
    private fun threshold(value: String) {
        RuntimeEnvironment.getApplication().getSharedPreferences("ime_kv", 0).edit()
            .putString("offline_cpu_threshold", value).commit()
    }

    @Test
    fun theEnhancedModelNeedsACpuScoreAtTheThresholdAndAnInvalidThresholdFallsBackToTheDefault() {
        // The score the bench service has, or else the cached one it falls back to.
        ScoreCache.save(ByteBenchFeatures.Scores(3f, 3f, null, null, null, null))
        val score = BenchScoreProvider.current()!!.cpuScore!!
        // A threshold equal to the score passes and one point higher fails. With a score of 3.0,
        // "3.0" gives PASS and "4.0" gives NOT_PASS.
        threshold(score.toString())
        assertEquals(CheckResult.PASS, OfflineModelPerformance.checkPerformance())
        threshold((score + 1).toString())
        assertEquals(CheckResult.NOT_PASS, OfflineModelPerformance.checkPerformance())
        threshold("-1")
        // The invalid value -1 is expected to act like a threshold of 4, so a score of 3.0 gives
        // NOT_PASS.
        assertEquals(if (score >= 4f) CheckResult.PASS else CheckResult.NOT_PASS, OfflineModelPerformance.checkPerformance())
    }
}
