// Stand-in for an obfuscated Play services telemetry record: a version and the reported events.
package com.google.android.gms.common.internal

import android.os.Parcel
import android.os.Parcelable

class q_2(@JvmField val version: Int, @JvmField val events: List<String>) : Parcelable {
    override fun describeContents(): Int = 0

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeInt(version)
        parcel.writeStringList(events)
    }

    companion object {
        @JvmField
        val CREATOR = object : Parcelable.Creator<q_2> {
            override fun createFromParcel(source: Parcel) = q_2(source.readInt(), source.createStringArrayList()!!)

            override fun newArray(size: Int) = arrayOfNulls<q_2>(size)
        }
    }
}
