/*
 * Clamps a float into a range through coerceIn, which throws when min exceeds max.
 */
package math

object MathUtils {
    fun clamp(value: Float, min: Float, max: Float): Float = value.coerceIn(min, max)
}
