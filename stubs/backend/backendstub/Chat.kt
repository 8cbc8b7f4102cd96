// Stand-in for the chat host and for the storage of chat audio files, written for this project from
// the app's ChatSocket/ChatUtils, datamodel (MessageReceived, AckChat, HistoryChat, ResponseAudioChat)
// and ApiClient. The chat host is Java-WebSocket's own WebSocketServer on 127.0.0.1 at
// ws://127.0.0.1:PORT/services/{serviceId} (ChatServer.urlFor gives it for a service's chat.url); it
// keeps each service's history, answers get-history with pages, acks messages and marks driver
// messages read on the customer's ack. The driver's side is played by calls on ChatServer (driverSays,
// driverAudio, driverWriting, driverReads) or by POST /stub/chat/{id}/driver_message (form text) on the
// backend; the services area sends service-status-updated (statusUpdated) when a service's status
// changes. Audio: GET /chat/audio/{id}/upload_url on the backend hands out an upload key and token; the
// storage (a JDK HttpServer: S3-style form POST, then GET of the stored key) keeps the files.
package backendstub

import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.time.Instant
import java.util.UUID
import java.util.concurrent.CountDownLatch
import org.java_websocket.WebSocket
import org.java_websocket.handshake.ClientHandshake
import org.java_websocket.server.WebSocketServer

/**
 * Two lazily started servers share state under Backend.lock. start() brings up the
 * WebSocketServer, waits on a latch for onStart, then starts the storage HttpServer, so both
 * urlFor and storageUrl depend on it. onOpen maps each socket to the last path segment as its
 * service id, and broadcast sends a frame to every open socket with that id. Messages from either
 * side go through message(), which numbers server ids m1, m2… from one counter and appends them to
 * the service's history; customer frames are also logged in frames. get-history pages backwards:
 * with 5 messages, limit 2 and next_token "2", end is 3 and start is 1, so indices 1 and 2 are
 * sent with next_token "4". Audio tokens map to storage keys in uploads. The storage accepts a
 * POST only for a key already handed out and serves stored bytes by GET.
 */
object ChatServer {
    const val CUSTOMER = "customer"
    const val DRIVER = "driver"

    /** Messages of each service, oldest first, as the app's MessageReceived JSON. */
    private val histories = mutableMapOf<String, MutableList<JsonObject>>()
    /** Frames each service's customer sent, in order. */
    private val frames = mutableMapOf<String, MutableList<JsonObject>>()
    /** Stored audio files by key; upload keys by token. */
    private val files = mutableMapOf<String, ByteArray>()
    private val uploads = mutableMapOf<String, String>()
    private val sockets = mutableMapOf<WebSocket, String>()
    private var lastId = 0

    private var server: WebSocketServer? = null
    private var storage: HttpServer? = null

    /** The chat.url of a service: starts the chat host and the storage on first use. */
    fun urlFor(serviceId: String): String = "ws://127.0.0.1:${start().port}/services/$serviceId"

    fun history(serviceId: String): List<JsonObject> = synchronized(Backend.lock) { histories[serviceId].orEmpty().toList() }

    fun frames(serviceId: String): List<JsonObject> = synchronized(Backend.lock) { frames[serviceId].orEmpty().toList() }

    /** The stored file an audio message's body.url points at. */
    fun file(url: String): ByteArray? = synchronized(Backend.lock) { files[url.substringAfter(storageUrl())] }

    fun driverSays(serviceId: String, text: String): JsonObject =
        driverMessage(serviceId, "text", JsonObject().apply { addProperty("text", text) })

    /** Stores bytes as an uploaded file and sends them as the driver's audio message. */
    fun driverAudio(serviceId: String, bytes: ByteArray, durationMs: Int): JsonObject = synchronized(Backend.lock) {
        val token = UUID.randomUUID().toString()
        val key = "audio/$serviceId/$token.m4a"
        uploads[token] = key
        files[key] = bytes
        driverMessage(serviceId, "audio", audioBody(token, durationMs))
    }

