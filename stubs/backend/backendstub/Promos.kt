// Club area of the backend stand-in: stands in for the promos of plus-club merchants and their
// club profiles (POST /promos, GET /promo/{id}, GET /customer/promos, POST /promo, PUT promo/{id},
// DELETE promo/{id}, GET and PUT customer/plus_club), with the JSON keys of the app's
// datamodel.promo classes. Uploaded banners are kept in memory and served at GET /banners/{id}.
package backendstub

import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import java.net.URLDecoder
import java.time.OffsetDateTime
import java.time.format.DateTimeFormatter

class BannerRecord(val id: String, val bytes: ByteArray)

class PromoRecord(
    val id: String,
    val owner: ClientRecord,
    var description: String,
    var discount: Int,
    var beginsAt: String,
    var endsAt: String,
    var tagIds: List<String>,
    var frontBanner: BannerRecord?,
    val banners: MutableList<BannerRecord> = mutableListOf(),
    var validatedAt: String? = null
)

object Promos {
    val all = mutableListOf<PromoRecord>()
    val banners = mutableMapOf<String, BannerRecord>()
    /** Merchant profiles by client id: the PUT customer/plus_club body as sent. */
    val profiles = mutableMapOf<String, JsonObject>()
    private var lastId = 0

    fun nextId(): String { lastId++; return lastId.toString() }

    fun reset() {
        all.clear()
        banners.clear()
        profiles.clear()
        lastId = 0
    }

    /** The configuration's plus-club tags, as TagsPromo objects. */
    fun configTags(): JsonArray =
        Configuration.json.getAsJsonObject("plus_club")?.getAsJsonArray("tags") ?: JsonArray()

    fun profile(client: ClientRecord): JsonObject = profiles[client.id] ?: JsonObject()

    private fun text(profile: JsonObject, key: String): String? =
        profile.get(key)?.takeIf { it.isJsonPrimitive }?.asString?.takeIf { it.isNotEmpty() }

    /** What the profile still lacks, as plus_club_profile_completion_info lists it. */
    fun missing(profile: JsonObject): List<String> {
        val list = mutableListOf<String>()
        if (text(profile, "plus_club_visible_name") == null) list.add("nombre")
        if (text(profile, "plus_club_description") == null) list.add("descripción")
        if (text(profile, "plus_club_address") == null || text(profile, "plus_club_latitude") == null ||
            text(profile, "plus_club_longitude") == null) list.add("dirección")
        if ((profile.getAsJsonArray("tags")?.size() ?: 0) == 0) list.add("etiquetas")
        if (profile.get("plus_club_opening_hours")?.isJsonObject != true) list.add("horario")
        return list
    }

    /** The profile in the shape of PlusClubProfile (tags as {id, name}). */
    fun profileJson(client: ClientRecord): JsonObject {
        val stored = profile(client)
        val json = stored.deepCopy()
        json.add("tags", tagObjects(stored.getAsJsonArray("tags")?.map { it.asString } ?: emptyList()))
        if (!json.has("plus_club_opening_hours")) json.add("plus_club_opening_hours", JsonObject())
        json.add("plus_club_profile_completion_info", Backend.gson.toJsonTree(missing(stored)))
        return json
    }

    fun tagObjects(ids: List<String>): JsonArray {
        val array = JsonArray()
        configTags().filter { it.asJsonObject.get("id").asString in ids }.forEach { array.add(it) }
        return array
    }

    fun bannerJson(banner: BannerRecord?, base: String): JsonElement? = banner?.let {
        Backend.gson.toJsonTree(mapOf("id" to it.id, "original" to "${base}banners/${it.id}", "medium" to "${base}banners/${it.id}"))
    }

    /** A Promo of a list. */
    fun listJson(promo: PromoRecord, base: String): JsonObject {
        val profile = profile(promo.owner)
        val json = JsonObject()
        json.addProperty("id", promo.id)
        json.addProperty("name", text(profile, "plus_club_visible_name") ?: promo.owner.name)
        json.addProperty("discount", promo.discount)
        json.addProperty("validated_at", promo.validatedAt)
        json.addProperty("ends_at", promo.endsAt)
        json.addProperty("address", text(profile, "plus_club_address"))
        json.add("front_banner", bannerJson(promo.frontBanner, base))
        return json
    }

