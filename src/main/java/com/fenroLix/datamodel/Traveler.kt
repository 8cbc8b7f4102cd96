/*
 * Mutable name and phone pair, serialised by Gson and parcelled as two nullable strings in
 * name-then-phone order. Because both properties are vars in the data class constructor, equals
 * and hashCode change when a field is reassigned. An instance held in a set or used as a map key
 * must therefore not be edited.
 */
package com.fenroLix.datamodel

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.annotations.SerializedName

/**
 * The person who travels when it is not the client ("viajero" of a service request).
 */
data class Traveler(
        @SerializedName("name")
        var name: String? = null,
        @SerializedName("phone")
        var phone: String? = null
) : Parcelable {

    /**
     * Reads name first and then phone, the order writeToParcel uses.
     */
    constructor(parcel: Parcel) : this(
            parcel.readString(),
            parcel.readString())

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(name)
        parcel.writeString(phone)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object {
        @JvmField val CREATOR = object : Parcelable.Creator<Traveler> {
            override fun createFromParcel(parcel: Parcel): Traveler {
                return Traveler(parcel)
            }

            override fun newArray(size: Int): Array<Traveler?> {
                return arrayOfNulls(size)
            }
        }
    }
}
