/*
 * Holds taxi and driver details parsed by Gson and passed between screens as a Parcelable. Only
 * the eight constructor properties are parcelled: seven nullable strings in a fixed order, then
 * the optional rating as an int flag followed by the float only when the rating is present.
 * latitude and longitude live outside the constructor, so copy(), equals, hashCode and the parcel
 * all ignore them.
 */
package com.fenroLix.datamodel

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.annotations.SerializedName

/**
 * Taxi and driver of a service ("taxi").
 */
data class Taxi(
        @SerializedName("name")
        val name: String? = null,
        @SerializedName("model")
        val model: String? = null,
        @SerializedName("license")
        val license: String? = null,
        @SerializedName("plate")
        val plate: String? = null,
        @SerializedName("avatar")
        val avatar: String? = null,
        @SerializedName("telephone")
        val telephone: String? = null,
        @SerializedName("extra_options_description")
        val extraOptionsDescription: String? = null,
        @SerializedName("rating")
        val rating: Float? = null
) : Parcelable {

    /** Where the taxi is: only GET /taxis/nearest sends it, and it is not parcelled. */
    @SerializedName("latitude")
    var latitude: Double? = null
    /**
     * Like latitude, this comes back null after a parcel round trip and plays no part in equals.
     */
    @SerializedName("longitude")
    var longitude: Double? = null

    /**
     * Seven strings in writeToParcel order, then the rating behind its 0/1 presence flag.
     */
    constructor(parcel: Parcel) : this(
            parcel.readString(),
            parcel.readString(),
            parcel.readString(),
            parcel.readString(),
            parcel.readString(),
            parcel.readString(),
            parcel.readString(),
            if (parcel.readInt() == 0) null else parcel.readFloat())

    /**
     * Every write here needs a matching read at the same position in the parcel constructor;
     * adding a field means changing both in the same order.
     */
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(name)
        parcel.writeString(model)
        parcel.writeString(license)
        parcel.writeString(plate)
        parcel.writeString(avatar)
        parcel.writeString(telephone)
        parcel.writeString(extraOptionsDescription)
        // The flag lets the reader tell null apart from 0f. A rating of 4.5 writes 1 and then 4.5,
        // while null writes only 0, and the constructor reads the float only after a non-zero
        // flag.
        if (rating == null) {
            parcel.writeInt(0)
        } else {
            parcel.writeInt(1)
            // rating is a val of this object, so the null check above smart-casts it to Float
            // here.
            parcel.writeFloat(rating)
        }
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object {
        @JvmField val CREATOR = object : Parcelable.Creator<Taxi> {
            override fun createFromParcel(parcel: Parcel): Taxi {
                return Taxi(parcel)
            }

            override fun newArray(size: Int): Array<Taxi?> {
                return arrayOfNulls(size)
            }
        }
    }
}
