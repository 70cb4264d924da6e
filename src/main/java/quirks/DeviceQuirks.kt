package quirks

import androidx.camera.core.internal.compat.quirk.LargeJpegImageQuirk
import cameracore.QuirkList

object DeviceQuirks {
    // The quirks whose device check passes on this device.
    @JvmField
    val QUIRKS = QuirkList(listOfNotNull(if (LargeJpegImageQuirk.e()) LargeJpegImageQuirk() else null))
}
