// Geocoding area of the backend stand-in (stands in for the address search and reverse geocoding
// service): GET /geocode/search and POST /geocode/reverse over a small address list read from
// stubs/backend/addresses.json (path overridable with -Dbackendstub.addresses=FILE), re-read on every reset.
package backendstub

import com.google.gson.JsonObject
import com.google.gson.reflect.TypeToken
import java.io.File

/**
 * load replaces the address list on every reset. Search filters by a case-insensitive substring of
 * the name, where empty text matches every address, and sorts by squared degree distance only when
 * both near coordinates parse; reverse returns nearest, which is null for an empty list.
 */
object Geocode {
    var addresses = listOf<JsonObject>()

    fun load() {
        val file = File(System.getProperty("backendstub.addresses") ?: "stubs/backend/addresses.json")
        addresses = Backend.gson.fromJson(file.readText(), object : TypeToken<List<JsonObject>>() {}.type)
    }

    /** Squared distance in degrees: enough to order a small list of nearby points. */
    fun distance(address: JsonObject, latitude: Double, longitude: Double): Double {
        val dLat = address.get("latitude").asDouble - latitude
        val dLon = address.get("longitude").asDouble - longitude
        return dLat * dLat + dLon * dLon
    }

    fun nearest(latitude: Double, longitude: Double): JsonObject? = addresses.minByOrNull { distance(it, latitude, longitude) }
}

fun geocodeRoutes() {
    Backend.onReset { Geocode.load() }

    // Addresses whose name holds the text, nearest to near[latitude]/near[longitude] first when given.
    Backend.route("GET", "/geocode/search") { req ->
        if (Clients.byToken(req.token) == null) return@route error(401, "Invalid token")
        val text = req.query["address"]?.lowercase() ?: ""
        val lat = req.query["near[latitude]"]?.toDoubleOrNull()
        val lon = req.query["near[longitude]"]?.toDoubleOrNull()
        var found = Geocode.addresses.filter { it.get("name").asString.lowercase().contains(text) }
        if (lat != null && lon != null) found = found.sortedBy { Geocode.distance(it, lat, lon) }
        ok(mapOf("address_list" to found))
    }

    // The address of the list nearest to the point, in the shape of a search result's address.
    Backend.route("POST", "/geocode/reverse") { req ->
        if (Clients.byToken(req.token) == null) return@route error(401, "Invalid token")
        val point = req.jsonObject()
        val lat = point.get("latitude")?.asDouble ?: return@route error(422, "latitude required")
        val lon = point.get("longitude")?.asDouble ?: return@route error(422, "longitude required")
        ok(Geocode.nearest(lat, lon))
    }
}
