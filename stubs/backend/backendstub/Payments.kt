// Payments area of the backend stand-in: the methods an agrupation offers (seed file
// stubs/backend/payments.json, path overridable with -Dbackendstub.payments=FILE), each client's
// methods and default, GET /payments/available, the card payment endpoints (/payments/redsys/...)
// and ecollect's session token / credentials. Whether a service was paid is kept in servicePaid.
// The card gateway and the web pages are in Billing.kt; ecollect credentials are refused unless a
// test calls acceptEcollect().
package backendstub

import com.google.gson.JsonArray
import com.google.gson.JsonObject
import java.io.File
import java.util.Base64
import java.util.UUID

class Order(val clientId: String, val methodId: String, val serviceId: String?, val key: String)

class OwnedMethod(val methodId: String, var default: Boolean)

object Payments {
    var catalog = listOf<JsonObject>()
    private var initial = listOf<String>()
    val owned = mutableMapOf<String, MutableList<OwnedMethod>>()
    val orders = mutableMapOf<String, Order>()
    /** service id -> paid (true) or declined / unpaid (false), as the last payment answer left it. */
    val servicePaid = mutableMapOf<String, Boolean>()
    val ecollectSessions = mutableMapOf<String, Pair<String, String>>()
    /** client id -> the last ecollect credentials body the client sent. */
    val ecollectCredentials = mutableMapOf<String, JsonObject>()
    var ecollectAccepts = false

    fun acceptEcollect() = synchronized(Backend.lock) { ecollectAccepts = true }

    fun load() {
        val file = File(System.getProperty("backendstub.payments") ?: "stubs/backend/payments.json")
        val json = Backend.gson.fromJson(file.readText(), JsonObject::class.java)
        catalog = json.getAsJsonArray("methods").map { it.asJsonObject }
        initial = json.getAsJsonArray("initial").map { it.asString }
        owned.clear(); orders.clear(); servicePaid.clear(); ecollectSessions.clear(); ecollectCredentials.clear()
        ecollectAccepts = false
    }

    fun method(id: String?): JsonObject? = catalog.firstOrNull { it.get("id").asString == id }

    /** The client's methods; a client starts with the seed file's "initial" ones, the first as default. */
    fun of(client: ClientRecord): MutableList<OwnedMethod> =
        owned.getOrPut(client.id) { initial.mapIndexed { i, id -> OwnedMethod(id, i == 0) }.toMutableList() }

    /** Gives the client a method (not default unless it is the only one); tests may call it to set a client up. */
    fun give(client: ClientRecord, methodId: String) = synchronized(Backend.lock) {
        val list = of(client)
        if (method(methodId) != null && list.none { it.methodId == methodId }) list.add(OwnedMethod(methodId, list.isEmpty()))
    }

    /** The client's methods; asked for an agrupation, the wallet (prepaid) carries its balance there as credit. */
    fun methodsReply(client: ClientRecord, agrupationId: String? = null): JsonObject {
        val payments = JsonArray()
        of(client).forEach { owned -> payments.add(method(owned.methodId)!!.deepCopy().apply {
            addProperty("default", owned.default)
            if (agrupationId != null && get("class_name").asString == "prepaid") addProperty("credit", Wallet.account(client, agrupationId).balance)
        }) }
        return JsonObject().apply { add("payments", payments) }
    }

    /** A method as offered to pay a service: card and web methods carry the URL that pays it. */
    fun forService(m: JsonObject, serviceId: String): JsonObject = m.deepCopy().apply {
        val id = get("id").asString
        when (get("class_name").asString) {
            "redsys" -> addProperty("url", Backend.start() + "payments/redsys/send_to_gateway/servicio/$serviceId/$id")
            "cash", "prepaid", "suscriber", "ecollect" -> {}
            else -> addProperty("url", Billing.url() + "pay/$serviceId/$id")
        }
    }

    /** The client's default method as a service carries it (payment_method), if any. */
    fun defaultFor(client: ClientRecord, serviceId: String): JsonObject? =
        of(client).firstOrNull { it.default }?.let { forService(method(it.methodId)!!, serviceId) }

    /** Starts a card operation: the order id, its signing key and the gateway address, as NativePayment{code 1, data}. */
    fun newOrder(client: ClientRecord, methodId: String, serviceId: String?): Reply {
        val order = (orders.size + 1).toString().padStart(12, '0')
        val key = Base64.getEncoder().encodeToString(UUID.randomUUID().toString().toByteArray())
        orders[order] = Order(client.id, methodId, serviceId, key)
        val data = JsonObject().apply {
            addProperty("xml", "<DS_MERCHANT_ORDER>$order</DS_MERCHANT_ORDER><DS_MERCHANT_TRANSACTIONTYPE>A</DS_MERCHANT_TRANSACTIONTYPE>")
            addProperty("signature", key)
            addProperty("url", Billing.url() + "card-gateway")
        }
        return ok(mapOf("code" to 1, "data" to data.toString()))
    }
}

private fun tag(text: String, name: String) = Regex("<$name>(.*?)</$name>").find(text)?.groupValues?.get(1)

