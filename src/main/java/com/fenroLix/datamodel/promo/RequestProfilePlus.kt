package com.fenroLix.datamodel.promo

import com.google.gson.annotations.SerializedName

/**
 * Body of PUT customer/plus_club. Keys match PlusClubProfile; tags holds tag ids.
 */
data class RequestProfilePlus(
        @SerializedName("plus_club_visible_name")
        val name: String,
        @SerializedName("plus_club_description")
        val description: String,
        @SerializedName("plus_club_opening_hours")
        val openingHours: OpeningHours,
        @SerializedName("tags")
        val tags: ArrayList<String>,
        @SerializedName("plus_club_address")
        val address: String,
        @SerializedName("plus_club_latitude")
        val latitude: String,
        @SerializedName("plus_club_longitude")
        val longitude: String
)
