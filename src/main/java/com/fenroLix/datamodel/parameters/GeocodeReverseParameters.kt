package com.fenroLix.datamodel.parameters

import com.google.gson.annotations.SerializedName

/**
 * Body of POST /geocode/reverse: the point to turn into an address.
 */
data class GeocodeReverseParameters(
        @SerializedName("latitude")
        val latitude: Double? = null,

        @SerializedName("longitude")
        val longitude: Double? = null
)
