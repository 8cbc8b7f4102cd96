// Inbox area of the backend stand-in: each client's messages (JSON keys of the app's
// datamodel/Messages), read marks, replies (kept under the message they answer) and deletion.
// Messages reach an inbox through Inbox.send, as the real backoffice would send them.
package backendstub

import com.google.gson.annotations.SerializedName
import java.text.SimpleDateFormat
import java.util.Date

class MessageRecord(
    @SerializedName("id") val id: Int,
    @SerializedName("subject") val subject: String,
    @SerializedName("body") val body: String,
    @SerializedName("sender") val sender: String,
    @SerializedName("date") val date: String,
    @SerializedName("time") val time: String,
    @SerializedName("readed") var readed: Boolean = false,
    @SerializedName("can_replies") val canReplies: Boolean = false,
    @SerializedName("replies") val replies: MutableList<MessageRecord> = mutableListOf(),
    @SerializedName("metadata") val metadata: Map<String, String>? = null,
    @Transient val clientId: String = ""
)

object Inbox {
    const val PAGE = 10
    val messages = mutableListOf<MessageRecord>()
    private var lastId = 0

    /** Puts a message in the client's inbox (newest first); callNumber adds metadata.call_number. */
    fun send(client: ClientRecord, subject: String, body: String, canReplies: Boolean = true,
             callNumber: String? = null, sender: String = "Soporte"): MessageRecord = synchronized(Backend.lock) {
        val message = MessageRecord(++lastId, subject, body, sender, now("dd/MM/yyyy"), now("HH:mm"), false, canReplies,
                mutableListOf(), callNumber?.let { mapOf("call_number" to it) }, client.id)
        messages.add(0, message)
        message
    }

    fun of(client: ClientRecord, id: String?): MessageRecord? = messages.firstOrNull { it.clientId == client.id && it.id.toString() == id }

    fun now(pattern: String) = SimpleDateFormat(pattern).format(Date())

    fun reset() {
        messages.clear()
        lastId = 0
    }
}

fun inboxRoutes() {
    Backend.onReset { Inbox.reset() }

    Backend.route("GET", "/messages") { req ->
        val client = Clients.byToken(req.token) ?: return@route error(401, "Invalid token")
        val offset = req.query["offset"]?.toIntOrNull() ?: 0
        ok(mapOf("messages" to Inbox.messages.filter { it.clientId == client.id }.drop(offset).take(Inbox.PAGE)))
    }

    Backend.route("GET", "/message/{id}") { req ->
        val client = Clients.byToken(req.token) ?: return@route error(401, "Invalid token")
        ok(Inbox.of(client, req.pathParams["id"]) ?: return@route error(404, "Message not found"))
    }

    Backend.route("PUT", "/message/{id}/readed") { req ->
        val client = Clients.byToken(req.token) ?: return@route error(401, "Invalid token")
        val message = Inbox.of(client, req.pathParams["id"]) ?: return@route error(404, "Message not found")
        message.readed = true
        ok(mapOf("message" to "Message read"))
    }

    Backend.route("DELETE", "/message/{id}") { req ->
        val client = Clients.byToken(req.token) ?: return@route error(401, "Invalid token")
        val message = Inbox.of(client, req.pathParams["id"]) ?: return@route error(404, "Message not found")
        Inbox.messages.remove(message)
        ok(mapOf("message" to "Message deleted"))
    }

    Backend.route("POST", "/messages") { req ->
        val client = Clients.byToken(req.token) ?: return@route error(401, "Invalid token")
        val body = req.jsonObject()
        val message = Inbox.of(client, body.get("id")?.asString) ?: return@route error(404, "Message not found")
        if (!message.canReplies) return@route error(400, "This message takes no replies")
        val text = body.get("body")?.asString ?: ""
        if (text.isEmpty()) return@route error(400, "The reply is empty")
        val reply = MessageRecord(0, body.get("subject")?.asString ?: "", text, client.name,
                Inbox.now("dd/MM/yyyy"), Inbox.now("HH:mm"), true, clientId = client.id)
        message.replies.add(reply)
        ok(reply)
    }
}
