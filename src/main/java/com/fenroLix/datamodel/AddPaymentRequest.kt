package com.fenroLix.datamodel

import com.google.gson.annotations.SerializedName

/**
 * Body of PUT /customer/payment_method. The keys follow the query names of the sibling
 * payment-method endpoints; token is optional.
 */
data class AddPaymentRequest(
        @SerializedName("id")
        val id: String,

        @SerializedName("agrupacion_id")
        val agrupacionId: String?,

        @SerializedName("lat")
        val lat: String,

        @SerializedName("lng")
        val lng: String,

        @SerializedName("token")
        val token: String? = null
)
