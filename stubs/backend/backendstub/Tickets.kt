// Support tickets area of the backend stand-in: POST /support_ticket (multipart form of the app's
// ReportActivity) keeps each ticket with its fields and attachments (file name and bytes).
package backendstub

class Attachment(val fileName: String, val bytes: ByteArray)

class Ticket(
    val clientId: String,
    val subject: String,
    val content: String,
    val serviceId: String?,
    val promoId: String?,
    val attachments: List<Attachment>
)

object Tickets {
    val all = mutableListOf<Ticket>()

    fun reset() {
        all.clear()
    }

    /** Fields and files of a multipart/form-data body: name -> values, and the file parts in order. */
    fun parse(req: Request): Pair<Map<String, String>, List<Attachment>> {
        val parts = multipart(req)
        return parts.filter { it.fileName == null }.associate { it.name to it.text } to
                parts.filter { it.fileName != null }.map { Attachment(it.fileName!!, it.bytes) }
    }
}

fun ticketRoutes() {
    Backend.onReset { Tickets.reset() }

    Backend.route("POST", "/support_ticket") { req ->
        val client = Clients.byToken(req.token) ?: return@route error(401, "Invalid token")
        val (fields, files) = Tickets.parse(req)
        val subject = fields["support_ticket[subject]"] ?: ""
        val content = fields["support_ticket[content]"] ?: ""
        if (subject.isEmpty() || content.isEmpty()) return@route error(400, "Subject and content are required")
        Tickets.all.add(Ticket(client.id, subject, content, fields["support_ticket[servicio_id]"],
                fields["support_ticket[promo_id]"], files))
        ok(mapOf("id" to Tickets.all.size))
    }
}
