/*
 * Stand-in for the shop's mahadevapi backend, which can't be had here. It serves the endpoints
 * that the app's ServiceGenerator calls, under /storefront/mahadevapi/, from the data file
 * stubs/mahadevapi.json (the shop's contact values, categories with their products, news,
 * notifications and users). Users made or changed by register.php and verify-user.php live in
 * memory for as long as the server runs.
 *
 * It serves HTTPS only, with a certificate for baseUrl's host that it makes at start (keytool) and
 * keeps in keyStore. Its port takes a client's CONNECT requests, as a proxy would, and tunnels them
 * to the HTTPS server, so the app's requests to baseUrl arrive here when the client's proxy is set
 * to this port and it trusts keyStore.
 *
 * Run on its own: java ... stubs.MahadevApiServerKt [port] [data file]
 */
package stubs

import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.galleza.mahadevapp.retrofitClient.baseUrl
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.net.Socket
import java.net.URI
import java.security.KeyStore
import java.security.SecureRandom
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import kotlin.concurrent.thread

class MahadevApiServer(dataFile: File, port: Int = 0) {

    val data: JsonObject = JsonParser().parse(dataFile.readText()).asJsonObject
    private val users = data.getAsJsonArray("users")
    private val random = SecureRandom()
    private val server = HttpsServer.create(InetSocketAddress("127.0.0.1", 0), 0)
    private val proxy = ServerSocket(port, 0, InetAddress.getByName("127.0.0.1"))

    val port: Int get() = proxy.localPort

    val keyStore: File = File.createTempFile("mahadevapi", ".p12").apply {
        delete()
        deleteOnExit()
        val host = URI(baseUrl).host
        val keytool = File(System.getProperty("java.home"), "bin/keytool").path
        val made = ProcessBuilder(keytool, "-genkeypair", "-keystore", path, "-storepass", PASSWORD,
            "-keypass", PASSWORD, "-alias", host, "-keyalg", "RSA", "-dname", "CN=$host",
            "-ext", "SAN=dns:$host", "-validity", "30").inheritIO().start().waitFor()
        check(made == 0) { "keytool could not make the certificate" }
    }

