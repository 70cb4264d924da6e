package displaystate

import kotlinx.coroutines.flow.FlowCollector

// Hands each value on to the target collector.
class CollectorAdapter(@JvmField val tag: Int, @JvmField val target: Any?) : FlowCollector<Any?> {
    override suspend fun emit(value: Any?) {
        (target as FlowCollector<Any?>).emit(value)
    }
}
