/*
 * Guards a FlowCollector: emit throws IllegalStateException once releaseIntercepted() has run, or
 * when the calling coroutine's Job is not the Job of the context given at construction; only
 * otherwise is the value forwarded.
 */
package flowsupport

import kotlinx.coroutines.Job
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.flow.FlowCollector
import kotlin.coroutines.CoroutineContext

// Passes values on only from the collecting coroutine, and only until released.
class CheckedCollector(private val collector: FlowCollector<Any?>, private val context: CoroutineContext) : FlowCollector<Any?> {
    /**
     * Volatile, so a release made on one thread is seen by an emit on another.
     */
    @Volatile
    private var released = false

    override suspend fun emit(value: Any?) {
        check(!released) { "Emission after the flow collection has ended." }
        check(currentCoroutineContext()[Job] === context[Job]) { "Emission from another coroutine than the collecting one." }
        collector.emit(value)
    }

    fun releaseIntercepted() {
        released = true
    }
}
