package com.fenroLix.datamodel

import com.google.gson.annotations.SerializedName

/**
 * Reply of the native payment endpoints. code 1 means data holds a RedsysModel as a JSON string;
 * a recharge sent to the gateway counts as approved only with code 0.
 */
data class NativePayment(
        @SerializedName("code")
        val code: Int? = null,

        @SerializedName("data")
        val data: String? = null
)
