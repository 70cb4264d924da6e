package deferred

import app.imaging.DelegateHandle

// Operations queued until a delegate is set.
class DeferredHelper {
    @JvmField
    var delegate: DelegateHandle? = null
    @JvmField
    val pendingOperations = ArrayList<Any?>()
    @JvmField
    var pendingState: Any? = null
}
