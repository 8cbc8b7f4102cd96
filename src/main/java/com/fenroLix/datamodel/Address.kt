/*
 * Holds an address that Gson can parse from either Spanish or English keys, and writes it back
 * using the Spanish keys. It is offered as a Suggestion of the suggestion type and passed between
 * Android components as a Parcelable. The Parcel constructor reads twelve strings in exactly the
 * order writeToParcel writes them. Adding or reordering a field means changing both sides
 * together, or values will land in the wrong properties.
 */
package com.fenroLix.datamodel

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.annotations.SerializedName

data class Address(

    @SerializedName(value = "nombre", alternate = ["name"])
    val name: String? = null,

    @SerializedName(value = "numero", alternate = ["number"])
    val number: String? = null,

    @SerializedName(value = "piso", alternate = ["floor"])
    val floor: String? = null,

    @SerializedName(value = "calle", alternate = ["street"])
    var street: String? = null,

    @SerializedName(value = "localidad", alternate = ["locality"])
    val locality: String? = null,

    @SerializedName(value = "provincia", alternate = ["province"])
    private val province: String? = null,

    @SerializedName(value = "pais", alternate = ["country"])
    val country: String? = null,

    @SerializedName(value = "datos_extra", alternate = ["extra_data"])
    var extraData: String? = null,

    @SerializedName(value = "latitud", alternate = ["latitude"])
    val latitude: String? = null,

    @SerializedName(value = "longitud", alternate = ["longitude"])
    val longitude: String? = null,

    val extra: String? = null,

    @SerializedName("location_id")
    val locationId: String? = null

) : Suggestion(Suggestion.TYPE_SUGGESTION), Parcelable {

    /**
     * A point picked outside the search (a promo location): the formatted address becomes name.
     */
    constructor(formatted_address: String?, lat: String?, lng: String?) :
            this(name = formatted_address, latitude = lat, longitude = lng)

    /**
     * Arguments are positional in the primary-constructor order: name, number, floor, street,
     * locality, province, country, extraData, latitude, longitude, extra, locationId. Null strings
     * round-trip because readString and writeString both support null.
     */
    constructor(source: Parcel) : this(
        source.readString(),
        source.readString(),
        source.readString(),
        source.readString(),
        source.readString(),
        source.readString(),
        source.readString(),
        source.readString(),
        source.readString(),
        source.readString(),
        source.readString(),
        source.readString()
    )

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(name)
        dest.writeString(number)
        dest.writeString(floor)
        dest.writeString(street)
        dest.writeString(locality)
        // province is private but is still parcelled, so it survives the trip even though callers
        // cannot read it.
        dest.writeString(province)
        dest.writeString(country)
        dest.writeString(extraData)
        dest.writeString(latitude)
        dest.writeString(longitude)
        dest.writeString(extra)
        dest.writeString(locationId)
    }

    /**
     * Returns 0 because no file descriptors are written into the parcel.
     */
    override fun describeContents()= 0

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<Address> = object : Parcelable.Creator<Address> {
            override fun createFromParcel(source: Parcel): Address = Address(source)
            override fun newArray(size: Int): Array<Address?> = arrayOfNulls(size)
        }
    }
}
