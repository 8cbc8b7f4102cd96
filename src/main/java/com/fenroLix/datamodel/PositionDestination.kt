/*
 * Carries a latitude and longitude pair both as Gson JSON and across Android parcels. The parcel
 * holds bare doubles with no keys, so the parcel constructor and writeToParcel must use the same
 * order, latitude then longitude. CREATOR is what the platform calls to rebuild an instance.
 */
package com.fenroLix.datamodel

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.annotations.SerializedName

/**
 * Destination point sent with a service request ("destination").
 */
data class PositionDestination(
        @SerializedName("latitude")
        val latitude: Double,
        @SerializedName("longitude")
        val longitude: Double
) : Parcelable {

    /**
     * Reads the two doubles back in the order writeToParcel wrote them; swapping the reads would
     * silently exchange latitude and longitude.
     */
    constructor(parcel: Parcel) : this(
            parcel.readDouble(),
            parcel.readDouble())

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeDouble(latitude)
        parcel.writeDouble(longitude)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object {
        @JvmField val CREATOR = object : Parcelable.Creator<PositionDestination> {
            override fun createFromParcel(parcel: Parcel): PositionDestination {
                return PositionDestination(parcel)
            }

            override fun newArray(size: Int): Array<PositionDestination?> {
                return arrayOfNulls(size)
            }
        }
    }
}
