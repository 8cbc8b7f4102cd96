/*
 * Describes an option identified by a key string, with a description and a show flag, filled by
 * Gson from JSON and passed as a Parcelable. Only key, description and show cross the parcel.
 */
package com.fenroLix.datamodel

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.annotations.SerializedName

class Extra( @SerializedName("key")
             var key : String ="",
             @SerializedName("description")
             var description: String? = null,

             @SerializedName("show")
             val show : Boolean = false

             ):Parcelable {



    /**
     * Unless set, this is derived from key when read, so it also holds for an Extra that Gson
     * builds with the no-arg constructor and fills in afterwards. It is never parceled.
     */
    var typeOfExtra : TYPE? = null
       get() = field ?: when {
           // idioma is checked before canc, so a key containing both yields LANGUAGE; a key such
           // as cancelacion gives CANCELATION, and any other key falls back to OPTION.
           key.contains("idioma") -> {
               TYPE.LANGUAGE
           }
           key.contains("canc") -> {
               TYPE.CANCELATION
           }
           else ->{
               TYPE.OPTION
           }
       }



    override fun toString(): String {
        return "Extra(key='$key', description='$description', show=$show, typeOfExtra=$typeOfExtra)"
    }


    /**
     * Reads in the order writeToParcel writes. The !! relies on key having been written as a
     * non-null String. An explicitly set typeOfExtra does not survive, so it is derived from key
     * again.
     */
    constructor(source: Parcel) : this(
            source.readString()!!,
            source.readString(),
            1 == source.readInt()
    )

    override fun writeToParcel(dest: Parcel, flags: Int) = with(dest) {
        writeString(key)
        writeString(description)
        writeInt((if (show) 1 else 0))
    }

    override fun describeContents() = 0

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<Extra> = object : Parcelable.Creator<Extra> {
            override fun createFromParcel(source: Parcel): Extra = Extra(source)
            override fun newArray(size: Int): Array<Extra?> = arrayOfNulls(size)
        }
    }
}
