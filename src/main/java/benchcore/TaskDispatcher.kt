/*
 * Runs the benchmark's setup once, off the caller's thread: started guards against a second post,
 * and a setup that fails clears it so a later init can try again.
 */
package benchcore

import com.bytedance.android.input.basic.IAppGlobals
import java.util.concurrent.atomic.AtomicBoolean

class TaskDispatcher(
    private val deviceIdProvider: () -> String,
    val executorPost: (Runnable) -> Unit,
    private val initExecutor: (String) -> Boolean,
    private val debugLog: (String) -> Unit,
) {
    val started = AtomicBoolean(false)

    @Volatile
    var isInitialized = false
        private set

    fun dispatch() {
        try {
            val deviceId = deviceIdProvider()
            debugLog("event = init_dispatch, device_id_present = ${deviceId.isNotEmpty()}")
            isInitialized = initExecutor(deviceId)
        } catch (error: Exception) {
            reportFailure("init_run_failed", error)
        } finally {
            if (!isInitialized) started.set(false)
        }
    }

    fun reportFailure(event: String, error: Throwable) {
        IAppGlobals.error("TaskDispatcher", "[ByteBench] event = $event, error = ${error.javaClass.simpleName}")
    }
}

/** The posted setup. */
class DispatchTask(private val dispatcher: TaskDispatcher) : Runnable {
    override fun run() = dispatcher.dispatch()
}
