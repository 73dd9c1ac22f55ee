/*
 * Stand-in for the shop's mahadevapi backend, which can't be had here. It serves the endpoints
 * that the app's ServiceGenerator calls, under /storefront/mahadevapi/, from the data file
 * stubs/mahadevapi.json (the shop's contact values, categories with their products, news,
 * notifications and users). Users made or changed by register.php and verify-user.php live in
 * memory for as long as the server runs.
 *
 * Run on its own: java ... stubs.MahadevApiServerKt [port] [data file]
 */
package stubs

import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import java.security.SecureRandom

class MahadevApiServer(dataFile: File, port: Int = 0) {

    private val data = JsonParser().parse(dataFile.readText()).asJsonObject
    private val users = data.getAsJsonArray("users")
    private val random = SecureRandom()
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0)

    val port: Int get() = server.address.port

    init {
        server.createContext("/storefront/mahadevapi/") { exchange -> handle(exchange) }
        server.start()
    }

    fun stop() = server.stop(0)

    private fun handle(exchange: HttpExchange) {
        val body = exchange.requestBody.reader().readText()
        val request = if (body.isBlank()) JsonObject() else JsonParser().parse(body).asJsonObject
        val reply = synchronized(this) {
            when (exchange.requestURI.path.substringAfterLast('/')) {
                "register.php" -> register(request.text("mobile"))
                "verify-user.php" -> verifyUser(request.text("usertoken"))
                "login.php" -> login(request.text("usertoken"))
                "nb_category.php" -> reply("200", "true", "Categories", categories())
                "nb_news.php" -> reply("200", "true", "News", data.getAsJsonArray("news"))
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
    println("mahadevapi stand-in on http://127.0.0.1:${server.port}/storefront/mahadevapi/")
}
