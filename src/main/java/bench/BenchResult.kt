package bench

import benchresult.ImeByteBenchResult
import com.bytedance.android.input.byte_bench.api.ImeByteBenchUnavailableReason

/** The bench service's result, whose one implementation is ImeByteBenchResult. */
interface BenchResult {
    companion object {
        @Suppress("FunctionName")
        fun Unavailable(reason: ImeByteBenchUnavailableReason): BenchResult = ImeByteBenchResult.Unavailable(reason)
    }
}
