/*
 * Search state for an address picker: optional origin and destination addresses, an int mode that
 * says which one is being chosen, and an optional position. The whole object is Parcelable, and
 * the secondary Parcel constructor reads the four values in the same order writeToParcel writes
 * them.
 */
package com.fenroLix.datamodel

import android.os.Parcel
import android.os.Parcelable

class SearchAddressModel (var addressOrigin: Address? = null,
                          var addresDestination: Address? = null,
                          var modeSelection: Int = ConfigAddressSelectionView.SELECIONMODE_ORIGIN,
                          var position: Position?) : Parcelable{

    /**
     * Empty instance: both addresses and the position are null, and modeSelection is set to 0
     * explicitly.
     */
    constructor(): this(null, null, 0, null)

    override fun writeToParcel(dest: Parcel, flags: Int) {
        // Nested parcelables are written with flags 0, and writeParcelable also handles null, so
        // no separate presence int is needed here.
        dest.writeParcelable(addressOrigin, 0)
        dest.writeParcelable(addresDestination, 0)
        dest.writeInt(modeSelection)
        dest.writeParcelable(position, 0)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object {
        @JvmField val CREATOR: Parcelable.Creator<SearchAddressModel?> = object : Parcelable.Creator<SearchAddressModel?> {
            override fun createFromParcel(source: Parcel): SearchAddressModel? {
                return SearchAddressModel(source)
            }

            override fun newArray(size: Int): Array<SearchAddressModel?> {
                return arrayOfNulls(size)
            }
        }
    }

    /**
     * Each nested object is read with its own class loader so Address and Position can be rebuilt,
     * and the order must match writeToParcel: origin, destination, mode, position.
     */
    constructor(parcelIn: Parcel) : this(
            addressOrigin = parcelIn.readParcelable<Address>(Address::class.java.classLoader),
            addresDestination = parcelIn.readParcelable<Address>(Address::class.java.classLoader),
            modeSelection = parcelIn.readInt(),
            position = parcelIn.readParcelable<Position>(Position::class.java.classLoader)
    )

}
