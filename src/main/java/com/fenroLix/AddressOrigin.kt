/*
 * Holds a street address with its coordinates under Spanish JSON keys for Gson, and carries it
 * between Android components as a Parcelable. writeToParcel and CREATOR move the nine fields as
 * strings in one fixed order. The companion's addressOrigin builds an instance from a datamodel
 * Address, composing the display name from the street and number or from the Address name.
 */
package com.fenroLix

import android.os.Parcel
import android.os.Parcelable
import android.text.TextUtils
import com.fenroLix.datamodel.Address
import com.google.gson.annotations.SerializedName

data class AddressOrigin(
    @SerializedName("nombre")
    var name: String?,

    @SerializedName("numero")
    var number: String?,

    @SerializedName("piso")
    var floor: String?,

    @SerializedName("localidad")
    var locality: String?,

    @SerializedName("provincia")
    var province: String?,

    @SerializedName("pais")
    var country: String?,

    @SerializedName("datos_extra")
    var extraData: String?,

    @SerializedName("latitud")
    var latitude: String?,

    @SerializedName("longitud")
    var longitude: String? = null
) : Parcelable {

    /**
     * Starts with every field null so addressOrigin can fill them one by one.
     */
    constructor() : this(null, null, null, null, null, null, null, null, null)

    override fun describeContents() = 0

    /**
     * The write order must match the read order in createFromParcel, or fields end up swapped.
     */
    override fun writeToParcel(out: Parcel, flags: Int) = with(out) {
        writeString(name)
        writeString(number)
        writeString(floor)
        writeString(locality)
        writeString(province)
        writeString(country)
        writeString(extraData)
        writeString(latitude)
        writeString(longitude)
    }

    companion object {
        /**
         * JvmField exposes CREATOR as a static Java field, which is where the Android Parcelable
         * mechanism looks for it.
         */
        @JvmField
        val CREATOR: Parcelable.Creator<com.fenroLix.AddressOrigin> = object : Parcelable.Creator<com.fenroLix.AddressOrigin> {
            override fun createFromParcel(parcel: Parcel): com.fenroLix.AddressOrigin = com.fenroLix.AddressOrigin(
                parcel.readString(),// name
                parcel.readString(),// number
                parcel.readString(),// floor
                parcel.readString(),// locality
                parcel.readString(),// province
                parcel.readString(),// country
                parcel.readString(),// extraData
                parcel.readString(),// latitude
                parcel.readString()// longitude
            )
            override fun newArray(size: Int): Array<com.fenroLix.AddressOrigin?> = arrayOfNulls(size)
        }
        fun addressOrigin(address: Address): com.fenroLix.AddressOrigin {
            var addr = com.fenroLix.AddressOrigin()
            addr.country = address.country
            addr.number = address.number
            // With a street, the name becomes the street, " , " and the number, e.g. "Main" and
            // "12" give "Main , 12".
            if (!TextUtils.isEmpty(address.street)) {
                addr.name = address.street + " , " + address.number
            } else {
                address.name?.let { name ->
                    name.split(",", limit = name.length).also {
                        addr.name = it[0]
                        if (it.size >= 2)  addr.name = "${addr.name}, ${it[1]}"
                    }
                }

            }
            // province is never copied here and stays null.
            addr.floor = address.floor
            addr.locality = address.locality
            addr.country = address.country
            addr.extraData = address.extraData
            addr.latitude = address.latitude
            addr.longitude = address.longitude
            return addr
        }
    }

}
