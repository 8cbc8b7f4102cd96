package com.fenroLix.datamodel

import com.google.gson.annotations.SerializedName

/**
 * Base of every chat socket event posted by ChatSocket. timestamp is ISO 8601.
 */
open class MessageChat(
        @SerializedName("event")
        val event: String,
        @SerializedName("timestamp")
        val timestamp: String
)
