/*
 * Decides whether a ByteBench collection may start, using an experiment config from the
 * configuration's libra map. init parses a JSON object stored under one key, or separate top-level
 * keys when that is absent or unparsable, and keeps the flag, interval and alive window in
 * milliseconds in static fields. onKevaReady stamps a start time in a Keva repo and marks storage
 * ready. shouldStartAndMarkCollectTime then allows a run only if the interval since the last run
 * has passed and now is inside the window after that start, and it records the run. Calls must go
 * init, then onKevaReady, then collection checks; while disabled every check passes.
 */
package com.evnoza.runtime;

import com.evnoza.ByteBenchConfiguration;
import com.evnoza.tools.BXLogUtils;
import com.bytedance.keva.Keva;

import java.util.Locale;
import java.util.Map;

import org.json.JSONObject;

/**
 * ByteBench 采集实验管理。
 */
public final class ByteBenchCollectionExperiment {
    private static final String  KEY_ALIVE_TIME_AFTER_LAUNCH   = "alive_time_after_launch";
    private static final String  KEY_COLLECT_INTERVAL          = "collect_interval";
    private static final String  KEY_ENABLE                    = "enable";
    private static final String  KEY_EXPERIMENT_CONFIG         = "bytebench_subprocess_optimize";
    private static final String  KEY_INIT_TIME_MS              = "init_time_ms";
    private static final String  KEY_LAST_COLLECT_TIME_MS      = "last_collect_time_ms";
    private static final String  TAG                           = "ByteBenchCollectionExperiment";
    private static final String  REPO_NAME                     = "bytebench_collection_experiment";

    /**
     * Written by init and reset, and read from any thread without a lock; volatile makes each
     * write visible to the others.
     */
    private static volatile boolean sEnable = false;
    /**
     * Every init sets this to false, so an enabled experiment refuses collection until onKevaReady
     * succeeds again.
     */
    private static volatile boolean sKevaReady = false;
    private static volatile long sAliveTimeAfterLaunchMs = 0L;
    private static volatile long sCollectIntervalMs = 0L;

    private ByteBenchCollectionExperiment() {
    }

    /**
     * A null configuration clears all four fields, which disables the experiment and so leaves
     * collection unthrottled.
     */
    public static void init(ByteBenchConfiguration configuration) {
        if (configuration == null) {
            reset();
            return;
        }

        ExperimentConfig config = parseConfig(configuration.getLibraInfo());
        sEnable = config.enable;
        // Negative seconds clamp to 0, for example 300 becomes 300000 ms. A zero interval or
        // window keeps the experiment enabled but makes every collection check fail.
        sCollectIntervalMs = Math.max(config.collectIntervalSec, 0L) * 1000L;
        sAliveTimeAfterLaunchMs = Math.max(config.aliveTimeAfterLaunchSec, 0L) * 1000L;
        sKevaReady = false;
    }

    public static boolean isEnabled() {
        return sEnable;
    }

    /**
     * Returns the same flag as isEnabled: processes are killed only when the experiment is on.
     */
    public static boolean shouldKillByteBenchProcess() {
        return sEnable;
    }

    /**
     * Synchronized so that reading and storing the last collect time is one step for threads in
     * this process.
     */
    public static synchronized boolean shouldStartAndMarkCollectTime() {
        if (!sEnable) {
            return true;
        }

        // An enabled experiment with storage not ready or a zero setting refuses collection rather
        // than running unthrottled.
        if (!sKevaReady || sCollectIntervalMs <= 0L || sAliveTimeAfterLaunchMs <= 0L) {
            BXLogUtils.w(TAG, "skip collection because experiment config is invalid");
            return false;
        }

        long now = System.currentTimeMillis();
        Keva repo = getRepo();
        long initTime = repo.getLong(KEY_INIT_TIME_MS, 0);
        // If onKevaReady never stored a start time, the first check becomes the start of the alive
        // window.
        if (initTime <= 0) {
            initTime = now;
            repo.storeLong(KEY_INIT_TIME_MS, initTime);
        }

        long lastCollectTime = repo.getLong(KEY_LAST_COLLECT_TIME_MS, 0);
        // A missing last time reads as 0, so the first run passes. Example: interval 300000, last
        // run 1000000, now 1200000 gives 200000, not above 300000, so it is skipped; exact
        // equality is also skipped.
        boolean reachCollectInterval = now - lastCollectTime > sCollectIntervalMs;
        // Inclusive bound: start 1000000 with a 600000 window allows runs up to and including
        // 1600000.
        boolean inAliveWindow = now <= initTime + sAliveTimeAfterLaunchMs;
        if (!reachCollectInterval || !inAliveWindow) {
            BXLogUtils.i(TAG, "skip collection, reachCollectInterval="
                    + reachCollectInterval + ", inAliveWindow=" + inAliveWindow);
            return false;
        }

        // Stored only when a run is allowed, so refused checks never delay the next allowed one.
        repo.storeLong(KEY_LAST_COLLECT_TIME_MS, now);
        return true;
    }

