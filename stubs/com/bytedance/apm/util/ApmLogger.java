/* Stand-in for the APM SDK's logger: writes to android.util.Log. */
package com.bytedance.apm.util;

import android.util.Log;

public class ApmLogger {
    public static void warn(String tag, String message, Throwable error) {
        Log.w(tag, message, error);
    }

    public static void error(String tag, String message, Throwable error) {
        Log.e(tag, message, error);
    }

    public static void error(String tag, String message) {
        Log.e(tag, message);
    }
}
