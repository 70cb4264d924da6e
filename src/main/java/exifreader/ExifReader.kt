package exifreader

import android.media.ExifInterface
import java.io.InputStream

// Reads the EXIF of JPEG bytes.
class ExifReader(stream: InputStream) : ExifInterface(stream)
