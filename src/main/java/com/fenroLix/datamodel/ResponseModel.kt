package com.fenroLix.datamodel

import com.google.gson.annotations.SerializedName

/**
 * Generic server reply that carries only a text message.
 */
data class ResponseModel(
        @SerializedName("message")
        val message: String? = null
)
