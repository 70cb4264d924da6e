/*
 * Two callback interfaces: one maps a value to a PendingFuture, one receives success or failure.
 */
package futures

import concurrent.PendingFuture

interface FutureTransform {
    fun apply(input: Any?): PendingFuture
}

interface ResultCallback {
    fun onSuccess(result: Any?)

    fun onFailure(t: Throwable)
}
