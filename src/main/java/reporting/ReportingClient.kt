package reporting

import android.os.IBinder

// A client of the telemetry service behind the binder.
class ReportingClient(private val binder: IBinder) {
    fun getService(): ReportingService = ReportingService(DESCRIPTOR, binder)

    companion object {
        const val DESCRIPTOR = "com.google.android.gms.common.internal.service.IClientTelemetryService"
    }
}

class ReportingService(@JvmField val descriptor: String, @JvmField val remote: IBinder)
