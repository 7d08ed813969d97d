package errors

/** The throwable with its stack trace, for a log line. */
fun Throwable.toLogString(): String = stackTraceToString()
