// Favourites area of the backend stand-in (stands in for the customer's saved and recent
// addresses): GET/POST /favorites, PUT/DELETE /favorite/{id} and GET /last_addresses, kept per
// client in memory (JSON keys of the app's datamodel/Favorite and LastAddresses).
package backendstub

import com.google.gson.JsonObject
import com.google.gson.annotations.SerializedName

/**
 * Favourites and recent addresses are kept per client id in two maps, with ids taken from one
 * counter shared by all clients. Both add and the PUT route clear every other default of that
 * client before setting one, so at most one favourite stays default. Every route first resolves
 * the client from the token and answers 401 when it is unknown, and a client with no entries gets
 * an empty list.
 */
class FavoriteRecord(
    @SerializedName("id") val id: String,
    @SerializedName("alias") var alias: String?,
    @SerializedName("address") val address: JsonObject,
    @SerializedName("default_favorite") var defaultFavorite: Boolean = false
)

object Favorites {
    /** Favourites by client id. */
    val byClient = mutableMapOf<String, MutableList<FavoriteRecord>>()

    /** Recent addresses by client id, newest first (LastAddresses keys: name, street, latitude...). */
    val lastAddresses = mutableMapOf<String, MutableList<JsonObject>>()
    private var lastId = 0

    /** Adds a favourite for the client; address holds the Address keys (name, latitude, longitude...). */
    fun add(client: ClientRecord, alias: String?, address: JsonObject, default: Boolean = false): FavoriteRecord =
        synchronized(Backend.lock) {
            lastId++
            val list = byClient.getOrPut(client.id) { mutableListOf() }
            if (default) list.forEach { it.defaultFavorite = false }
            FavoriteRecord(lastId.toString(), alias, address, default).also { list.add(it) }
        }

    fun reset() {
        byClient.clear()
        lastAddresses.clear()
        lastId = 0
    }
}

fun favoriteRoutes() {
    Backend.onReset { Favorites.reset() }

    Backend.route("GET", "/favorites") { req ->
        val client = Clients.byToken(req.token) ?: return@route error(401, "Invalid token")
        ok(Favorites.byClient[client.id] ?: emptyList<FavoriteRecord>())
    }

    // Body {"favorito":{"alias":..,"default_favorite":..,"address"|"direccion":{...}}}.
    Backend.route("POST", "/favorites") { req ->
        val client = Clients.byToken(req.token) ?: return@route error(401, "Invalid token")
        val favorito = req.jsonObject().getAsJsonObject("favorito") ?: return@route error(422, "favorito required")
        val address = (favorito.get("address") ?: favorito.get("direccion"))?.takeIf { it.isJsonObject }
            ?: return@route error(422, "address required")
        Favorites.add(client, favorito.get("alias")?.asString, address.asJsonObject,
            favorito.get("default_favorite")?.asBoolean ?: false)
        ok(mapOf("message" to "Favorite created"))
    }

    // Body {"favorito":{"alias":..,"default_favorite":bool}}; a client has at most one default.
    Backend.route("PUT", "/favorite/{id}") { req ->
        val client = Clients.byToken(req.token) ?: return@route error(401, "Invalid token")
        val list = Favorites.byClient[client.id] ?: mutableListOf()
        val favorite = list.firstOrNull { it.id == req.pathParams["id"] } ?: return@route error(404, "Favorite not found")
        val favorito = req.jsonObject().getAsJsonObject("favorito") ?: return@route error(422, "favorito required")
        favorito.get("alias")?.takeIf { !it.isJsonNull }?.let { favorite.alias = it.asString }
        favorito.get("default_favorite")?.let { value ->
            if (value.asBoolean) list.forEach { it.defaultFavorite = false }
            favorite.defaultFavorite = value.asBoolean
        }
        ok(mapOf("message" to "Favorite updated"))
    }

    Backend.route("DELETE", "/favorite/{id}") { req ->
        val client = Clients.byToken(req.token) ?: return@route error(401, "Invalid token")
        val removed = Favorites.byClient[client.id]?.removeIf { it.id == req.pathParams["id"] } ?: false
        if (!removed) return@route error(404, "Favorite not found")
        ok(mapOf("message" to "Favorite deleted"))
    }

    Backend.route("GET", "/last_addresses") { req ->
        val client = Clients.byToken(req.token) ?: return@route error(401, "Invalid token")
        ok(Favorites.lastAddresses[client.id] ?: emptyList<JsonObject>())
    }
}
