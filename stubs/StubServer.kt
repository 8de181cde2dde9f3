/*
 * Stand-in for the app's own server (the PHP "movie_api" and its media host), which can't be had here.
 * A small working replacement on 127.0.0.1 and a free port: accounts and sessions in memory, catalogue,
 * packages, update document, IPTV playlist and EPG from the data files in stubs/data (whose {BASE}
 * names this server's own address), and generated media. Billing is a stand-in: a bill stays unpaid
 * until a test calls markPaid(); no HTTP route can pay it.
 */
package stubs

import com.google.gson.Gson
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.sun.net.httpserver.Headers
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.time.LocalDate
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList

class StubServer : AutoCloseable {

    class Account(val name: String, val email: String, val password: String) {
        var token = ""
        var deviceId = ""
        var subEnd: LocalDate? = null
        val subscribed get() = subEnd?.let { !it.isBefore(LocalDate.now()) } ?: false
    }

    class Bill(val account: Account, val packageId: Int) { var paid = false }

    private val gson = Gson()
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
    val base = "http://127.0.0.1:${server.address.port}"
    val apiUrl = "$base/movie_api/"

    val accounts = ConcurrentHashMap<String, Account>()
    val bills = ConcurrentHashMap<String, Bill>()
    val pings = CopyOnWriteArrayList<JsonObject>()
    val fcmTokens = CopyOnWriteArrayList<Map<String, String>>()
    /** Every request's path and headers, in arrival order. */
    val requests = CopyOnWriteArrayList<Pair<String, Headers>>()
    /** Route -> text served instead of its data file, for a test that needs another document. */
    val overrides = ConcurrentHashMap<String, String>()
    private val dataDir = File("stubs/data")

    init {
        server.createContext("/") { ex ->
            // A client that hangs up mid-answer (a player seeking) is no error; the rest get a 500.
            try { handle(ex) } catch (e: Exception) { runCatching { send(ex, 500, "text/plain", (e.message ?: "ralat").toByteArray()) } }
        }
        // One thread per exchange: a player reading a long media file must not hold up the API.
        server.executor = java.util.concurrent.Executors.newCachedThreadPool()
        server.start()
    }

    override fun close() = server.stop(0)

    private companion object {
        val POSTED = setOf("register.php", "login.php", "check_session.php", "create_bill.php", "watch_ping.php")
    }

    /** Stands in for the payment gateway's callback: the bill is paid and its account gets the package's days. */
    fun markPaid(billCode: String) {
        val bill = bills.getValue(billCode)
        val days = data("get_packages.php").asJsonArray.map { it.asJsonObject }
            .first { it["id"].asInt == bill.packageId }["days"].asLong
        val from = bill.account.subEnd?.takeIf { bill.account.subscribed } ?: LocalDate.now()
        bill.account.subEnd = from.plusDays(days)
        bill.paid = true
    }

    private fun data(route: String) = JsonParser.parseString(text(route))

    private fun dataFile(route: String) = File(dataDir, route.replace(".php", ".json"))

    private fun text(route: String) = (overrides[route] ?: dataFile(route).readText()).replace("{BASE}", base)

    private fun handle(ex: HttpExchange) {
        val path = ex.requestURI.path
        requests += path to ex.requestHeaders
        val body = ex.requestBody.readBytes().toString(Charsets.UTF_8)
        val route = path.removePrefix("/movie_api/")
        when {
            path.startsWith("/media/") -> media(ex, path)
            path.startsWith("/bill/") -> {
                val bill = bills[path.removePrefix("/bill/")]
                val status = if (bill?.paid == true) "Dibayar" else "Belum dibayar"
                send(ex, if (bill == null) 404 else 200, "text/html", "<html><body><h1>Bil: $status</h1></body></html>".toByteArray())
            }
            route == "save_fcm_token.php" -> {
                fcmTokens += body.split("&").associate { p ->
                    p.substringBefore("=") to URLDecoder.decode(p.substringAfter("="), "UTF-8")
                }
                json(ex, mapOf("success" to true))
            }
            route == "get_episodes.php" -> {
                val eps = data(route).asJsonObject[ex.requestURI.query?.substringAfter("movie_id=") ?: ""]
                json(ex, if (eps == null) mapOf("success" to false, "message" to "Tiada episod")
                         else mapOf("success" to true, "episodes" to eps))
            }
            route in POSTED -> json(ex, api(route, if (body.isBlank()) JsonObject() else JsonParser.parseString(body).asJsonObject))
            overrides.containsKey(route) || dataFile(route).isFile -> send(ex, 200, if (route.endsWith(".php")) "application/json" else "text/plain", text(route).toByteArray())
            else -> send(ex, 404, "text/plain", "Tiada".toByteArray())
        }
    }

