/*
 * Loads the audioeffect native library once, during class initialisation, and records in
 * audioLibLoaded whether that succeeded. A load failure is logged as a warning instead of thrown.
 * The class also declares native entry points for installing a violation reporter and running
 * checks, and these need the library loaded to be callable.
 */
package com.bytedance.android.input.common.asr.sdkImpl.guard;

import com.bytedance.android.input.basic.IAppGlobals;
import com.google.android.gms.internal.mlkit_vision_barcode_bundled.e_2;

import xu0.Result;

/**
 * 离线模型安全防护入口。
 *
 * - 加载 audioeffect 原生库，并提供原生校验接口。
 */
public final class OfflineModelGuard {
    public static final OfflineModelGuard INSTANCE = new OfflineModelGuard();

    public static boolean verified;
    public static final boolean audioLibLoaded;

    static {
        // 加载原生库；失败时只记录日志，不阻断流程。
        Object result;
        try {
            System.loadLibrary("audioeffect");
            result = Boolean.TRUE;
        } catch (Throwable e) {
            result = e_2.j(e);
        }
        Throwable error = Result.exceptionOrNull(result);
        if (error != null) {
            IAppGlobals.instance.warn("OfflineGuard", "AudioSDK unavailable; offline model rejected: " + error);
        }
        // Any Result.Failure becomes false, so audioLibLoaded is true only when loadLibrary
        // returned normally.
        audioLibLoaded = (Boolean) (result instanceof Result.Failure ? Boolean.FALSE : result);
    }

    public static native void nativeSetReporter(GuardViolationReporter reporter);

    public static native int nativeRunChecks();
}
