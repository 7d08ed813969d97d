/*
 * Short d and e calls that write through ImeLog's debug and error.
 */
package logging

object Logger {
    fun d(tag: String, message: String) = ImeLog.debug(tag, message)

    fun e(tag: String, message: String, error: Throwable? = null) = ImeLog.error(tag, message, error)
}
