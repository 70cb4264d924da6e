/*
 * Robolectric tests of TaggedDispatcher's image handling. JPEG frames are copied out with their
 * metadata, a quirk trims bad JPEG data, YUV frames are encoded into a JPEG of the crop, and other
 * formats are refused; the copy, encode and refusal tests also check that the input frame ends up
 * closed. Each test builds a CameraImage, wraps it through input() and checks the returned
 * ImagePacket. Native graphics mode lets BitmapFactory decode the encoded bytes for real. Further
 * tests cover jpegDataLength on one device brand and model, and what future callbacks close or
 * run.
 */
package app.imaging

import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.ImageFormat
import android.graphics.Matrix
import android.graphics.Rect
import android.media.ExifInterface
import android.util.Size
import cameracore.QuirkList
import capture.CaptureInput
import exifreader.ExifReader
import imageutil.ExifData
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowBuild
import processing.ImagePacket
import processing.ProcessingTask
import androidx.camera.core.internal.compat.quirk.IncorrectJpegMetadataQuirk
import java.io.ByteArrayInputStream
import java.nio.ByteBuffer

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class CaptureTest {
    // SOI, an APP0 segment, SOS with two scan bytes, EOI.
    private val jpeg = bytes(0xFF, 0xD8, 0xFF, 0xE0, 0x00, 0x04, 0x00, 0x00, 0xFF, 0xDA, 0x00, 0x04, 0x00, 0x00, 0x11, 0x22, 0xFF, 0xD9)

    /**
     * Takes Ints so bytes above 0x7F can be written unsigned; toByte() keeps the low 8 bits, so
     * 0xFF becomes -1.
     */
    private fun bytes(vararg values: Int) = ByteArray(values.size) { values[it].toByte() }

    /**
     * CameraImage exposes no closed flag, so a failing planes() call is the only sign that close()
     * ran.
     */
    private fun isClosed(image: CameraImage) = runCatching { image.planes() }.isFailure

    /**
     * The crop defaults to the whole frame and rotation to 0; the EXIF is read fresh from the test
     * JPEG, the transform is an identity Matrix, the capture result is the marker string "result",
     * and the quality is 95.
     */
    private fun input(image: CameraImage, format: Int, crop: Rect = Rect(0, 0, image.width, image.height), rotation: Int = 0) =
        CaptureInput(ImagePacket(image, ExifData(ExifReader(ByteArrayInputStream(jpeg))), format, Size(image.width, image.height),
            crop, rotation, Matrix(), "result"), 95)

    /**
     * A 4x4 frame with one plane holding the given bytes, row stride 0 and pixel stride 1.
     */
    private fun jpegFrame(data: ByteArray) = CameraImage(4, 4, arrayOf(CameraImage.Plane(ByteBuffer.wrap(data), 0, 1)))

    @Test
    fun jpegFrameIsCopiedWithItsMetadataAndClosed() {
        val image = jpegFrame(jpeg)
        val captured = input(image, ImageFormat.JPEG)
        // An empty QuirkList means no device quirk applies, so the bytes should come out
        // unchanged.
        val out = TaggedDispatcher(QuirkList(emptyList()), 0).processImage(captured) as ImagePacket
        assertArrayEquals(jpeg, out.data as ByteArray)
        assertEquals(ImageFormat.JPEG, out.format)
        // The same ExifData object is passed on, not a copy.
        assertSame(captured.packet.exif, out.exif)
        assertEquals(captured.packet.cropRect, out.cropRect)
        assertEquals("result", out.captureResult)
        assertTrue(isClosed(image))
    }

    @Test
    fun quirkCutsDataWithoutScanAtTheNextImageStart() {
        // An image start and an APP0 segment with no scan, two zero bytes, then the full test
        // JPEG; only the bytes from the second 0xFF 0xD8 on should come out.
        val data = bytes(0xFF, 0xD8, 0xFF, 0xE0, 0x00, 0x04, 0x00, 0x00, 0x00, 0x00) + jpeg
        val dispatcher = TaggedDispatcher(QuirkList(listOf(IncorrectJpegMetadataQuirk())), 0)
        val out = dispatcher.processImage(input(jpegFrame(data), ImageFormat.JPEG_R)) as ImagePacket
        assertArrayEquals(jpeg, out.data as ByteArray)
        // The given format, JPEG_R here, is kept rather than turned into JPEG.
        assertEquals(ImageFormat.JPEG_R, out.format)
    }

    @Test
    fun yuvFrameIsEncodedToJpegOfTheCropRect() {
        val width = 64
        val height = 48
        // Luma rises by 4 a column; grey chroma.
        val y = ByteBuffer.wrap(ByteArray(width * height) { (it % width * 4).toByte() })
        // Each chroma plane holds (64 / 2) times (48 / 2) = 768 bytes, one per 2x2 block of luma.
        val chroma = ByteArray(width * height / 4) { 128.toByte() }
        val image = CameraImage(width, height, arrayOf(CameraImage.Plane(y, width, 1),
            CameraImage.Plane(ByteBuffer.wrap(chroma), width / 2, 1), CameraImage.Plane(ByteBuffer.wrap(chroma.copyOf()), width / 2, 1)))
        // Crop (8, 4) to (40, 36) is 32 by 32, with a rotation of 90.
        val out = TaggedDispatcher(QuirkList(emptyList()), 0).processImage(input(image, ImageFormat.YUV_420_888, Rect(8, 4, 40, 36), 90)) as ImagePacket

        val data = out.data as ByteArray
        assertEquals(ImageFormat.JPEG, out.format)
        // The output takes the crop's size, and its new crop rect covers the whole output.
        assertEquals(Size(32, 32), out.size)
        assertEquals(Rect(0, 0, 32, 32), out.cropRect)
        // The transform now also moves the crop's corner to the origin, a shift of -8 and -4.
        val shift = FloatArray(9).also { out.transform.getValues(it) }
        assertEquals(-8f, shift[Matrix.MTRANS_X])
        assertEquals(-4f, shift[Matrix.MTRANS_Y])
        // The 90 degree rotation is written as the EXIF orientation tag.
        assertEquals(ExifInterface.ORIENTATION_ROTATE_90, out.exif!!.reader.getAttributeInt(ExifInterface.TAG_ORIENTATION, 0))
        val bitmap = BitmapFactory.decodeByteArray(data, 0, data.size)
        assertEquals(32, bitmap.width)
        // Crop column 0 is source column 8, luma 8 times 4 = 32; column 31 is source column 39,
        // luma 156. With grey chroma the red channel follows luma, within 8 for JPEG loss.
        assertEquals(32.0, Color.red(bitmap.getPixel(0, 16)).toDouble(), 8.0)
        assertEquals(156.0, Color.red(bitmap.getPixel(31, 16)).toDouble(), 8.0)
        assertTrue(isClosed(image))
    }

    @Test
    fun otherFormatIsRejectedAndTheFrameClosed() {
        val image = jpegFrame(jpeg)
        // Format 17 is none of JPEG, JPEG_R or YUV_420_888, so processImage throws, yet the frame
        // must still be closed.
        assertThrows(IllegalArgumentException::class.java) { TaggedDispatcher(QuirkList(emptyList()), 0).processImage(input(image, 17)) }
        assertTrue(isClosed(image))
    }

    @Test
    fun jpegDataLengthStopsAtEndOfImageOnListedSamsungModels() {
        // An image start, a scan header, one scan byte and an end marker, then three zero bytes:
        // 14 bytes in all, with the image ending at 11.
        val data = bytes(0xFF, 0xD8, 0xFF, 0xDA, 0x00, 0x04, 0x00, 0x00, 0x11, 0xFF, 0xD9, 0x00, 0x00, 0x00)
        // With Robolectric's default Build values the whole buffer length, 14, is expected.
        assertEquals(14, TaggedDispatcher(25, null).jpegDataLength(data))
        ShadowBuild.setBrand("samsung")
        ShadowBuild.setModel("sm-a520f")
        // On this brand and model the length should stop just after 0xFF 0xD9, at 11.
        assertEquals(11, TaggedDispatcher(25).jpegDataLength(data))
    }

    @Test
    fun futureCallbacksCloseOrRun() {
        val image = jpegFrame(jpeg)
        // With tag 1, success leaves the frame open and failure closes it.
        TaggedDispatcher(1, image).onSuccess(null)
        assertFalse(isClosed(image))
        TaggedDispatcher(1, image).onFailure(Exception())
        assertTrue(isClosed(image))
        var closed = false
        // With tag 2, failure closes the given CloseableHandle.
        TaggedDispatcher(2, object : CloseableHandle {
            override fun close() {
                closed = true
            }
        }).onFailure(Exception())
        assertTrue(closed)
        var ran = 0
        // With tag 3, success runs the ProcessingTask exactly once.
        TaggedDispatcher(3, object : ProcessingTask {
            override fun run() {
                ran++
            }
        }).onSuccess("done")
        assertEquals(1, ran)
    }
}
