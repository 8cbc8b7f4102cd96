package com.fenroLix.datamodel

import com.google.gson.annotations.SerializedName

/**
 * Parsed from NativePayment.data; xml and signature go into the CreditCard SOAP request, which is
 * sent to the card gateway at url.
 */
data class RedsysModel(
        @SerializedName("xml")
        val xml: String? = null,

        @SerializedName("signature")
        val signature: String? = null,

        @SerializedName("url")
        val url: String? = null
)
