package com.fenroLix.datamodel.promo

import com.google.gson.annotations.SerializedName

/**
 * A promo image in two sizes; id is what a banner deletion sends back.
 */
data class FrontBanner(
        @SerializedName("id")
        val id: String? = null,
        @SerializedName("original")
        val original: String? = null,
        @SerializedName("medium")
        val medium: String? = null
)
