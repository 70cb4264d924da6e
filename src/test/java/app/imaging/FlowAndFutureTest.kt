/*
 * Tests the flow and future helpers reached through TaggedDispatcher: a block-built flow that
 * emits in order and refuses emissions from other coroutines or after collection ends, a flow that
 * emits its ComponentHost, ChainedFuture and CombinedFuture completion, ValueFunction wrapping,
 * and Task completion listeners. settable() supplies futures finished by hand, so each test
 * chooses when and how its inputs complete.
 */
package app.imaging

import androidx.concurrent.futures.CallbackToFutureAdapter
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import componentsupport.ComponentHost
import concurrent.PendingFuture
import functions.ValueFunction
import futures.ChainedFuture
import futures.CombinedFuture
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.toList
import kotlinx.coroutines.launch
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.suspendCancellableCoroutine
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.util.concurrent.CountDownLatch
import java.util.concurrent.ExecutionException

@RunWith(RobolectricTestRunner::class)
class FlowAndFutureTest {
    /**
     * getFuture calls the lambda at once, so completer is set before it returns; the string only
     * labels the future.
     */
    private fun settable(): Pair<PendingFuture, CallbackToFutureAdapter.Completer<Any?>> {
        var completer: CallbackToFutureAdapter.Completer<Any?>? = null
        val future = CallbackToFutureAdapter.getFuture<Any?> { completer = it; "source" }
        return future to completer!!
    }

    /**
     * Returns the cause of the ExecutionException that get() throws for a failed future.
     */
    private fun failure(future: PendingFuture) = assertThrows(ExecutionException::class.java) { future.get() }.cause

    @Test
    fun blockFlowEmitsInOrderOnlyFromTheCollectingCoroutine() = runBlocking {
        // The values should arrive in emission order.
        assertEquals(listOf(1, 2, 3), TaggedDispatcher { emit(1); emit(2); emit(3) }.toList())
        // A launched child coroutine has its own Job, so its emission must be refused with
        // IllegalStateException.
        assertThrows(IllegalStateException::class.java) {
            runBlocking { TaggedDispatcher { coroutineScope { launch { emit(1) } } }.toList() }
        }
        var leaked: FlowCollector<Any?>? = null
        // Keeps the collector after toList() returns, to emit through it later.
        TaggedDispatcher { leaked = this }.toList()
        // From the same coroutine, so only the release stops it.
        assertTrue(runCatching { leaked!!.emit(1) }.exceptionOrNull() is IllegalStateException)
    }

    @Test
    fun hostFlowEmitsItsHost() = runBlocking {
        val host = object : ComponentHost {}
        // The flow should emit exactly one value, the host itself.
        assertEquals(listOf(host), TaggedDispatcher(host).toList())
    }

    @Test
    fun chainedFutureCompletesAsItsSourceAndTakesOneCompleter() {
        val (source, completer) = settable()
        // The chain is built before the source completes, so the value must travel through the
        // listener.
        val chain = ChainedFuture(source)
        completer.set("value")
        assertEquals("value", chain.future.get())

        val (failing, failingCompleter) = settable()
        val failed = ChainedFuture(failing)
        failingCompleter.setException(IllegalStateException("broken"))
        // The source's exception should come back as the cause of the ExecutionException.
        assertEquals("broken", failure(failed.future)!!.message)

        // Using chain with tag 20 for a second future must fail that future with this message.
        val second = CallbackToFutureAdapter.getFuture(TaggedDispatcher(20, chain))
        assertEquals("The result can only set once!", failure(second)!!.message)
    }

    @Test
    fun combinedFutureKeepsInputOrderOrFailsWithTheFirstFailure() {
        val (first, firstCompleter) = settable()
        val (second, secondCompleter) = settable()
        val combined = CombinedFuture(listOf(first, second))
        // The inputs finish out of order, yet the list should keep input order.
        secondCompleter.set("b")
        firstCompleter.set("a")
        assertEquals(listOf("a", "b"), combined.future.get())

        val (third, thirdCompleter) = settable()
        val (fourth, fourthCompleter) = settable()
        val failed = CombinedFuture(listOf(third, fourth))
        // The first failure settles the result; the later IllegalStateException must not replace
        // it.
        fourthCompleter.setException(IllegalArgumentException("first"))
        thirdCompleter.setException(IllegalStateException("second"))
        assertTrue(failure(failed.future) is IllegalArgumentException)
    }

    @Test
    fun applyWrapsTheResultAndLetsItsExceptionThrough() {
        val double = object : ValueFunction {
            // Doubles non-negative Ints and throws for negatives, so both paths can be checked.
            override fun apply(input: Any?): Any? = (input as Int).takeIf { it >= 0 }?.times(2) ?: throw ArithmeticException()
        }
        // apply should return a future already holding 21 times 2 = 42.
        assertEquals(42, TaggedDispatcher(0, double).apply(21).get())
        // The exception should be thrown by apply itself, not stored in a future.
        assertThrows(ArithmeticException::class.java) { TaggedDispatcher(0, double).apply(-1) }
    }

    /**
     * Suspends until the task completes, with TaggedDispatcher(0, continuation) as the completion
     * listener; Runnable::run runs that listener on the completing thread.
     */
    private fun awaitTask(task: Task<Any?>): Any? = runBlocking {
        suspendCancellableCoroutine { continuation -> task.addOnCompleteListener(Runnable::run, TaggedDispatcher(0, continuation)) }
    }

    @Test
    fun onCompleteCountsDownOrResumesTheContinuation() {
        val latch = CountDownLatch(1)
        // Runnable::run runs the listener at once on the calling thread, so the latch is already
        // down at the next line.
        Tasks.forResult<Any?>(1).addOnCompleteListener(Runnable::run, TaggedDispatcher(5, latch))
        assertEquals(0, latch.count)

        assertEquals("done", awaitTask(Tasks.forResult("done")))
        val error = IllegalStateException("task failed")
        // A failed task should resume the caller with its own exception, message intact.
        assertEquals("task failed", assertThrows(IllegalStateException::class.java) { awaitTask(Tasks.forException(error)) }.message)
        // A cancelled task should surface as CancellationException.
        assertThrows(CancellationException::class.java) { awaitTask(Tasks.forCanceled()) }
    }
}
