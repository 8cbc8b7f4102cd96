/*
 * Pairs a float value with a string label that Gson fills from JSON, and carries them through an
 * Android Parcel. The float is written first and the label second, and the creator reads them back
 * in that order.
 */
package com.fenroLix.datamodel

import android.os.Parcel
import android.os.Parcelable

import com.google.gson.annotations.SerializedName

class ExtraNumeric : Parcelable {
    @SerializedName("value")
    var value: Float = 0f
        /**
         * Outside code can only read value; the companion's creator can still assign it, and Gson
         * sets the field directly.
         */
        private set
    @SerializedName("label")
    var label:String= ""

    override fun writeToParcel(dest: Parcel, flags: Int) = with(dest) {
        writeFloat(value)
        writeString(label)
    }

    override fun describeContents() = 0

    companion object {
        @JvmField
        val CREATOR = object : Parcelable.Creator<ExtraNumeric> {
            override fun createFromParcel(source: Parcel): ExtraNumeric {
                // Reads in writeToParcel order: value, then label.
                return ExtraNumeric().apply {
                    value = source.readFloat()
                    label = source.readString() ?: ""
                }
            }
            override fun newArray(size: Int) = arrayOfNulls<ExtraNumeric>(size)
        }
    }
}
