package com.fenroLix.datamodel

import com.google.gson.annotations.SerializedName

/**
 * A Plus Club promo tag.
 */
data class TagsPromo(
        @SerializedName("id")
        val id: String? = null,
        @SerializedName("name")
        val name: String? = null
)
