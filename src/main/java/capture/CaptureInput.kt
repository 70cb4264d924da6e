/*
 * Pairs an ImagePacket with a JPEG quality value, 95 in the tests.
 */
package capture

import processing.ImagePacket

class CaptureInput(@JvmField val packet: ImagePacket, @JvmField val jpegQuality: Int)
