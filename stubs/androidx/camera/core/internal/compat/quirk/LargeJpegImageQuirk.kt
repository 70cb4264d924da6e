// Stand-in for the camera library's quirk of the same name: Samsung devices whose JPEG buffers
// are larger than the image they hold.
package androidx.camera.core.internal.compat.quirk

import android.os.Build
import java.util.Locale

class LargeJpegImageQuirk {
    companion object {
        // The affected models, upper case.
        @JvmField
        val a: Set<String> = setOf("SM-A520F", "SM-G930F", "SM-N950F")

        // Whether this device is an affected Samsung model.
        @JvmStatic
        fun e(): Boolean = "Samsung".equals(Build.BRAND, ignoreCase = true) && a.contains(Build.MODEL.uppercase(Locale.US))
    }
}
