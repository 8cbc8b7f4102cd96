// Profile area of the backend stand-in (stands in for the customer account service):
// PUT /customer/update_profile (multipart: "name", and a file part "avatar" or "logo" that is kept
// in memory and served back at GET /customer/files/{client}/{name}), PUT /customer/renew_privacy and
// PUT /customer/request_remove_account.
package backendstub

object Profiles {
    /** Uploaded files by "clientId/fileName", as the bytes of their part. */
    val files = mutableMapOf<String, ByteArray>()

    /** Ids of the clients that asked for their account to be removed. */
    val removeRequested = mutableSetOf<String>()

    fun reset() {
        files.clear()
        removeRequested.clear()
    }
}

fun profileRoutes() {
    Backend.onReset { Profiles.reset() }

    // Replies the updated client; a file part becomes its avatar (or logo) URL on this stand-in.
    Backend.route("PUT", "/customer/update_profile") { req ->
        val client = Clients.byToken(req.token) ?: return@route error(401, "Invalid token")
        val parts = multipart(req)
        val name = parts.firstOrNull { it.name == "name" }?.text
        if (name.isNullOrEmpty()) return@route error(422, "name required")
        client.name = name
        parts.firstOrNull { it.fileName != null && (it.name == "avatar" || it.name == "logo") }?.let { file ->
            Profiles.files["${client.id}/${file.fileName}"] = file.bytes
            val url = "http://${req.header("Host")}/customer/files/${client.id}/${file.fileName}"
            if (file.name == "logo") client.logo = url else client.avatar = url
        }
        ok(client)
    }

    Backend.route("GET", "/customer/files/{client}/{name}") { req ->
        Profiles.files["${req.pathParams["client"]}/${req.pathParams["name"]}"]?.let { ok(it) } ?: error(404, "No such file")
    }

    // The client accepts the renewed privacy policy.
    Backend.route("PUT", "/customer/renew_privacy") { req ->
        val client = Clients.byToken(req.token) ?: return@route error(401, "Invalid token")
        client.renewPrivacy = false
        ok(mapOf("message" to "Privacy policy accepted"))
    }

    Backend.route("PUT", "/customer/request_remove_account") { req ->
        val client = Clients.byToken(req.token) ?: return@route error(401, "Invalid token")
        Profiles.removeRequested.add(client.id)
        ok(mapOf("message" to "Your account will be removed"))
    }
}
