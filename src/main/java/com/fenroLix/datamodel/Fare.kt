/*
 * Describes a fare as Gson reads it from JSON: a currency, an optional estimate range and amount,
 * text fields, and nested breakdown and info lists. It also lets the fare travel through an
 * Android Parcel. writeToParcel and CREATOR share one field order, and each nullable float and
 * each list is preceded by an int flag of 0 or 1 so that null survives the round trip. Breakdown
 * and Info write and read their own list items from the same parcel.
 */
package com.fenroLix.datamodel

import android.os.Parcel
import android.os.Parcelable

import com.google.gson.annotations.SerializedName

import java.util.ArrayList

data class Fare(
        @SerializedName("type")
        val type: String?,
        @SerializedName("currency")
        val currency: String,
        @SerializedName("estimate")
        val estimate: Float?,
        @SerializedName("low_estimate")
        val lowEstimate: Float?,
        @SerializedName("high_estimate")
        val highEstimate: Float?,
        @SerializedName("scheduled")
        val scheduled: String?,
        @SerializedName("fare")
        val fare: String?,
        @SerializedName("amount")
        val amount: Float?,
        @SerializedName("breakdown")
        val breakdown: ArrayList<Breakdown>?,
        @SerializedName("info")
        val info: ArrayList<Info>?,
        @SerializedName("authenticity")
        val authenticity: String?
) : Parcelable {
    override fun describeContents(): Int = 0

    override fun writeToParcel(parcel: Parcel, flags: Int): Unit = with(parcel) {
        writeString(type)
        writeString(currency)
        // Flag 0 means null and nothing follows it; flag 1 is followed by the float, which tells
        // the reader whether to read a float next.
        if (estimate == null) writeInt(0) else {
            writeInt(1)
            writeFloat(estimate)
        }
        if (lowEstimate == null) writeInt(0) else {
            writeInt(1)
            writeFloat(lowEstimate)
        }
        if (highEstimate == null) writeInt(0) else {
            writeInt(1)
            writeFloat(highEstimate)
        }
        writeString(scheduled)
        writeString(fare)
        if (amount == null) writeInt(0) else {
            writeInt(1)
            writeFloat(amount)
        }
        // A list is written as flag 1, then its size, then each element. An empty list gives flag
        // 1 and size 0, so it reads back as an empty list, not as null.
        if (breakdown == null) writeInt(0) else {
            writeInt(1)
            writeInt(breakdown.size)
            breakdown.forEach {
                it.writeToParcel(parcel, flags)
            }
        }
        if (info == null) writeInt(0) else {
            writeInt(1)
            writeInt(info.size)
            info.forEach {
                it.writeToParcel(parcel, flags)
            }
        }
        writeString(authenticity)
    }

    companion object {
        @JvmField
        val CREATOR = object : Parcelable.Creator<Fare> {
            override fun createFromParcel(source: Parcel): Fare = with(source) {
                val type = readString()
                // currency is non-null in the constructor, so a null string read here makes the !!
                // throw a NullPointerException instead of building a Fare without a currency.
                val currency = readString()!!
                val estimate = if (readInt() == 0) null else readFloat()
                val lowEstimate = if (readInt() == 0) null else readFloat()
                val highEstimate = if (readInt() == 0) null else readFloat()
                val scheduled = readString()
                val fare = readString()
                val amount = if (readInt() == 0) null else readFloat()
                // The count read after the flag sets the ArrayList's capacity and tells repeat how
                // many Breakdown records to read from the parcel's current position.
                val breakdown = if (readInt() == 0) null else readInt().let { count ->
                    ArrayList<Breakdown>(count).apply {
                        repeat(count) {
                            add(Breakdown.CREATOR.createFromParcel(source))
                        }
                    }
                }
                val info = if (readInt() == 0) null else readInt().let { count ->
                    ArrayList<Info>(count).apply {
                        repeat(count) {
                            add(Info.CREATOR.createFromParcel(source))
                        }
                    }
                }
                val authenticity = readString()
                // The arguments follow the constructor's order, which is also the write order
                // above.
                Fare(type, currency, estimate, lowEstimate, highEstimate, scheduled, fare, amount, breakdown, info, authenticity)
            }

            override fun newArray(size: Int): Array<Fare?> = arrayOfNulls(size)
        }
    }
}
