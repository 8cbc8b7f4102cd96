/*
 * Holds an account balance amount, its update time as a string and a currency, filled by Gson from
 * JSON keys. It can also be written to and read from a Parcel. CREATOR.createFromParcel reads the
 * balance, the update time and the currency in the same order writeToParcel writes them.
 * Agrupation uses this code when it parcels its nested balance.
 */
package com.fenroLix.datamodel

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.annotations.SerializedName

class Balance(@field:SerializedName("balance") val balance: Float? = null,
              @field:SerializedName("updated_at") val updateDate: String? = null,
              @field:SerializedName("currency")val currency : String? = null) : Parcelable {

    /**
     * Prints the amount and update time; currency is not included in the text.
     */
    override fun toString(): String {
        return "Balance(balance=$balance, updateDate=$updateDate)"
    }

    companion object {
        @JvmField val CREATOR: Parcelable.Creator<Balance> = object : Parcelable.Creator<Balance> {
            // A leading 0 means no amount, so the float read is skipped; any other marker means a
            // float follows.
            override fun createFromParcel(source: Parcel): Balance = Balance(
                if (source.readInt() == 0) null else source.readFloat(),
                source.readString(),
                source.readString())
            override fun newArray(size: Int): Array<Balance?> = arrayOfNulls(size)
        }
    }

    override fun describeContents(): Int = 0

    override fun writeToParcel(parcel: Parcel, flags: Int) = with(parcel) {
        // The marker separates a missing amount from a real 0.0: null writes only 0, while 0.0
        // writes 1 and then the float.
        if (balance == null) {
            writeInt(0)
        } else {
            writeInt(1)
            writeFloat(balance)
        }
        writeString(updateDate)
        writeString(currency)
    }
}
