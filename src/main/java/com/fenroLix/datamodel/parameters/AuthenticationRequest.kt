package com.fenroLix.datamodel.parameters

import com.google.gson.annotations.SerializedName

/**
 * Body of POST /authenticate.
 */
data class AuthenticationRequest(
        @SerializedName("phone")
        val phone: String,

        @SerializedName("password")
        val password: String
)