    /** A ResponseDetailPromo. */
    fun detailJson(promo: PromoRecord, base: String): JsonObject {
        val profile = profile(promo.owner)
        val json = JsonObject()
        json.addProperty("description", promo.description)
        json.addProperty("store_description", text(profile, "plus_club_description"))
        json.addProperty("begins_at", promo.beginsAt)
        json.addProperty("ends_at", promo.endsAt)
        json.addProperty("discount", promo.discount)
        json.add("tags", tagObjects(promo.tagIds))
        json.add("assignable_tags", configTags())
        json.add("front_banner", bannerJson(promo.frontBanner, base))
        json.add("banners", JsonArray().also { array -> promo.banners.forEach { array.add(bannerJson(it, base)) } })
        json.addProperty("address", text(profile, "plus_club_address"))
        json.addProperty("phone", promo.owner.phone)
        json.addProperty("share_url", "${base}share/promo/${promo.id}")
        json.addProperty("latitude", text(profile, "plus_club_latitude"))
        json.addProperty("longitude", text(profile, "plus_club_longitude"))
        json.add("opening_hours", profile.get("plus_club_opening_hours") ?: JsonObject())
        return json
    }

    /** Kilometres between two points (haversine). */
    fun distance(lat1: Double, lng1: Double, lat2: Double, lng2: Double): Double {
        val dLat = Math.toRadians(lat2 - lat1)
        val dLng = Math.toRadians(lng2 - lng1)
        val a = Math.sin(dLat / 2) * Math.sin(dLat / 2) +
                Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.sin(dLng / 2) * Math.sin(dLng / 2)
        return 6371 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a))
    }

    fun distanceTo(promo: PromoRecord, lat: Double?, lng: Double?): Double? {
        val profile = profile(promo.owner)
        val pLat = text(profile, "plus_club_latitude")?.toDoubleOrNull()
        val pLng = text(profile, "plus_club_longitude")?.toDoubleOrNull()
        if (lat == null || lng == null || pLat == null || pLng == null) return null
        return distance(lat, lng, pLat, pLng)
    }
}

/** Every value of a repeated query parameter such as tag_ids[]. */
fun queryAll(req: Request, name: String): List<String> =
    (req.rawQuery ?: "").split("&").filter { it.isNotEmpty() }.map { it.split("=", limit = 2) }
        .filter { URLDecoder.decode(it[0], "UTF-8") == name }
        .map { URLDecoder.decode(it.getOrElse(1) { "" }, "UTF-8") }

/** The base URL the app called, "http://host:port/", for the banner and share addresses. */
private fun base(req: Request) = "http://${req.header("Host") ?: "127.0.0.1"}/"

private fun storeBanner(part: FormPart): BannerRecord {
    val banner = BannerRecord(Promos.nextId(), part.bytes)
    Promos.banners[banner.id] = banner
    return banner
}

