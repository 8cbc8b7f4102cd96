/*
 * Carries an optional amount and currency as strings and parcels them in declaration order. Both
 * readString and writeString handle null, so either value may be absent on both sides.
 */
package com.fenroLix.datamodel

import android.os.Parcel
import android.os.Parcelable

data class Penalty ( val amount: String? =null,val currency:String?=null):Parcelable {
    constructor(parcel: Parcel) : this(
        parcel.readString(),
        parcel.readString()
    ) {
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(amount)
        parcel.writeString(currency)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object {
        @JvmField val CREATOR = object : Parcelable.Creator<Penalty> {
            override fun createFromParcel(parcel: Parcel): Penalty {
                return Penalty(parcel)
            }

            override fun newArray(size: Int): Array<Penalty?> {
                return arrayOfNulls(size)
            }
        }
    }
}
