/*
 * Holds a string label and a string value that Gson fills from the JSON keys "label" and "value",
 * and lets the pair travel through an Android Parcel. Both fields are written and read back in one
 * fixed order.
 */
package com.fenroLix.datamodel

import android.os.Parcel
import android.os.Parcelable

import com.google.gson.annotations.SerializedName

class ExtraAmount : Parcelable {
    @SerializedName("label")
    var label: String = ""

    @SerializedName("value")
    var value: String = ""

    override fun writeToParcel(dest: Parcel, flags: Int) = with(dest) {
        writeString(label)
        writeString(value)
    }

    override fun describeContents() = 0

    companion object {
        @JvmField
        val CREATOR = object : Parcelable.Creator<ExtraAmount> {
            override fun createFromParcel(source: Parcel): ExtraAmount {
                // Reads in writeToParcel order: label, then value.
                return ExtraAmount().apply {
                    // A null string read from the parcel becomes empty, so both fields are
                    // non-null after a round trip.
                    label = source.readString() ?: ""
                    value = source.readString() ?: ""
                }
            }
            override fun newArray(size: Int) = arrayOfNulls<ExtraAmount>(size)
        }
    }
}
