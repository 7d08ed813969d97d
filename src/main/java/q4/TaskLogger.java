package q4;

import errors.ToLogStringKt;
import logging.ImeLog;

/** Logs what a background task did or why it failed. */
public final class TaskLogger {
    private static final String TAG = "ImeTask";

    private TaskLogger() {}

    public static void logInfo(String event, String message) {
        ImeLog.info(TAG, event + ": " + message);
    }

    public static void logError(String event, Throwable tr) {
        ImeLog.error(TAG, event + ": " + ToLogStringKt.toLogString(tr));
    }
}