    init {
        val keys = KeyStore.getInstance("PKCS12").apply { keyStore.inputStream().use { load(it, PASSWORD.toCharArray()) } }
        val keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm())
            .apply { init(keys, PASSWORD.toCharArray()) }.keyManagers
        server.httpsConfigurator = HttpsConfigurator(SSLContext.getInstance("TLS").apply { init(keyManagers, null, null) })
        server.createContext("/storefront/mahadevapi/") { exchange -> handle(exchange) }
        server.start()
        thread(isDaemon = true) { while (!proxy.isClosed) runCatching { tunnel(proxy.accept()) } }
    }

    fun stop() {
        proxy.close()
        server.stop(0)
    }

    /** Answers a CONNECT request, whatever host it names, by joining the client to the HTTPS server. */
    private fun tunnel(client: Socket) = thread(isDaemon = true) {
        val head = StringBuilder()
        val input = client.getInputStream()
        while (!head.endsWith("\r\n\r\n")) {
            val byte = input.read()
            if (byte < 0) return@thread client.close()
            head.append(byte.toChar())
        }
        if (!head.startsWith("CONNECT ")) {
            client.getOutputStream().write("HTTP/1.1 405 Method Not Allowed\r\nContent-Length: 0\r\n\r\n".toByteArray())
            return@thread client.close()
        }
        client.getOutputStream().write("HTTP/1.1 200 Connection established\r\n\r\n".toByteArray())
        val target = Socket("127.0.0.1", server.address.port)
        pipe(target, client)
        pipe(client, target)
    }

    private fun pipe(from: Socket, to: Socket) = thread(isDaemon = true) {
        runCatching { from.getInputStream().copyTo(to.getOutputStream()) }
        from.close()
        to.close()
    }

    private fun handle(exchange: HttpExchange) {
        val body = exchange.requestBody.reader().readText()
        val request = if (body.isBlank()) JsonObject() else JsonParser().parse(body).asJsonObject
        val reply = synchronized(this) {
            when (exchange.requestURI.path.substringAfterLast('/')) {
                "register.php" -> register(request.text("mobile"))
                "verify-user.php" -> verifyUser(request.text("usertoken"))
                "login.php" -> login(request.text("usertoken"))
                "nb_category.php" -> list("Categories", "No categories found", categories())
                "nb_news.php" -> list("News", "No news found", data.getAsJsonArray("news"))
                "nb_notification.php" ->
                    reply("200", "true", "Notifications", data.getAsJsonArray("notifications"))
                else -> null
            }
        }
        val bytes = (reply ?: reply("404", "false", "No such service", null)).toString().toByteArray()
        exchange.responseHeaders.add("Content-Type", "application/json")
        exchange.sendResponseHeaders(if (reply == null) 404 else 200, bytes.size.toLong())
        exchange.responseBody.use { it.write(bytes) }
    }

    private fun register(mobile: String?): JsonObject {
        if (mobile.isNullOrEmpty()) return reply("400", "false", "Mobile number is required", null)
        val user = userWhere("mobile", mobile) ?: JsonObject().also {
            it.addProperty("mobile", mobile)
            users.add(it)
        }
        user.addProperty("usertoken", ByteArray(16).also(random::nextBytes).joinToString("") { "%02x".format(it) })
        user.addProperty("userotp", "%04d".format(random.nextInt(10000)))
        val body = JsonObject()
        body.add("usertoken", user["usertoken"])
        body.add("userotp", user["userotp"])
        return reply("200", "true", "OTP sent to $mobile", body)
    }

    private fun verifyUser(token: String?): JsonObject {
        val user = userWhere("usertoken", token) ?: return reply("401", "false", "Invalid user", null)
        user.addProperty("verified", true)
        val body = JsonObject()
        body.add("usertoken", user["usertoken"])
        return reply("200", "true", "Mobile number verified", body)
    }

    private fun login(token: String?): JsonObject {
        val user = userWhere("usertoken", token) ?: return reply("401", "false", "Invalid user", null)
        if (user["deactivated"]?.asBoolean == true) return reply("200", "true", "Deactivate!", null)
        return reply("200", "true", "Welcome", data.getAsJsonObject("contact"))
    }

    /** The categories as the app reads them: each product carries its category's id, and a count. */
    private fun categories(): JsonArray {
        val categories = data.getAsJsonArray("categories").deepCopy()
        for (category in categories.map { it.asJsonObject }) {
            val products = category.getAsJsonArray("allproducts")
            products.forEach { it.asJsonObject.add("catid", category["catid"]) }
            category.addProperty("totalprd", products.size().toString())
        }
        return categories
    }

    /** A list's reply, or with nothing in it, an error with no data. */
    private fun list(message: String, none: String, items: JsonArray): JsonObject =
        if (items.size() == 0) reply("404", "false", none, null) else reply("200", "true", message, items)

    private fun userWhere(key: String, value: String?): JsonObject? =
        users.map { it.asJsonObject }.firstOrNull { value != null && it.text(key) == value }

    private fun JsonObject.text(key: String): String? = this[key]?.takeUnless { it.isJsonNull }?.asString

    private fun reply(code: String, result: String, message: String, body: JsonElement?): JsonObject {
        val reply = JsonObject()
        reply.addProperty("ResponseCode", code)
        reply.addProperty("Result", result)
        reply.addProperty("ResponseMsg", message)
        reply.add("data", body)
        return reply
    }
}

fun main(args: Array<String>) {
    val server = MahadevApiServer(File(args.getOrElse(1) { "stubs/mahadevapi.json" }), args.getOrElse(0) { "8080" }.toInt())
    println("mahadevapi stand-in: HTTPS through the proxy (CONNECT) at 127.0.0.1:${server.port}, " +
        "its certificate in ${server.keyStore} (password $PASSWORD)")
}

const val PASSWORD = "mahadevapi"
