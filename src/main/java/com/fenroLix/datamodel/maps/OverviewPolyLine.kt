/*
 * Wraps an optional points string from JSON and writes it to a Parcel as a single string.
 */
package com.fenroLix.datamodel.maps

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.annotations.SerializedName

class OverviewPolyLine(
    @SerializedName("points")
    val points: String? = null
) : Parcelable {

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        // A null points value is written as a null string, and readString returns null again, so
        // the default of null survives the round trip.
        parcel.writeString(points)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<OverviewPolyLine> {
        override fun createFromParcel(parcel: Parcel): OverviewPolyLine {
            return OverviewPolyLine(parcel.readString())
        }

        override fun newArray(size: Int): Array<OverviewPolyLine?> {
            return arrayOfNulls(size)
        }
    }
}
