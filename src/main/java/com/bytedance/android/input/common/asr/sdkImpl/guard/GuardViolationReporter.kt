/*
 * Reports an offline model guard violation in two ways: a warning log line through IAppGlobals,
 * and an analytics event through IAppLog that carries the reason mask, the detail text and an
 * enforce flag.
 */
package com.bytedance.android.input.common.asr.sdkImpl.guard

import com.bytedance.android.input.basic.IAppGlobals
import com.bytedance.android.input.basic.applog.api.IAppLog
import org.json.JSONObject

class GuardViolationReporter {

    fun onGuardViolation(reasonMask: Int, detail: String) {
        IAppGlobals.DEFAULT.warn(
            TAG,
            "offline model guard violation: reason_mask=$reasonMask, $detail"
        )

        // Reporting failures are swallowed so a guard violation never crashes the caller
        runCatching {
            IAppLog.DEFAULT.logEvent(
                "asr_offline_model_guard_violation",
                JSONObject().apply {
                    put("reason_mask", reasonMask)
                    put("detail", detail)
                    // The enforce flag is a constant here, so every event sent from this method
                    // carries true.
                    put("enforce", true)
                }
            )
        }
    }

    private companion object {
        private const val TAG = "OfflineGuard"
    }
}
