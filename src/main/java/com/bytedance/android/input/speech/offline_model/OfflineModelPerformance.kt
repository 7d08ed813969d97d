/*
 * Decides on each call whether the CPU is strong enough for the enhanced offline model, keeping no
 * cached state. The project-mode veto and the benchmark score are checked first. A threshold is
 * then built from settings or the default, may be overridden by project mode, and is compared with
 * the score, and the outcome is logged. Any exception in this chain yields UNAVAILABLE.
 */
package com.bytedance.android.input.speech.offline_model

import com.bytedance.android.input.basic.settings.api.IInputSettings
import com.bytedance.android.input.environment.api.IProjectMode
import com.google.gson.internal.c
import e5.DefaultThreshold
import ga.ModelLogger
import k5.BenchScoreProvider

/**
 * 增强模型 CPU 性能门禁。
 *
 * 本类无缓存、无状态。
 *
 * 判定：
 *  1. 项目模式中"CPU 缺失"项命中 → 不可用。
 *  2. CPU 分数缺失/异常（null、非有限值、'<= 0'）→ 不可用，不崩溃。
 *  3. 阈值优先取设置项；设置值无效（非有限值或 '< 0'）时回退到默认阈值。
 *     项目模式 'getOfflineCpuThreshold' 给出有效值时以其为准。
 *  4. 'score >= threshold' → 通过；否则未通过。
 */
internal object OfflineModelPerformance {

    /** 判定结果（[value] 为日志中的文本）。 */
    internal enum class CheckResult(val value: String) {
        PASS("pass"),
        NOT_PASS("not_pass"),
        UNAVAILABLE("unavailable"),
    }

    /**
     * 完整评估「CPU 缺失否决 + 分数校验 + 阈值比较」，返回单一判定结果；
     * 任何异常均按不可用处理。
     */
    fun checkPerformance(): CheckResult {
        return runCatching {
            val projectMode = runCatching { c.h(IProjectMode::class) }
                .getOrNull()
            // runCatching is inline, so these returns leave checkPerformance directly and skip the
            // log below.
            if (projectMode?.isOfflineCpuMissing() == true) return CheckResult.UNAVAILABLE
            val score = BenchScoreProvider.current()?.cpuScore
            if (score == null || score.isInfinite() || score.isNaN() || score <= 0f) {
                return CheckResult.UNAVAILABLE
            }
            val settings = IInputSettings.settings()
            val rawExternal = settings.offlineCpuThreshold()
            val external = rawExternal.takeIf { it.isFinite() && it >= 0f }
            var threshold = external ?: DefaultThreshold(null).threshold()
            // The current threshold is passed in, and a thrown error or an invalid result keeps
            // it: a setting of 2.5 with a returned NaN stays 2.5.
            projectMode?.let { mode -> runCatching { mode.getOfflineCpuThreshold(threshold) }.getOrNull() }
                ?.let { value ->
                    if (value.isFinite() && value >= 0f) threshold = value
                }
            // The comparison is inclusive, so a score equal to the threshold passes.
            val result = if (score >= threshold) CheckResult.PASS else CheckResult.NOT_PASS
            ModelLogger.log(
                "event = enhanced_model_check, cpu_score = $score, " +
                    "threshold = $threshold, result = ${result.value}",
            )
            result
        }.getOrDefault(CheckResult.UNAVAILABLE)
    }
}
