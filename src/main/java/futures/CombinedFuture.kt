/*
 * Joins a list of futures into one list future through CallbackToFutureAdapter, sharing a results
 * array and a count of inputs still pending between the input listeners.
 */
package futures

import androidx.concurrent.futures.CallbackToFutureAdapter
import app.imaging.TaggedDispatcher
import concurrent.PendingFuture
import java.util.concurrent.atomic.AtomicInteger

// A future of the inputs' results in order, or of the first failure.
class CombinedFuture(inputs: List<PendingFuture>) {
    @JvmField
    var completer: CallbackToFutureAdapter.Completer<Any?>? = null
    @JvmField
    val future: PendingFuture = CallbackToFutureAdapter.getFuture(TaggedDispatcher(21, this))

    init {
        val completer = completer!!
        val results = arrayOfNulls<Any?>(inputs.size)
        val remaining = AtomicInteger(inputs.size)
        // With no inputs no listener would ever fire, so the empty list is set here.
        if (inputs.isEmpty()) {
            completer.set(emptyList<Any?>())
        }
        inputs.forEachIndexed { i, input ->
            input.whenDone(completer) {
                results[i] = it
                // The last input to finish sets the list; each wrote its own index, so input order
                // holds whatever order they finish in. The first failure or cancellation completes
                // the future, and the completer ignores later outcomes.
                if (remaining.decrementAndGet() == 0) {
                    completer.set(results.toList())
                }
            }
        }
    }
}
