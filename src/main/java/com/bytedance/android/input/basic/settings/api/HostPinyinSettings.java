/*
 * Decides whether pinyin input is enabled for a host string by combining an enabled-host list from
 * the common input config with a separate per-host allow check. The allow check first applies
 * debug overrides in debuggable project-mode builds. It then consults the disabled and allowed
 * host lists, and finally the config's default flag. Config reads that throw are caught: the
 * enabled check then yields false, while the allow check treats an unreadable config as allowed.
 * Null or empty hosts are rejected by both methods.
 */
package com.bytedance.android.input.basic.settings.api;

import com.bytedance.android.input.basic.IAppGlobals;
import com.bytedance.android.input.common.DebugFlags;
import com.google.android.gms.internal.mlkit_vision_barcode_bundled.e_2;

import e5.CommonConfig;

import java.util.List;

import rv0.ConfigChecker;

import xu0.Result;

/**
 * 校验 Host 是否允许使用拼音等功能。
 *
 * 该校验依赖于输入设置配置。
 */
public final class HostPinyinSettings {
    public static final HostPinyinSettings INSTANCE = new HostPinyinSettings();

    /** 调试模式：拼音。 */
    public enum DebugMode {
        /**
         * Each code matches a value stored under the debug_host_pinyin_mode flag.
         */
        FOLLOW_CONFIG(0),
        FORCE_OFF(1),
        FORCE_ON(2);

        private final int code;

        DebugMode(int code) {
            this.code = code;
        }

        public final int getCode() {
            return code;
        }
    }

    /** 判定是否支持拼音输入。 */
    public static boolean isPinyinEnabledForHost(String host) {
        if (host == null || ConfigChecker.isEmpty(host)) {
            return false;
        }

        Object contained;
        try {
            List<String> hosts = IInputSettings.instance.getCommonConfig().getPinyinEnabledHosts();
            contained = hosts != null && hosts.contains(host);
        } catch (Throwable e) {
            contained = e_2.j(e);
        }
        if (contained instanceof Result.Failure) {
            contained = Boolean.FALSE;
        }

        // Both conditions must hold, so a host in the enabled list is still rejected when
        // isPinyinHostAllowed returns false.
        return (Boolean) contained && isPinyinHostAllowed(host);
    }

    /** 判定是否允许 Host 使用拼音输入。 */
    public static boolean isPinyinHostAllowed(String host) {
        if (host == null || ConfigChecker.isEmpty(host)) {
            return false;
        }

        if (IAppGlobals.buildInfo.isDebuggable() && IAppGlobals.instance.isProjectMode()) {
            Object modeResult;
            try {
                // An unset flag yields -1. A code of 1 forces off and 2 forces on. For -1, the
                // composing flag chooses FOLLOW_CONFIG, or leaves the preset FORCE_OFF when it is
                // false. Any other code, for example 5, follows config.
                int code = ((Number) DebugFlags.get(-1, "debug_host_pinyin_mode")).intValue();
                modeResult = DebugMode.FORCE_OFF;
                if (code != DebugMode.FORCE_OFF.getCode()) {
                    if (code == DebugMode.FORCE_ON.getCode()) {
                        modeResult = DebugMode.FORCE_ON;
                    } else if (code == -1) {
                        // 未设置调试模式时，由组合开关决定是否走配置，关闭时强制关闭
                        if (DebugFlags.get(Boolean.TRUE, "debug_host_pinyin_composing")) {
                            modeResult = DebugMode.FOLLOW_CONFIG;
                        }
                    } else {
                        modeResult = DebugMode.FOLLOW_CONFIG;
                    }
                }
            } catch (Throwable e) {
                modeResult = e_2.j(e);
            }
            // Any throwable while reading the flags, such as a non-number value causing a
            // ClassCastException, falls back to FOLLOW_CONFIG rather than forcing a result.
            DebugMode mode = (DebugMode) (modeResult instanceof Result.Failure ? DebugMode.FOLLOW_CONFIG : modeResult);

            switch (mode) {
                case FORCE_OFF:
                    return false;
                case FORCE_ON:
                    return true;
                default:
                    break;
            }
        }

        Object configResult;
        try {
            configResult = IInputSettings.instance.getCommonConfig();
        } catch (Throwable e) {
            configResult = e_2.j(e);
        }

        CommonConfig config = (CommonConfig) (configResult instanceof Result.Failure ? null : configResult);

        // Without a readable config the host is allowed, unlike isPinyinEnabledForHost, which
        // returns false in that case.
        if (config == null) {
            return true;
        }

        // The disabled list is checked first, so a host in both lists is rejected. A host in
        // neither list gets isPinyinEnabledByDefault.
        List<String> disabledHosts = config.getPinyinDisabledHosts();
        if (disabledHosts != null && disabledHosts.contains(host)) {
            return false;
        }
        List<String> allowedHosts = config.getPinyinAllowedHosts();
        if (allowedHosts != null && allowedHosts.contains(host)) {
            return true;
        } else {
            return config.isPinyinEnabledByDefault();
        }
    }
}
