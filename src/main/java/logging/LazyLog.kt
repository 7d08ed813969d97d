package logging

import android.util.Log

/** Log calls whose message is built only when it is written. */
object LazyLog {
    fun debug(tag: String, message: () -> Any) {
        if (Log.isLoggable(tag, Log.DEBUG)) Log.d(tag, message().toString())
    }

    fun error(tag: String, message: () -> Any) {
        Log.e(tag, message().toString())
    }
}

/** Debug log lines built only when written. */
object DebugLog {
    fun log(tag: String, message: () -> Any) = LazyLog.debug(tag, message)
}
