/*
 * Gives callers a fixed entry point for the bench service: Default looks up the registered
 * implementation once and forwards query and init to it. A missing implementation, or an Exception
 * or LinkageError from the lookup or the call, is logged and replaced by a fallback. Query returns
 * an Unavailable result and init does nothing, so callers never see those failures.
 */
package com.bytedance.android.input.byte_bench.api

import androidx.annotation.AnyThread
import com.bytedance.android.input.basic.IAppGlobals
import bench.BenchResult
import servicemanager.ServiceProvider

/**
 * ByteBench public API, It isolates the implementation from the caller.
 */
public interface ImeByteBenchService {
    @AnyThread
    public fun query(): BenchResult

    @AnyThread
    public fun init()

    public object Default : ImeByteBenchService {
        // A null lookup result is cached, but if the lookup throws, the lazy stays uninitialized
        // and the next call retries it.
        private val service: Lazy<ImeByteBenchService?> = lazy {
            ServiceProvider.Registry.getService(ImeByteBenchService::class.java)
        }

        // Logs only the error's class name, not its message or stack trace.
        private fun Throwable.logFailure() {
            IAppGlobals.instance.logError(
                "ImeByteBenchService",
                "[ByteBench] event = spi_failed, error = ${javaClass.simpleName}",
            )
        }

        @AnyThread
        override fun query(): BenchResult = try {
            val service = service.value
            if (service == null) {
                IAppGlobals.instance.logWarning(
                    "ImeByteBenchService",
                    "[ByteBench] event = spi_missing",
                )
                BenchResult.Unavailable(ImeByteBenchUnavailableReason.SERVICE_UNAVAILABLE)
            } else {
                service.query()
            }
        } catch (e: Exception) {
            e.logFailure()
            BenchResult.Unavailable(ImeByteBenchUnavailableReason.SERVICE_UNAVAILABLE)
        } catch (e: LinkageError) {
            e.logFailure()
            BenchResult.Unavailable(ImeByteBenchUnavailableReason.SERVICE_UNAVAILABLE)
        }

        @AnyThread
        override fun init() {
            try {
                val service = service.value
                if (service == null) {
                    IAppGlobals.instance.logWarning(
                        "ImeByteBenchService",
                        "[ByteBench] event = spi_missing",
                    )
                } else {
                    service.init()
                }
            } catch (e: Exception) {
                e.logFailure()
            } catch (e: LinkageError) {
                e.logFailure()
            }
        }
    }

    public companion object {
        @JvmField
        public val instance: Default = Default
    }
}
