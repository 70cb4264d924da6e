/*
 * Holds a frame's planes behind a closed flag: planes() throws IllegalStateException once close()
 * has run, and close() only sets that flag, so calling it again changes nothing.
 */
package app.imaging

import java.nio.ByteBuffer

// A camera frame: its size and planes, released by close().
class CameraImage(@JvmField val width: Int, @JvmField val height: Int, private val planes: Array<Plane>) {
    private var closed = false

    fun planes(): Array<Plane> {
        check(!closed) { "The image is closed." }
        return planes
    }

    fun close() {
        closed = true
    }

    class Plane(private val buffer: ByteBuffer, private val rowStride: Int, private val pixelStride: Int) {
        fun buffer(): ByteBuffer = buffer

        fun rowStride(): Int = rowStride

        fun pixelStride(): Int = pixelStride
    }
}
