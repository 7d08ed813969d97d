/*
 * The download service's helpers: callbacks on the main thread, its two log levels, the SDK
 * error details, and the error for a file still in use.
 */
package resourceimpl

import android.os.Handler
import android.os.Looper
import ht0.s_2
import java.util.concurrent.Executor
import logging.ImeLog

class CallbackExecutor : Executor {
    private val handler = Handler(Looper.getMainLooper())

    override fun execute(command: Runnable) {
        handler.post(command)
    }
}

object ResourceLogger {
    private const val TAG = "ResourceDownload"

    fun d(line: String) = ImeLog.debug(TAG, line)

    fun i(line: String) = ImeLog.info(TAG, line)
}

object SdkErrorParser {
    class Details(val errorCode: Int?, val statusCode: Int?)

    fun parse(error: s_2): Details? = Details(error.errorCode, error.statusCode)
}

class ResourceFileInUseException(message: String) : Exception(message)
