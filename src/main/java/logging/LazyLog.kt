package logging

/** Log calls whose message is built only when it is written. */
object LazyLog {
    fun debug(tag: String, message: () -> Any) {
        if (android.util.Log.isLoggable(tag, android.util.Log.DEBUG)) ImeLog.debug(tag, message().toString())
    }

    fun error(tag: String, message: () -> Any) = ImeLog.error(tag, message().toString())
}

/** Debug log lines built only when written. */
object DebugLog {
    fun log(tag: String, message: () -> Any) = LazyLog.debug(tag, message)

    fun debug(tag: String, message: () -> String) = LazyLog.debug(tag, message)
}
