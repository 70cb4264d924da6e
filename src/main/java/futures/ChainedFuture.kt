/*
 * Mirrors a source future through CallbackToFutureAdapter: the source's value, failure cause or
 * cancellation is passed on to this future's completer.
 */
package futures

import androidx.concurrent.futures.CallbackToFutureAdapter
import app.imaging.TaggedDispatcher
import concurrent.PendingFuture

// A future that completes as its source does.
class ChainedFuture(source: PendingFuture) {
    /**
     * Declared above future so its null initializer runs first and can't wipe what the getFuture
     * call leaves here; init throws if it is still null.
     */
    @JvmField
    var completer: CallbackToFutureAdapter.Completer<Any?>? = null
    @JvmField
    val future: PendingFuture = CallbackToFutureAdapter.getFuture(TaggedDispatcher(20, this))

    init {
        val completer = completer!!
        source.whenDone(completer) { completer.set(it) }
    }
}
