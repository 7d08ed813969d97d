/*
 * Forwards calculate to an implementation fetched once from the service registry. A missing
 * implementation is logged and skipped, and any throwable from the lookup or the call is caught
 * and logged, so callers never see an error.
 */
package com.bytedance.android.input.basic.data_storage.api

import com.bytedance.android.input.basic.IAppGlobals
import errors.toLogString
import servicemanager.ServiceProvider

interface ImeFileSystem {
    companion object {
        @JvmField
        val instance: DefaultImpl = DefaultImpl
    }

    fun calculate()

    object DefaultImpl : ImeFileSystem {
        // A null lookup result is cached too, so a missing service is not looked up again on later
        // calls.
        private val service: Lazy<ImeFileSystem?> = lazy {
            ServiceProvider.Registry.getService(ImeFileSystem::class.java)
        }

        override fun calculate() {
            runCatching {
                val value = service.value
                if (value == null) {
                    IAppGlobals.instance.logInfo(
                        "ImeFileSystem",
                        "[ImeFileSystem][calculate] skip_reason = filesystem_service_unavailable",
                    )
                    return
                }
                value.calculate()
            }.onFailure {
                // Logging is wrapped again so that a failing logger cannot throw out of calculate.
                kotlin.runCatching {
                    IAppGlobals.instance.logError(
                        "ImeFileSystem",
                        "[ImeFileSystem][calculate] event = filesystem_api_failed\n" +
                            it.toLogString(),
                    )
                }
            }
        }
    }
}
