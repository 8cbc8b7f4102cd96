package com.fenroLix.datamodel.promo

import com.google.gson.annotations.SerializedName

/**
 * Opening hours of one day. closed is "1" for a closed day and null for an open one; from and to
 * are sent even for a closed day.
 */
data class OpeningHoursDetail(
        @SerializedName("from")
        val from: String? = null,
        @SerializedName("to")
        val to: String? = null,
        @SerializedName("closed")
        val closed: String? = null
)
