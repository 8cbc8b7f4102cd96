package com.fenroLix.datamodel.promo

import com.fenroLix.datamodel.TagsPromo
import com.google.gson.annotations.SerializedName

import java.util.ArrayList

/**
 * Represents the profile details of a Plus Club.
 * This class includes information about the club's public name, description,
 * opening hours, tags, and its address along with geographical coordinates.
 * It also contains a list of profile completion info strings.
 */
data class PlusClubProfile(
    @SerializedName("plus_club_visible_name")
    val plusClubVisibleName: String? = null,

    @SerializedName("plus_club_description")
    val plusClubDescription: String? = null,

    @SerializedName("plus_club_opening_hours")
    val plusClubOpeningHours: OpeningHours,

    @SerializedName("tags")
    val tags: ArrayList<TagsPromo> = arrayListOf(),

    @SerializedName("plus_club_address")
    val plusClubAddress: String? = null,

    @SerializedName("plus_club_latitude")
    val plusClubLatitude: String? = null,

    @SerializedName("plus_club_longitude")
    val plusClubLongitude: String? = null,

    @SerializedName("plus_club_profile_completion_info")
    val plusClubProfileCompletionInfo: ArrayList<String> = arrayListOf()
)
