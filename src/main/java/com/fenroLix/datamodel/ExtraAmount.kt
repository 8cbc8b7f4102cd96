package com.fenroLix.datamodel

import android.os.Parcel
import android.os.Parcelable

import com.google.gson.annotations.SerializedName

class ExtraAmount : Parcelable {
    @SerializedName("label")
    var label: String = ""

    @SerializedName("value")
    var value: String = ""

    // Only a marker is parcelled; label and value are not
    override fun writeToParcel(dest: Parcel, flags: Int) = with(dest) {
        writeInt(1)
    }

    override fun describeContents() = 0

    companion object {
        @JvmField
        val CREATOR = object : Parcelable.Creator<ExtraAmount> {
            override fun createFromParcel(source: Parcel): ExtraAmount {
                // Consumed so the next reader stays aligned; the result always has empty label and
                // value.
                source.readInt()
                return ExtraAmount()
            }
            override fun newArray(size: Int) = arrayOfNulls<ExtraAmount>(size)
        }
    }
}
