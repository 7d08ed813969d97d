package thread

/** The main thread's delayed work and check, which ExecutorHolder holds. */
typealias MainThread = executor.ExecutorHolder