    /**
     * Each successful call overwrites the start time and so restarts the alive window. A failure
     * leaves storage marked not ready, which blocks collection while enabled.
     */
    public static void onKevaReady() {
        if (!sEnable) {
            return;
        }

        try {
            getRepo().storeLong(KEY_INIT_TIME_MS, System.currentTimeMillis());
            sKevaReady = true;
        } catch (Throwable throwable) {
            sKevaReady = false;
            BXLogUtils.e(TAG, "init failed: " + throwable.toString());
        }
    }

    /**
     * Trims and lowercases with Locale.US, then accepts only 1/true and 0/false. For example "
     * TRUE " gives true, while "yes" gives the default.
     */
    private static boolean parseBoolean(String value, boolean defaultValue) {
        if (value == null) {
            return defaultValue;
        }

        String normalizedValue = value.trim().toLowerCase(Locale.US);
        if ("1".equals(normalizedValue) || "true".equals(normalizedValue)) {
            return true;
        }
        if ("0".equals(normalizedValue) || "false".equals(normalizedValue)) {
            return false;
        }
        return defaultValue;
    }

    private static ExperimentConfig parseConfig(Map<String, String> libraInfo) {
        ExperimentConfig config = new ExperimentConfig();
        String optimizeConfig = getValue(libraInfo, KEY_EXPERIMENT_CONFIG);
        if (optimizeConfig != null && !optimizeConfig.isEmpty()) {
            try {
                JSONObject configJson = new JSONObject(optimizeConfig);
                // A missing key makes opt return null, and String.valueOf turns that into "null",
                // so it falls to false; a JSON boolean true becomes "true".
                config.enable = parseBoolean(String.valueOf(configJson.opt(KEY_ENABLE)), false);
                config.collectIntervalSec = configJson.has(KEY_COLLECT_INTERVAL)
                        ? configJson.optLong(KEY_COLLECT_INTERVAL, 0L) : 0L;
                config.aliveTimeAfterLaunchSec = configJson.has(KEY_ALIVE_TIME_AFTER_LAUNCH)
                        ? configJson.optLong(KEY_ALIVE_TIME_AFTER_LAUNCH, 0L) : 0L;
                // Returning here means a parsed JSON object wins fully: its missing fields stay at
                // 0 and are not filled from top-level keys.
                return config;
            } catch (Exception e) {
                BXLogUtils.e(TAG, "parse " + KEY_EXPERIMENT_CONFIG + " failed: " + e.toString());
            }
        }

        // 未配置或解析失败时，读取独立的 LIBRA 配置项。
        config.enable = parseBoolean(getValue(libraInfo, KEY_ENABLE), false);
        config.collectIntervalSec = parseLong(getValue(libraInfo, KEY_COLLECT_INTERVAL), 0L);
        config.aliveTimeAfterLaunchSec = parseLong(getValue(libraInfo, KEY_ALIVE_TIME_AFTER_LAUNCH), 0L);
        return config;
    }

    /**
     * Trims before parsing, so " 60 " gives 60; null or non-numeric text gives the default instead
     * of throwing.
     */
    private static long parseLong(String value, long defaultValue) {
        if (value == null) {
            return defaultValue;
        }
        try {
            return Long.parseLong(value.trim());
        } catch (NumberFormatException ignored) {
            return defaultValue;
        }
    }

    private static void reset() {
        sEnable = false;
        sKevaReady = false;
        sAliveTimeAfterLaunchMs = 0L;
        sCollectIntervalMs = 0L;
    }

    private static Keva getRepo() {
        return Keva.getRepo(REPO_NAME);
    }

    /**
     * Null-safe, so a missing libra map acts as if every key were absent.
     */
    private static String getValue(Map<String, String> libraInfo, String key) {
        return libraInfo == null || key == null ? null : libraInfo.get(key);
    }

    /**
     * Holds raw seconds; init converts them to milliseconds and clamps negatives.
     */
    public static final class ExperimentConfig {
        boolean enable = false;
        long collectIntervalSec = 0L;
        long aliveTimeAfterLaunchSec = 0L;

        private ExperimentConfig() {
        }
    }
}
