/*
 * Carries an optional latitude and longitude between components as a Parcel, with each coordinate
 * guarded by its own 0/1 presence flag.
 */
package com.fenroLix.datamodel

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.annotations.SerializedName

/**
 * A point near which addresses are searched; either coordinate may be missing.
 */
data class Position(
        @SerializedName("latitude")
        val latitude: Double?,
        @SerializedName("longitude")
        val longitude: Double?
) : Parcelable {

    /**
     * Each coordinate comes after a 0/1 presence flag, as writeToParcel writes it.
     */
    constructor(parcel: Parcel) : this(
            if (parcel.readInt() == 0) null else parcel.readDouble(),
            if (parcel.readInt() == 0) null else parcel.readDouble())

    /**
     * Latitude 40.4 with no longitude writes 1, 40.4, 0; the constructor reads the flags in that
     * order and rebuilds both values.
     */
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        if (latitude == null) {
            parcel.writeInt(0)
        } else {
            parcel.writeInt(1)
            // latitude is a val, so the null check above lets it pass as a non-null Double.
            parcel.writeDouble(latitude)
        }
        if (longitude == null) {
            parcel.writeInt(0)
        } else {
            parcel.writeInt(1)
            parcel.writeDouble(longitude)
        }
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object {
        @JvmField val CREATOR = object : Parcelable.Creator<Position> {
            override fun createFromParcel(parcel: Parcel): Position {
                return Position(parcel)
            }

            override fun newArray(size: Int): Array<Position?> {
                return arrayOfNulls(size)
            }
        }
    }
}
