package app.imaging

import java.util.concurrent.atomic.AtomicReference

// A value waiting to be applied. Its owner reads the current value and applies the update.
class SyncedValueHolder(private val reader: () -> Int, private val updater: () -> Unit) {
    @JvmField
    val pendingValue = AtomicReference<Any?>()

    fun currentValue(): Int = reader()

    fun applyUpdate() = updater()
}
