// Stand-in for the Play services telemetry service process: a Binder in this process that reads
// each reported record (code 1) back and keeps it.
package reporting

import android.os.Binder
import android.os.Parcel
import com.google.android.gms.common.internal.q_2

class LocalReportingService : Binder(ReportingClient.DESCRIPTOR) {
    @JvmField
    val records = ArrayList<q_2?>()

    override fun onTransact(code: Int, data: Parcel, reply: Parcel?, flags: Int): Boolean {
        if (code != FIRST_CALL_TRANSACTION) {
            return super.onTransact(code, data, reply, flags)
        }
        data.enforceInterface(ReportingClient.DESCRIPTOR)
        records.add(if (data.readInt() == 0) null else q_2.CREATOR.createFromParcel(data))
        return true
    }
}
