/*
 * True for a null or zero-length text, so a text of only spaces is not empty.
 */
package rv0

object ConfigChecker {
    @JvmStatic
    fun isEmpty(value: CharSequence?): Boolean = value.isNullOrEmpty()
}
