/*
 * Receives location fixes and availability changes, each through its own callback.
 */
package locationmodel

import com.google.android.gms.location.LocationAvailability
import com.google.android.gms.location.LocationResult

interface LocationUpdateListener {
    fun onLocationResult(result: LocationResult)

    fun onLocationAvailability(availability: LocationAvailability)
}
