/*
 * Represents one chat message of kind text, position or audio, either filled by Gson from JSON or
 * built locally through the secondary constructors. Each local constructor fixes the type string,
 * wraps its payload in a MessageBody, leaves the server id and status null, and passes
 * ChatUtils.COMMAND_MESSAGE as the event to MessageChat.
 */
package com.fenroLix.datamodel

import com.fenroLix.utils.ChatUtils
import com.google.gson.annotations.SerializedName
import java.io.File

class MessageReceived(@SerializedName("server_message_id") val serverMessageId: String?,
                      @SerializedName("client_message_id") val clientMessageId : String,
                      val from: String,
                      @SerializedName("type") var type : String,
                      var body: MessageBody?,
                      var status: String?,
                      event: String,
                      timestamp: String,
                      @Transient var file: File? = null,
                      var upload: Boolean = false): MessageChat(event, timestamp){

    constructor(clientMessageId: String,
                message : String,
                from: String,
                time: String): this(null,
        clientMessageId,
        from,
        "text",
        MessageBody(message,
            null,
            null,
            null,
            null),
        null,
        ChatUtils.COMMAND_MESSAGE,
        time)

    constructor(clientMessageId: String,
                lat: String?,
                lon: String?,
                from: String,
                time: String): this(null,
        clientMessageId,
        from,
        "position",
        MessageBody(null,
            lat,
            lon,
            null,
            null),
        null,
        ChatUtils.COMMAND_MESSAGE,
        time)

    /**
     * For audio, the body gets the duration and the file's absolute path, or a null path when no
     * file is given; file and upload are also kept on the message itself.
     */
    constructor(clientMessageId: String,
                duration_ms: Int,
                from: String,
                time: String,
                file: File? = null,
                upload: Boolean = false): this(null,
        clientMessageId,
        from,
        "audio",
        MessageBody(null,
            null,
            null,
            duration_ms,
            file?.absolutePath),
        null,
        ChatUtils.COMMAND_MESSAGE,
        time,
        file,
        upload)

}
