// Stand-in for the Play services location service process: a Binder in this process that answers
// the settings check (code 63) from this device's LocationManager.
package locationservice

import android.content.Context
import android.location.LocationManager
import android.os.Binder
import android.os.Parcel
import com.google.android.gms.common.api.CommonStatusCodes
import com.google.android.gms.common.api.Status
import locationmodel.SettingsCheckRequest

class LocalLocationService(context: Context) : Binder(LocationServiceProxy.DESCRIPTOR) {
    private val locationManager = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager

    /**
     * Because this Binder lives in the caller's process, a oneway transact to it runs onTransact
     * at once on the caller's thread, and the callback transact runs the same way. A oneway call
     * to a remote service returns before that service handles it.
     */
    override fun onTransact(code: Int, data: Parcel, reply: Parcel?, flags: Int): Boolean {
        if (code != 63) {
            return super.onTransact(code, data, reply, flags)
        }
        data.enforceInterface(LocationServiceProxy.DESCRIPTOR)
        val request = if (data.readInt() == 0) null else SettingsCheckRequest.CREATOR.createFromParcel(data)
        val callback = data.readStrongBinder()
        val met = request?.providers.orEmpty().all { locationManager.isProviderEnabled(it) }
        val status = Status(if (met) CommonStatusCodes.SUCCESS else CommonStatusCodes.RESOLUTION_REQUIRED)
        val answer = Parcel.obtain()
        try {
            answer.writeInterfaceToken(callback.interfaceDescriptor!!)
            ParcelUtils.writeTyped(answer, status)
            callback.transact(FIRST_CALL_TRANSACTION, answer, null, FLAG_ONEWAY)
        } finally {
            answer.recycle()
        }
        return true
    }
}
