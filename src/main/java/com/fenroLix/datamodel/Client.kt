/*
 * Models a client account built by Gson from JSON keys, plus two local fields (selected, fbUid)
 * that have no serialized name, and moves it between components as a Parcelable. writeToParcel and
 * createFromParcel must walk the fields in exactly the same order. Booleans travel as the ints 1
 * or 0. Each nested object is preceded by a presence int so that null survives the round trip, and
 * it delegates to its own writeToParcel and CREATOR.
 */
package com.fenroLix.datamodel

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.annotations.SerializedName

data class Client(
        @SerializedName("id")
        var id: String? = null,
        @SerializedName("permalink")
        var permalink: String? = null,
        @SerializedName("phone")
        var phone: String? = null,
        @SerializedName("name")
        var name: String? = null,
        @SerializedName("email")
        var email: String? = null,
        @SerializedName("avatar")
        var avatar: String? = null,
        @SerializedName("logo")
        var logo: String? = null,
        @SerializedName("auth_token")
        var auth_token: String? = null,
        @SerializedName("company")
        var isCompany: Boolean = false,
        @SerializedName("rating")
        var rating: String? = null,
        @SerializedName("renew_privacy")
        var renewPrivacy: Boolean = false,
        @SerializedName("related")
        var related: Related? = null,
        @SerializedName("plus_club")
        var plusClub: Boolean = false,
        @SerializedName("plus_club_completion")
        var plusClubCompletion: Int = 0,
        @SerializedName("employee")
        var employee: Employee? = null,
        var selected: Boolean = false,
        var fbUid: String? = null
) : Parcelable {

    /**
     * This order is the parcel format: adding or reordering a field needs the matching change in
     * createFromParcel, or every later read shifts onto the wrong value.
     */
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(id)
        parcel.writeString(permalink)
        parcel.writeString(phone)
        parcel.writeString(name)
        parcel.writeString(email)
        parcel.writeString(avatar)
        parcel.writeString(logo)
        parcel.writeString(auth_token)
        parcel.writeInt(if (isCompany) 1 else 0)
        parcel.writeString(rating)
        parcel.writeInt(if (renewPrivacy) 1 else 0)
        // The nested object is written as 1 followed by its own fields, or as a lone 0; the
        // reader's takeIf checks this flag before calling Related.CREATOR.
        parcel.writeInt(if (related == null) 0 else 1)
        if (related != null) {
            related?.writeToParcel(parcel, flags)
        }
        parcel.writeInt(if (plusClub) 1 else 0)
        // Written as a plain int with no presence flag, because the field is non-null and defaults
        // to 0.
        parcel.writeInt(plusClubCompletion)
        parcel.writeInt(if (employee == null) 0 else 1)
        if (employee != null) {
            employee?.writeToParcel(parcel, flags)
        }
        // Selected has no serialized name, yet it is still parcelled, so its value survives being
        // passed between components.
        parcel.writeInt(if (selected) 1 else 0)
        parcel.writeString(fbUid)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<Client> {
        override fun createFromParcel(parcel: Parcel): Client {
            // The arguments are positional in constructor order, and Kotlin evaluates them left to
            // right, so the reads consume the parcel in the same sequence that writeToParcel wrote
            // it.
            return Client(
                    parcel.readString(),
                    parcel.readString(),
                    parcel.readString(),
                    parcel.readString(),
                    parcel.readString(),
                    parcel.readString(),
                    parcel.readString(),
                    parcel.readString(),
                    parcel.readInt() != 0,
                    parcel.readString(),
                    parcel.readInt() != 0,
                    parcel.readInt().takeIf { it != 0 }
                            ?.let { Related.CREATOR.createFromParcel(parcel) },
                    parcel.readInt() != 0,
                    parcel.readInt(),
                    parcel.readInt().takeIf { it != 0 }
                            ?.let { Employee.CREATOR.createFromParcel(parcel) },
                    parcel.readInt() != 0,
                    parcel.readString())
        }

        override fun newArray(size: Int): Array<Client?> {
            return arrayOfNulls(size)
        }
    }
}
