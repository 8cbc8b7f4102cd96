package com.fenroLix.datamodel

import com.google.gson.annotations.SerializedName

/**
 * Gateway url returned for a tokenized recharge.
 */
data class UrlPayment(
        @SerializedName("url")
        val url: String? = null
)
