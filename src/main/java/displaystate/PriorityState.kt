package displaystate

// A display state; a ranked state yields only to a higher priority.
sealed class PriorityState(@JvmField val priority: Int)

class IdleState private constructor() : PriorityState(0) {
    companion object {
        @JvmField
        val IDLE = IdleState()
    }
}

class RankedState(priority: Int) : PriorityState(priority)

class ResettableState(priority: Int) : PriorityState(priority)

class TerminalState(priority: Int) : PriorityState(priority)
