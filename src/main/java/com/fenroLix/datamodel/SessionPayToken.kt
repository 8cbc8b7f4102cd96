package com.fenroLix.datamodel

import com.google.gson.annotations.SerializedName

/**
 * Reply of the ecollect endpoints: the session token that goes with the credentials and, after
 * update_credentials, the customer's payment methods.
 */
class SessionPayToken(
        @SerializedName("session_token")
        val sessionToken: String? = null,
        @SerializedName("payments")
        val payments: ArrayList<Payment>? = null
)
