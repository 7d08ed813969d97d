package ia

import com.bytedance.android.input.common.asr.sdkImpl.guard.GuardViolationReporter
import t6.SharedModelAcquirer

/**
 * Loads, hands out and unloads the offline model through the given functions. The guard runs
 * before every load and use; its refusal is reported through GuardViolationReporter and thrown on.
 */
class ModelManager(
    val pathProvider: () -> String?,
    private val acquirer: (String) -> SharedModelAcquirer.Acquisition,
    private val load: (String) -> Int,
    private val unload: () -> Unit,
    private val log: (String) -> Unit,
    private val guard: () -> Unit,
) {
    @Volatile
    var loadedPath: String? = null
        private set

    private fun checkGuard() {
        try {
            guard()
        } catch (error: SecurityException) {
            GuardViolationReporter().onGuardViolation(REASON_GUARD_REFUSED, error.message.orEmpty())
            throw error
        }
    }

    @Synchronized
    fun preload() {
        val path = pathProvider() ?: return
        checkGuard()
        if (loadedPath == path) return
        val result = load(path)
        if (result == 0) loadedPath = path else log("event = model_load_failed, code = $result")
    }

    @Synchronized
    fun acquire(): SharedModelAcquirer.Acquisition? {
        val path = pathProvider() ?: return null
        checkGuard()
        return acquirer(path)
    }

    /** Unloads the model when no use of it is open; true when nothing stays loaded. */
    @Synchronized
    fun releaseIfIdle(): Boolean {
        val path = loadedPath ?: return true
        if (SharedModelAcquirer.inUse(path) > 0) return false
        unload()
        loadedPath = null
        return true
    }

    companion object {
        const val REASON_GUARD_REFUSED = 1
    }
}
