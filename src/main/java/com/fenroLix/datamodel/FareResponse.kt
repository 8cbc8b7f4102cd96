/*
 * Wraps a distance, a time and an optional Fare read by Gson from JSON, and passes them through an
 * Android Parcel. The nested Fare is written into the same parcel after a 0 or 1 flag. At that
 * point Fare.CREATOR reads it back.
 */
package com.fenroLix.datamodel

import android.os.Parcel
import android.os.Parcelable

import com.google.gson.annotations.SerializedName

/**
 * distance and time default to empty strings when omitted but still accept null.
 */
data class FareResponse(
        @SerializedName("distance")
        var distance: String? = "",
        @SerializedName("time")
        var time: String? = "",
        @SerializedName("fare")
        val fare: Fare?
) : Parcelable {
    override fun describeContents() = 0

    override fun writeToParcel(dest: Parcel, flags: Int) = with(dest) {
        writeString(distance)
        writeString(time)
        if (fare == null) writeInt(0) else {
            writeInt(1)
            fare.writeToParcel(dest, flags)
        }
    }

    companion object {
        @JvmField
        val CREATOR = object : Parcelable.Creator<FareResponse> {
            override fun createFromParcel(source: Parcel) = with(source) {
                val distance = readString()
                val time = readString()
                // Flag 0 gives a null fare and reads nothing more. Any other value hands the
                // parcel, now positioned at the Fare's fields, to Fare.CREATOR.
                val fare = if (readInt() == 0) null else Fare.CREATOR.createFromParcel(source)
                FareResponse(distance, time, fare)
            }
            override fun newArray(size: Int) = arrayOfNulls<FareResponse>(size)
        }
    }
}
