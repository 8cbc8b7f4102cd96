// Configuration area of the backend stand-in: GET /configuration/{permalink} replies the
// ConfigurationApp object read from stubs/backend/configuration.json (path overridable with
// -Dbackendstub.configuration=FILE), re-read on every reset. The legal and help pages it names
// ("/pages/{name}") are served by this stand-in as plain pages at GET /pages/{name}; their URLs are
// made absolute with the address the app called.
package backendstub

import com.google.gson.JsonObject
import com.google.gson.JsonPrimitive
import java.io.File

/**
 * load replaces the JSON on every reset. served deep-copies it, and resolve prefixes each nested
 * string starting with /pages/ with the Host-based base, so the stored JSON keeps the relative
 * paths that pages() lists to gate GET /pages/{name}.
 */
object Configuration {
    private const val PAGES = "/pages/"

    var json = JsonObject()

    fun load() {
        val file = File(System.getProperty("backendstub.configuration") ?: "stubs/backend/configuration.json")
        json = Backend.gson.fromJson(file.readText(), JsonObject::class.java)
    }

    /** The configuration as served from base ("http://127.0.0.1:PORT/"): its pages as URLs of this stand-in. */
    fun served(base: String): JsonObject = json.deepCopy().also { resolve(it, base.removeSuffix("/")) }

    /** The paths of the pages the configuration names. */
    fun pages(obj: JsonObject = json): List<String> = obj.entrySet().flatMap { (_, value) ->
        if (value.isJsonObject) pages(value.asJsonObject)
        else listOfNotNull(value.takeIf { it.isJsonPrimitive }?.asString?.takeIf { it.startsWith(PAGES) })
    }

    private fun resolve(obj: JsonObject, base: String) {
        for (entry in obj.entrySet()) {
            val value = entry.value
            if (value.isJsonObject) resolve(value.asJsonObject, base)
            else if (value.isJsonPrimitive && value.asString.startsWith(PAGES)) entry.setValue(JsonPrimitive(base + value.asString))
        }
    }
}

fun configurationRoutes() {
    Backend.onReset { Configuration.load() }

    Backend.route("GET", "/configuration/{permalink}") { req -> ok(Configuration.served("http://${req.header("Host")}/")) }

    Backend.route("GET", "/pages/{name}") { req ->
        val name = req.pathParams.getValue("name")
        if ("/pages/$name" !in Configuration.pages()) return@route error(404, "No such page")
        Reply(200, "<html><head><title>$name</title></head><body><h1>$name</h1></body></html>".toByteArray(), "text/html; charset=utf-8")
    }
}
