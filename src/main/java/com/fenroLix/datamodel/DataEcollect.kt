/*
 * Holds customer contact and identification fields that Gson maps from snake_case JSON keys, and
 * passes them between Android components as a Parcelable; name and phone use their property names
 * as keys.
 */
package com.fenroLix.datamodel

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.annotations.SerializedName

data class DataEcollect(
        val name :  String? = null,
        val phone :String? = null,
        @SerializedName("email")
        val email: String? = null,
        @SerializedName("identification_number")
        val identificationNumber: String? = null,
        @SerializedName("identification_type")
        val identificationType: String? = null,
        @SerializedName("phone_country_code")
        val phoneCountryCode: String? = null,
        @SerializedName("country_code")
        val countryCode: String? = null,
        @SerializedName("customer_id")
        val customerId : String?  = null
) : Parcelable {


    override fun describeContents(): Int = 0


    /**
     * Writes all eight fields as nullable strings in declaration order; createFromParcel reads
     * them back purely by position, so adding or reordering a field needs the same change in both
     * places.
     */
    override fun writeToParcel(dest: Parcel, flags: Int) = with (dest) {
        writeString(name)
        writeString(phone)
        writeString(email)
        writeString(identificationNumber)
        writeString(identificationType)
        writeString(phoneCountryCode)
        writeString(countryCode)
        writeString(customerId)
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<DataEcollect> = object : Parcelable.Creator<DataEcollect> {

            override fun createFromParcel(source: Parcel): DataEcollect = with (source) {
                DataEcollect(
                    readString(),readString(),

                    readString(),
                        readString(),
                        readString(),
                        readString(),
                        readString(),readString()

                )
            }

            // Creates the empty typed array the platform fills when unparceling arrays of this
            // type.
            override fun newArray(size: Int): Array<DataEcollect?> = arrayOfNulls(size)
        }
    }
}
