/*
 * Groups a list of steps with start and end locations. It writes them to a Parcel as a step count,
 * each step, and then the two locations, and createFromParcel reads them back by position.
 */
package com.fenroLix.datamodel.maps

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.annotations.SerializedName

class Leg(
    @SerializedName("steps")
    private val steps: List<Step>,
    @SerializedName("start_location")
    val startLocation: MapsLocation,
    @SerializedName("end_location")
    val endLocation: MapsLocation
) : Parcelable {

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        // Each step writes a variable amount of data, so without this count the reader could not
        // tell where the steps end and startLocation begins. For example, two steps give 2, step
        // one, step two, start, end.
        parcel.writeInt(steps.size)
        for (step in steps) {
            step.writeToParcel(parcel, flags)
        }
        startLocation.writeToParcel(parcel, flags)
        endLocation.writeToParcel(parcel, flags)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<Leg> {
        override fun createFromParcel(parcel: Parcel): Leg {
            return Leg(
                arrayListOf<Step>().apply {
                    val size = parcel.readInt()
                    for (i in 0 until size) {
                        add(Step.CREATOR.createFromParcel(parcel))
                    }
                },
                MapsLocation.CREATOR.createFromParcel(parcel),
                MapsLocation.CREATOR.createFromParcel(parcel)
            )
        }

        override fun newArray(size: Int): Array<Leg?> {
            return arrayOfNulls(size)
        }
    }
}
