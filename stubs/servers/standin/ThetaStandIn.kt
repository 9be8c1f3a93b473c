/*
 * STAND-IN for a RICOH THETA camera (a device is not rebuilt here). It listens on a loopback
 * address, port 80, and asks for digest auth (qop auth) on every call: user "THETA" + serial,
 * password the serial's digits. It answers /osc/info, camera.takePicture, its status (in progress
 * a few times, then done with results.fileUrl) and the photo, a JPEG that it draws.
 */
package standin

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.awt.Color
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.net.InetSocketAddress
import java.security.MessageDigest
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicInteger
import javax.imageio.ImageIO
import org.json.JSONObject

class ThetaStandIn(val serial: String, val host: String, port: Int = 80) {

    private val realm = "RICOH THETA X"
    private val username = "THETA$serial"
    private val password = serial.filter { it.isDigit() }
    private val nonces = ConcurrentHashMap.newKeySet<String>()
    private val statusPolls = ConcurrentHashMap<String, AtomicInteger>()
    private val pictureCount = AtomicInteger(0)
    private val photos = ConcurrentHashMap<String, ByteArray>()
    private val server = HttpServer.create(InetSocketAddress(host, port), 0)

    /** Pictures taken so far. */
    val picturesTaken: Int get() = pictureCount.get()

    init {
        server.createContext("/") { exchange -> exchange.use { handle(it) } }
    }

    fun start(): ThetaStandIn = apply { server.start() }

    fun stop() = server.stop(0)

    private fun handle(exchange: HttpExchange) {
        val method = exchange.requestMethod
        val path = exchange.requestURI.path
        val body = exchange.requestBody.readBytes().toString(Charsets.UTF_8)
        if (!authorized(exchange.requestHeaders.getFirst("Authorization"), method, path)) {
            val nonce = UUID.randomUUID().toString().replace("-", "")
            nonces.add(nonce)
            exchange.responseHeaders.add(
                "WWW-Authenticate",
                "Digest realm=\"$realm\", qop=\"auth\", nonce=\"$nonce\", opaque=\"${md5(realm)}\""
            )
            return send(exchange, 401, "text/plain", "Unauthorized".toByteArray())
        }
        when {
            method == "GET" && path == "/osc/info" -> sendJson(
                exchange,
                JSONObject().put("manufacturer", "RICOH").put("model", "RICOH THETA X").put("serialNumber", serial)
            )
            // Any other command name, such as camera.setOptions, falls to the 404 branch here,
            // while a real THETA accepts it.
            method == "POST" && path == "/osc/commands/execute" && JSONObject(body).optString("name") == "camera.takePicture" -> {
                val id = "${pictureCount.incrementAndGet()}"
                statusPolls[id] = AtomicInteger(0)
                sendJson(exchange, JSONObject().put("name", "camera.takePicture").put("state", "inProgress").put("id", id))
            }
            method == "POST" && path == "/osc/commands/status" -> {
                val id = JSONObject(body).optString("id")
                val polls = statusPolls[id] ?: return send(exchange, 400, "text/plain", "unknown id".toByteArray())
                // The third status poll for an id always reports done, however little time has
                // passed; a real THETA reports done only once the capture has finished.
                if (polls.incrementAndGet() < 3) {
                    sendJson(exchange, JSONObject().put("name", "camera.takePicture").put("state", "inProgress").put("id", id))
                } else {
                    val file = "/files/100RICOH/R${id.padStart(7, '0')}.JPG"
                    photos[file] = drawPhoto(id.toInt())
                    // JSON as the camera writes it, slashes escaped.
                    val fileUrl = "http://$host$file".replace("/", "\\/")
                    val text = """{"name":"camera.takePicture","state":"done","id":"$id","results":{"fileUrl":"$fileUrl"}}"""
                    send(exchange, 200, "application/json", text.toByteArray())
                }
            }
            method == "GET" && photos.containsKey(path) -> send(exchange, 200, "image/jpeg", photos.getValue(path))
            else -> send(exchange, 404, "text/plain", "Not found".toByteArray())
        }
    }

    private fun authorized(header: String?, method: String, path: String): Boolean {
        if (header == null || !header.startsWith("Digest ")) return false
        val values = Regex("(\\w+)=(?:\"([^\"]*)\"|([^,\\s]+))").findAll(header)
            .associate { it.groupValues[1] to it.groupValues[2].ifEmpty { it.groupValues[3] } }
        val nonce = values["nonce"] ?: return false
        if (nonce !in nonces || values["username"] != username || values["realm"] != realm) return false
        if (values["uri"] != path || values["qop"] != "auth") return false
        val ha1 = md5("$username:$realm:$password")
        val ha2 = md5("$method:$path")
        val expected = md5("$ha1:$nonce:${values["nc"]}:${values["cnonce"]}:auth:$ha2")
        return values["response"] == expected
    }

    private fun drawPhoto(shade: Int): ByteArray {
        // The photo is a 64 by 32 JPEG of one colour, not the full-size 360° image a real THETA
        // makes.
        val image = BufferedImage(64, 32, BufferedImage.TYPE_INT_RGB)
        val graphics = image.createGraphics()
        graphics.color = Color(40 * shade % 256, 120, 200)
        graphics.fillRect(0, 0, 64, 32)
        graphics.dispose()
        return ByteArrayOutputStream().also { ImageIO.write(image, "jpg", it) }.toByteArray()
    }

    private fun sendJson(exchange: HttpExchange, json: JSONObject) =
        send(exchange, 200, "application/json", json.toString().toByteArray())

    private fun send(exchange: HttpExchange, code: Int, type: String, bytes: ByteArray) {
        exchange.responseHeaders.add("Content-Type", type)
        exchange.sendResponseHeaders(code, bytes.size.toLong())
        exchange.responseBody.write(bytes)
    }

    private fun md5(text: String): String =
        MessageDigest.getInstance("MD5").digest(text.toByteArray()).joinToString("") { "%02x".format(it) }

    companion object {
        /** main(serial, host): serves until stopped. */
        @JvmStatic
        fun main(args: Array<String>) {
            val standIn = ThetaStandIn(args.getOrElse(0) { "YR10123456" }, args.getOrElse(1) { "127.0.0.5" }).start()
            println("THETA stand-in on http://${standIn.host}/ serial ${standIn.serial}")
        }
    }
}
