/*
 * Represents an employee record that Gson fills from JSON, with telephone mapped to phone and
 * created_at to createdAt, and that travels between Android components as a Parcelable.
 * writeToParcel and CREATOR must handle the same sequence of values, including the flag that marks
 * a missing id.
 */
package com.fenroLix.datamodel

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.annotations.SerializedName

data class Employee(
        @SerializedName("id")
        var id: Int? = null,

        @SerializedName("name")
        var name: String? = null,

        @SerializedName("telephone")
        var phone: String? = null,

        @SerializedName("email")
        var email: String? = null,

        @SerializedName("active")
        var active: Boolean = false,

        @SerializedName("status")
        var status: String? = null,

        @SerializedName("created_at")
        var createdAt: String? = null,

        @SerializedName("hotel_room_number")
        var hotelRoomNumber: String? = null

) : Parcelable {

        override fun writeToParcel(dest: Parcel, flags: Int) = with(dest) {

                // A presence flag precedes the id so that null survives the round trip: id 7 is
                // written as 1 then 7, a null id as a lone 0.
                if (id == null) {
                        writeInt(0)
                } else {
                        writeInt(1)
                        writeInt(id!!)
                }

                writeString(name)
                writeString(phone)
                writeString(email)
                // The boolean goes out as an int, and createFromParcel treats any nonzero value as
                // true.
                writeInt(if (active) 1 else 0)
                writeString(status)
                writeString(createdAt)
                writeString(hotelRoomNumber)
        }

        companion object {
                @JvmField
                val CREATOR: Parcelable.Creator<Employee> = object : Parcelable.Creator<Employee> {
                        override fun createFromParcel(source: Parcel): Employee = with(source) {
                                // Reads follow the write order exactly; the first readInt is the
                                // id flag, and a second readInt happens only when that flag is
                                // nonzero.
                                Employee(
                                        (if (readInt() == 0) null else readInt()),
                                        readString(),
                                        readString(),
                                        readString(),
                                        (readInt() != 0),
                                        readString(),
                                        readString(),
                                        readString(),
                                )
                        }

                        override fun newArray(size: Int): Array<Employee?> = arrayOfNulls(size)
                }
        }

        override fun describeContents(): Int = 0
}
