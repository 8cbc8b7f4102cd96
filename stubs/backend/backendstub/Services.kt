// Services area of the backend stand-in (the dispatch side of an order): POST /services, GET
// /services/in_process, /services/in_process_list, /service/{id}, PUT /service/{id}/cancel, POST
// /service/{id}/call_taxi and /service/{id}/rate. Services.all is the one store of every client's
// services (the history area lists the same ones). A service moves through its statuses like a
// dispatch server moves it, one step per Services.advance(id) (or POST /stub/service/{id}/advance):
// 1 pending -> 6 taxi assigned -> 10 taxi at the pickup -> 7 trip started -> 8 finished; a scheduled
// service (13) becomes pending. Each change of status is sent to the service's chat
// (service-status-updated). Replies use the JSON keys of the app's datamodel/Service.
package backendstub

import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import java.time.OffsetDateTime

/** A service of a client; positions are the points of its trip ("lat,lng"). */
class ServiceRecord(val clientId: String, val json: JsonObject, val positions: JsonArray = JsonArray()) {
    val id: String get() = json.get("id").asString
    var status: Int
        get() = json.get("status_code").asInt
        set(value) {
            val old = json.get("status_code")?.asInt
            json.addProperty("status_code", value)
            json.addProperty("status_name", Services.NAMES[value])
            if (old != null && old != value) ChatServer.statusUpdated(id, value)
        }
    /** The stars the customer gave it, 0 until rated. */
    val rate: Int get() = json.getAsJsonObject("customer_rate")?.get("rate")?.asInt ?: 0
    /** The taxi the stand-in gave it (from Agrupations.taxis), if any. */
    var taxi: JsonObject? = null
    /** What the stand-in recorded: cancel reason, penalty charged, calls to the taxi. */
    var penaltyCharged: Double = 0.0
    var calls = 0
}

object Services {
    val NAMES = mapOf(1 to "Pendiente", 2 to "Procesando", 4 to "Cancelado", 6 to "Confirmado", 7 to "En curso",
        8 to "Finalizado", 10 to "Esperando al pasajero", 13 to "Reservado")
    /** Statuses a client still follows on the main screen (8 until rated). */
    private val IN_PROCESS = setOf(1, 2, 3, 6, 7, 8, 10, 11, 12)

    val all = mutableListOf<ServiceRecord>()
    private var lastId = 1000

    fun reset() {
        all.clear()
        lastId = 1000
    }

    fun byId(id: String?): ServiceRecord? = all.firstOrNull { it.id == id }

    fun taxiBusy(taxi: JsonObject) = all.any { it.taxi === taxi && it.status in setOf(6, 7, 10, 11, 12) }

    fun inProcess(clientId: String) = all.filter {
        it.clientId == clientId && it.status in IN_PROCESS && !(it.status == 8 && it.rate > 0)
    }.reversed()

    /** Creates a service from the order body (ServiceApplication), or gives the error message. */
    fun create(client: ClientRecord, order: JsonObject): Pair<ServiceRecord?, String?> {
        val agrupation = Agrupations.byId(order.get("agrupacion_id")?.takeIf { !it.isJsonNull }?.asString)
            ?: return Pair(null, "Compañía no válida")
        val origin = order.getAsJsonObject("direccion")
        val oLat = origin?.get("latitud")?.asString?.toDoubleOrNull()
        val oLng = origin?.get("longitud")?.asString?.toDoubleOrNull()
        if (origin == null || oLat == null || oLng == null) return Pair(null, "Falta la dirección de origen")
        val reference = origin.get("datos_extra")?.takeIf { !it.isJsonNull }?.asString
        if (agrupation.get("reference_required").asBoolean && reference.isNullOrEmpty())
            return Pair(null, "Esta compañía requiere una referencia")
        val date = order.get("fecha_servicio_diferido")?.takeIf { !it.isJsonNull }?.asString
        if (date != null && !OffsetDateTime.parse(date).isAfter(OffsetDateTime.now()))
            return Pair(null, "La fecha de la reserva ya ha pasado")
        val json = JsonObject()
        json.addProperty("id", (++lastId).toString())
        json.addProperty("permalink", "s$lastId")
        json.add("direccion", origin.deepCopy().apply { if (has("nombre")) add("calle", get("nombre")) })
        val destination = order.getAsJsonObject("destination")
        if (destination != null) {
            json.add("destination", JsonObject().apply {
                add("calle", order.get("destination_address"))
                addProperty("latitud", destination.get("latitude").asString)
                addProperty("longitud", destination.get("longitude").asString)
            })
            json.add("fare", Agrupations.fare(agrupation, oLat, oLng, destination.get("latitude").asDouble,
                destination.get("longitude").asDouble).get("fare"))
        }
        json.add("agrupation", Agrupations.public(agrupation))
        json.addProperty("currency", agrupation.get("currency").asString)
        json.addProperty("passengers", order.get("passengers")?.asString ?: "1")
        json.addProperty("characteristics", order.getAsJsonObject("caracteristicas")?.entrySet()
            ?.filter { it.value.asBoolean }?.joinToString(", ") { it.key } ?: "")
        json.addProperty("paid", false)
        json.addProperty("cancellable", true)
        json.addProperty("use_ivr_to_call_taxi", true)
        Payments.defaultFor(client, json.get("id").asString)?.let { json.add("payment_method", it) }
        val record = ServiceRecord(client.id, json)
        record.status = if (date != null) 13 else 1
        // Its date and time: the booking's for a reservation, now for an order.
        val at = if (date != null) OffsetDateTime.parse(date) else OffsetDateTime.now()
        json.addProperty("date", at.toLocalDate().toString()); json.addProperty("time", at.toLocalTime().toString().take(5))
        if (date != null) json.add("programacion", JsonObject().apply { add("fecha", json.get("date")); add("hora", json.get("time")) })
        order.get("preferred_taxi_permalink")?.takeIf { !it.isJsonNull }?.let { json.add("_preferred_taxi", it) }
        json.addProperty("_tip", order.get("tip")?.asDouble ?: 0.0)
        all.add(record)
        remember(client, json.getAsJsonObject("direccion").let { lastAddress(it.get("nombre"), it.get("localidad"), it.get("provincia"),
            it.get("pais"), it.get("latitud").asString, it.get("longitud").asString) })
        json.getAsJsonObject("destination")?.let { remember(client, lastAddress(it.get("calle"), null, null, null,
            it.get("latitud").asString, it.get("longitud").asString)) }
        return Pair(record, null)
    }

