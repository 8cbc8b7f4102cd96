/*
 * Immutable date and time pair that Gson maps from the "fecha" and "hora" JSON keys, parcelled as
 * two strings that CREATOR reads back in the same order.
 */
package com.fenroLix.datamodel

import android.os.Parcel
import android.os.Parcelable

import com.google.gson.annotations.SerializedName

data class Schedule (@SerializedName("fecha") val date: String?,
                     @SerializedName("hora") val time: String?) : Parcelable {

    override fun describeContents() = 0

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.apply {
            // Either value may be null, and writeString accepts null, so the format is just date
            // then time with no presence flag.
            writeString(date)
            writeString(time)
        }
    }

    companion object {

        @JvmField val CREATOR: Parcelable.Creator<Schedule> = object : Parcelable.Creator<Schedule> {
            override fun createFromParcel(source: Parcel): Schedule {
                return Schedule(source.readString(), source.readString())
            }

            override fun newArray(size: Int): Array<Schedule?> {
                return arrayOfNulls(size)
            }
        }
    }

}
