// Stand-in for the app's REST backend, written for this project from the app's ApiClient and
// datamodel: a small in-memory HTTP server on 127.0.0.1 (JDK HttpServer + Gson). This file is the
// core (router, server, start/stop/reset, main); each API area lives in its own file and is listed
// once in Backend's init block.
package backendstub

import com.google.gson.Gson
import com.google.gson.JsonObject
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.net.URLDecoder

/** One incoming call. Header names are looked up case-insensitively; a repeated header gives its last value. */
class Request(
    val method: String,
    val path: String,
    val pathParams: Map<String, String>,
    val query: Map<String, String>,
    val headers: Map<String, List<String>>,
    val body: String,
    val rawBody: ByteArray = ByteArray(0),
    val rawQuery: String? = null
) {
    fun header(name: String): String? = headers[name.lowercase()]?.lastOrNull()

    /** The client's auth_token, sent raw (no "Bearer"); null when absent or empty. */
    val token: String? get() = header("Authorization")?.takeIf { it.isNotEmpty() }

    /** The agrupation permalink the app sends in App-Agrupation. */
    val agrupation: String? get() = header("App-Agrupation")

    fun <T> json(type: Class<T>): T = Backend.gson.fromJson(body, type)

    fun jsonObject(): JsonObject = Backend.gson.fromJson(body, JsonObject::class.java) ?: JsonObject()

    /** Fields of a form-urlencoded body. */
    fun form(): Map<String, String> = parseParams(body)
}

/** A reply: status code and a body that is written as JSON with Backend.gson (a ByteArray is sent as it is). */
class Reply(val status: Int, val body: Any?,
            val contentType: String = if (body is ByteArray) "application/octet-stream" else "application/json; charset=utf-8")

fun ok(body: Any?) = Reply(200, body)

/** Error body in the shape of the app's SimpleErrorResponse: {"error": message}. */
fun error(status: Int, message: String) = Reply(status, mapOf("error" to message))

/** One part of a multipart/form-data body: its form name, file name (null for a plain field) and bytes. */
class FormPart(val name: String, val fileName: String?, val bytes: ByteArray) {
    val text: String get() = bytes.toString(Charsets.UTF_8)
}

/** Splits a multipart/form-data body by the boundary its Content-Type names, keeping each part's bytes. */
fun multipart(contentType: String?, body: ByteArray): List<FormPart> {
    val boundary = contentType?.substringAfter("boundary=", "")?.substringBefore(";")?.trim('"') ?: return emptyList()
    if (boundary.isEmpty()) return emptyList()
    // ISO-8859-1 maps every byte to one char, so file contents survive the split unchanged.
    return String(body, Charsets.ISO_8859_1).split("--$boundary").mapNotNull { chunk ->
        val headerEnd = chunk.indexOf("\r\n\r\n")
        if (headerEnd < 0) return@mapNotNull null
        val headers = String(chunk.substring(0, headerEnd).toByteArray(Charsets.ISO_8859_1), Charsets.UTF_8)
        val disposition = headers.lines().firstOrNull { it.startsWith("Content-Disposition", true) } ?: return@mapNotNull null
        val name = Regex("name=\"([^\"]*)\"").find(disposition)?.groupValues?.get(1) ?: return@mapNotNull null
        val fileName = Regex("filename=\"([^\"]*)\"").find(disposition)?.groupValues?.get(1)
        FormPart(name, fileName, chunk.substring(headerEnd + 4).removeSuffix("\r\n").toByteArray(Charsets.ISO_8859_1))
    }
}

fun multipart(req: Request): List<FormPart> = multipart(req.header("Content-Type"), req.rawBody)

private class Route(val method: String, val segments: List<String>, val handler: (Request) -> Reply)

private fun segments(path: String) = path.split("/").filter { it.isNotEmpty() }