/** A date as the app sends it ("2026-12-01T00:00:00+0000") in the server's ISO form ("2026-12-01T00:00:00Z"); null when it is none. */
private fun isoDate(text: String): String? =
    runCatching { OffsetDateTime.parse(text, DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss[XXX][XX]")).toInstant().toString() }.getOrNull()

/** Reads and checks the promo form into promo (fresh when null); returns an error reply or null. */
private fun applyForm(req: Request, promo: PromoRecord?, client: ClientRecord): Pair<PromoRecord?, Reply?> {
    val parts = multipart(req)
    fun field(name: String) = parts.firstOrNull { it.name == name && it.fileName == null }?.text?.trim() ?: ""
    val description = field("description")
    val discount = field("discount").toIntOrNull()
    val beginsAt = isoDate(field("begins_at"))
    val endsAt = isoDate(field("ends_at"))
    val tagIds = queryAll(req, "tag_ids[]")
    val front = parts.firstOrNull { it.name == "front_banner" && it.fileName != null }
    val deleted = queryAll(req, "delete_banner[]")
    if (description.isEmpty() || beginsAt == null || endsAt == null) return null to error(422, "description and the dates begins_at and ends_at are required")
    if (discount == null || discount < 5 || discount > 100) return null to error(422, "discount must be between 5 and 100")
    if (tagIds.isEmpty()) return null to error(422, "a tag is required")
    val keepsFront = promo?.frontBanner != null && promo.frontBanner!!.id !in deleted
    if (front == null && !keepsFront) return null to error(422, "front_banner is required")

    val record = promo ?: PromoRecord(Promos.nextId(), client, description, discount, beginsAt, endsAt, tagIds, null)
    record.description = description
    record.discount = discount
    record.beginsAt = beginsAt
    record.endsAt = endsAt
    record.tagIds = tagIds
    record.banners.removeAll { it.id in deleted }
    if (!keepsFront) record.frontBanner = null
    if (front != null) record.frontBanner = storeBanner(front)
    parts.filter { it.name == "banners[]" && it.fileName != null }.forEach { record.banners.add(storeBanner(it)) }
    return record to null
}

fun promoRoutes() {
    Backend.onReset { Promos.reset() }

    // The club list: promos near latitude/longitude (within distance km), with any of the tags,
    // in the order asked (proximity, recent or discount), one page of limit from offset.
    Backend.route("POST", "/promos") { req ->
        val form = req.form()
        val agrupation = Configuration.json.getAsJsonObject("plus_club")?.get("plus_club_agrupation")?.asString
        val lat = form["latitude"]?.toDoubleOrNull()
        val lng = form["longitude"]?.toDoubleOrNull()
        val maxDistance = form["distance"]?.toDoubleOrNull()
        val tags = (form["tags"] ?: "").split(",").filter { it.isNotEmpty() }
        var list = Promos.all.filter { form["agrupacion_id"] == agrupation && it.validatedAt != null }
            .filter { tags.isEmpty() || it.tagIds.any { id -> id in tags } }
            .filter { maxDistance == null || (Promos.distanceTo(it, lat, lng) ?: 0.0) <= maxDistance }
        list = when (form["order"]) {
            "recent" -> list.sortedByDescending { it.id.toInt() }
            "discount" -> list.sortedByDescending { it.discount }
            else -> list.sortedBy { Promos.distanceTo(it, lat, lng) ?: Double.MAX_VALUE }
        }
        val offset = form["offset"]?.toIntOrNull() ?: 0
        val limit = form["limit"]?.toIntOrNull() ?: list.size
        ok(mapOf("promos" to list.drop(offset).take(limit).map { Promos.listJson(it, base(req)) }))
    }

    Backend.route("GET", "/promo/{id}") { req ->
        Clients.byToken(req.token) ?: return@route error(401, "Invalid token")
        val promo = Promos.all.firstOrNull { it.id == req.pathParams["id"] } ?: return@route error(404, "Promo not found")
        ok(Promos.detailJson(promo, base(req)))
    }

    // The merchant's own promos, newest first.
    Backend.route("GET", "/customer/promos") { req ->
        val client = Clients.byToken(req.token) ?: return@route error(401, "Invalid token")
        val list = Promos.all.filter { it.owner == client }.sortedByDescending { it.id.toInt() }
        val offset = req.query["offset"]?.toIntOrNull() ?: 0
        val limit = req.query["limit"]?.toIntOrNull() ?: list.size
        ok(mapOf("promos" to list.drop(offset).take(limit).map { Promos.listJson(it, base(req)) }))
    }

    Backend.route("POST", "/promo") { req ->
        val client = Clients.byToken(req.token) ?: return@route error(401, "Invalid token")
        if (!client.plusClub || client.plusClubCompletion < 100) return@route error(403, "Complete your club profile first")
        val (promo, failure) = applyForm(req, null, client)
        if (failure != null) return@route failure
        Promos.all.add(promo!!)
        ok(Promos.detailJson(promo, base(req)))
    }

    Backend.route("PUT", "/promo/{id}") { req ->
        val client = Clients.byToken(req.token) ?: return@route error(401, "Invalid token")
        val promo = Promos.all.firstOrNull { it.id == req.pathParams["id"] && it.owner == client }
            ?: return@route error(404, "Promo not found")
        val (_, failure) = applyForm(req, promo, client)
        if (failure != null) return@route failure
        ok(Promos.detailJson(promo, base(req)))
    }

    Backend.route("DELETE", "/promo/{id}") { req ->
        val client = Clients.byToken(req.token) ?: return@route error(401, "Invalid token")
        val promo = Promos.all.firstOrNull { it.id == req.pathParams["id"] && it.owner == client }
            ?: return@route error(404, "Promo not found")
        Promos.all.remove(promo)
        ok(mapOf("message" to "Promo deleted"))
    }

    Backend.route("GET", "/banners/{id}") { req ->
        val banner = Promos.banners[req.pathParams["id"]] ?: return@route error(404, "Banner not found")
        ok(banner.bytes)
    }

    Backend.route("GET", "/customer/plus_club") { req ->
        val client = Clients.byToken(req.token) ?: return@route error(401, "Invalid token")
        ok(Promos.profileJson(client))
    }

    // Saves the profile; the client's plus_club_completion follows what it still lacks.
    Backend.route("PUT", "/customer/plus_club") { req ->
        val client = Clients.byToken(req.token) ?: return@route error(401, "Invalid token")
        val body = req.jsonObject()
        Promos.profiles[client.id] = body
        client.plusClubCompletion = 100 - 20 * Promos.missing(body).size
        ok(Promos.profileJson(client))
    }
}
