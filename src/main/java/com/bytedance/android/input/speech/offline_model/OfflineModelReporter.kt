/*
 * Builds Applog events for offline-model download clicks, download progress and guide clicks, each
 * as a JSONObject passed to IAppLog.track. Every report is wrapped in runCatching, so a failed
 * build or track only logs the event name and exception class and never reaches the caller.
 * Download results map the stage to is_success and, on failure, reduce the OfflineModelFailure and
 * DownloadError pair to one reason string.
 */
package com.bytedance.android.input.speech.offline_model

import com.bytedance.android.input.basic.applog.api.IAppLog
import com.bytedance.android.input.download.resource.api.DownloadError
import com.bytedance.android.input.speech.offline_model.api.OfflineModel
import com.bytedance.android.input.speech.offline_model.api.OfflineModelFailure
import ga.ModelLogger
import org.json.JSONObject

/**
 * 离线能力 Applog 上报。
 *
 * 只记录以下字段：入口、目标模型、触发、结果和失败原因。所有埋点都是
 * best-effort，失败只记日志、不抛出。
 */
internal object OfflineModelReporter {

    internal enum class DownloadStage(val value: String) {
        START("start"),
        COMPLETE("complete"),
        FAIL("fail"),
    }

    fun reportDownloadClick(
        target: OfflineModel,
        buttonName: String?,
        source: String,
    ) {
        runCatching {
            val payload = JSONObject().apply {
                // A null button name is passed to put as is; JSONObject.put with a null value
                // removes the key rather than storing null, so the field is simply absent.
                put("click_button_name", buttonName)
                put("page_source", source)
                put("target_model_type", target.toReportModelType())
            }
            IAppLog.track("click_download_offline_model", payload)
        }.onFailure {
            ModelLogger.log("event = report_failed, name = click_download_offline_model, error_type = ${it::class.java.simpleName}")
        }
    }

    fun reportDownloadResult(
        stage: DownloadStage,
        target: OfflineModel,
        trigger: String?,
        failure: OfflineModelFailure?,
        error: DownloadError?,
    ) {
        runCatching {
            val payload = JSONObject().apply {
                put("download_stage", stage.value)
                put("target_model_type", target.toReportModelType())
                put("download_trigger", trigger)
                // START 阶段不上报是否成功；仅完成时为 1，失败时为 0。
                if (stage != DownloadStage.START) {
                    put("is_success", if (stage == DownloadStage.COMPLETE) 1 else 0)
                }
                if (stage == DownloadStage.FAIL) put("reason", normalizeFailureReason(failure, error))
            }
            IAppLog.track("voice_offline_download_result", payload)
        }.onFailure {
            ModelLogger.log("event = report_failed, name = voice_offline_download_result, error_type = ${it::class.java.simpleName}")
        }
    }

    fun reportGuideClick(guideType: String?, guideAction: String?) {
        runCatching {
            val payload = JSONObject().apply {
                put("guide_type", guideType)
                put("guide_action", guideAction)
            }
            IAppLog.track("voice_offline_guide_click", payload)
        }.onFailure {
            ModelLogger.log("event = report_failed, name = voice_offline_guide_click, error_type = ${it::class.java.simpleName}")
        }
    }

    /** The model's type as the reports name it. */
    fun modelTypeName(model: OfflineModel?): String = model.toReportModelType()

    /**
     * Null maps to "none", so a report without a target model still carries a type.
     */
    private fun OfflineModel?.toReportModelType(): String {
        return when (this) {
            null -> "none"
            OfflineModel.BASIC -> "base"
            OfflineModel.ENHANCED -> "enhanced"
        }
    }

    /**
     * Branches are tried in order, so an explicit failure kind wins over the download error:
     * PERFORMANCE with a retryable error still gives perf_score_unavailable. Insufficient storage
     * is also checked before canRetry, so a retryable storage error reports storage_error.
     */
    private fun normalizeFailureReason(
        failure: OfflineModelFailure?,
        error: DownloadError?,
    ): String {
        return when {
            failure == OfflineModelFailure.PERFORMANCE -> "perf_score_unavailable"
            failure == OfflineModelFailure.STORAGE -> "storage_error"
            error?.code == DownloadError.Code.INSUFFICIENT_STORAGE -> "storage_error"
            failure == OfflineModelFailure.NETWORK ||
                error?.canRetry == true -> "network_error"
            // When error is null the code is null, which is not in this list, so the case falls
            // through to "other".
            error?.code in listOf(
                DownloadError.Code.SERVICE_UNAVAILABLE,
                DownloadError.Code.NOT_IMPLEMENTED,
                DownloadError.Code.METADATA_FAILED,
            ) -> "download_service_error"
            else -> "other"
        }
    }
}
