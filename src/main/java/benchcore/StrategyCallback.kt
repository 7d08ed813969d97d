package benchcore

import com.bytedance.android.input.byte_bench.impl.ImeByteBenchServiceImpl
import com.evnoza.port.IBXStrategyInfoCallback
import com.evnoza.port.IByteBenchStrategy

/** New scores from the strategy: the service reads them, which also refreshes the score cache. */
class StrategyCallback(
    private val service: ImeByteBenchServiceImpl,
    private val strategy: IByteBenchStrategy,
) : IBXStrategyInfoCallback {
    override fun onScoresUpdated(source: IByteBenchStrategy) {
        if (source === strategy) service.query()
    }
}
