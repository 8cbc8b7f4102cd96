/*
 * Holds start and end positions as platform Location objects plus a polyline. It writes the two
 * locations through writeParcelable and then the polyline's string.
 */
package com.fenroLix.datamodel.maps

import android.location.Location
import android.os.Parcel
import android.os.Parcelable
import com.google.gson.annotations.SerializedName

class Step(
    @SerializedName("start_location")
    private val startLocation: Location,
    @SerializedName("end_location")
    private val endLocation: Location,
    @SerializedName("polyline")
    private val polyline: OverviewPolyLine
) : Parcelable {

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        // writeParcelable stores the class name before the object, so reading it back needs a
        // class loader that can resolve Location. The loader that loaded Step is the one used.
        parcel.writeParcelable(startLocation, flags)
        parcel.writeParcelable(endLocation, flags)
        polyline.writeToParcel(parcel, flags)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<Step> {
        override fun createFromParcel(parcel: Parcel): Step {
            // Both locations must be read before the polyline to match the order in which
            // writeToParcel wrote them.
            return Step(
                parcel.readParcelable<Location>(Step::class.java.classLoader)!!,
                parcel.readParcelable<Location>(Step::class.java.classLoader)!!,
                OverviewPolyLine.CREATOR.createFromParcel(parcel)
            )
        }

        override fun newArray(size: Int): Array<Step?> {
            return arrayOfNulls(size)
        }
    }
}
