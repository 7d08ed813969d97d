/*
 * Runs the calls that the keyboard's other process answers; here they run in this process on the
 * shared background pool.
 */
package ipc

import executor.ExecutorHolder

object IpcExecutor {
    fun execute(task: () -> Unit) = ExecutorHolder.get().execute(task)
}
