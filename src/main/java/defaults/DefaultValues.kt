/*
 * A class with one shared instance, DEFAULT, because its constructor is private.
 */
package defaults

class DefaultValues private constructor() {
    companion object {
        @JvmField
        val DEFAULT = DefaultValues()
    }
}
