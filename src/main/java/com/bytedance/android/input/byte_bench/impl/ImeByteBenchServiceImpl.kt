/*
 * Provides benchmark device scores to the input method. init posts a DispatchTask to the shared
 * executor through the dispatcher, which is given initWithDeviceId as its setup routine for the
 * strategy off the main thread. query reads scores from whichever strategy is published in
 * byteBenchStrategy. readScore is synchronized and first checks that the strategy it was handed is
 * still the published one. When a read fails and caching is enabled, query falls back to
 * ScoreCache, and successful reads save into it; SDK calls catch both Exception and LinkageError
 * and become logged Unavailable results or false.
 */
package com.bytedance.android.input.byte_bench.impl

import android.os.Bundle
import android.os.SystemClock
import androidx.annotation.AnyThread
import com.evnoza.port.ByteBench
import com.evnoza.port.IByteBenchStrategy
import com.evnoza.runtime.BTCStrategyManagement
import com.bytedance.android.doubaoime.RunnableTask
import com.bytedance.android.input.basic.IAppGlobals
import com.bytedance.android.input.basic.applog.api.IAppLog
import com.bytedance.android.input.basic.settings.api.IInputSettings
import com.bytedance.android.input.byte_bench.api.ImeByteBenchService
import com.bytedance.android.input.byte_bench.api.ImeByteBenchUnavailableReason
import com.ss.android.ugc.aweme.framework.services.annotation.ServiceImpl
import benchconfig.ByteBenchUtils
import threading.ExecutorHolder
import benchresult.ImeByteBenchResult
import benchcore.ByteBenchFeatures
import benchcore.DispatchTask
import benchcore.ScoreCache
import benchcore.StrategyCallback
import benchcore.TaskDispatcher

@ServiceImpl
class ImeByteBenchServiceImpl : ImeByteBenchService {

    private val logger get() = IAppGlobals

    /**
     * Assigned only in initWithDeviceId after a successful strategy init, since the field is
     * private; volatile so query on any thread sees the published strategy without taking the
     * lock.
     */
    @Volatile
    private var byteBenchStrategy: IByteBenchStrategy? = null

    /**
     * The device id comes from the app log service, posted work runs on the shared executor
     * wrapped in a RunnableTask, and initWithDeviceId is the routine handed to the dispatcher for
     * setup.
     */
    private val dispatcher =
        TaskDispatcher(
            deviceIdProvider = { IAppLog.deviceId },
            executorPost = { block -> ExecutorHolder.get().execute(RunnableTask(1, block)) },
            initExecutor = ::initWithDeviceId,
            debugLog = { logger.debug(TAG, "[ByteBench] $it") }
        )

    @AnyThread
    override fun init() {
        // Skip when the ByteBench credentials or endpoint are not configured
        if ("YOUR_BYTE_BENCH_APP_ID".isBlank() ||
            "YOUR_BYTE_BENCH_APP_KEY".isBlank() ||
            "https://ime.example".isBlank()) {
            logger.warn(TAG, "[ByteBench] event = init_skipped, reason = config_incomplete")
            return
        }
        // Only the caller that flips started from false to true posts a task, so concurrent init
        // calls do not post duplicates; isInitialized skips the attempt once setup has finished.
        if (!dispatcher.isInitialized && dispatcher.started.compareAndSet(false, true)) {
            try {
                dispatcher.executorPost(DispatchTask(dispatcher))
            } catch (error: Exception) {
                // Resetting started after posting throws lets a later init call try again.
                dispatcher.started.set(false)
                dispatcher.reportFailure("init_dispatch_failed", error)
            } catch (error: LinkageError) {
                dispatcher.started.set(false)
                dispatcher.reportFailure("init_dispatch_failed", error)
            }
        }
    }

    @AnyThread
    override fun query(): ImeByteBenchResult {
        // The volatile field is read once so the null check and readScore see the same instance.
        val currentStrategy = byteBenchStrategy
        val result =
            if (currentStrategy == null) unavailableResult(
                ImeByteBenchUnavailableReason.NOT_INITIALIZED
            )
            else readScore(currentStrategy)
        // Only an Unavailable result with caching enabled reaches the fallback, which is why the
        // cast to Unavailable below holds. For example, NOT_INITIALIZED before setup finishes
        // returns a cached score if one is stored, or the original result otherwise.
        return if (result is ImeByteBenchResult.Success || !isCacheEnabled()) result
        else try {
            ScoreCache.read()?.let {
                logger.info(
                    TAG,
                    "[ByteBench] event = score_cache_read, reason = ${(result as ImeByteBenchResult.Unavailable).reason}"
                )
                ImeByteBenchResult.Success(it)
            } ?: result
        } catch (error: Exception) {
            // A cache read error keeps the fresh Unavailable result rather than failing the query.
            logError("score_cache_read_failed", error)
            result
        }
    }

