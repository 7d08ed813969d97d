/*
 * What became of one keyboard edit: bit flags that the strategy sets (54 not written to the host,
 * 55 refused or lost, 57 no connection), and a flag for each numbered step that failed.
 */
package edit

class EditOutcome {
    @JvmField
    var flags = 0L

    /** The step under way, or 0. */
    private var step = 0

    fun addFlag(flag: Long) {
        flags = flags or flag
    }

    fun beginStep(step: Int) {
        this.step = step
    }

    /** A failed step sets its own bit. */
    fun endStep(step: Int, accepted: Boolean) {
        if (!accepted) addFlag(1L shl step)
        this.step = 0
    }
}