fun paymentRoutes() {
    Backend.onReset { Payments.load(); Billing.reset() }

    Backend.route("GET", "/customer/payment_methods") { req ->
        val client = Clients.byToken(req.token) ?: return@route error(401, "Invalid token")
        ok(Payments.methodsReply(client, req.query["agrupacion_id"]))
    }

    Backend.route("GET", "/payments/available_for_agrupation") { req ->
        val client = Clients.byToken(req.token) ?: return@route error(401, "Invalid token")
        val payments = JsonArray()
        Payments.catalog.filter { m -> Payments.of(client).none { it.methodId == m.get("id").asString } }.forEach { m ->
            payments.add(m.deepCopy().apply {
                if (get("class_name").asString !in listOf("cash", "prepaid", "suscriber", "ecollect"))
                    addProperty("url", Billing.url() + "add/" + get("id").asString)
            })
        }
        ok(JsonObject().apply { add("payments", payments) })
    }

    Backend.route("PUT", "/customer/default_payment_method") { req ->
        val client = Clients.byToken(req.token) ?: return@route error(401, "Invalid token")
        val list = Payments.of(client)
        if (list.none { it.methodId == req.query["id"] }) return@route error(404, "Método de pago no encontrado")
        list.forEach { it.default = it.methodId == req.query["id"] }
        ok(Payments.methodsReply(client))
    }

    Backend.route("DELETE", "/customer/payment_method") { req ->
        val client = Clients.byToken(req.token) ?: return@route error(401, "Invalid token")
        val list = Payments.of(client)
        val owned = list.firstOrNull { it.methodId == req.query["id"] } ?: return@route error(404, "Método de pago no encontrado")
        if (!Payments.method(owned.methodId)!!.get("can_be_deleted").asBoolean) return@route error(422, "Este método de pago no se puede borrar")
        list.remove(owned)
        if (owned.default) list.firstOrNull()?.default = true
        ok(Payments.methodsReply(client))
    }

    Backend.route("PUT", "/customer/payment_method") { req ->
        val client = Clients.byToken(req.token) ?: return@route error(401, "Invalid token")
        val method = Payments.method(req.jsonObject().get("id")?.asString) ?: return@route error(404, "Método de pago no encontrado")
        if (method.get("class_name").asString !in listOf("cash", "prepaid", "suscriber")) return@route error(422, "Este método de pago no se añade directamente")
        Payments.give(client, method.get("id").asString)
        ok(Payments.methodsReply(client))
    }

    Backend.route("GET", "/payments/available") { req ->
        val client = Clients.byToken(req.token) ?: return@route error(401, "Invalid token")
        val service = req.query["servicio_id"] ?: return@route error(422, "servicio_id")
        val payments = JsonArray()
        Payments.of(client).map { Payments.method(it.methodId)!! }.filter { it.get("class_name").asString != "cash" }
            .forEach { payments.add(Payments.forService(it, service)) }
        ok(JsonObject().apply { add("payments", payments) })
    }

    Backend.route("GET", "/payments/redsys/send_to_gateway/{servicio}/{idService}/{paymentId}") { req ->
        val client = Clients.byToken(req.token) ?: return@route error(401, "Invalid token")
        Payments.newOrder(client, req.pathParams["paymentId"]!!, req.pathParams["idService"])
    }

    Backend.route("POST", "/payments/redsys/dummy") { req ->
        val client = Clients.byToken(req.token) ?: return@route error(401, "Invalid token")
        Payments.newOrder(client, req.form()["id"] ?: "", null)
    }

    // The gateway's raw reply: Ds_Response 0..99 is a paid / accepted operation (code 0), anything else declined (code 1).
    Backend.route("POST", "/payments/redsys/process_response_ws") { req ->
        Clients.byToken(req.token) ?: return@route error(401, "Invalid token")
        val raw = req.form()["response"] ?: ""
        val order = Payments.orders[tag(raw, "Ds_Order")] ?: return@route ok(mapOf("code" to 1, "data" to "Operación no encontrada"))
        val paid = tag(raw, "Ds_Response")?.toIntOrNull()?.let { it in 0..99 } ?: false
        if (order.serviceId != null) Payments.servicePaid[order.serviceId] = paid
        else if (paid) Payments.give(Clients.all.first { it.id == order.clientId }, order.methodId)
        ok(mapOf("code" to if (paid) 0 else 1, "data" to if (paid) "Operación aceptada" else "Operación denegada"))
    }

    Backend.route("GET", "/payments/ecollect/get_session_token/{id}") { req ->
        val client = Clients.byToken(req.token) ?: return@route error(401, "Invalid token")
        val method = Payments.method(req.pathParams["id"])?.takeIf { it.get("class_name").asString == "ecollect" }
            ?: return@route error(404, "Método de pago no encontrado")
        val token = UUID.randomUUID().toString()
        Payments.ecollectSessions[token] = client.id to method.get("id").asString
        ok(mapOf("session_token" to token))
    }

    Backend.route("PUT", "/payments/ecollect/update_credentials") { req ->
        val client = Clients.byToken(req.token) ?: return@route error(401, "Invalid token")
        val body = req.jsonObject()
        val session = Payments.ecollectSessions[body.get("session_token")?.asString]?.takeIf { it.first == client.id }
            ?: return@route error(422, "Sesión de pago no válida")
        Payments.ecollectCredentials[client.id] = body
        if (!Payments.ecollectAccepts) return@route error(402, "No se han aceptado los datos de pago")
        Payments.give(client, session.second)
        ok(Payments.methodsReply(client).apply { addProperty("session_token", body.get("session_token").asString) })
    }
}
