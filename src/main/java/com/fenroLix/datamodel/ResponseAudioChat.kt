package com.fenroLix.datamodel

import com.google.gson.annotations.SerializedName

/**
 * Reply of GET /chat/audio/{id}/upload_url: where to POST the audio file, the form fields that
 * ApiClient.uploadAudioChat sends with it, and the token then sent over the socket.
 */
data class ResponseAudioChat(
        @SerializedName("url")
        val url: String? = null,
        @SerializedName("token")
        val token: String? = null,
        @SerializedName("fields")
        val fields: Fields? = null
) {

    /**
     * Keys are the multipart part names of uploadAudioChat.
     */
    data class Fields(
            @SerializedName("key")
            val key: String? = null,
            @SerializedName("x-amz-storage-class")
            val storageClass: String? = null,
            @SerializedName("acl")
            val acl: String? = null,
            @SerializedName("policy")
            val policy: String? = null,
            @SerializedName("x-amz-credential")
            val credential: String? = null,
            @SerializedName("x-amz-algorithm")
            val algorithm: String? = null,
            @SerializedName("x-amz-date")
            val date: String? = null,
            @SerializedName("x-amz-security-token")
            val securityToken: String? = null,
            @SerializedName("x-amz-signature")
            val signature: String? = null
    )
}
