package com.fenroLix.datamodel

import com.google.gson.annotations.SerializedName

/**
 * Addresses found by GET /geocode/search.
 */
data class GeocodeSearchResult(
        @SerializedName("address_list")
        val addressList: List<Address> = arrayListOf()
)
