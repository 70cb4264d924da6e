/*
 * Turns a false condition into IllegalStateException with the given message.
 */
package validation

object Checks {
    @JvmStatic
    fun checkState(condition: Boolean, message: String) {
        check(condition) { message }
    }
}
