/*
 * Models a saved place with an id, alias, address and default flag, as a Suggestion of the
 * favorite type that can travel through an Android Parcel. The secondary constructor reads the
 * four fields in the order writeToParcel writes them, and CREATOR only calls that constructor.
 */
package com.fenroLix.datamodel

import android.os.Parcel
import android.os.Parcelable

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

class Favorite(
        val id: String?,
        var alias: String?,
        val address: Address?,
        @SerializedName("default_favorite")
        var isDefaultFavorite: Boolean
) : Suggestion(Suggestion.TYPE_FAVORITE), Parcelable {
    /**
     * This is kept out of Gson output and input when Gson honours Expose annotations. It is also
     * not written to the parcel, so an unparcelled copy starts with isSelected false.
     */
    @Expose(deserialize = false, serialize = false)
    var isSelected = false


    constructor(source: Parcel) : this(
            source.readString(),
            source.readString(),
            source.readParcelable<Address>(Address::class.java.classLoader),
            1 == source.readInt()
    )

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(id)
        dest.writeString(alias)
        dest.writeParcelable(address, 0)
        dest.writeInt(if (isDefaultFavorite) 1 else 0)
    }

    override fun describeContents() = 0

    override fun toString(): String {
        return "Favorite(id='$id', alias=$alias, address=$address, isDefaultFavorite=$isDefaultFavorite, isSelected=$isSelected)"
    }

    companion object {
        @Suppress("unused")
        @JvmField
        val CREATOR: Parcelable.Creator<Favorite> = object : Parcelable.Creator<Favorite> {
            override fun createFromParcel(source: Parcel): Favorite {
                return Favorite(source)
            }

            override fun newArray(size: Int): Array<Favorite?> {
                return arrayOfNulls(size)
            }
        }
    }
}
