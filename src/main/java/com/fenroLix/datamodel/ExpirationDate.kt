/*
 * Moves a card's month and year between components as a Parcel holding two strings, written and
 * read in the same order.
 */
package com.fenroLix.datamodel

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.annotations.SerializedName

/**
 * Card expiry of a payment method ("expiration_date"), shown as month/year.
 */
data class ExpirationDate(
        @SerializedName("month")
        val month: String? = null,
        @SerializedName("year")
        val year: String? = null
) : Parcelable {

    /**
     * Reads month, then year; readString can yield null, which the nullable fields accept.
     */
    constructor(parcel: Parcel) : this(
            parcel.readString(),
            parcel.readString())

    /**
     * Keep this order in step with the constructor, or month and year swap on unparceling.
     */
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(month)
        parcel.writeString(year)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object {
        @JvmField val CREATOR = object : Parcelable.Creator<ExpirationDate> {
            override fun createFromParcel(parcel: Parcel): ExpirationDate {
                return ExpirationDate(parcel)
            }

            override fun newArray(size: Int): Array<ExpirationDate?> {
                return arrayOfNulls(size)
            }
        }
    }
}
