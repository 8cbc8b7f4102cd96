/*
 * Carries a status string and a list of routes parsed from JSON. It writes them to a Parcel as the
 * status, then a route count, then each route's own layout. createFromParcel reads the same
 * sequence to rebuild the object, with the routes in an ArrayList.
 */
package com.fenroLix.datamodel.maps

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.annotations.SerializedName

class DirectionsResponse(
    @SerializedName("status")
    val status: String,
    @SerializedName("routes")
    val routes: List<Route>
) : Parcelable {

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(status)
        // The count tells the reader how many nested route blocks follow. An empty list writes 0
        // and nothing after it, so the read loop runs zero times.
        parcel.writeInt(routes.size)
        for (route in routes) {
            route.writeToParcel(parcel, flags)
        }
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<DirectionsResponse> {
        override fun createFromParcel(parcel: Parcel): DirectionsResponse {
            return DirectionsResponse(
                parcel.readString()!!,
                arrayListOf<Route>().apply {
                    val size = parcel.readInt()
                    for (i in 0 until size) {
                        add(Route.CREATOR.createFromParcel(parcel))
                    }
                }
            )
        }

        override fun newArray(size: Int): Array<DirectionsResponse?> {
            return arrayOfNulls(size)
        }
    }
}