    /** An address in the shape of the app's LastAddresses. */
    private fun lastAddress(name: JsonElement?, locality: JsonElement?, province: JsonElement?, country: JsonElement?,
                            latitude: String, longitude: String) = JsonObject().apply {
        add("name", name); add("street", name); add("locality", locality); add("province", province); add("country", country)
        addProperty("latitude", latitude); addProperty("longitude", longitude)
    }

    /** Puts an address of an order first in the client's last addresses (GET /last_addresses). */
    private fun remember(client: ClientRecord, address: JsonObject) {
        val list = Favorites.lastAddresses.getOrPut(client.id) { mutableListOf() }
        list.removeAll { it.get("name") == address.get("name") }
        list.add(0, address)
    }

    /** One dispatch step; returns false when the service has no next status. */
    fun advance(id: String): Boolean = synchronized(Backend.lock) {
        val s = byId(id) ?: return false
        val agrupation = Agrupations.byId(s.json.getAsJsonObject("agrupation").get("id").asString)!!
        when (s.status) {
            13 -> s.status = 1
            1, 2 -> {
                val origin = s.json.getAsJsonObject("direccion")
                val free = Agrupations.freeTaxis(agrupation.get("id").asString, origin.get("latitud").asDouble, origin.get("longitud").asDouble)
                val preferred = s.json.get("_preferred_taxi")?.asString
                val taxi = free.firstOrNull { it.get("license").asString == preferred } ?: free.firstOrNull() ?: return false
                s.taxi = taxi
                s.json.add("taxi", Agrupations.public(taxi))
                s.json.add("chat", JsonObject().apply {
                    addProperty("url", ChatServer.urlFor(s.id)); addProperty("transport", "websocket"); addProperty("pending_messages", 0)
                })
                s.status = 6
            }
            6 -> {
                s.status = 10
                val penalty = agrupation.get("_cancellation_penalty").asDouble
                if (penalty > 0) {
                    s.json.addProperty("has_penalty", true)
                    s.json.add("cancellation_penalty", JsonObject().apply {
                        addProperty("amount", penalty.toString()); addProperty("currency", agrupation.get("currency").asString)
                    })
                }
            }
            10, 11, 12 -> {
                s.json.getAsJsonObject("direccion").let { s.positions.add(it.get("latitud").asString + "," + it.get("longitud").asString) }
                s.status = 7
                s.json.addProperty("cancellable", false)
                s.json.addProperty("has_penalty", false)
            }
            7 -> {
                s.json.getAsJsonObject("destination")?.let { d ->
                    s.positions.add(d.get("latitud").asString + "," + d.get("longitud").asString)
                    // The fare's breakdown becomes the trip's distance and time, as a finished trip gives them.
                    val o = s.json.getAsJsonObject("direccion")
                    val trip = Agrupations.fare(agrupation, o.get("latitud").asDouble, o.get("longitud").asDouble,
                        d.get("latitud").asDouble, d.get("longitud").asDouble)
                    s.json.getAsJsonObject("fare")?.add("breakdown", JsonArray().apply {
                        listOf("distance" to "Distancia", "time" to "Tiempo").forEach { (key, label) ->
                            add(JsonObject().apply { addProperty("key", key); addProperty("label", label); add("value", trip.get(key)) })
                        }
                    })
                }
                val amount = s.json.getAsJsonObject("fare")?.get("estimate")?.asDouble ?: 0.0
                val tip = s.json.get("_tip").asDouble
                s.json.addProperty("can_be_paid", true)
                // No gateway fee, toll, other amount or priced extras on the stand-in's fares.
                s.json.add("numeric_amounts", JsonObject().apply {
                    addProperty("amount", amount); addProperty("gateway", 0.0); addProperty("toll", 0.0); addProperty("tip", tip)
                    addProperty("other_amount", 0.0); addProperty("total", amount + tip)
                    addProperty("total_amount_without_tip", amount); add("extras", JsonArray())
                })
                s.status = 8
            }
            else -> return false
        }
        true
    }

