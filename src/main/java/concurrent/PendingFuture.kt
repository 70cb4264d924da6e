/*
 * Names the Guava ListenableFuture of Any? that the futures code passes around.
 */
package concurrent

import com.google.common.util.concurrent.ListenableFuture

typealias PendingFuture = ListenableFuture<Any?>
