// Agrupations area of the backend stand-in (taxi companies, their fleet and fares): GET
// /agrupations/search, /agrupations/info, /taxis/nearest and /fares/get. Seed data is read from
// stubs/backend/fleet.json (path overridable with -Dbackendstub.fleet=FILE) on every reset; keys
// starting with "_" are the stand-in's own (position, fare rates, penalty) and are never sent.
package backendstub

import com.google.gson.JsonArray
import com.google.gson.JsonObject
import java.io.File
import kotlin.math.asin
import kotlin.math.cos
import kotlin.math.pow
import kotlin.math.round
import kotlin.math.sin
import kotlin.math.sqrt

object Agrupations {
    val all = mutableListOf<JsonObject>()
    val taxis = mutableListOf<JsonObject>()

    fun load() {
        val file = File(System.getProperty("backendstub.fleet") ?: "stubs/backend/fleet.json")
        val json = Backend.gson.fromJson(file.readText(), JsonObject::class.java)
        all.clear(); taxis.clear()
        json.getAsJsonArray("agrupations").forEach { all.add(it.asJsonObject) }
        json.getAsJsonArray("taxis").forEach { taxis.add(it.asJsonObject) }
    }

    fun byId(id: String?): JsonObject? = all.firstOrNull { it.get("id").asString == id }

    /** A copy without the stand-in's own "_" keys. */
    fun public(json: JsonObject): JsonObject {
        val copy = json.deepCopy()
        json.keySet().filter { it.startsWith("_") }.forEach { copy.remove(it) }
        return copy
    }

    /** Great-circle distance in km. */
    fun km(lat1: Double, lng1: Double, lat2: Double, lng2: Double): Double {
        val r = Math.PI / 180
        val a = sin((lat2 - lat1) * r / 2).pow(2) + cos(lat1 * r) * cos(lat2 * r) * sin((lng2 - lng1) * r / 2).pow(2)
        return 2 * 6371 * asin(sqrt(a))
    }

    private fun round2(v: Double) = round(v * 100) / 100

    /** Free taxis of the agrupation, nearest first. */
    fun freeTaxis(agrupationId: String?, lat: Double, lng: Double): List<JsonObject> = taxis
        .filter { it.get("_agrupation").asString == agrupationId && !Services.taxiBusy(it) }
        .sortedBy { km(lat, lng, it.get("_latitude").asDouble, it.get("_longitude").asDouble) }

    /** The fare reply (FareResponse) for a trip of this agrupation. */
    fun fare(agrupation: JsonObject, oLat: Double, oLng: Double, dLat: Double, dLng: Double): JsonObject {
        val distance = km(oLat, oLng, dLat, dLng)
        val base = agrupation.get("_base_fare").asDouble
        val distancePart = round2(agrupation.get("_per_km").asDouble * distance)
        val estimate = round2(base + distancePart)
        val fare = JsonObject().apply {
            addProperty("type", "calculated")
            addProperty("currency", agrupation.get("currency").asString)
            addProperty("estimate", estimate)
            addProperty("low_estimate", round2(estimate * 0.9))
            addProperty("high_estimate", round2(estimate * 1.1))
            val surcharge = agrupation.get("_scheduled_surcharge").asDouble
            if (surcharge > 0) addProperty("scheduled", surcharge.toString())
            add("breakdown", JsonArray().apply {
                add(JsonObject().apply { addProperty("key", "base"); addProperty("label", "Bajada de bandera"); addProperty("value", "$base") })
                add(JsonObject().apply { addProperty("key", "distance"); addProperty("label", "Distancia"); addProperty("value", "$distancePart") })
            })
            add("info", JsonArray().apply {
                add(JsonObject().apply { addProperty("key", "estimate"); addProperty("type", "info"); addProperty("value", "Precio estimado") })
            })
        }
        return JsonObject().apply {
            addProperty("distance", String.format("%.1f km", distance))
            addProperty("time", "${(distance / 30 * 60).toInt() + 1} min")
            add("fare", fare)
        }
    }
}

fun agrupationRoutes() {
    Backend.onReset { Agrupations.load() }

    Backend.route("GET", "/agrupations/search") { req ->
        if (req.query["accounting"] == "true") return@route walletAgrupations(req)
        val lat = req.query["latitude"]?.toDoubleOrNull()
        val lng = req.query["longitude"]?.toDoubleOrNull()
        val nearest = if (lat != null && lng != null)
            Agrupations.all.minByOrNull { Agrupations.km(lat, lng, it.get("_latitude").asDouble, it.get("_longitude").asDouble) }
        else Agrupations.byId(req.query["agrupation_id"])
        ok(Agrupations.all.map { a -> Agrupations.public(a).apply { addProperty("isNearest", a === nearest) } })
    }

    Backend.route("GET", "/agrupations/info") { req ->
        val agrupation = Agrupations.byId(req.query["agrupation_id"]) ?: return@route error(404, "Agrupation not found")
        ok(Agrupations.public(agrupation))
    }

    Backend.route("GET", "/taxis/nearest") { req ->
        val lat = req.query["latitude"]?.toDoubleOrNull() ?: return@route error(422, "latitude required")
        val lng = req.query["longitude"]?.toDoubleOrNull() ?: return@route error(422, "longitude required")
        val taxis = Agrupations.freeTaxis(req.query["agrupacion_id"], lat, lng).map { t ->
            Agrupations.public(t).apply {
                addProperty("latitude", t.get("_latitude").asDouble)
                addProperty("longitude", t.get("_longitude").asDouble)
            }
        }
        ok(mapOf("taxis" to taxis))
    }

    Backend.route("GET", "/fares/get") { req ->
        val agrupation = Agrupations.byId(req.query["agrupacion_id"]) ?: return@route error(404, "Agrupation not found")
        val p = listOf("origin[latitude]", "origin[longitude]", "destination[latitude]", "destination[longitude]")
            .map { req.query[it]?.toDoubleOrNull() ?: return@route error(422, "$it required") }
        ok(Agrupations.fare(agrupation, p[0], p[1], p[2], p[3]))
    }
}
