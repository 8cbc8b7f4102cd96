/*
 * Promo detail as parsed by Gson. tags, banners and openingHours have non-null types with empty
 * defaults, but Gson sets fields by reflection, so an explicit null in the JSON can still leave
 * one of them null. assignableTagList is private and nullable, and it is read only through
 * getAssignableTags.
 */
package com.fenroLix.datamodel.promo

import com.fenroLix.datamodel.TagsPromo
import com.google.gson.annotations.SerializedName

/**
 * Full detail of one promo. tags are the tags set on the promo; getAssignableTags() lists the
 * tags that may be chosen for it.
 */
data class ResponseDetailPromo(
        @SerializedName("description")
        val description: String? = null,
        @SerializedName("store_description")
        val storeDescription: String? = null,
        @SerializedName("begins_at")
        val beginsAt: String? = null,
        @SerializedName("ends_at")
        val endsAt: String? = null,
        @SerializedName("discount")
        val discount: Int? = null,
        @SerializedName("tags")
        val tags: ArrayList<TagsPromo> = arrayListOf(),
        @SerializedName("assignable_tags")
        private val assignableTagList: ArrayList<TagsPromo>? = null,
        @SerializedName("front_banner")
        val front_banner: FrontBanner? = null,
        @SerializedName("banners")
        val banners: ArrayList<FrontBanner> = arrayListOf(),
        @SerializedName("address")
        val address: String? = null,
        @SerializedName("zone")
        val zone: String? = null,
        @SerializedName("phone")
        val phone: String? = null,
        @SerializedName("share_url")
        val shareUrl: String? = null,
        @SerializedName("latitude")
        val latitude: String? = null,
        @SerializedName("longitude")
        val longitude: String? = null,
        @SerializedName("opening_hours")
        val openingHours: OpeningHours = OpeningHours()
) {

    /**
     * Returns the parsed list, or a new empty list when assignable_tags was missing or null. That
     * empty list is not stored, so adding to it changes nothing in this object.
     */
    fun getAssignableTags(): ArrayList<TagsPromo> {
        return assignableTagList ?: arrayListOf()
    }
}
