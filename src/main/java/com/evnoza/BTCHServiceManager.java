/*
 * Static helpers that look up optional services in ServiceRegistry.Defaults.INSTANCE and forward
 * configuration requests, event reports, exception reports and network-tag requests to them. The
 * lookup is repeated on every call. A missing service makes the call a no-op or a null return, so
 * callers must accept null results.
 */
package com.evnoza;

import android.util.Log;

import androidx.annotation.NonNull;

import java.util.Map;

import org.json.JSONObject;

import service.ServiceRegistry;

/**
 * 服务管理器
 */
public class BTCHServiceManager {

    private static final String TAG = "BTCHServiceManager";

    /**
     * Private constructor, because the class is used only through its static methods.
     */
    private BTCHServiceManager() {}

    public static ByteBenchConfiguration getConfigurationByService() {
        Log.d(TAG, "getConfigurationByService: service manager");
        // Two-step lookup: either a null registry entry or a null getOrNull() result yields null.
        IByteBenchConfiguration configuration = ServiceRegistry.Defaults.INSTANCE.find(IByteBenchConfiguration.class);
        if (configuration != null) {
            IBTCHConfiguration configImpl = configuration.getOrNull();
            if (configImpl != null) {
                return configImpl.getByteBenchConfig();
            }
        }
        return null;
    }

    public static void onEventReport(@NonNull String tag, @NonNull JSONObject data) {
        IBTCHApplog log = ServiceRegistry.Defaults.INSTANCE.find(IBTCHApplog.class);
        if (log != null) {
            log.onEvent(tag, data);
        }
    }

    public static void onExceptionReport(@NonNull Throwable e) {
        IBTCHSlardar slardar = ServiceRegistry.Defaults.INSTANCE.find(IBTCHSlardar.class);
        if (slardar != null) {
            slardar.onException(e);
        }
    }

    public static Map<String, String> getNetTag() {
        IBTCHNetTag util = ServiceRegistry.Defaults.INSTANCE.find(IBTCHNetTag.class);
        if (util != null) {
            return util.getNetTag();
        }
        return null;
    }
}
