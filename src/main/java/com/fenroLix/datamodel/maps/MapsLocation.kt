/*
 * Directions coordinate whose JSON keys lat and lng map onto latitude and longitude. The companion
 * object is itself the Parcelable.Creator named CREATOR, so parcel code finds it as a static
 * CREATOR field without @JvmField. createFromParcel reads the two doubles in the order
 * writeToParcel writes them.
 */
package com.fenroLix.datamodel.maps

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.annotations.SerializedName

/**
 * A point of the Directions response ("lat"/"lng").
 */
class MapsLocation(
    @SerializedName("lat")
    val latitude: Double,

    @SerializedName("lng")
    val longitude: Double
) : Parcelable {

    /**
     * Written inline by Bound and Leg; createFromParcel reads in the same order.
     */
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeDouble(latitude)
        parcel.writeDouble(longitude)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<MapsLocation> {
        /**
         * Reads latitude and then longitude, matching writeToParcel, so a reader that writes a
         * MapsLocation inline can read it back with this.
         */
        override fun createFromParcel(parcel: Parcel): MapsLocation {
            return MapsLocation(
                parcel.readDouble(),
                parcel.readDouble()
            )
        }

        override fun newArray(size: Int): Array<MapsLocation?> {
            return arrayOfNulls(size)
        }
    }
}
