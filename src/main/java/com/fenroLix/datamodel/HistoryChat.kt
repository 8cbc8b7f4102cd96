package com.fenroLix.datamodel

import com.google.gson.annotations.SerializedName

/**
 * "history-page" event of the chat socket: one page of messages, oldest first, and the token that
 * asks for the page before it (absent on the oldest page).
 */
class HistoryChat(
        @SerializedName("messages")
        val messages: List<MessageReceived>?,
        @SerializedName("next_token")
        val nextToken: String?,
        event: String,
        timestamp: String
) : MessageChat(event, timestamp)
