package com.fenroLix.datamodel

import com.google.gson.annotations.SerializedName

/**
 * Body of PUT /customer/fcm_token; the key matches the "token" query of the DELETE call.
 */
data class Token(
        @SerializedName("token")
        val token: String
)
