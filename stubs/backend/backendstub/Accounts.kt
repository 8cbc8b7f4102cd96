// Accounts area of the backend stand-in: log in (POST /authenticate), the FCM token upload, sign-up
// with its availability checks, activation codes (the SMS the real backend would send is printed
// to the log and kept in Accounts.activationCodes), password recovery mails and the Facebook login
// (the sign-in service itself is not stood in: the app sends the fb_uid it got from it).
package backendstub

import kotlin.random.Random

object Accounts {
    /** Phone -> activation code of accounts signed up and not yet activated. */
    val activationCodes = mutableMapOf<String, String>()

    /** Client id -> last FCM token it uploaded. */
    val fcmTokens = mutableMapOf<String, String>()

    /** Client id -> Facebook uid it signed up with. */
    val fbUids = mutableMapOf<String, String>()

    /** E-mails a password recovery mail was sent to, in order. */
    val recoveryMails = mutableListOf<String>()


    fun reset() {
        activationCodes.clear()
        fcmTokens.clear()
        fbUids.clear()
        recoveryMails.clear()
    }

    /** The app checks phones as "00" + country code + local number; accounts keep the local number. */
    fun byPhone(value: String): ClientRecord? =
            Clients.all.firstOrNull { it.phone.isNotEmpty() && (value == it.phone || value.endsWith(it.phone) && value.startsWith("00")) }

    fun byEmail(value: String): ClientRecord? = Clients.all.firstOrNull { it.email.isNotEmpty() && it.email.equals(value, true) }

    /** Null when free; else the error the app shows: 405 (offers activation) while the account awaits its code. */
    fun taken(client: ClientRecord?, what: String): Reply? = when {
        client == null -> null
        activationCodes.containsKey(client.phone) -> error(405, "The $what belongs to an account that is not activated yet")
        else -> error(400, "The $what is already registered")
    }

    fun newCode(phone: String): String {
        val code = Random.nextInt(100000, 1000000).toString()
        activationCodes[phone] = code
        println("backendstub: activation code for $phone is $code")
        return code
    }
}

fun accountRoutes() {
    Backend.onReset { Accounts.reset() }

    Backend.route("POST", "/authenticate") { req ->
        val body = req.jsonObject()
        val phone = body.get("phone")?.asString ?: ""
        val client = Clients.all.firstOrNull { it.phone == phone && it.password == (body.get("password")?.asString ?: "") }
                ?: return@route error(401, "Wrong phone or password")
        if (Accounts.activationCodes.containsKey(client.phone)) return@route error(406, "The account is not activated yet")
        ok(client)
    }

    Backend.route("PUT", "/customer/fcm_token") { req ->
        val client = Clients.byToken(req.token) ?: return@route error(401, "Invalid token")
        Accounts.fcmTokens[client.id] = req.jsonObject().get("token")?.asString ?: ""
        ok(mapOf("message" to "Token saved"))
    }

    Backend.route("GET", "/customer/available/telefono") { req ->
        Accounts.taken(Accounts.byPhone(req.query["value"] ?: ""), "phone") ?: ok(mapOf("message" to "Available"))
    }

    Backend.route("GET", "/customer/available/email") { req ->
        Accounts.taken(Accounts.byEmail(req.query["value"] ?: ""), "e-mail") ?: ok(mapOf("message" to "Available"))
    }

    Backend.route("POST", "/customer/signup") { req ->
        val body = req.jsonObject()
        fun field(key: String) = body.get(key)?.takeIf { !it.isJsonNull }?.asString ?: ""
        val phone = field("phone")
        val email = field("email")
        when {
            phone.isEmpty() || email.isEmpty() || field("nombre").isEmpty() || field("contrasena").isEmpty() ->
                return@route error(400, "Phone, e-mail, name and password are required")
            field("contrasena") != field("contrasena_confirmation") -> return@route error(400, "The passwords differ")
        }
        Accounts.taken(Accounts.byPhone(phone), "phone")?.let { return@route it }
        Accounts.taken(Accounts.byEmail(email), "e-mail")?.let { return@route it }
        val client = Clients.add(phone, field("contrasena"), field("nombre"), email, body.get("es_empresa")?.asBoolean ?: false)
        Accounts.newCode(phone)
        ok(mapOf("phone" to client.phone, "name" to client.name, "email" to client.email))
    }

    Backend.route("POST", "/customer/resend_activation_code") { req ->
        val phone = req.jsonObject().get("phone")?.asString ?: ""
        if (!Accounts.activationCodes.containsKey(phone)) return@route error(404, "No account awaits activation for $phone")
        Accounts.newCode(phone)
        ok(mapOf("message" to "A new code was sent to $phone"))
    }

    Backend.route("POST", "/customer/confirm") { req ->
        val body = req.jsonObject()
        val phone = body.get("phone")?.asString ?: ""
        val code = Accounts.activationCodes[phone]
        if (code == null || code != body.get("activation_code")?.asString) return@route error(400, "Wrong activation code")
        Accounts.activationCodes.remove(phone)
        ok(Clients.all.first { it.phone == phone })
    }


    Backend.route("POST", "/customer/recover_password") { req ->
        val email = req.form()["email"] ?: ""
        Accounts.byEmail(email) ?: return@route error(404, "Mail not found")
        Accounts.recoveryMails.add(email)
        ok(mapOf("message" to "We sent a new password to $email"))
    }

    Backend.route("POST", "/customer/facebook_login") { req ->
        val body = req.jsonObject()
        fun field(key: String) = body.get(key)?.takeIf { !it.isJsonNull }?.asString ?: ""
        val fbUid = field("fb_uid")
        if (fbUid.isEmpty()) return@route error(400, "fb_uid is required")
        Clients.all.firstOrNull { Accounts.fbUids[it.id] == fbUid }?.let { return@route ok(it) }
        // Unknown Facebook user: 404 until the app sends the phone of the sign-up form.
        val phone = field("phone")
        if (phone.isEmpty()) return@route error(404, "No account for this Facebook user")
        Accounts.taken(Accounts.byPhone(phone), "phone")?.let { return@route it }
        val client = Clients.add(phone, "", field("name"), field("email"))
        Accounts.fbUids[client.id] = fbUid
        ok(client)
    }
}
