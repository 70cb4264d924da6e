package processing

import android.graphics.Matrix
import android.graphics.Rect
import android.util.Size
import imageutil.ExifData

// An image and its metadata: input packets carry a CameraImage as data, output ones JPEG bytes.
class ImagePacket(
    @JvmField val data: Any?,
    @JvmField val exif: ExifData?,
    @JvmField val format: Int,
    @JvmField val size: Size,
    @JvmField val cropRect: Rect,
    @JvmField val rotationDegrees: Int,
    @JvmField val transform: Matrix,
    @JvmField val captureResult: Any?,
)

interface ProcessingTask {
    fun run()
}
