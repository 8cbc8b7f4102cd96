package com.fenroLix.datamodel

import com.google.gson.annotations.SerializedName

/**
 * Body of a chat message. Only the slots of its type are set: text, lat and lon for a position,
 * or duration_ms and token for audio (url: where the audio file is downloaded from). Locally built audio messages keep the file path in token.
 */
class MessageBody(
        @SerializedName("text")
        val text: String?,
        @SerializedName("lat")
        val lat: String?,
        @SerializedName("lon")
        val lon: String?,
        @SerializedName("duration_ms")
        val duration_ms: Int?,
        @SerializedName("token")
        val token: String?,
        @SerializedName("url")
        val url: String? = null
)
