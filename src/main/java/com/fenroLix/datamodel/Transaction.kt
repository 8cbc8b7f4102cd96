/*
 * Payment transaction record that Gson can parse and that can be passed around as a Parcelable.
 * code is a non-null Int, so it always takes one int slot in the parcel, while status may be null
 * and goes through writeString.
 */
package com.fenroLix.datamodel

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.annotations.SerializedName

/**
 * Payment transaction of a service; code 15 is shown with its status text instead of the pay
 * button.
 */
data class Transaction(
        @SerializedName("code")
        val code: Int = 0,
        @SerializedName("status")
        val status: String? = null
) : Parcelable {

    /**
     * Must read in writeToParcel order, the int first and then the string; reversing the order
     * would misread both values.
     */
    constructor(parcel: Parcel) : this(
            parcel.readInt(),
            parcel.readString())

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeInt(code)
        parcel.writeString(status)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object {
        @JvmField val CREATOR = object : Parcelable.Creator<Transaction> {
            override fun createFromParcel(parcel: Parcel): Transaction {
                return Transaction(parcel)
            }

            override fun newArray(size: Int): Array<Transaction?> {
                return arrayOfNulls(size)
            }
        }
    }
}
