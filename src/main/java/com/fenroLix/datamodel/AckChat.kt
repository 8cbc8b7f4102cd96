package com.fenroLix.datamodel

import com.google.gson.annotations.SerializedName

/**
 * "ack" event of the chat socket: the server took the message client_message_id (status "received"),
 * or the driver read it (status "read").
 */
class AckChat(
        @SerializedName("server_message_id")
        val serverMessageId: String?,
        @SerializedName("client_message_id")
        val clientMessageId: String?,
        @SerializedName("status")
        val status: String?,
        event: String,
        timestamp: String
) : MessageChat(event, timestamp)