    fun driverWriting(serviceId: String) = broadcast(serviceId, event("writing").apply { addProperty("from", DRIVER) })

    /** The driver reads every customer message: each gets status "read" and an ack saying so. */
    fun driverReads(serviceId: String) = synchronized(Backend.lock) {
        histories[serviceId].orEmpty().filter { it["from"].asString == CUSTOMER && it["status"].asString != "read" }.forEach {
            it.addProperty("status", "read")
            broadcast(serviceId, ack(it))
        }
    }

    /** Driver messages of a service the customer has not acked yet (its chat.pending_messages). */
    fun pending(serviceId: String): Int = synchronized(Backend.lock) {
        histories[serviceId].orEmpty().count { it["from"].asString == DRIVER && it["status"].asString != "read" }
    }

    fun statusUpdated(serviceId: String, status: Int) =
        broadcast(serviceId, event("service-status-updated").apply { addProperty("status", status) })

    fun reset() {
        histories.clear()
        frames.clear()
        files.clear()
        uploads.clear()
        // Connections of earlier sessions stay open but get nothing more.
        sockets.clear()
        lastId = 0
    }

    private fun driverMessage(serviceId: String, type: String, body: JsonObject): JsonObject = synchronized(Backend.lock) {
        val message = message(serviceId, DRIVER, type, body, UUID.randomUUID().toString(), "sent")
        broadcast(serviceId, message)
        message
    }

    private fun message(serviceId: String, from: String, type: String, body: JsonObject, clientId: String, status: String): JsonObject {
        val message = event("message").apply {
            addProperty("server_message_id", "m${++lastId}")
            addProperty("client_message_id", clientId)
            addProperty("from", from)
            addProperty("type", type)
            add("body", body)
            addProperty("status", status)
        }
        histories.getOrPut(serviceId) { mutableListOf() }.add(message)
        return message
    }

    private fun audioBody(token: String, durationMs: Int) = JsonObject().apply {
        addProperty("token", token)
        addProperty("duration_ms", durationMs)
        uploads[token]?.let { addProperty("url", storageUrl() + it) }
    }

    private fun event(name: String) = JsonObject().apply {
        addProperty("event", name)
        addProperty("timestamp", Instant.now().toString())
    }

    private fun ack(message: JsonObject) = event("ack").apply {
        add("server_message_id", message["server_message_id"])
        add("client_message_id", message["client_message_id"])
        add("status", message["status"])
    }

    private fun broadcast(serviceId: String, frame: JsonObject) = synchronized(Backend.lock) {
        sockets.filterValues { it == serviceId }.keys.forEach { if (it.isOpen) it.send(frame.toString()) }
    }

    /** One frame of the customer, as ChatUtils builds them. */
    private fun onFrame(socket: WebSocket, text: String): Unit = synchronized(Backend.lock) {
        val serviceId = sockets[socket] ?: return
        val frame = Backend.gson.fromJson(text, JsonObject::class.java)
        frames.getOrPut(serviceId) { mutableListOf() }.add(frame)
        val history = histories.getOrPut(serviceId) { mutableListOf() }
        when (frame["command"]?.asString) {
            // next_token = how many of the newest messages were already sent
            "get-history" -> {
                val limit = frame["limit"]?.asInt ?: 100
                val end = history.size - (frame["next_token"]?.asString?.toIntOrNull() ?: 0).coerceAtMost(history.size)
                val start = (end - limit).coerceAtLeast(0)
                val page = event("history-page").apply {
                    add("messages", JsonArray().apply { history.subList(start, end).forEach { add(it) } })
                    if (start > 0) addProperty("next_token", (history.size - start).toString())
                }
                socket.send(page.toString())
            }
            "message" -> {
                val type = frame["type"].asString
                var body = frame["body"].asJsonObject
                if (type == "audio") body = audioBody(body["token"].asString, body["duration_ms"].asInt)
                val message = message(serviceId, CUSTOMER, type, body, frame["client_message_id"].asString, "received")
                socket.send(ack(message).toString())
            }
            "ack" -> history.firstOrNull { it["server_message_id"].asString == frame["server_message_id"]?.asString }
                ?.addProperty("status", "read")
        }
    }

