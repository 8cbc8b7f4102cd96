package com.fenroLix.datamodel

import com.google.gson.annotations.SerializedName

/**
 * One page of GET messages.
 */
data class MessagesList(
        @SerializedName("messages")
        val messages: ArrayList<Messages> = arrayListOf()
)
