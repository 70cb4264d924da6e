package futures

import androidx.concurrent.futures.CallbackToFutureAdapter
import concurrent.PendingFuture
import java.util.concurrent.CancellationException
import java.util.concurrent.ExecutionException

object FutureUtils {
    // An already completed future.
    @JvmStatic
    fun immediate(value: Any?): PendingFuture = CallbackToFutureAdapter.getFuture { it.set(value); "immediate" }
}

// When the future is done, its value goes to onValue; its failure or cancellation to the completer.
internal fun PendingFuture.whenDone(completer: CallbackToFutureAdapter.Completer<Any?>, onValue: (Any?) -> Unit) {
    addListener({
        try {
            onValue(get())
        } catch (e: ExecutionException) {
            completer.setException(e.cause ?: e)
        } catch (e: CancellationException) {
            completer.setCancelled()
        }
    }, Runnable::run)
}
