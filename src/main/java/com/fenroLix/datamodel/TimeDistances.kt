/*
 * Parcelable that holds no state. writeToParcel writes nothing and the parcel constructor reads
 * nothing, so a parcel round trip always yields an empty instance.
 */
package com.fenroLix.datamodel

import android.os.Parcel
import android.os.Parcelable

/**
 * The "times_and_distances" object of a service. No field of it is read by the app, so nothing
 * is kept and nothing goes into the parcel.
 */
class TimeDistances() : Parcelable {

    /**
     * The parcel is not read, which matches the empty writeToParcel; reading here would consume
     * bytes that belong to whatever the enclosing parcel wrote next.
     */
    @Suppress("UNUSED_PARAMETER")
    constructor(parcel: Parcel) : this()

    override fun writeToParcel(parcel: Parcel, flags: Int) {
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object {
        @JvmField val CREATOR = object : Parcelable.Creator<TimeDistances> {
            override fun createFromParcel(parcel: Parcel): TimeDistances {
                return TimeDistances(parcel)
            }

            override fun newArray(size: Int): Array<TimeDistances?> {
                return arrayOfNulls(size)
            }
        }
    }
}
