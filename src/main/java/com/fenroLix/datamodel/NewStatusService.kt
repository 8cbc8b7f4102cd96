package com.fenroLix.datamodel

import com.google.gson.annotations.SerializedName

/**
 * "service-status-updated" event of the chat socket. ChatSocket also posts status 4 itself when
 * the socket closes.
 */
class NewStatusService(
        @SerializedName("status")
        val status: Int,
        event: String,
        timestamp: String
) : MessageChat(event, timestamp)
