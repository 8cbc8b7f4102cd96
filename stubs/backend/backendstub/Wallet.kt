// Wallet area of the backend stand-in: each client's account per agrupation (balance and
// movements), GET /agrupations/search with accounting=true (the agrupations with the client's
// balance), GET account/balance/{id}, GET /account/movements/{id} (paged with older_than /
// newer_than), GET /account/info (movement types), GET /customer/recharge_methods/{id},
// POST /customer/transfer_credit, and a billing stand-in for the recharges: the URLs it hands out
// (tokenized gateway, web page, share link) answer unpaid/declined unless a test sets
// Wallet.approveRecharges. Agrupations, movement types and recharge methods come from
// stubs/backend/wallet.json (path overridable with -Dbackendstub.wallet=FILE), re-read on reset.
package backendstub

import com.google.gson.JsonObject
import com.google.gson.annotations.SerializedName
import java.time.Instant
import java.time.OffsetDateTime
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter
import java.time.temporal.ChronoUnit
import java.io.File
import java.util.Locale

class MovementRecord(
    @SerializedName("id") val id: String,
    @SerializedName("account_id") val accountId: Int,
    @SerializedName("date") val date: String,
    @SerializedName("timestamp") val timestamp: String,
    @SerializedName("amount") val amount: String,
    @SerializedName("concept") val concept: String?,
    @SerializedName("meta_type") val metaType: JsonObject?,
    @Transient val at: Instant
)

class Account(val id: Int, val client: ClientRecord, val agrupationId: String) {
    var balance = 0.0
    var updatedAt: Instant = Instant.now()
    /** Oldest first. */
    val movements = mutableListOf<MovementRecord>()
}

class Recharge(val id: Int, val account: Account, val amount: Int) {
    var paid = false
}

object Wallet {
    const val PAGE = 20

    var seed = JsonObject()
    val accounts = mutableListOf<Account>()
    val recharges = mutableListOf<Recharge>()
    /** Billing: recharges are declined unless a test sets this. */
    var approveRecharges = false
    private var lastId = 0

    fun load() {
        val file = File(System.getProperty("backendstub.wallet") ?: "stubs/backend/wallet.json")
        seed = Backend.gson.fromJson(file.readText(), JsonObject::class.java)
        accounts.clear()
        recharges.clear()
        approveRecharges = false
        lastId = 0
    }

    fun agrupation(id: String): JsonObject? =
        seed.getAsJsonArray("agrupations").map { it.asJsonObject }.firstOrNull { it.get("id").asString == id }

    /** The client's account in an agrupation, opened with balance 0 on first use. */
    fun account(client: ClientRecord, agrupationId: String): Account = synchronized(Backend.lock) {
        accounts.firstOrNull { it.client === client && it.agrupationId == agrupationId }
            ?: Account(++lastId, client, agrupationId).also { accounts.add(it) }
    }

    /** Records a movement of a type of wallet.json's meta_types and applies it to the balance. */
    fun addMovement(account: Account, amount: Double, type: String, concept: String? = null,
                    at: Instant = Instant.now()): MovementRecord = synchronized(Backend.lock) {
        val time = at.truncatedTo(ChronoUnit.SECONDS)
        val text = DateTimeFormatter.ISO_OFFSET_DATE_TIME.format(OffsetDateTime.ofInstant(time, ZoneOffset.UTC))
        val movement = MovementRecord((++lastId).toString(), account.id, text, text,
            String.format(Locale.US, "%.2f", amount), concept,
            seed.getAsJsonObject("meta_types").getAsJsonObject(type), time)
        account.movements.add(movement)
        account.movements.sortBy { it.at }
        account.balance += amount
        account.updatedAt = Instant.now()
        movement
    }

    fun balance(account: Account): Map<String, Any?> = mapOf(
        "balance" to account.balance,
        "updated_at" to DateTimeFormatter.ISO_INSTANT.format(account.updatedAt.truncatedTo(ChronoUnit.SECONDS)),
        "currency" to agrupation(account.agrupationId)?.get("currency")?.asString)

    /** A web page or gateway payment: applied only when the billing stand-in approves it. */
    fun pay(recharge: Recharge): Boolean {
        if (approveRecharges && !recharge.paid) {
            recharge.paid = true
            addMovement(recharge.account, recharge.amount.toDouble(), "recharge")
        }
        return recharge.paid
    }

    fun newRecharge(account: Account, amount: Int) = Recharge(++lastId, account, amount).also { recharges.add(it) }
}

private fun parseTime(text: String?): Instant? = text?.let { OffsetDateTime.parse(it).toInstant() }

private fun baseUrl(req: Request) = "http://${req.header("Host")}"

