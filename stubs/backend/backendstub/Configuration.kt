// Configuration area of the backend stand-in: GET /configuration/{permalink} replies the
// ConfigurationApp object read from stubs/backend/configuration.json (path overridable with
// -Dbackendstub.configuration=FILE), re-read on every reset.
package backendstub

import com.google.gson.JsonObject
import java.io.File

object Configuration {
    var json = JsonObject()

    fun load() {
        val file = File(System.getProperty("backendstub.configuration") ?: "stubs/backend/configuration.json")
        json = Backend.gson.fromJson(file.readText(), JsonObject::class.java)
    }
}

fun configurationRoutes() {
    Backend.onReset { Configuration.load() }

    Backend.route("GET", "/configuration/{permalink}") { ok(Configuration.json) }
}
