package q4;

import android.util.Log;

import errors.ToLogStringKt;

/** Logs what a background task did or why it failed. */
public final class TaskLogger {
    private static final String TAG = "ImeTask";

    private TaskLogger() {}

    public static void logInfo(String event, String message) {
        Log.i(TAG, event + ": " + message);
    }

    public static void logError(String event, Throwable tr) {
        Log.e(TAG, event + ": " + ToLogStringKt.toLogString(tr));
    }
}
