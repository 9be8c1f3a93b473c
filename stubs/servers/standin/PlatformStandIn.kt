/*
 * STAND-IN for the EXAMPLO platform server (a server that commands phones is not rebuilt here).
 * It listens on loopback, knows the pairing codes it was started with, answers the calls the app
 * makes and keeps what each request carried, uploaded photos included, in `received`.
 * Run alone: main(port, codes...) prints every request; with no code it makes one and prints it.
 */
package standin

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.security.SecureRandom
import java.util.concurrent.CopyOnWriteArrayList
import okhttp3.MultipartReader
import okio.Buffer
import org.json.JSONObject

class PlatformStandIn(private val codes: Set<String>, port: Int = 0) {

    /** One request: its path, its JSON fields or form fields, and an uploaded photo if any. */
    class Received(val path: String, val fields: Map<String, String>, val headers: Map<String, String>, val photo: ByteArray?)

    val received = CopyOnWriteArrayList<Received>()
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0)
    val baseUrl: String get() = "http://127.0.0.1:${server.address.port}"

    init {
        server.createContext("/") { exchange -> exchange.use { handle(it) } }
    }

    fun start(): PlatformStandIn = apply { server.start() }

    fun stop() = server.stop(0)

    fun at(path: String): List<Received> = received.filter { it.path == path }

    private fun handle(exchange: HttpExchange) {
        val path = exchange.requestURI.path
        val body = exchange.requestBody.readBytes()
        val contentType = exchange.requestHeaders.getFirst("Content-Type").orEmpty()
        val fields = LinkedHashMap<String, String>()
        var photo: ByteArray? = null
        if (contentType.startsWith("multipart/")) {
            MultipartReader(Buffer().write(body), contentType.substringAfter("boundary=")).use { reader ->
                while (true) {
                    val part = reader.nextPart() ?: break
                    val disposition = part.headers["Content-Disposition"].orEmpty()
                    val name = Regex("name=\"([^\"]+)\"").find(disposition)?.groupValues?.get(1) ?: continue
                    val bytes = part.body.readByteArray()
                    if (disposition.contains("filename=")) photo = bytes else fields[name] = String(bytes)
                }
            }
        } else if (body.isNotEmpty()) {
            val json = JSONObject(String(body))
            for (key in json.keys()) fields[key] = json.get(key).toString()
        }
        val headers = exchange.requestHeaders.entries.associate { it.key.lowercase() to it.value.first() }
        received.add(Received(path, fields, headers, photo))
        println("platform stand-in: $path $fields${photo?.let { " photo=${it.size} bytes" } ?: ""}")

        val known = path == "/api/registerToken" || path == "/api/camera/heartbeat" ||
            path == "/api/bim360/upload" || path == "/photo360/upload" ||
            path.matches(Regex("/api/bim/inspections/[^/]+/points-device"))
        val code = when {
            !known -> 404
            path == "/api/registerToken" && fields["code"] !in codes -> 404
            else -> 200
        }
        val answer = JSONObject().put("ok", code == 200).toString().toByteArray()
        exchange.responseHeaders.add("Content-Type", "application/json")
        exchange.sendResponseHeaders(code, answer.size.toLong())
        exchange.responseBody.write(answer)
    }

    companion object {
        @JvmStatic
        fun main(args: Array<String>) {
            val port = args.firstOrNull()?.toIntOrNull() ?: 8090
            val codes = args.drop(1).toMutableSet()
            if (codes.isEmpty()) codes.add(newCode())
            val standIn = PlatformStandIn(codes, port).start()
            println("platform stand-in on ${standIn.baseUrl}, pairing codes: $codes")
        }

        /** A new 6-character pairing code of capital letters and digits. */
        fun newCode(): String {
            val chars = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789"
            val random = SecureRandom()
            return (1..6).map { chars[random.nextInt(chars.length)] }.joinToString("")
        }
    }
}
