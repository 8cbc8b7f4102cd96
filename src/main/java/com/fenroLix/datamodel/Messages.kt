package com.fenroLix.datamodel

import com.google.gson.annotations.SerializedName

/**
 * A message of the customer inbox. body is HTML, date is "dd/MM/yyyy", and replies holds the
 * answers in the same shape.
 */
data class Messages(
        @SerializedName("id")
        val id: Int? = null,
        @SerializedName("subject")
        val subject: String? = null,
        @SerializedName("body")
        val body: String? = null,
        @SerializedName("sender")
        val sender: String? = null,
        @SerializedName("date")
        val date: String? = null,
        @SerializedName("time")
        val time: String? = null,
        @SerializedName("readed")
        val readed: Boolean = false,
        @SerializedName("can_replies")
        val canReplies: Boolean = false,
        @SerializedName("replies")
        val replies: List<Messages>? = null,
        @SerializedName("metadata")
        val metadata: Metadata? = null
) {

    /**
     * A non-null call_number shows the call button.
     */
    data class Metadata(
            @SerializedName("call_number")
            val call_number: String? = null
    )
}
