/*
 * Error body whose text Gson reads from "error", "message" or "status".
 */
package com.fenroLix.datamodel

import com.google.gson.annotations.SerializedName

data class SimpleErrorResponse(
        @SerializedName(value = "error", alternate = ["message", "status"])
        val error: String?
)
