/*
 * Wraps an ExifReader so a packet can carry EXIF metadata.
 */
package imageutil

import exifreader.ExifReader

class ExifData(@JvmField val reader: ExifReader)
