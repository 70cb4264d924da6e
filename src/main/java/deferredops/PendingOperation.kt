/*
 * An interface with one method, run(), taking and returning nothing.
 */
package deferredops

interface PendingOperation {
    fun run()
}