    private fun start(): WebSocketServer = synchronized(this) {
        server?.let { return it }
        val started = CountDownLatch(1)
        val chat = object : WebSocketServer(InetSocketAddress("127.0.0.1", 0)) {
            override fun onOpen(conn: WebSocket, handshake: ClientHandshake) {
                synchronized(Backend.lock) { sockets[conn] = handshake.resourceDescriptor.substringAfterLast("/") }
            }

            override fun onClose(conn: WebSocket, code: Int, reason: String?, remote: Boolean) {
                synchronized(Backend.lock) { sockets.remove(conn) }
            }

            override fun onMessage(conn: WebSocket, message: String) = onFrame(conn, message)

            override fun onError(conn: WebSocket?, ex: Exception) = ex.printStackTrace()

            override fun onStart() = started.countDown()
        }
        chat.isReuseAddr = true
        chat.start()
        started.await()
        storage = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).also {
            it.createContext("/") { exchange -> storageHandle(exchange) }
            it.start()
        }
        server = chat
        chat
    }

    private fun storageUrl(): String {
        start()
        return "http://127.0.0.1:${storage!!.address.port}/"
    }

    /** Reply of upload_url, in the shape of the app's ResponseAudioChat: where to POST, the token, the form fields. */
    fun uploadUrl(serviceId: String): JsonObject = synchronized(Backend.lock) {
        val token = UUID.randomUUID().toString()
        val key = "audio/$serviceId/$token.m4a"
        uploads[token] = key
        JsonObject().apply {
            addProperty("url", storageUrl())
            addProperty("token", token)
            add("fields", JsonObject().apply {
                addProperty("key", key)
                listOf("x-amz-storage-class", "acl", "policy", "x-amz-credential", "x-amz-algorithm", "x-amz-date",
                        "x-amz-security-token", "x-amz-signature").forEach { addProperty(it, "stand-in") }
            })
        }
    }

    /** Upload: multipart form whose "key" was handed out by upload_url, file in "file"; download: GET /{key}. */
    private fun storageHandle(exchange: HttpExchange) {
        val bytes = exchange.requestBody.readBytes()
        var status = 404
        var reply = ByteArray(0)
        synchronized(Backend.lock) {
            if (exchange.requestMethod == "POST") {
                val parts = multipart(exchange.requestHeaders.getFirst("Content-Type"), bytes)
                val key = parts.firstOrNull { it.name == "key" }?.text
                val file = parts.firstOrNull { it.name == "file" }?.bytes
                status = if (key != null && file != null && uploads.containsValue(key)) 204 else 403
                if (status == 204) files[key!!] = file!!
            } else {
                files[exchange.requestURI.path.removePrefix("/")]?.let { status = 200; reply = it }
            }
            Unit
        }
        if (status == 200) exchange.responseHeaders.set("Content-Type", "audio/mp4")
        exchange.sendResponseHeaders(status, if (reply.isEmpty()) -1 else reply.size.toLong())
        exchange.responseBody.use { it.write(reply) }
    }
}

fun chatRoutes() {
    Backend.onReset { ChatServer.reset() }

    Backend.route("GET", "/chat/audio/{id}/upload_url") { req ->
        Clients.byToken(req.token) ?: return@route error(401, "Invalid token")
        ok(ChatServer.uploadUrl(req.pathParams["id"]!!))
    }

    Backend.route("POST", "/stub/chat/{id}/driver_message") { req ->
        ok(ChatServer.driverSays(req.pathParams["id"]!!, req.form()["text"] ?: ""))
    }
}
