package locationservice

import android.os.IBinder
import android.os.Parcel

// A client of the location service behind the binder.
class LocationServiceClient(private val binder: IBinder) {
    fun getService(): LocationServiceProxy = LocationServiceProxy(binder)
}

class LocationServiceProxy(private val binder: IBinder) {
    // A parcel that starts with the service's interface token.
    fun obtainParcel(): Parcel {
        val parcel = Parcel.obtain()
        parcel.writeInterfaceToken(DESCRIPTOR)
        return parcel
    }

    fun transactOneway(code: Int, parcel: Parcel) {
        try {
            binder.transact(code, parcel, null, IBinder.FLAG_ONEWAY)
        } finally {
            parcel.recycle()
        }
    }

    companion object {
        const val DESCRIPTOR = "com.google.android.gms.location.internal.IGoogleLocationManagerService"
    }
}
