/*
 * The app's one log: every log name the files use (ImeLog, ImeLogger, Logger, LazyLog, DebugLog,
 * IAppGlobals' log calls, TaskLogger) writes through here to android.util.Log.
 */
package logging

import android.util.Log

object ImeLog {
    @JvmStatic
    fun debug(tag: String, message: String) {
        if (Log.isLoggable(tag, Log.DEBUG)) Log.d(tag, message)
    }

    @JvmStatic
    fun info(tag: String, message: String) {
        Log.i(tag, message)
    }

    @JvmStatic
    fun warn(tag: String, message: String) {
        Log.w(tag, message)
    }

    @JvmStatic
    @JvmOverloads
    fun error(tag: String, message: String, error: Throwable? = null) {
        Log.e(tag, message, error)
    }
}

typealias ImeLogger = ImeLog
