package benchcore

/** The device score feature of the benchmark SDK, and how its bundle turns into scores. */
object ByteBenchFeatures {
    const val DEVICE_SCORE = "device_score"

    /** Scores of the device; a part whose task did not run has none. */
    data class Scores(
        val overall: Float,
        val cpu: Float?,
        val gpu: Float?,
        val memory: Float?,
        val io: Float?,
        val video: Float?,
    ) {
        val cpuScore: Float?
            get() = cpu
    }

    /** The scores that [get] reads from the feature bundle; null without an overall score. */
    fun read(get: (String) -> Any?): Scores? {
        fun score(key: String) = (get(key) as? Number)?.toFloat()
        val overall = score("overall") ?: return null
        return Scores(overall, score("cpu"), score("gpu"), score("memory"), score("io"), score("video"))
    }
}
