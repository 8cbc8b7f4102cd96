/*
 * Describes a previously used address, filled by Gson from JSON and tagged as a Suggestion of the
 * last-address type so it can sit among other suggestions. It is written to and rebuilt from a
 * Parcel, which needs its eight strings in one fixed order.
 */
package com.fenroLix.datamodel

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.annotations.SerializedName

data class LastAddresses(
    @SerializedName("name") val name: String?,
    @SerializedName("street") val street: String?,
    @SerializedName("locality") val locality: String?,
    @SerializedName("province") val province: String?,
    @SerializedName("country") val country: String?,
    @SerializedName("latitude") val latitude: String?,
    @SerializedName("longitude") val longitude: String?,
    @SerializedName("location_id") val location_id: String?
) : Suggestion(Suggestion.TYPE_LAST_ADDRESS), Parcelable {
    /**
     * Reads the eight strings in the same order writeToParcel writes them; a change to one order
     * must be mirrored in the other, or values land in the wrong properties.
     */
    constructor(parcel: Parcel) : this(parcel.readString(),
        parcel.readString(),
        parcel.readString(),
        parcel.readString(),
        parcel.readString(),
        parcel.readString(),
        parcel.readString(),
        parcel.readString())

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(name)
        dest.writeString(street)
        dest.writeString(locality)
        dest.writeString(province)
        dest.writeString(country)
        // Latitude and longitude travel as strings, as they are declared, not as numbers.
        dest.writeString(latitude)
        dest.writeString(longitude)
        dest.writeString(location_id)
    }

    /**
     * Android finds this companion by the name CREATOR when it rebuilds instances from a Parcel.
     */
    companion object CREATOR : Parcelable.Creator<LastAddresses> {
        override fun createFromParcel(parcel: Parcel): LastAddresses {
            return LastAddresses(parcel)
        }

        override fun newArray(size: Int): Array<LastAddresses?> {
            return arrayOfNulls(size)
        }
    }
}
