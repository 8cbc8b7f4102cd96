// Profile area of the backend stand-in (stands in for the customer account service):
// PUT /customer/update_profile (multipart: "name", and a file part "avatar" or "logo" that is kept
// in memory and served back at GET /customer/files/{client}/{name}) and
// PUT /customer/request_remove_account.
package backendstub

object Profiles {
    /** Uploaded files by "clientId/fileName", as the text of their part. */
    val files = mutableMapOf<String, String>()

    /** Ids of the clients that asked for their account to be removed. */
    val removeRequested = mutableSetOf<String>()

    fun reset() {
        files.clear()
        removeRequested.clear()
    }
}

/** One part of a multipart body: its form name, file name (null for a plain field) and content. */
class Part(val name: String, val fileName: String?, val content: String)

fun multipartParts(req: Request): List<Part> {
    val boundary = req.header("Content-Type")?.substringAfter("boundary=", "")?.trim('"') ?: return emptyList()
    if (boundary.isEmpty()) return emptyList()
    return req.body.split("--$boundary").mapNotNull { chunk ->
        val headEnd = chunk.indexOf("\r\n\r\n")
        if (headEnd < 0) return@mapNotNull null
        val head = chunk.substring(0, headEnd)
        val disposition = head.lines().firstOrNull { it.startsWith("Content-Disposition", ignoreCase = true) } ?: return@mapNotNull null
        val name = Regex("name=\"([^\"]*)\"").find(disposition)?.groupValues?.get(1) ?: return@mapNotNull null
        val fileName = Regex("filename=\"([^\"]*)\"").find(disposition)?.groupValues?.get(1)
        Part(name, fileName, chunk.substring(headEnd + 4).removeSuffix("\r\n"))
    }
}

fun profileRoutes() {
    Backend.onReset { Profiles.reset() }

    // Replies the updated client; a file part becomes its avatar (or logo) URL on this stand-in.
    Backend.route("PUT", "/customer/update_profile") { req ->
        val client = Clients.byToken(req.token) ?: return@route error(401, "Invalid token")
        val parts = multipartParts(req)
        val name = parts.firstOrNull { it.name == "name" }?.content
        if (name.isNullOrEmpty()) return@route error(422, "name required")
        client.name = name
        parts.firstOrNull { it.fileName != null && (it.name == "avatar" || it.name == "logo") }?.let { file ->
            Profiles.files["${client.id}/${file.fileName}"] = file.content
            val url = "http://${req.header("Host")}/customer/files/${client.id}/${file.fileName}"
            if (file.name == "logo") client.logo = url else client.avatar = url
        }
        ok(client)
    }

    Backend.route("GET", "/customer/files/{client}/{name}") { req ->
        Profiles.files["${req.pathParams["client"]}/${req.pathParams["name"]}"]?.let { ok(it) } ?: error(404, "No such file")
    }

    Backend.route("PUT", "/customer/request_remove_account") { req ->
        val client = Clients.byToken(req.token) ?: return@route error(401, "Invalid token")
        Profiles.removeRequested.add(client.id)
        ok(mapOf("message" to "Your account will be removed"))
    }
}
