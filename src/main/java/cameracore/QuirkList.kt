package cameracore

class QuirkList(private val quirks: List<Any>) {
    // The first quirk of that type, or null.
    fun <T> get(type: Class<T>): T? = quirks.firstOrNull { type.isInstance(it) }?.let { type.cast(it) }
}
