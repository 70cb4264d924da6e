// Stand-in for the obfuscated image utility of the camera library: YUV_420_888 frames to JPEG.
package android.support.v4.media.session

import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.Rect
import android.media.ExifInterface
import app.imaging.CameraImage
import codec.EncodeException
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.IOException

object a {
    // JPEG of the frame's crop rect at that quality, with the rotation as the EXIF orientation.
    @JvmStatic
    @Throws(EncodeException::class)
    fun m(image: CameraImage, cropRect: Rect, quality: Int, rotationDegrees: Int): ByteArray {
        val (yPlane, uPlane, vPlane) = image.planes()
        val pixels = IntArray(cropRect.width() * cropRect.height())
        var i = 0
        for (row in cropRect.top until cropRect.bottom) {
            for (col in cropRect.left until cropRect.right) {
                val y = sample(yPlane, row, col).toDouble()
                val u = sample(uPlane, row / 2, col / 2) - 128.0
                val v = sample(vPlane, row / 2, col / 2) - 128.0
                pixels[i++] = Color.rgb(channel(y + 1.402 * v), channel(y - 0.344 * u - 0.714 * v), channel(y + 1.772 * u))
            }
        }
        val bitmap = Bitmap.createBitmap(pixels, cropRect.width(), cropRect.height(), Bitmap.Config.ARGB_8888)
        val out = ByteArrayOutputStream()
        if (!bitmap.compress(Bitmap.CompressFormat.JPEG, quality, out)) {
            throw EncodeException("Bitmap.compress failed.")
        }
        // ExifInterface writes to files only.
        val file = File.createTempFile("yuv", ".jpg")
        try {
            file.writeBytes(out.toByteArray())
            val exif = ExifInterface(file.path)
            exif.setAttribute(ExifInterface.TAG_ORIENTATION, orientation(rotationDegrees).toString())
            exif.saveAttributes()
            return file.readBytes()
        } catch (e: IOException) {
            throw EncodeException("Writing the EXIF orientation failed: " + e.message)
        } finally {
            file.delete()
        }
    }

    private fun sample(plane: CameraImage.Plane, row: Int, col: Int): Int =
        plane.buffer().get(row * plane.rowStride() + col * plane.pixelStride()).toInt() and 0xff

    private fun channel(value: Double): Int = value.toInt().coerceIn(0, 255)

    private fun orientation(rotationDegrees: Int): Int = when (rotationDegrees) {
        90 -> ExifInterface.ORIENTATION_ROTATE_90
        180 -> ExifInterface.ORIENTATION_ROTATE_180
        270 -> ExifInterface.ORIENTATION_ROTATE_270
        else -> ExifInterface.ORIENTATION_NORMAL
    }
}
