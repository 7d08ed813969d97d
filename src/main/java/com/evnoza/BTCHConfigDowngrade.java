package com.evnoza;

import android.util.Log;

import com.ss.android.ugc.aweme.framework.services.annotation.DowngradeImpl;

/**
 * Fallback implementation of IBTCHConfiguration that supplies no ByteBench configuration, so
 * callers must handle its null result.
 */
@DowngradeImpl
public class BTCHConfigDowngrade implements IBTCHConfiguration {

    private static final String TAG = "BTCHConfigDowngrade";

    @Override
    public ByteBenchConfiguration getByteBenchConfig() {
        Log.d(TAG, "getByteBenchConfig: null");
        return null;
    }
}
