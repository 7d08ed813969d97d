package tb

/** One line for an exception in a log: its class and message. */
object ExceptionFormatter {
    fun format(error: Throwable): String = "${error.javaClass.simpleName}: ${error.message}"
}
