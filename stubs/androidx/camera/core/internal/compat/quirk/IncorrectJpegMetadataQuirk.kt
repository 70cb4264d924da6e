// Stand-in for the camera library's quirk of the same name: a marker that the device writes JPEG
// data whose metadata must be cut at the real start of the image.
package androidx.camera.core.internal.compat.quirk

class IncorrectJpegMetadataQuirk
