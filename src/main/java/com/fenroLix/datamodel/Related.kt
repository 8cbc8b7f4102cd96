/*
 * Referrer record that Gson can parse and that Android components can pass around as a Parcelable.
 * Both strings may be null, and writeString and readString carry a null through the parcel. The
 * parcel constructor must read in the same order that writeToParcel writes, type then id.
 */
package com.fenroLix.datamodel

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.annotations.SerializedName

/**
 * Who referred the client ("related"); the profile shows id when type is "taxi".
 */
data class Related(
        @SerializedName("type")
        val type: String? = null,
        @SerializedName("id")
        val id: String? = null
) : Parcelable {

    /**
     * The first string read is type and the second is id, matching writeToParcel.
     */
    constructor(parcel: Parcel) : this(
            parcel.readString(),
            parcel.readString())

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(type)
        parcel.writeString(id)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object {
        @JvmField val CREATOR = object : Parcelable.Creator<Related> {
            override fun createFromParcel(parcel: Parcel): Related {
                return Related(parcel)
            }

            override fun newArray(size: Int): Array<Related?> {
                return arrayOfNulls(size)
            }
        }
    }
}