fun walletRoutes() {
    Backend.onReset { Wallet.load() }

    Backend.route("GET", "/account/balance/{id}") { req ->
        val client = Clients.byToken(req.token) ?: return@route error(401, "Invalid token")
        if (Wallet.agrupation(req.pathParams.getValue("id")) == null) return@route error(404, "Agrupación no encontrada")
        ok(Wallet.balance(Wallet.account(client, req.pathParams.getValue("id"))))
    }

    Backend.route("GET", "/account/movements/{id}") { req ->
        val client = Clients.byToken(req.token) ?: return@route error(401, "Invalid token")
        if (Wallet.agrupation(req.pathParams.getValue("id")) == null) return@route error(404, "Agrupación no encontrada")
        val newest = Wallet.account(client, req.pathParams.getValue("id")).movements.reversed()
        val newer = parseTime(req.query["newer_than"])
        val older = parseTime(req.query["older_than"])
        ok(when {
            newer != null -> newest.filter { !it.at.isBefore(newer) }
            older != null -> newest.filter { it.at.isBefore(older) }.take(Wallet.PAGE)
            else -> newest.take(Wallet.PAGE)
        })
    }

    Backend.route("GET", "/account/info") { req ->
        Clients.byToken(req.token) ?: return@route error(401, "Invalid token")
        ok(Wallet.seed.getAsJsonObject("meta_types").entrySet().map { it.value })
    }

    Backend.route("GET", "/customer/recharge_methods/{agrupacion_id}") { req ->
        val client = Clients.byToken(req.token) ?: return@route error(401, "Invalid token")
        if (Wallet.agrupation(req.pathParams.getValue("agrupacion_id")) == null) return@route error(404, "Agrupación no encontrada")
        val account = Wallet.account(client, req.pathParams.getValue("agrupacion_id"))
        ok(Wallet.seed.getAsJsonArray("recharge_methods").map { it.asJsonObject.deepCopy() }.onEach {
            it.addProperty("url", "${baseUrl(req)}/wallet/recharge/${it.get("type").asString}/${account.id}")
        })
    }

    // Tokenized method: a recharge of ?amount on the account, paid at the gateway URL it returns.
    Backend.route("GET", "/wallet/recharge/tokenized/{account}") { req ->
        val account = Wallet.accounts.firstOrNull { it.id.toString() == req.pathParams["account"] }
            ?: return@route error(404, "Cuenta no encontrada")
        val amount = req.query["amount"]?.toIntOrNull()?.takeIf { it > 0 } ?: return@route error(422, "Cantidad no válida")
        ok(mapOf("url" to "${baseUrl(req)}/wallet/recharge/gateway/${Wallet.newRecharge(account, amount).id}"))
    }

    // The gateway charges the recharge: code 0 approved, -1 declined.
    Backend.route("GET", "/wallet/recharge/gateway/{recharge}") { req ->
        val recharge = Wallet.recharges.firstOrNull { it.id.toString() == req.pathParams["recharge"] }
            ?: return@route error(404, "Recarga no encontrada")
        ok(mapOf("code" to if (Wallet.pay(recharge)) 0 else -1))
    }

    // Web page and share link: the payment page of ?amount for the account.
    Backend.route("GET", "/wallet/recharge/{type}/{account}") { req ->
        val account = Wallet.accounts.firstOrNull { it.id.toString() == req.pathParams["account"] }
            ?: return@route error(404, "Cuenta no encontrada")
        val amount = req.query["amount"]?.toIntOrNull()?.takeIf { it > 0 } ?: return@route error(422, "Cantidad no válida")
        val recharge = Wallet.newRecharge(account, amount)
        ok(mapOf("amount" to amount, "paid" to Wallet.pay(recharge)))
    }

    Backend.route("POST", "/customer/transfer_credit") { req ->
        val client = Clients.byToken(req.token) ?: return@route error(401, "Invalid token")
        val form = req.form()
        val agrupationId = form["agrupacion_id"] ?: ""
        if (Wallet.agrupation(agrupationId) == null) return@route error(404, "Agrupación no encontrada")
        val amount = form["amount"]?.replace(',', '.')?.toDoubleOrNull()?.takeIf { it > 0 }
            ?: return@route error(422, "Cantidad no válida")
        val recipient = Clients.all.firstOrNull { it.permalink == form["recipient"] }
            ?: return@route error(404, "Destinatario no encontrado")
        if (recipient === client) return@route error(422, "No puedes transferirte saldo a ti mismo")
        val from = Wallet.account(client, agrupationId)
        if (amount > from.balance + 1e-9) return@route error(422, "Saldo insuficiente")
        Wallet.addMovement(from, -amount, "transfer_sent", recipient.permalink)
        Wallet.addMovement(Wallet.account(recipient, agrupationId), amount, "transfer_received", client.permalink)
        ok(mapOf("message" to "Transferencia realizada"))
    }
}

/** GET /agrupations/search?accounting=true: the wallet's agrupations with the client's account and balance. */
fun walletAgrupations(req: Request): Reply {
    val client = Clients.byToken(req.token) ?: return error(401, "Invalid token")
    return ok(Wallet.seed.getAsJsonArray("agrupations").map { it.asJsonObject.deepCopy() }.onEach {
        val account = Wallet.account(client, it.get("id").asString)
        it.addProperty("account_id", account.id)
        it.add("balance", Backend.gson.toJsonTree(Wallet.balance(account)))
    })
}
