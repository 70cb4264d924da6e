/*
 * A single-method function from one untyped value to another.
 */
package functions

interface ValueFunction {
    fun apply(input: Any?): Any?
}
