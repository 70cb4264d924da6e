/*
 * Robolectric tests of location listener callbacks, location settings checks and telemetry sending
 * through TaggedDispatcher. The settings and telemetry checks use service objects built in the
 * test and Robolectric's LocationManager shadow, and each test reads its TaskCompletionSource
 * right after the call returns.
 */
package app.imaging

import android.content.Context
import android.location.Location
import android.location.LocationManager
import com.google.android.gms.common.api.ApiException
import com.google.android.gms.common.api.CommonStatusCodes
import com.google.android.gms.common.internal.q_2
import com.google.android.gms.location.LocationAvailability
import com.google.android.gms.location.LocationResult
import com.google.android.gms.tasks.TaskCompletionSource
import locationmodel.LocationUpdateListener
import locationmodel.SettingsCheckRequest
import locationservice.LocalLocationService
import locationservice.LocationServiceClient
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import reporting.LocalReportingService
import reporting.ReportingClient

@RunWith(RobolectricTestRunner::class)
class LocationTest {
    /**
     * The application context, whose LocationManager the settings test configures through its
     * shadow.
     */
    private val context = RuntimeEnvironment.getApplication()

    @Test
    fun updatesReachTheMatchingListenerCall() {
        val received = ArrayList<Any>()
        val listener = object : LocationUpdateListener {
            override fun onLocationResult(result: LocationResult) {
                received.add(result)
            }

            override fun onLocationAvailability(availability: LocationAvailability) {
                received.add(availability)
            }
        }
        val result = LocationResult.create(listOf(Location(LocationManager.GPS_PROVIDER)))
        // Tag 28 is paired with the result and tag 0 with the availability.
        TaggedDispatcher(28, result).d(listener)
        TaggedDispatcher(0, LocationAvailability.zza).d(listener)
        // The listener should have received the result, then the availability, in call order.
        assertEquals(listOf(result, LocationAvailability.zza), received)
    }

    /**
     * Hands the request, a client over LocalLocationService and a fresh source to TaggedDispatcher
     * with tag 0, then returns the source so each test can read its task.
     */
    private fun checkSettings(request: SettingsCheckRequest?): TaskCompletionSource<Any?> {
        val source = TaskCompletionSource<Any?>()
        TaggedDispatcher(0, request).k(LocationServiceClient(LocalLocationService(context)), source)
        return source
    }

    @Test
    fun settingsCheckAnswersFromTheEnabledProviders() {
        val locationManager = shadowOf(context.getSystemService(Context.LOCATION_SERVICE) as LocationManager)
        // GPS is on and network off, so a request naming only GPS should succeed and one also
        // naming network should not.
        locationManager.setProviderEnabled(LocationManager.GPS_PROVIDER, true)
        locationManager.setProviderEnabled(LocationManager.NETWORK_PROVIDER, false)

        assertTrue(checkSettings(SettingsCheckRequest(listOf(LocationManager.GPS_PROVIDER))).task.isSuccessful)
        val unmet = checkSettings(SettingsCheckRequest(listOf(LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER))).task
        // An unmet provider should fail the task with an ApiException whose status code is
        // RESOLUTION_REQUIRED.
        assertEquals(CommonStatusCodes.RESOLUTION_REQUIRED, (unmet.exception as ApiException).statusCode)
        // A null request should be rejected at once with this message, thrown from the call
        // itself.
        val error = assertThrows(IllegalArgumentException::class.java) { checkSettings(null) }
        assertEquals("locationSettingsRequest can't be null", error.message)
    }

    @Test
    fun telemetryRecordIsSentAndKept() {
        val service = LocalReportingService()
        val source = TaskCompletionSource<Any?>()
        // The first call sends a record built from 3 and one event name; the second call, with
        // null, should leave a null entry at index 1 of the records.
        TaggedDispatcher(15, q_2(3, listOf("takePicture"))).k(ReportingClient(service), source)
        TaggedDispatcher(15, null).k(ReportingClient(service), TaskCompletionSource<Any?>())
        assertEquals(3, service.records[0]!!.version)
        assertEquals(listOf("takePicture"), service.records[0]!!.events)
        assertNull(service.records[1])
        // The sending task should succeed with a null result.
        assertTrue(source.task.isSuccessful)
        assertSame(null, source.task.result)
    }
}
