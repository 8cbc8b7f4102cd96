/*
 * Holds a list of position strings from JSON and writes it to a Parcel as one string list.
 */
package com.fenroLix.datamodel.maps

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.annotations.SerializedName

class PositionsResponse(
    @SerializedName("positions")
    val positions: ArrayList<String>
) : Parcelable {

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeStringList(positions)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<PositionsResponse> {
        override fun createFromParcel(parcel: Parcel): PositionsResponse {
            // writeStringList records the size before the entries. createStringArrayList returns
            // null only for a list that was written as null.
            return PositionsResponse(parcel.createStringArrayList()!!)
        }

        override fun newArray(size: Int): Array<PositionsResponse?> {
            return arrayOfNulls(size)
        }
    }
}
