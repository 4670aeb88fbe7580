// Stand-in for Google Play services' Status and CommonStatusCodes (play-services-basement): the result
// code the SMS_RETRIEVED broadcast carries.
package com.google.android.gms.common.api

import android.os.Parcel
import android.os.Parcelable

object CommonStatusCodes {
    const val SUCCESS = 0
    const val TIMEOUT = 15
}

class Status(val statusCode: Int) : Parcelable {
    override fun describeContents() = 0
    override fun writeToParcel(dest: Parcel, flags: Int) = dest.writeInt(statusCode)

    companion object {
        @JvmField
        val CREATOR = object : Parcelable.Creator<Status> {
            override fun createFromParcel(source: Parcel) = Status(source.readInt())
            override fun newArray(size: Int) = arrayOfNulls<Status>(size)
        }
    }
}
