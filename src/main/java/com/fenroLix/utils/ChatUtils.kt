package com.fenroLix.utils

import android.util.Log

import com.google.gson.JsonObject

import java.util.UUID

/**
 * Builds the JSON strings sent over the chat channel. Every command carries its name under
 * KEY_COMAND.
 */
object ChatUtils {

    val KEY_COMAND = "command"
    val KEY_CHANNEL = "channel"
    val COMMAND_MESSAGE = "message"
    val COMMAND_ACK = "ack"
    val COMMAND_WRITING = "writing"
    val COMMAND_ONLINE = "check-online"
    val COMMAND_HISTORY = "get-history"
    val EVENT_MESSAGE = "message"
    val EVENT_WRITING = "writing"

    /// Get Identifier
    /// - Returns: data in json format
    fun getIdentifier(): String {
        val jsonObject = JsonObject()
        jsonObject.addProperty(KEY_CHANNEL, "ServiceChatChannel")

        return jsonObject.toString()
    }

    /// Get History
    /// - Parameter messageNumber: message number
    /// - Returns: data in json format
    fun getHistory(messageNumber: String): String {
        val jsonObject = JsonObject()
        // History is fetched in pages of 100. With an empty token, next_token is left out and the
        // first page is requested, e.g. {"limit":100,"command":"get-history"}.
        jsonObject.addProperty("limit", 100)
        if (messageNumber.isNotEmpty()) {
            jsonObject.addProperty("next_token", messageNumber)
        }
        jsonObject.addProperty(KEY_COMAND, COMMAND_HISTORY)
        return jsonObject.toString()
    }

    /// Send Message
    /// - Parameters:
    /// - Parameter text: message to send
    /// - Parameter uuid: client message id
    /// - Returns: data in json format
    fun sendMessage(text: String, uuid: UUID): String {
        // e.g. sendMessage("hi", id) gives
        // {"type":"text","body":{"text":"hi"},"client_message_id":"<id>","command":"message"}.
        val jsonObject = JsonObject()
        jsonObject.addProperty("type", "text")
        val body = JsonObject()
        body.addProperty("text", text)
        jsonObject.add("body", body)
        jsonObject.addProperty("client_message_id", uuid.toString())
        jsonObject.addProperty(KEY_COMAND, COMMAND_MESSAGE)
        return jsonObject.toString()
    }

    fun sendAudio(token: String, duration: Int, uuid: UUID): String {
        val jsonObject = JsonObject()
        jsonObject.addProperty("type", "audio")
        val body = JsonObject()
        body.addProperty("token", token)
        // The duration is in milliseconds.
        body.addProperty("duration_ms", duration)
        jsonObject.add("body", body)
        jsonObject.addProperty("client_message_id", uuid.toString())
        jsonObject.addProperty(KEY_COMAND, COMMAND_MESSAGE)
        return jsonObject.toString()
    }

    /// Send Ack
    /// - Parameters:
    /// - Parameter id: server message id
    /// - Returns: data in json format
    fun sendAck(id: String?): String {
        val jsonObject = JsonObject()
        jsonObject.addProperty("read", true)
        // A null id is written as "server_message_id":null rather than omitted.
        jsonObject.addProperty("server_message_id", id)
        jsonObject.addProperty(KEY_COMAND, COMMAND_ACK)
        return jsonObject.toString()
    }

    /// Send Location
    /// - Parameters:
    /// - Parameter lat: latitude
    /// - Parameter lon: longitude
    /// - Parameter uuid: client message id
    /// - Returns: data in json format
    fun sendLocation(lat: String, lon: String, uuid: UUID): String {
        val jsonObject = JsonObject()
        jsonObject.addProperty("type", "position")
        val body = JsonObject()
        // Coordinates are sent as strings, exactly as passed in.
        body.addProperty("lat", lat)
        body.addProperty("lon", lon)
        jsonObject.add("body", body)
        jsonObject.addProperty("client_message_id", uuid.toString())
        jsonObject.addProperty(KEY_COMAND, COMMAND_MESSAGE)
        Log.d("++SENDLOCATIOn", "" + jsonObject)
        return jsonObject.toString()
    }

    /// Writing
    /// - Returns: data in json format
    fun wrinting(): String {
        val jsonObject = JsonObject()
        jsonObject.addProperty(KEY_COMAND, COMMAND_WRITING)
        return jsonObject.toString()
    }

    /// Online
    /// - Returns: data in json format
    fun onLine(): String {
        val jsonObject = JsonObject()
        jsonObject.addProperty(KEY_COMAND, COMMAND_ONLINE)
        return jsonObject.toString()
    }
}
