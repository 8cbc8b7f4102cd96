/*
 * Base list item for address suggestions, tagged by one of the four type constants. Only
 * typeSuggestion goes into the parcel, so title and suggestion come back as null and false after a
 * round trip. CREATOR always builds a plain Suggestion, so a subclass sent through it returns as
 * the base type.
 */
package com.fenroLix.datamodel

import android.os.Parcel
import android.os.Parcelable

open class Suggestion(var typeSuggestion: Int) : Parcelable {

    constructor(source: Parcel) : this(source.readInt())

    /**
     * Set after construction; neither this nor suggestion is written by writeToParcel.
     */
    var title: String? = null
    var suggestion: Boolean = false

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeInt(typeSuggestion)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object {
        const val TYPE_FAVORITE : Int = 1
        const val TYPE_SUGGESTION : Int = 2
        const val TYPE_HEADER : Int = 3
        const val TYPE_LAST_ADDRESS : Int = 4
        @JvmField
        val CREATOR: Parcelable.Creator<Suggestion> = object : Parcelable.Creator<Suggestion> {
            override fun createFromParcel(source: Parcel): Suggestion {
                return Suggestion(source)
            }

            override fun newArray(size: Int): Array<Suggestion?> {
                return arrayOfNulls(size)
            }
        }
    }
}
