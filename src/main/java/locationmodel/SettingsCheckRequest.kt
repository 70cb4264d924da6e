/*
 * A Parcelable that writes only its provider names as one string list; CREATOR reads that list
 * back into a new request, so writer and reader must keep this single-field layout in step.
 */
package locationmodel

import android.os.Parcel
import android.os.Parcelable

// The location providers the caller needs enabled.
class SettingsCheckRequest(@JvmField val providers: List<String>) : Parcelable {
    override fun describeContents(): Int = 0

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeStringList(providers)
    }

    companion object {
        @JvmField
        val CREATOR = object : Parcelable.Creator<SettingsCheckRequest> {
            override fun createFromParcel(source: Parcel) = SettingsCheckRequest(source.createStringArrayList()!!)

            override fun newArray(size: Int) = arrayOfNulls<SettingsCheckRequest>(size)
        }
    }
}
