// History area of the backend stand-in: stands in for the backend's record of a client's past and
// scheduled services (GET /services paged, GET /service/{id}, its positions, its detail with the
// receipt URL and the receipt itself, GET /services/scheduled, PUT /service/{id}/cancel of a
// scheduled one).
// Trips are copies of the templates in stubs/backend/history.json (path overridable with
// -Dbackendstub.history=FILE), re-read on every reset; the store starts empty.
package backendstub

import com.google.gson.JsonArray
import com.google.gson.JsonObject
import java.io.File

class HistoryRecord(
    val clientId: String,
    val service: JsonObject,
    val positions: JsonArray,
    val scheduled: Boolean,
    var cancelled: Boolean = false,
    var cancelReason: String? = null
) {
    val id: String get() = service.get("id").asString
}

object History {
    /** Oldest first; the list replies newest first. */
    val records = mutableListOf<HistoryRecord>()
    var data = JsonObject()
    private var lastId = 0

    fun load() {
        val file = File(System.getProperty("backendstub.history") ?: "stubs/backend/history.json")
        data = Backend.gson.fromJson(file.readText(), JsonObject::class.java)
        records.clear()
        lastId = 0
    }

    /** Adds a finished trip for client from the "trip" template; edit changes the copy before it is stored. */
    fun addTrip(client: ClientRecord, edit: (JsonObject) -> Unit = {}): JsonObject =
            add(client, data.getAsJsonObject("trip").deepCopy(), false, edit)

    /** Adds a scheduled service for client from the "scheduled" template. */
    fun addScheduled(client: ClientRecord, edit: (JsonObject) -> Unit = {}): JsonObject =
            add(client, data.getAsJsonObject("scheduled").deepCopy(), true, edit)

    /** Keeps service (a Service JSON object) for client; an id and permalink are given when it has none. */
    fun add(client: ClientRecord, service: JsonObject, scheduled: Boolean, edit: (JsonObject) -> Unit = {}): JsonObject =
            synchronized(Backend.lock) {
                lastId++
                if (!service.has("id")) service.addProperty("id", "h$lastId")
                if (!service.has("permalink")) service.addProperty("permalink", "S%05d".format(lastId))
                edit(service)
                records.add(HistoryRecord(client.id, service, data.getAsJsonArray("positions").deepCopy(), scheduled))
                service
            }

    fun byId(id: String?): HistoryRecord? = records.firstOrNull { it.id == id }

    fun of(client: ClientRecord, scheduled: Boolean): List<HistoryRecord> =
            records.filter { it.clientId == client.id && it.scheduled == scheduled && !it.cancelled }.reversed()
}

fun historyRoutes() {
    Backend.onReset { History.load() }

    Backend.route("GET", "/services") { req ->
        val client = Clients.byToken(req.token) ?: return@route error(401, "Invalid token")
        val limit = req.query["limit"]?.toIntOrNull() ?: 10
        val offset = req.query["offset"]?.toIntOrNull() ?: 0
        ok(History.of(client, false).drop(offset).take(limit).map { it.service })
    }

    Backend.route("GET", "/services/scheduled") { req ->
        val client = Clients.byToken(req.token) ?: return@route error(401, "Invalid token")
        ok(History.of(client, true).map { it.service })
    }

    fun owned(req: Request): HistoryRecord? {
        val client = Clients.byToken(req.token) ?: return null
        return History.byId(req.pathParams["id"])?.takeIf { it.clientId == client.id }
    }

    Backend.route("GET", "/service/{id}") { req ->
        val record = owned(req) ?: return@route error(404, "Service not found")
        ok(record.service)
    }

    Backend.route("GET", "/service/{id}/positions") { req ->
        val record = owned(req) ?: return@route error(404, "Service not found")
        ok(mapOf("positions" to record.positions))
    }

    // The detail is the service in ServiceDetail's shape plus the receipt's address on this stand-in.
    Backend.route("GET", "/service/{id}/detail") { req ->
        val record = owned(req) ?: return@route error(404, "Service not found")
        val detail = record.service.deepCopy()
        val fare = JsonObject()
        record.service.getAsJsonObject("fare")?.let { serviceFare ->
            serviceFare.getAsJsonArray("breakdown")?.map { it.asJsonObject }?.forEach {
                fare.add(it.get("key").asString, it.get("value"))
            }
            fare.add("fare", serviceFare)
        }
        detail.add("fare", fare)
        detail.addProperty("num_passengers", record.service.get("passengers")?.asString?.toIntOrNull() ?: 1)
        detail.addProperty("ticket_pdf_url", "http://${req.header("Host")}/service/${record.id}/ticket")
        ok(detail)
    }

    // The receipt that ticket_pdf_url names, opened by the browser (no token).
    Backend.route("GET", "/service/{id}/ticket") { req ->
        val record = History.byId(req.pathParams["id"]) ?: return@route error(404, "Service not found")
        val s = record.service
        ok(mapOf("permalink" to s.get("permalink"), "date" to s.get("date"), "time" to s.get("time"),
                "currency" to s.get("currency"), "numeric_amounts" to s.get("numeric_amounts")))
    }

    // Cancels a scheduled service; the penalty it announced is kept as charged.
    Backend.route("PUT", "/service/{id}/cancel") { req ->
        val record = owned(req)?.takeIf { it.scheduled && !it.cancelled } ?: return@route error(404, "Service not found")
        record.cancelled = true
        record.cancelReason = req.form()["reason"] ?: ""
        ok(mapOf("status" to "cancelled",
                "cancellation_penalty" to if (record.service.get("has_penalty")?.asBoolean == true) record.service.get("cancellation_penalty") else null))
    }
}
