package com.fenroLix.datamodel

import com.google.gson.annotations.SerializedName

/**
 * A quick reply offered in the chat.
 */
data class RepliesChat(
        @SerializedName("reply")
        val reply: String? = null
)
