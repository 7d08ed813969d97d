package e5

/** The CPU score the enhanced offline model needs: [override] when given, else the default. */
class DefaultThreshold(private val override: Float?) {
    fun threshold(): Float = override ?: DEFAULT

    private companion object {
        const val DEFAULT = 4f
    }
}
