package com.fenroLix.datamodel

import android.os.Parcel
import android.os.Parcelable

import com.google.gson.annotations.SerializedName

class ExtraNumeric : Parcelable {
    @SerializedName("value")
    var value: Float = 0f
        /**
         * Outside this class the value is set only by Gson, which writes the field directly.
         */
        private set
    @SerializedName("label")
    var label:String= ""

    // Only a marker is parcelled; value and label are not
    override fun writeToParcel(dest: Parcel, flags: Int) = with(dest) {
        writeInt(1)
    }

    override fun describeContents() = 0

    companion object {
        @JvmField
        val CREATOR = object : Parcelable.Creator<ExtraNumeric> {
            override fun createFromParcel(source: Parcel): ExtraNumeric {
                // Consumed to keep alignment; the copy always has value 0 and an empty label.
                source.readInt()
                return ExtraNumeric()
            }
            override fun newArray(size: Int) = arrayOfNulls<ExtraNumeric>(size)
        }
    }
}
