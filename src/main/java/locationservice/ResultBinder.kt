/*
 * A local Binder the remote service calls back on. Only FIRST_CALL_TRANSACTION is handled here, by
 * decoding a flagged Status and settling the TaskCompletionSource; other codes go to Binder's
 * default onTransact.
 */
package locationservice

import android.os.Binder
import android.os.Parcel
import com.google.android.gms.common.api.ApiException
import com.google.android.gms.common.api.Status
import com.google.android.gms.tasks.TaskCompletionSource

// Receives the service's answer, a Status, and completes the task with it.
class ResultBinder(@JvmField val tag: Int, private val source: TaskCompletionSource<Any?>) : Binder(DESCRIPTOR) {
    override fun onTransact(code: Int, data: Parcel, reply: Parcel?, flags: Int): Boolean {
        if (code != FIRST_CALL_TRANSACTION) {
            return super.onTransact(code, data, reply, flags)
        }
        // Parcel.enforceInterface throws SecurityException when the leading token isn't
        // DESCRIPTOR.
        data.enforceInterface(DESCRIPTOR)
        // Flag 0 means no Status follows, as ParcelUtils.writeTyped writes a null; that is read as
        // RESULT_INTERNAL_ERROR, which fails the task.
        val status = if (data.readInt() == 0) Status.RESULT_INTERNAL_ERROR else Status.CREATOR.createFromParcel(data)
        if (status.isSuccess) {
            source.setResult(status)
        } else {
            // Callers read the code from ApiException.statusCode, as the tests do for
            // RESOLUTION_REQUIRED.
            source.setException(ApiException(status))
        }
        return true
    }

    companion object {
        const val DESCRIPTOR = "com.google.android.gms.location.internal.ISettingsCallbacks"
    }
}
