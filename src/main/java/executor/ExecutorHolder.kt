/*
 * The shared executors: one background pool for IO work, and the main thread for delayed work.
 * The files reach it as executor, executors, threading and f5.ExecutorHolder.
 */
package executor

import android.os.Handler
import android.os.Looper
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

object ExecutorHolder {
    private val pool: ExecutorService by lazy {
        Executors.newCachedThreadPool { task -> Thread(task, "ime-io").apply { isDaemon = true } }
    }

    private val mainHandler by lazy { Handler(Looper.getMainLooper()) }

    @JvmStatic
    fun getExecutor(): ExecutorService = pool

    @JvmStatic
    fun get(): ExecutorService = pool

    @JvmStatic
    fun isMainThread(): Boolean = Looper.myLooper() == Looper.getMainLooper()

    @JvmStatic
    fun isCurrent(): Boolean = isMainThread()

    /** Runs [task] on the main thread after [delayMillis]. */
    @JvmStatic
    fun executeDelayed(delayMillis: Long, task: Runnable) {
        mainHandler.postDelayed(task, delayMillis)
    }

    @JvmStatic
    fun postDelayed(delayMillis: Long, task: Runnable) = executeDelayed(delayMillis, task)
}
