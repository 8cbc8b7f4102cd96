// Clients area of the backend stand-in: the client accounts (JSON keys of the app's
// datamodel/Client) and GET /token/valid.
package backendstub

import com.google.gson.annotations.SerializedName
import java.util.UUID

/**
 * Accounts live in one list with ids from a counter that reset zeroes; byToken returns the first
 * account whose authToken equals the token, or null when the token is null or matches none.
 */
class ClientRecord(
    @SerializedName("id") val id: String,
    @SerializedName("permalink") val permalink: String,
    @SerializedName("phone") var phone: String,
    @SerializedName("name") var name: String,
    @SerializedName("email") var email: String,
    @Transient var password: String,
    @SerializedName("auth_token") var authToken: String,
    @SerializedName("company") var company: Boolean = false,
    @SerializedName("renew_privacy") var renewPrivacy: Boolean = false,
    @SerializedName("avatar") var avatar: String? = null,
    @SerializedName("logo") var logo: String? = null,
    @SerializedName("rating") var rating: String? = null,
    @SerializedName("plus_club") var plusClub: Boolean = false,
    @SerializedName("plus_club_completion") var plusClubCompletion: Int = 0
)

object Clients {
    val all = mutableListOf<ClientRecord>()
    private var lastId = 0

    /** Adds a client with a fresh id, permalink and auth_token; the token is `.authToken`. */
    fun add(phone: String, password: String, name: String = "", email: String = "",
            company: Boolean = false, renewPrivacy: Boolean = false): ClientRecord = synchronized(Backend.lock) {
        lastId++
        val client = ClientRecord(lastId.toString(), UUID.randomUUID().toString().take(8), phone, name, email,
                password, UUID.randomUUID().toString().replace("-", ""), company, renewPrivacy)
        all.add(client)
        client
    }

    fun byToken(token: String?): ClientRecord? = all.firstOrNull { token != null && it.authToken == token }

    fun reset() {
        all.clear()
        lastId = 0
    }
}

fun clientRoutes() {
    Backend.onReset { Clients.reset() }

    Backend.route("GET", "/token/valid") { req ->
        val client = Clients.byToken(req.token) ?: return@route error(401, "Invalid token")
        ok(client)
    }
}
