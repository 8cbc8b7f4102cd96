// History area of the backend stand-in: stands in for the backend's record of a client's past and
// scheduled services (GET /services paged, its positions, its detail with the receipt URL and the
// receipt itself, GET /services/scheduled). It reads the services area's one store (Services.all):
// finished and cancelled services are the history, services in status 13 the scheduled ones.
// Tests may seed past trips and reservations from the templates in stubs/backend/history.json (path
// overridable with -Dbackendstub.history=FILE), re-read on every reset.
package backendstub

import com.google.gson.JsonObject
import java.io.File

/**
 * Seeded and listed services share Services.all with the services area. add numbers each record
 * from its own counter and fills id "h1", "h2"… and permalink "S00001"… only when absent. It runs
 * edit before building the record and attaches a copy of the template positions, and scheduled
 * records get status 13. of filters by client and status and reverses insertion order, so the
 * newest comes first. GET /services then drops offset and takes limit, which default to 0 and 10.
 */
object History {
    var data = JsonObject()
    private var lastId = 0

    fun load() {
        val file = File(System.getProperty("backendstub.history") ?: "stubs/backend/history.json")
        data = Backend.gson.fromJson(file.readText(), JsonObject::class.java)
        lastId = 0
    }

    /** Adds a finished trip for client from the "trip" template; edit changes the copy before it is stored. */
    fun addTrip(client: ClientRecord, edit: (JsonObject) -> Unit = {}): JsonObject =
            add(client, data.getAsJsonObject("trip").deepCopy(), false, edit)

    /** Adds a scheduled service (status 13) for client from the "scheduled" template. */
    fun addScheduled(client: ClientRecord, edit: (JsonObject) -> Unit = {}): JsonObject =
            add(client, data.getAsJsonObject("scheduled").deepCopy(), true, edit)

    /** Keeps service (a Service JSON object) for client; an id and permalink are given when it has none. */
    fun add(client: ClientRecord, service: JsonObject, scheduled: Boolean, edit: (JsonObject) -> Unit = {}): JsonObject =
            synchronized(Backend.lock) {
                lastId++
                if (!service.has("id")) service.addProperty("id", "h$lastId")
                if (!service.has("permalink")) service.addProperty("permalink", "S%05d".format(lastId))
                edit(service)
                val record = ServiceRecord(client.id, service, data.getAsJsonArray("positions").deepCopy())
                if (scheduled) record.status = 13
                Services.all.add(record)
                service
            }

    /** The client's services in one of statuses, newest first. */
    fun of(client: ClientRecord, statuses: Set<Int>): List<ServiceRecord> =
            Services.all.filter { it.clientId == client.id && it.status in statuses }.reversed()
}

fun historyRoutes() {
    Backend.onReset { History.load() }

    Backend.route("GET", "/services") { req ->
        val client = Clients.byToken(req.token) ?: return@route error(401, "Invalid token")
        val limit = req.query["limit"]?.toIntOrNull() ?: 10
        val offset = req.query["offset"]?.toIntOrNull() ?: 0
        ok(History.of(client, setOf(4, 8)).drop(offset).take(limit).map { Services.reply(it) })
    }

    Backend.route("GET", "/services/scheduled") { req ->
        val client = Clients.byToken(req.token) ?: return@route error(401, "Invalid token")
        ok(History.of(client, setOf(13)).map { Services.reply(it) })
    }

    fun owned(req: Request): ServiceRecord? {
        val client = Clients.byToken(req.token) ?: return null
        return Services.byId(req.pathParams["id"])?.takeIf { it.clientId == client.id }
    }

    Backend.route("GET", "/service/{id}/positions") { req ->
        val record = owned(req) ?: return@route error(404, "Service not found")
        ok(mapOf("positions" to record.positions))
    }

    // The detail is the service in ServiceDetail's shape plus the receipt's address on this stand-in.
    Backend.route("GET", "/service/{id}/detail") { req ->
        val record = owned(req) ?: return@route error(404, "Service not found")
        val detail = Services.reply(record)
        val fare = JsonObject()
        record.json.getAsJsonObject("fare")?.let { serviceFare ->
            serviceFare.getAsJsonArray("breakdown")?.map { it.asJsonObject }?.forEach {
                fare.add(it.get("key").asString, it.get("value"))
            }
            fare.add("fare", serviceFare)
        }
        detail.add("fare", fare)
        detail.addProperty("num_passengers", record.json.get("passengers")?.asString?.toIntOrNull() ?: 1)
        detail.addProperty("ticket_pdf_url", "http://${req.header("Host")}/service/${record.id}/ticket")
        ok(detail)
    }

    // The receipt that ticket_pdf_url names, opened by the browser (no token).
    Backend.route("GET", "/service/{id}/ticket") { req ->
        val s = Services.byId(req.pathParams["id"])?.json ?: return@route error(404, "Service not found")
        ok(mapOf("permalink" to s.get("permalink"), "date" to s.get("date"), "time" to s.get("time"),
                "currency" to s.get("currency"), "numeric_amounts" to s.get("numeric_amounts")))
    }
}
