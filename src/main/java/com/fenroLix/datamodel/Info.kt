/*
 * Holds a key, type and value triple that Gson fills from the JSON fields of the same names and
 * that Android can pass through a Parcel.
 */
package com.fenroLix.datamodel

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.annotations.SerializedName

data class Info(@SerializedName("key") val key: String?,
                                 @SerializedName("type") val type: String?,
                                 @SerializedName("value") val value: String) : Parcelable {

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(key)
        dest.writeString(type)
        dest.writeString(value)
    }

    companion object CREATOR : Parcelable.Creator<Info> {
        override fun createFromParcel(parcel: Parcel): Info {
            // Fields are read in the order writeToParcel wrote them; value is non-null, so the !!
            // throws if the parcel holds null there.
            return Info(parcel.readString(),
                parcel.readString(),
                parcel.readString()!!)
        }

        override fun newArray(size: Int): Array<Info?> {
            return arrayOfNulls(size)
        }
    }
}
