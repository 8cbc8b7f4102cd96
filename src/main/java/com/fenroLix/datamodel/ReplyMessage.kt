package com.fenroLix.datamodel

import com.google.gson.annotations.SerializedName

/**
 * Body of POST messages: a reply to the message with this id.
 */
data class ReplyMessage(
        @SerializedName("id")
        val id: Int,
        @SerializedName("subject")
        val subject: String,
        @SerializedName("body")
        val body: String
)
