package com.fenroLix.datamodel

import com.google.gson.annotations.SerializedName

/**
 * A wallet recharge method. type is "tokenized", "webview" or PAYMENTMETHOD.SHARE, and url is
 * the page or endpoint for that method.
 */
data class RechargePayment(
        @SerializedName("name")
        val name: String? = null,

        @SerializedName("type")
        val type: String? = null,

        @SerializedName("url")
        val url: String? = null
)
