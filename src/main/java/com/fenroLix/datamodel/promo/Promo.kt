package com.fenroLix.datamodel.promo

import com.google.gson.annotations.SerializedName

/**
 * A promo in a list. A non-null validatedAt marks it approved.
 */
data class Promo(
        @SerializedName("id")
        val id: String? = null,
        @SerializedName("name")
        val name: String? = null,
        @SerializedName("discount")
        val discount: Int? = null,
        @SerializedName("validated_at")
        val validatedAt: String? = null,
        @SerializedName("ends_at")
        val endsAt: String? = null,
        @SerializedName("zone")
        val zone: String? = null,
        @SerializedName("address")
        val address: String? = null,
        @SerializedName("front_banner")
        val front_banner: FrontBanner? = null
)