private fun parseParams(text: String?): Map<String, String> {
    if (text.isNullOrEmpty()) return emptyMap()
    return text.split("&").filter { it.isNotEmpty() }.associate { pair ->
        val parts = pair.split("=", limit = 2)
        URLDecoder.decode(parts[0], "UTF-8") to URLDecoder.decode(parts.getOrElse(1) { "" }, "UTF-8")
    }
}

object Backend {
    val gson: Gson = Gson()

    private val routes = mutableListOf<Route>()
    private val resets = mutableListOf<() -> Unit>()

    /** Guards the state: handlers, reset() and state changes from tests run under it. */
    val lock = Any()

    private var server: HttpServer? = null

    init {
        // One line per area file.
        clientRoutes()
        configurationRoutes()
        geocodeRoutes()
        favoriteRoutes()
        profileRoutes()
        chatRoutes()
        promoRoutes()
        accountRoutes()
        inboxRoutes()
        ticketRoutes()
        paymentRoutes()
        walletRoutes()
        agrupationRoutes()
        serviceRoutes()
        historyRoutes()
        reset()
    }

    /** Adds a route; pattern segments like {permalink} become path params. */
    fun route(method: String, pattern: String, handler: (Request) -> Reply) {
        routes.add(Route(method, segments(pattern), handler))
    }

    /** Registers how an area goes back to its initial state. */
    fun onReset(action: () -> Unit) {
        resets.add(action)
    }

    fun reset() {
        synchronized(lock) { resets.forEach { it() } }
    }

    /** Binds 127.0.0.1 (a free port when port is 0) and returns the base URL "http://127.0.0.1:PORT/". */
    fun start(port: Int = 0): String {
        val running = server ?: HttpServer.create(InetSocketAddress("127.0.0.1", port), 0).also {
            it.createContext("/") { exchange -> handle(exchange) }
            it.start()
            server = it
        }
        return "http://127.0.0.1:${running.address.port}/"
    }

    fun stop() {
        server?.stop(0)
        server = null
    }

    /** The routes for method whose segments fit parts, in the order they were added, with their path params. */
    private fun matches(method: String, parts: List<String>): List<Pair<Route, Map<String, String>>> =
        routes.filter { it.method == method && it.segments.size == parts.size }.mapNotNull { route ->
            val params = mutableMapOf<String, String>()
            val fits = route.segments.indices.all { i ->
                val segment = route.segments[i]
                if (segment.startsWith("{") && segment.endsWith("}")) {
                    params[segment.substring(1, segment.length - 1)] = parts[i]
                    true
                } else segment == parts[i]
            }
            if (fits) route to params else null
        }

    private fun handle(exchange: HttpExchange) {
        val reply = try {
            val raw = exchange.requestBody.readBytes()
            val body = raw.toString(Charsets.UTF_8)
            val method = exchange.requestMethod.uppercase()
            val path = exchange.requestURI.path
            val headers = exchange.requestHeaders.entries.associate { it.key.lowercase() to it.value }
            // Areas may share a path (each holds its own services): a 404 from one lets the next answer.
            var answer = error(404, "No route for $method $path")
            for ((route, params) in matches(method, segments(path))) {
                val request = Request(method, path, params, parseParams(exchange.requestURI.rawQuery), headers, body, raw, exchange.requestURI.rawQuery)
                answer = synchronized(lock) { route.handler(request) }
                if (answer.status != 404) break
            }
            answer
        } catch (e: Exception) {
            error(500, e.toString())
        }
        // A ByteArray body (a stored file, a page) is sent as it is.
        val bytes = reply.body as? ByteArray ?: gson.toJson(reply.body).toByteArray(Charsets.UTF_8)
        exchange.responseHeaders.set("Content-Type", reply.contentType)
        exchange.sendResponseHeaders(reply.status, bytes.size.toLong())
        exchange.responseBody.use { it.write(bytes) }
    }
}

/** Runs the backend alone: optional first argument = port (default: a free one); prints the base URL. */
fun main(args: Array<String>) {
    println(Backend.start(args.firstOrNull()?.toInt() ?: 0))
}
