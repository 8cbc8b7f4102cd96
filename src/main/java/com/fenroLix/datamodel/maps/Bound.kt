/*
 * Holds a northeast and a southwest corner, read from the JSON keys of those names. It flattens
 * both into a Parcel by handing each one to MapsLocation, then reads them back in the same order.
 */
package com.fenroLix.datamodel.maps

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.annotations.SerializedName

class Bound(
    @SerializedName("northeast")
    val northeast: MapsLocation,

    @SerializedName("southwest")
    val southwest: MapsLocation
) : Parcelable {

    /**
     * No tag or length comes before the corners, so createFromParcel must read northeast first and
     * then southwest, exactly in this order.
     */
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        northeast.writeToParcel(parcel, flags)
        southwest.writeToParcel(parcel, flags)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<Bound> {
        override fun createFromParcel(parcel: Parcel): Bound {
            return Bound(
                MapsLocation.CREATOR.createFromParcel(parcel),
                MapsLocation.CREATOR.createFromParcel(parcel)
            )
        }

        override fun newArray(size: Int): Array<Bound?> {
            return arrayOfNulls(size)
        }
    }
}
