/*
 * Carries four string settings for a payment gateway through an Android Parcel, written and read
 * back in constructor order.
 */
package com.fenroLix.datamodel

import android.os.Parcel
import android.os.Parcelable

class GatewayPayment(val api_key: String, val entity_code: String, val payment_system: String, val srv_code: String) : Parcelable {
    override fun describeContents() = 0
    override fun writeToParcel(dest: Parcel, flags: Int) = with(dest) {
        writeString(api_key)
        writeString(entity_code)
        writeString(payment_system)
        writeString(srv_code)
    }

    companion object {
        @JvmField
        val CREATOR = object : Parcelable.Creator<GatewayPayment> {
            // Every field is non-null, so a null string read from the parcel makes the !! throw a
            // NullPointerException instead of creating the object.
            override fun createFromParcel(source: Parcel) = with(source) {
                GatewayPayment(
                        readString()!!,
                        readString()!!,
                        readString()!!,
                        readString()!!
                )
            }

            override fun newArray(size: Int) = arrayOfNulls<GatewayPayment>(size)
        }
    }
}
