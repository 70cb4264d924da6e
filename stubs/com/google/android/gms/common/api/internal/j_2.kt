// Stand-in for an obfuscated Play services interface: hands an update to a location listener.
package com.google.android.gms.common.api.internal

import locationmodel.LocationUpdateListener

interface j_2 {
    fun d(listener: LocationUpdateListener)
}
