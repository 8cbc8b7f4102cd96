/*
 * Carries a service's numeric amounts between components as a Parcel. A Parcel holds no field
 * names, so writeToParcel and the Parcel constructor must walk the fields in the same order. Tip
 * and the total without tip are bare floats, and the other five Floats each go through
 * writeNullableFloat. Extras is written as a flag, a count and then each item. For example, amount
 * 12.5 with a null gateway writes 1, 12.5, 0 before moving on to the toll.
 */
package com.fenroLix.datamodel

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.annotations.SerializedName

/**
 * Amounts of a service as numbers ("numeric_amounts"). numericTip and
 * numericTtotalAmountWithoutTip are never null because callers add and compare them directly.
 */
data class NumericAmount(
        @SerializedName("amount")
        val numericAmount: Float? = null,
        @SerializedName("gateway")
        val numericGateway: Float? = null,
        @SerializedName("toll")
        val numeriToll: Float? = null,
        @SerializedName("tip")
        val numericTip: Float = 0f,
        @SerializedName("other_amount")
        val numericOtherAmount: Float? = null,
        @SerializedName("total")
        val numericTotal: Float? = null,
        @SerializedName("total_amount_without_tip")
        val numericTtotalAmountWithoutTip: Float = 0f,
        @SerializedName("extras")
        val extras: List<ExtraNumeric>? = null
) : Parcelable {

    /**
     * Reads in writeToParcel order. Each nullable Float and the extras list come after a 0/1
     * presence flag.
     */
    constructor(parcel: Parcel) : this(
            if (parcel.readInt() == 0) null else parcel.readFloat(),
            if (parcel.readInt() == 0) null else parcel.readFloat(),
            if (parcel.readInt() == 0) null else parcel.readFloat(),
            parcel.readFloat(),
            if (parcel.readInt() == 0) null else parcel.readFloat(),
            if (parcel.readInt() == 0) null else parcel.readFloat(),
            parcel.readFloat(),
            if (parcel.readInt() == 0) {
                null
            } else {
                // The count written before the items tells how many ExtraNumeric entries to read.
                val size = parcel.readInt()
                val list = ArrayList<ExtraNumeric>(size)
                for (i in 0 until size) {
                    // Each item is read by ExtraNumeric's own creator from the current Parcel
                    // position, matching the writes below.
                    list.add(ExtraNumeric.CREATOR.createFromParcel(parcel))
                }
                list
            })

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        writeNullableFloat(parcel, numericAmount)
        writeNullableFloat(parcel, numericGateway)
        writeNullableFloat(parcel, numeriToll)
        // Written without a flag because it cannot be null; the constructor reads it directly as
        // the fourth value.
        parcel.writeFloat(numericTip)
        writeNullableFloat(parcel, numericOtherAmount)
        writeNullableFloat(parcel, numericTotal)
        parcel.writeFloat(numericTtotalAmountWithoutTip)
        // A null list writes only 0, while an empty list writes 1 and a count of 0, so the two
        // stay distinct after unparceling.
        if (extras == null) {
            parcel.writeInt(0)
        } else {
            parcel.writeInt(1)
            parcel.writeInt(extras.size)
            for (extra in extras) {
                extra.writeToParcel(parcel, flags)
            }
        }
    }

    /**
     * Writes 0 for null, or 1 followed by the float, which is the layout the constructor's flag
     * checks expect.
     */
    private fun writeNullableFloat(parcel: Parcel, value: Float?) {
        if (value == null) {
            parcel.writeInt(0)
        } else {
            parcel.writeInt(1)
            parcel.writeFloat(value)
        }
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object {
        @JvmField val CREATOR = object : Parcelable.Creator<NumericAmount> {
            override fun createFromParcel(parcel: Parcel): NumericAmount {
                return NumericAmount(parcel)
            }

            override fun newArray(size: Int): Array<NumericAmount?> {
                return arrayOfNulls(size)
            }
        }
    }
}