    private fun api(route: String, req: JsonObject): Map<String, Any?> {
        fun s(k: String) = req[k]?.takeIf { !it.isJsonNull }?.asString ?: ""
        val session = accounts.values.firstOrNull { it.token.isNotEmpty() && it.token == s("token") }
        val sessionOk = session != null && session.deviceId == s("device_id")
        fun auth(a: Account, msg: String) = mapOf("success" to true, "message" to msg, "token" to a.token,
            "user_name" to a.name, "has_subscription" to a.subscribed, "sub_end_date" to a.subEnd?.toString())
        fun fail(msg: String) = mapOf("success" to false, "message" to msg)
        return when (route) {
            "register.php" -> when {
                s("email").isEmpty() || s("password").isEmpty() -> fail("Maklumat tidak lengkap")
                accounts.containsKey(s("email")) -> fail("Emel sudah didaftarkan")
                else -> Account(s("name"), s("email"), s("password")).let { a ->
                    a.token = UUID.randomUUID().toString(); a.deviceId = s("device_id")
                    accounts[a.email] = a
                    auth(a, "Pendaftaran berjaya")
                }
            }
            "login.php" -> accounts[s("email")]?.takeIf { it.password == s("password") }?.let { a ->
                // A new token bound to this device: the session of any other device stops being valid.
                a.token = UUID.randomUUID().toString(); a.deviceId = s("device_id")
                auth(a, "Log masuk berjaya")
            } ?: fail("Emel atau kata laluan salah")
            "check_session.php" -> if (!sessionOk) mapOf("valid" to false, "message" to "Sesi tidak sah. Sila log masuk semula.")
                else mapOf("valid" to true, "has_subscription" to session!!.subscribed, "sub_end_date" to session.subEnd?.toString())
            "create_bill.php" -> when {
                !sessionOk -> fail("Sesi tidak sah")
                data("get_packages.php").asJsonArray.none { it.asJsonObject["id"].asInt == req["package_id"]?.asInt } -> fail("Pakej tidak wujud")
                else -> {
                    val code = UUID.randomUUID().toString().take(8)
                    bills[code] = Bill(session!!, req["package_id"].asInt)
                    mapOf("success" to true, "payment_url" to "$base/bill/$code", "bill_code" to code)
                }
            }
            "watch_ping.php" -> if (session == null) fail("Token tidak sah") else { pings += req; mapOf("success" to true) }
            else -> fail("Tiada laluan $route")
        }
    }

    /**
     * A WAV file of silence (8 kHz, 16-bit mono), written as it is read; the length in seconds comes from
     * the name, e.g. /media/movie1-90.wav. A "Range: bytes=N-" request gets the rest from byte N.
     */
    private fun media(ex: HttpExchange, path: String) {
        val seconds = Regex("-(\\d+)\\.wav$").find(path)?.groupValues?.get(1)?.toLong()
            ?: return send(ex, 404, "text/plain", "Tiada".toByteArray())
        val total = 44 + seconds * 16000
        val header = ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN)
            .put("RIFF".toByteArray()).putInt((total - 8).toInt()).put("WAVEfmt ".toByteArray())
            .putInt(16).putShort(1).putShort(1).putInt(8000).putInt(16000).putShort(2).putShort(16)
            .put("data".toByteArray()).putInt((total - 44).toInt()).array()
        var pos = Regex("bytes=(\\d+)-").find(ex.requestHeaders.getFirst("Range") ?: "")?.groupValues?.get(1)?.toLong() ?: 0L
        ex.responseHeaders["Content-Type"] = "audio/wav"
        if (pos > 0) ex.responseHeaders["Content-Range"] = "bytes $pos-${total - 1}/$total"
        ex.sendResponseHeaders(if (pos > 0) 206 else 200, total - pos)
        ex.responseBody.use { out ->
            if (pos < 44) { out.write(header, pos.toInt(), 44 - pos.toInt()); pos = 44 }
            val silence = ByteArray(64 * 1024)
            while (pos < total) {
                val n = minOf(silence.size.toLong(), total - pos).toInt()
                out.write(silence, 0, n); pos += n
            }
        }
    }

    private fun json(ex: HttpExchange, obj: Any) = send(ex, 200, "application/json", gson.toJson(obj).toByteArray())

    private fun send(ex: HttpExchange, code: Int, type: String, bytes: ByteArray) {
        ex.responseHeaders["Content-Type"] = type
        ex.sendResponseHeaders(code, if (bytes.isEmpty()) -1 else bytes.size.toLong())
        ex.responseBody.use { it.write(bytes) }
    }
}
