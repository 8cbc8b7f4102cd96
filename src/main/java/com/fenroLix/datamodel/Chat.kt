/*
 * Carries a chat's url, transport and optional pending-message count between Android components as
 * a Parcelable.
 */
package com.fenroLix.datamodel

import android.os.Parcel
import android.os.Parcelable

data class Chat(
        val url: String,
        val transport: String,
        var pending_messages: Int?
) : Parcelable {

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(url)
        parcel.writeString(transport)
        // Presence flag followed by the value when pending_messages is set
        val pendingMessages = pending_messages
        if (pendingMessages == null) {
            parcel.writeInt(0)
        } else {
            parcel.writeInt(1)
            parcel.writeInt(pendingMessages)
        }
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<Chat> {
        override fun createFromParcel(parcel: Parcel): Chat {
            // Both strings are read with !!, so a parcel holding null there throws. The count
            // reads its flag first: flag 1 then 3 gives 3, while flag 0 gives null without reading
            // a second int.
            return Chat(
                    parcel.readString()!!,
                    parcel.readString()!!,
                    if (parcel.readInt() == 0) null else parcel.readInt())
        }

        override fun newArray(size: Int): Array<Chat?> {
            return arrayOfNulls(size)
        }
    }
}
