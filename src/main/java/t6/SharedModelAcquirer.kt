package t6

import java.io.Closeable

/** Hands out uses of a model file; the file counts as in use until each is closed. */
object SharedModelAcquirer {
    private val uses = HashMap<String, Int>()

    class Acquisition(val path: String) : Closeable {
        @Volatile
        var isOpen = true
            private set

        override fun close() {
            if (!isOpen) return
            isOpen = false
            synchronized(SharedModelAcquirer) { uses.merge(path, -1) { a, b -> (a + b).takeIf { it > 0 } } }
        }
    }

    /** A use of [path]; unless [shared], one only while no other use is open. */
    @Synchronized
    fun acquire(path: String, shared: Boolean): Acquisition {
        check(shared || inUse(path) == 0) { "model in use: $path" }
        uses.merge(path, 1, Int::plus)
        return Acquisition(path)
    }

    @Synchronized
    fun inUse(path: String): Int = uses[path] ?: 0
}
