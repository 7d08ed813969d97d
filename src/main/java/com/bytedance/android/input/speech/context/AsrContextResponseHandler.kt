/*
 * Turns one cloud reply into an optional write to the shared ASR global context. handle first
 * decides success from the HTTP status, the business status and a non-blank body, and logs a
 * summary and the body. It then reads the injected enabled flag and only after that routes the
 * JSON by Source to addModifyPair or addUserWords. The write result, or the error sentinel, is
 * logged and returned, while every early exit returns null.
 */
package com.bytedance.android.input.speech.context

import com.bytedance.android.input.common.asr.api.IAsrGlobalContext
import kotlinx.coroutines.CoroutineScope
import tb.ExceptionFormatter
import java.util.concurrent.CancellationException

/**
 * ASR context 回写模块：云端 reply 成功后统一承接 [IAsrGlobalContext] 写入与日志。
 *
 * 提供：内部 [Source] 及 [handle] 方法，按云端 HTTP 状态 + `api_status`
 * 判定是否成功，决定是否回写 context（`addModifyPair`/`addUserWords`），并分别输出"云端响应"、
 * "响应 body"、"上下文写入结果"日志。
 *
 * 约束：context 回写的启用判定不归本模块 —— 由调用方经 `enabledProvider` 注入，
 * 模块只按注入的 provider 决定是否写。
 */
internal class AsrContextResponseHandler(
    private val scope: CoroutineScope,
    private val globalContext: IAsrGlobalContext,
    private val enabledProvider: () -> Boolean,
    private val logInfoCallback: (String) -> Unit,
    private val logDebugCallback: (() -> String) -> Unit,
) {

    /**
     * 回写 reply 的来源；[logMarker] 作为日志前缀，同时决定写入方法。
     */
    internal enum class Source(val logMarker: String) {
        /**
         * MODIFY_PAIR and MODIFY_PAIR_V2 share one marker and one write method; only the source
         * name printed in the logs tells them apart.
         */
        MODIFY_PAIR("[ModifyPair]"),
        MODIFY_PAIR_V2("[ModifyPair]"),
        USER_WORDS("[UserWords]"),
    }

    /**
     * 处理一条 reply：记日志、按需回写 context。
     *
     * @param source        reply 来源（见 [Source]，同时决定 [Source.logMarker] 前缀与写入方法）。
     * @param httpStatus    云端传输层 HTTP 状态码（成功判定用）。
     * @param apiStatus     云端业务层状态码（成功判定用；成功为 20000000）。
     * @param json          reply 原始 JSON 文本；空（null/blank）时按失败处理。
     * @return       写入结果码（'0' 成功，写入异常为 '-2'）；未回写时返回 'null'。
     */
    internal suspend fun handle(
        source: Source,
        httpStatus: Int,
        apiStatus: Int?,
        json: String?,
    ): Int? {
        // All three checks must hold: HTTP 200 with api_status 20000000 and json "{}" passes,
        // while HTTP 200 with a null api_status or a whitespace-only body fails.
        val responseSuccess = httpStatus in 200..299 && isCloudApiSuccess(apiStatus) &&
            json != null && !json.isBlank()
        logInfo("${source.logMarker} event = cloud_response, source = $source, " +
            "http_status = $httpStatus, api_status = $apiStatus, success = $responseSuccess, json_length = ${json?.length ?: 0}")
        logDebug { "${source.logMarker} event = cloud_response_body, source = $source, json = $json" }
        // The summary and body logs are emitted before this exit, so failed replies are still
        // logged but never written.
        if (!responseSuccess) return null

        // context 回写是否启用由调用方经 [enabledProvider] 注入判定，模块只按它决定是否写。
        if (!enabledProvider.invoke()) {
            logInfo("${source.logMarker} event = context_write_skipped, source = $source, enabled = false")
            return null
        }

        val writeResult = try {
            // 按 source 把 reply JSON 写入对应的语境字段。
            when (source) {
                Source.MODIFY_PAIR, Source.MODIFY_PAIR_V2 -> globalContext.addModifyPair(json)
                Source.USER_WORDS -> globalContext.addUserWords(json)
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            logDebug { "${source.logMarker} event = context_write_exception, source = $source, error = ${ExceptionFormatter.format(e)}" }
            CONTEXT_WRITE_ERROR
        }
        // Success here means a result of exactly 0; any other value, including the -2 sentinel,
        // logs success = false.
        logInfo("${source.logMarker} event = context_applied, source = $source, ret = $writeResult, success = ${writeResult == 0}")
        return writeResult
    }

    private fun logInfo(message: String) = logInfoCallback.invoke(message)

    /** 调试日志以 lambda 传入，由调用方决定是否求值输出。 */
    private fun logDebug(message: () -> String) = logDebugCallback.invoke(message)

    private companion object {
        /**
         * 云端业务层成功状态码；`api_status` 为 null 或其他值均视为失败。
         */
        const val CLOUD_API_SUCCESS = 20000000

        private fun isCloudApiSuccess(apiStatus: Int?): Boolean = apiStatus == CLOUD_API_SUCCESS

        /** 写入异常哨兵（区别于写入成功 '0' 与未回写时的 null）。 */
        const val CONTEXT_WRITE_ERROR = -2
    }
}
