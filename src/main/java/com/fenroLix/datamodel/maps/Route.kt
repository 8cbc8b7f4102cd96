/*
 * Combines bounds, legs and an overview polyline from JSON and writes them to a Parcel in that
 * order, with a leg count before the legs. Each leg in turn writes its own step count and steps,
 * so the data is nested. createFromParcel must call the child creators in this same sequence.
 */
package com.fenroLix.datamodel.maps

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.annotations.SerializedName

class Route(
    @SerializedName("bounds")
    val bound: Bound,
    @SerializedName("legs")
    val legs: List<Leg>,
    @SerializedName("overview_polyline")
    val overviewPolyline: OverviewPolyLine
) : Parcelable {

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        bound.writeToParcel(parcel, flags)
        // With two legs, the layout is the bound corners, then 2, then both leg blocks, then the
        // points string.
        parcel.writeInt(legs.size)
        for (leg in legs) {
            leg.writeToParcel(parcel, flags)
        }
        overviewPolyline.writeToParcel(parcel, flags)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<Route> {
        override fun createFromParcel(parcel: Parcel): Route {
            return Route(
                Bound.CREATOR.createFromParcel(parcel),
                arrayListOf<Leg>().apply {
                    val size = parcel.readInt()
                    for (i in 0 until size) {
                        add(Leg.CREATOR.createFromParcel(parcel))
                    }
                },
                OverviewPolyLine.CREATOR.createFromParcel(parcel)
            )
        }

        override fun newArray(size: Int): Array<Route?> {
            return arrayOfNulls(size)
        }
    }
}
