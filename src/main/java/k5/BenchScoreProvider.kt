package k5

import benchcore.ByteBenchFeatures
import benchresult.ImeByteBenchResult
import com.bytedance.android.input.byte_bench.api.ImeByteBenchService

/** The device's benchmark scores, when the bench service has them. */
object BenchScoreProvider {
    fun current(): ByteBenchFeatures.Scores? = (ImeByteBenchService.instance.query() as? ImeByteBenchResult.Success)?.scores
}