    /**
     * The service as the app reads it; "paid" follows what the payment gateway answered (Payments.servicePaid),
     * the chat's pending_messages the driver's messages not acked yet.
     */
    fun reply(s: ServiceRecord) = Agrupations.public(s.json).apply {
        Payments.servicePaid[get("id").asString]?.let { addProperty("paid", it) }
        getAsJsonObject("chat")?.addProperty("pending_messages", ChatServer.pending(s.id))
    }
}

fun serviceRoutes() {
    Backend.onReset { Services.reset() }

    Backend.route("POST", "/services") { req ->
        val client = Clients.byToken(req.token) ?: return@route error(401, "Invalid token")
        val (service, message) = Services.create(client, req.jsonObject())
        if (service == null) error(422, message!!) else ok(Services.reply(service))
    }

    Backend.route("GET", "/services/in_process") { req ->
        val client = Clients.byToken(req.token) ?: return@route error(401, "Invalid token")
        val service = Services.inProcess(client.id).firstOrNull() ?: return@route error(404, "No hay servicios en curso")
        ok(Services.reply(service))
    }

    Backend.route("GET", "/services/in_process_list") { req ->
        val client = Clients.byToken(req.token) ?: return@route error(401, "Invalid token")
        ok(Services.inProcess(client.id).map { Services.reply(it) })
    }

    Backend.route("GET", "/service/{id}") { req ->
        val client = Clients.byToken(req.token) ?: return@route error(401, "Invalid token")
        val service = Services.byId(req.pathParams["id"])?.takeIf { it.clientId == client.id }
            ?: return@route error(404, "Servicio no encontrado")
        ok(Services.reply(service))
    }

    Backend.route("PUT", "/service/{id}/cancel") { req ->
        val client = Clients.byToken(req.token) ?: return@route error(401, "Invalid token")
        val service = Services.byId(req.pathParams["id"])?.takeIf { it.clientId == client.id }
            ?: return@route error(404, "Servicio no encontrado")
        if (service.status !in setOf(1, 2, 6, 10, 11, 13) || service.json.get("cancellable")?.asBoolean != true)
            return@route error(422, "El servicio ya no se puede cancelar")
        // The penalty it announced is charged.
        val penalty = service.json.get("cancellation_penalty")?.takeIf { service.json.get("has_penalty")?.asBoolean == true }
        penalty?.let { service.penaltyCharged = it.asJsonObject.get("amount").asDouble }
        service.json.addProperty("customer_cancellation_reason", req.form()["reason"] ?: "")
        service.status = 4
        ok(mapOf("status" to "cancelled", "cancellation_penalty" to penalty))
    }

    Backend.route("POST", "/service/{id}/call_taxi") { req ->
        val client = Clients.byToken(req.token) ?: return@route error(401, "Invalid token")
        val service = Services.byId(req.pathParams["id"])?.takeIf { it.clientId == client.id }
            ?: return@route error(404, "Servicio no encontrado")
        if (service.taxi == null || service.status !in setOf(6, 10, 11)) return@route error(422, "No hay taxi al que llamar")
        service.calls++
        ok(mapOf("message" to "Llamando al taxi"))
    }

    Backend.route("POST", "/service/{id}/rate") { req ->
        val client = Clients.byToken(req.token) ?: return@route error(401, "Invalid token")
        val service = Services.byId(req.pathParams["id"])?.takeIf { it.clientId == client.id }
            ?: return@route error(404, "Servicio no encontrado")
        val stars = req.query["stars"]?.toIntOrNull()
        if (service.status != 8 || stars == null || stars !in 1..5) return@route error(422, "No se puede valorar")
        service.json.add("customer_rate", JsonObject().apply { addProperty("rate", stars) })
        ok(mapOf("message" to "Gracias por tu valoración"))
    }

    // The stand-in's own control: one dispatch step for a service (see Services.advance).
    Backend.route("POST", "/stub/service/{id}/advance") { req ->
        val service = Services.byId(req.pathParams["id"]) ?: return@route error(404, "Servicio no encontrado")
        if (!Services.advance(service.id)) return@route error(422, "No next status")
        ok(Services.reply(service))
    }
}