    @Synchronized
    private fun readScore(currentStrategy: IByteBenchStrategy): ImeByteBenchResult {
        // The field may have changed after the caller read it, so identity is rechecked under the
        // lock before the strategy is used.
        if (byteBenchStrategy !== currentStrategy) return unavailableResult(
            ImeByteBenchUnavailableReason.NOT_INITIALIZED
        )
        val startTime = SystemClock.elapsedRealtime()
        logger.info(TAG, "[ByteBench] event = score_read_start")
        return try {
            val output = Bundle()
            // getDeviceFeature must return exactly true; false or null map to SDK_ERROR. A true
            // call whose bundle ByteBenchFeatures.read cannot turn into scores maps to NOT_READY.
            if (currentStrategy.getDeviceFeature(
                    ByteBenchFeatures.DEVICE_SCORE,
                    output
                ) != true
            ) unavailableResult(ImeByteBenchUnavailableReason.SDK_ERROR)
            else ByteBenchFeatures.read(output::get)?.also { scores ->
                if (isCacheEnabled()) {
                    // Save failures are only logged and never change the returned Success; the
                    // Boolean from save only decides whether the saved event is logged.
                    runCatching { ScoreCache.save(scores) }
                        .onSuccess {
                            if (it) logger.info(
                                TAG,
                                "[ByteBench] event = score_cache_saved"
                            )
                        }
                        .onFailure { logError("score_cache_save_failed", it) }
                }
                logger.info(
                    TAG,
                    "[ByteBench] event = score_read_success, overall = ${scores.overall}, cpu = ${scores.cpu}, gpu = ${scores.gpu}, memory = ${scores.memory}, io = ${scores.io}, video = ${scores.video}, cost_ms = ${SystemClock.elapsedRealtime() - startTime}"
                )
            }?.let(ImeByteBenchResult::Success) ?: unavailableResult(
                ImeByteBenchUnavailableReason.NOT_READY
            )
        } catch (error: Exception) {
            logError("score_read_failed", error)
            unavailableResult(ImeByteBenchUnavailableReason.SDK_ERROR)
        } catch (error: LinkageError) {
            logError("score_read_failed", error)
            unavailableResult(ImeByteBenchUnavailableReason.SDK_ERROR)
        }
    }

    private fun initWithDeviceId(deviceId: String): Boolean {
        val startTime = SystemClock.elapsedRealtime()
        var strategyAcquired = false
        return try {
            // check throws IllegalStateException, which the catch below turns into false, so SDK
            // setup never runs on the main thread.
            check(!ExecutorHolder.isMainThread()) {
                "ByteBench initialization requires a worker thread"
            }
            logger.debug(
                TAG,
                "[ByteBench] event = init_start, debug_tools = ${IAppGlobals.DebugTools.isEnabled()}, thread = ${Thread.currentThread().name}"
            )
            // The SDK-wide init runs before the strategy is fetched from BTCStrategyManagement.
            ByteBenchUtils.buildInitConfig(deviceId).also { ByteBench.init(it) }
            val strategy = BTCStrategyManagement.getInstance().getByteBenchStrategy(
                401734
            ) ?: error("ByteBench strategy unavailable")
            // Set only once a strategy was obtained, so the catch blocks release it only when
            // there is something to release.
            strategyAcquired = true
            // The callback is registered before strategy.init, so it is in place for anything the
            // strategy reports during init.
            strategy.registerBXStrategyInfoCallback(StrategyCallback(this, strategy))
            val result = strategy.init(ByteBenchUtils.buildStrategyConfig())
            // Both a zero result and isInit must hold. Publishing comes before readScore so its
            // identity check passes and the first read can fill the cache.
            if (result == 0 && strategy.isInit) {
                byteBenchStrategy = strategy
                logger.debug(
                    TAG,
                    "[ByteBench] event = init_success, cost_ms = ${SystemClock.elapsedRealtime() - startTime}"
                )
                readScore(strategy)
                true
            } else {
                logger.warn(TAG, "[ByteBench] event = init_failed, result = $result")
                releaseStrategy()
                false
            }
        } catch (error: Exception) {
            logError("init_failed", error)
            false.also {
                if (strategyAcquired) releaseStrategy()
            }
        } catch (error: LinkageError) {
            logError("init_failed", error)
            false.also {
                if (strategyAcquired) releaseStrategy()
            }
        }
    }

    /**
     * Release uses the same id as acquisition, and its own failures are only logged so callers in
     * catch blocks do not throw again.
     */
    private fun releaseStrategy() {
        try {
            BTCStrategyManagement.getInstance().releaseByteBenchStrategy(401734)
        } catch (error: Exception) {
            logError("strategy_release_failed", error)
        } catch (error: LinkageError) {
            logError("strategy_release_failed", error)
        }
    }

    private companion object {
        private const val TAG = "ImeByteBenchServiceImpl"

        /**
         * If the settings cannot be read, caching is treated as enabled.
         */
        private fun isCacheEnabled(): Boolean =
            runCatching { IInputSettings.commonConfig.isByteBenchEnabled }
                .getOrDefault(true)

        private fun logError(
            event: String,
            error: Throwable
        ) {
            // Logs the exception class and the joined stack frames, not the exception message.
            IAppGlobals.error(
                TAG,
                "[ByteBench] event = $event, error = ${error.javaClass.simpleName}, location = ${
                    error.stackTrace.joinToString()
                }"
            )
        }

        /**
         * Each Unavailable result is logged with its reason when created, so every fallback path
         * leaves a score_unavailable entry.
         */
        private fun unavailableResult(reason: ImeByteBenchUnavailableReason): ImeByteBenchResult.Unavailable {
            IAppGlobals.info(TAG, "[ByteBench] event = score_unavailable, reason = $reason")
            return ImeByteBenchResult.Unavailable(reason)
        }
    }
}
