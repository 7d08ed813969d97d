package benchresult

import bench.BenchResult
import benchcore.ByteBenchFeatures
import com.bytedance.android.input.byte_bench.api.ImeByteBenchUnavailableReason

/** What a benchmark query gives: the device's scores, or why there are none. */
sealed class ImeByteBenchResult : BenchResult {
    data class Success(val scores: ByteBenchFeatures.Scores) : ImeByteBenchResult()

    data class Unavailable(val reason: ImeByteBenchUnavailableReason) : ImeByteBenchResult()
}
