// Replacement of the ERP server for runs and tests: a small working server on a free loopback port,
// written from what the app sends and reads (data/Api.kt, Repo, SyncEngine, AppUpdater). Data lives
// in memory, seeded from stubs/seed.json; it is not the product's server.
package erpstub

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import java.security.MessageDigest
import java.util.UUID
import java.util.concurrent.Executors
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.boolean
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.int
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put

/**
 * Runs an in-memory HTTP server on a free loopback port, seeded from a JSON file, for the app to
 * talk to during runs and tests. Health, login, logout and app-update requests need no session.
 * Every other path needs the erp_session cookie, and any request that is not a GET must also send
 * an X-CSRF-Token header that matches the token issued at login. Known modules get list, create,
 * update and delete on their records, with required-field checks. POS checkout prices each line,
 * deducts stock and stores a sale. Request handling and the two public query methods are
 * synchronized on the instance, so they do not interleave over the shared maps and the id counter,
 * which all modules share. Call start before sending requests.
 */
class ErpStubServer(seedFile: File = File("stubs/seed.json")) {
    private class Session(val user: JsonObject, val csrf: String)

    private val seed = Json.parseToJsonElement(seedFile.readText()).jsonObject
    private val users = seed.getValue("users").jsonArray.map { it.jsonObject }
    private val modules = seed.getValue("modules").jsonObject
    private val records = HashMap<String, MutableList<JsonObject>>()
    private val sessions = HashMap<String, Session>()
    private var lastId = 0L
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)

    // The newest build on offer; the seed sets it, tests may raise it or swap the file.
    private val update = seed.getValue("update").jsonObject
    var versionCode = update.getValue("versionCode").jsonPrimitive.int
    var versionName = update.text("versionName")
    var updateFile = File(seedFile.parentFile, update.getValue("file").jsonPrimitive.content)

    val baseUrl get() = "http://127.0.0.1:${server.address.port}/"

    init {
        for ((module, list) in seed.getValue("records").jsonObject)
            for (r in list.jsonArray) insert(module, r.jsonObject)
        server.executor = Executors.newFixedThreadPool(4)
        server.createContext("/") { ex -> ex.use { runCatching { route(it) }.onFailure { e -> it.send(500, error(e.toString())) } } }
    }

    fun start() = apply { server.start() }
    fun stop() = server.stop(0)

    /** Ends every session, as the server does when sessions time out. */
    @Synchronized fun expireSessions() = sessions.clear()

    /** The module's stored records, oldest first. */
    @Synchronized fun records(module: String): List<JsonObject> = records[module].orEmpty().toList()

    private fun error(msg: String) = buildJsonObject { put("error", msg) }

    private fun insert(module: String, body: JsonObject): JsonObject {
        val id = ++lastId
        val rec = JsonObject(body + ("id" to JsonPrimitive(id)) +
            if (module == "vouchers" && body.text("voucher_no").isBlank()) mapOf("voucher_no" to JsonPrimitive("V-%04d".format(id))) else emptyMap())
        records.getOrPut(module) { mutableListOf() }.add(rec)
        return rec
    }

    private fun JsonObject.text(key: String) = (this[key] as? JsonPrimitive)?.takeIf { it.isString || it.toString() != "null" }?.content.orEmpty()
    private fun JsonObject.number(key: String, default: Double = 0.0) = text(key).toDoubleOrNull() ?: default
    private fun round2(v: Double) = Math.round(v * 100.0) / 100.0

    /** The first required field left blank, or null. */
    private fun missingField(module: String, rec: JsonObject): String? =
        modules.getValue(module).jsonObject["fields"]?.jsonArray?.map { it.jsonObject }
            ?.firstOrNull { it["required"]?.jsonPrimitive?.boolean == true && rec.text(it.text("name")).isBlank() }?.text("name")

    @Synchronized
    private fun route(ex: HttpExchange) {
        val path = ex.requestURI.path.trim('/')
        val method = ex.requestMethod
        val cookies = ex.requestHeaders["Cookie"].orEmpty().flatMap { it.split(";") }
            .associate { it.trim().substringBefore("=") to it.trim().substringAfter("=") }
        val body by lazy { Json.parseToJsonElement(ex.requestBody.readBytes().decodeToString().ifBlank { "{}" }).jsonObject }
        when (path) {
            "api/health" -> return ex.send(200, buildJsonObject { put("status", "ok") })
            "api/login" -> return login(ex, body)
            "api/logout" -> {
                sessions.remove(cookies["erp_session"])
                ex.responseHeaders.add("Set-Cookie", "erp_session=; Max-Age=0; Path=/")
                ex.responseHeaders.add("Set-Cookie", "erp_csrf=; Max-Age=0; Path=/")
                return ex.send(200, buildJsonObject { put("ok", true) })
            }
            "api/app/latest" -> return ex.send(200, buildJsonObject {
                put("versionCode", versionCode); put("versionName", versionName)
                put("apkUrl", "api/app/download"); put("notes", update.text("notes"))
                put("mandatory", update.getValue("mandatory").jsonPrimitive.boolean); put("size", updateFile.length())
                put("sha256", MessageDigest.getInstance("SHA-256").digest(updateFile.readBytes()).joinToString("") { "%02x".format(it) })
            })
            "api/app/download" -> {
                val bytes = updateFile.readBytes()
                ex.responseHeaders.add("Content-Type", "application/vnd.android.package-archive")
                ex.sendResponseHeaders(200, bytes.size.toLong())
                return ex.responseBody.write(bytes)
            }
        }
        val session = sessions[cookies["erp_session"]] ?: return ex.send(401, error("Sign in required."))
        if (method != "GET" && ex.requestHeaders.getFirst("X-CSRF-Token") != session.csrf)
            return ex.send(403, error("CSRF token missing or invalid."))
        val parts = path.split("/")
        when {
            path == "api/config" -> ex.send(200, buildJsonObject { put("modules", modules); put("permissions", JsonArray(emptyList())) })
            path == "api/metrics" -> ex.send(200, buildJsonObject {
                put("counts", JsonObject(modules.keys.associateWith { JsonPrimitive(records[it]?.size ?: 0) }))
            })
            path == "api/pos/checkout" && method == "POST" -> checkout(ex, body)
            parts.size in 3..4 && parts[1] == "records" -> {
                val module = parts[2]
                if (module !in modules) return ex.send(404, error("Unknown module: $module"))
                val list = records.getOrPut(module) { mutableListOf() }
                val index = if (parts.size == 4) list.indexOfFirst { it.text("id") == parts[3] }.takeIf { it >= 0 }
                    ?: return ex.send(404, error("No such record.")) else -1
                when (method) {
                    "GET" -> {
                        val limit = ex.requestURI.query.orEmpty().substringAfter("limit=", "50").substringBefore("&").toIntOrNull() ?: 50
                        ex.send(200, buildJsonObject { put("records", JsonArray(list.reversed().take(limit))) })
                    }
                    "POST" -> missingField(module, body)?.let { ex.send(400, error("$it is required.")) }
                        ?: insert(module, body).let { ex.send(201, buildJsonObject { put("id", it.getValue("id")); put("record", it) }) }
                    "PUT" -> {
                        val merged = JsonObject(list[index] + body + ("id" to list[index].getValue("id")))
                        missingField(module, merged)?.let { ex.send(400, error("$it is required.")) }
                            ?: run { list[index] = merged; ex.send(200, buildJsonObject { put("record", merged) }) }
                    }
                    "DELETE" -> { list.removeAt(index); ex.send(200, buildJsonObject { put("ok", true) }) }
                    else -> ex.send(405, error("Method not allowed."))
                }
            }
            else -> ex.send(404, error("Not found."))
        }
    }

    private fun login(ex: HttpExchange, body: JsonObject) {
        val user = users.firstOrNull {
            it.text("email").equals(body.text("email"), ignoreCase = true) && it.text("password") == body.text("password")
        } ?: return ex.send(401, error("Wrong email or password."))
        val token = UUID.randomUUID().toString(); val csrf = UUID.randomUUID().toString()
        sessions[token] = Session(user, csrf)
        ex.responseHeaders.add("Set-Cookie", "erp_session=$token; Path=/; HttpOnly")
        ex.responseHeaders.add("Set-Cookie", "erp_csrf=$csrf; Path=/")
        ex.send(200, buildJsonObject { put("user", JsonObject(user - "password")) })
    }

    /** Prices, GST and stock come from storefront_products; stock is deducted and a pos_sales record kept. */
    private fun checkout(ex: HttpExchange, body: JsonObject) {
        val products = records.getOrPut("storefront_products") { mutableListOf() }
        val lines = body["lines"]?.jsonArray.orEmpty().map { it.jsonObject }
        if (lines.isEmpty()) return ex.send(400, error("No lines to check out."))
        val found = lines.map { l ->
            val i = products.indexOfFirst { it.text("sku") == l.text("sku") }
            if (i < 0) return ex.send(400, error("Unknown product: ${l.text("sku")}"))
            i to l.number("qty")
        }
        val discount = body.number("discount_pct")
        var subtotal = 0.0; var tax = 0.0
        for ((i, qty) in found) {
            val p = products[i]
            val base = round2(p.number("price") * qty * (1 - discount / 100))
            subtotal += base; tax += round2(base * p.number("gst_rate", 18.0) / 100)
            products[i] = JsonObject(p + ("stock" to JsonPrimitive(p.number("stock") - qty)))
        }
        // The receipt number comes from the id that insert gives the sale next.
        val receipt = insert("pos_sales", buildJsonObject {
            put("receipt_no", "POS-%05d".format(lastId + 1))
            put("register", body.text("register")); put("payment_mode", body.text("payment_mode"))
            put("customer_phone", body.text("customer_phone")); put("discount_pct", discount)
            put("subtotal", round2(subtotal)); put("tax", round2(tax)); put("total", round2(subtotal + tax))
        })
        ex.send(200, buildJsonObject { put("receipt", receipt) })
    }

    private fun HttpExchange.send(code: Int, body: JsonElement) {
        val bytes = body.toString().toByteArray()
        responseHeaders.add("Content-Type", "application/json")
        sendResponseHeaders(code, bytes.size.toLong())
        responseBody.write(bytes)
    }
}
