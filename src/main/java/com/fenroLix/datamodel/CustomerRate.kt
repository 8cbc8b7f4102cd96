/*
 * Carries a single rating between screens by writing it into a Parcel as one float and reading it
 * back through CREATOR.
 */
package com.fenroLix.datamodel

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.annotations.SerializedName

/**
 * The rating the customer gave a service ("customer_rate"); 0 means not rated yet.
 */
data class CustomerRate(
        @SerializedName("rate")
        val rate: Float = 0f
) : Parcelable {

    /**
     * Reads the one float that writeToParcel wrote, so a rate of 4.5 comes back as 4.5.
     */
    constructor(parcel: Parcel) : this(parcel.readFloat())

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeFloat(rate)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object {
        /**
         * JvmField exposes CREATOR as the static field that Android looks up when unparceling.
         */
        @JvmField val CREATOR = object : Parcelable.Creator<CustomerRate> {
            override fun createFromParcel(parcel: Parcel): CustomerRate {
                return CustomerRate(parcel)
            }

            override fun newArray(size: Int): Array<CustomerRate?> {
                return arrayOfNulls(size)
            }
        }
    }
}
