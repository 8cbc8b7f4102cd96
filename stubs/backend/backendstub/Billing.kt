// Stand-in for the billing services outside the backend, on a second local HTTP server: the card
// gateway's SOAP web service (trataPeticion) and the web pages that pay a service or add a method.
// The gateway answers declined and the pages answer unpaid / not added unless a test calls
// approveCards() / acceptPages(). The backend hands out this server's addresses.
package backendstub

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.util.Base64
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec

/**
 * A lazily started JDK HttpServer sends every path through handle, which takes Backend.lock, picks
 * a reply by the first path segment and always answers 200, turning any exception into an HTML
 * page. The gateway takes the signed DATOSENTRADA block and looks up the order's Base64 key in
 * Payments.orders. It then compares that block's HMAC-SHA256 with DS_SIGNATURE. The add and pay
 * pages both depend on pagesAccept, and reset clears both flags and the request log.
 */
object Billing {
    private var server: HttpServer? = null
    var cardsApproved = false
    var pagesAccept = false
    /** The REQUEST blocks the gateway received, last one last. */
    val gatewayRequests = mutableListOf<String>()

    fun approveCards() = synchronized(Backend.lock) { cardsApproved = true }
    fun acceptPages() = synchronized(Backend.lock) { pagesAccept = true }

    fun reset() {
        cardsApproved = false
        pagesAccept = false
        gatewayRequests.clear()
    }

    /** Base URL "http://127.0.0.1:PORT/", starting the server on first use. */
    fun url(): String {
        val running = server ?: HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).also {
            it.createContext("/") { exchange -> handle(exchange) }
            it.start()
            server = it
        }
        return "http://127.0.0.1:${running.address.port}/"
    }

    private fun handle(exchange: HttpExchange) {
        val parts = exchange.requestURI.path.split("/").filter { it.isNotEmpty() }
        val (type, text) = try {
            synchronized(Backend.lock) {
                when (parts.firstOrNull()) {
                    "card-gateway" -> "text/xml" to gateway(exchange.requestBody.readBytes().toString(Charsets.UTF_8))
                    "add" -> "text/html" to addPage(parts[1], exchange.requestHeaders.getFirst("Authorization"))
                    "pay" -> "text/html" to payPage(parts[1])
                    else -> "text/html" to page("No encontrado")
                }
            }
        } catch (e: Exception) {
            "text/html" to page(e.toString())
        }
        val bytes = text.toByteArray(Charsets.UTF_8)
        exchange.responseHeaders.set("Content-Type", "$type; charset=utf-8")
        exchange.sendResponseHeaders(200, bytes.size.toLong())
        exchange.responseBody.use { it.write(bytes) }
    }

    private fun page(message: String) = "<html><body><p>$message</p></body></html>"

    private fun addPage(methodId: String, token: String?): String {
        val client = Clients.byToken(token) ?: return page("Sesión no válida")
        if (!pagesAccept) return page("No se ha añadido el método de pago")
        Payments.give(client, methodId)
        return page("Método de pago añadido")
    }

    private fun payPage(serviceId: String): String {
        Payments.servicePaid[serviceId] = pagesAccept
        return page(if (pagesAccept) "Pago realizado" else "Pago no realizado")
    }

    private fun tag(text: String, name: String) = Regex("<$name>(.*?)</$name>", RegexOption.DOT_MATCHES_ALL).find(text)?.groupValues?.get(1)

    /** Checks the request's HMAC-SHA256 signature with the order's key; replies Ds_Response 0000 (paid) or 0190 (declined). */
    private fun gateway(soap: String): String {
        val request = tag(soap, "REQUEST") ?: ""
        gatewayRequests.add(request)
        val signed = Regex("<DATOSENTRADA>.*</DATOSENTRADA>", RegexOption.DOT_MATCHES_ALL).find(request)?.value ?: ""
        val order = tag(signed, "DS_MERCHANT_ORDER") ?: ""
        val key = Payments.orders[order]?.key
        val valid = key != null && tag(request, "DS_SIGNATURE") == Base64.getEncoder().encodeToString(
            Mac.getInstance("HmacSHA256").apply { init(SecretKeySpec(Base64.getDecoder().decode(key), "HmacSHA256")) }
                .doFinal(signed.toByteArray(Charsets.UTF_8)))
        val result = if (!valid) "<CODIGO>SIS0042</CODIGO>"
            else "<CODIGO>0</CODIGO><OPERACION><Ds_Order>$order</Ds_Order><Ds_Response>${if (cardsApproved) "0000" else "0190"}</Ds_Response></OPERACION>"
        return "<soapenv:Envelope xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\"><soapenv:Body><trataPeticionResponse>" +
            "<trataPeticionReturn><![CDATA[<RETORNOXML>$result</RETORNOXML>]]></trataPeticionReturn></trataPeticionResponse></soapenv:Body></soapenv:Envelope>"
    }
}
