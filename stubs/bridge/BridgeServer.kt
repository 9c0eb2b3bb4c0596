/*
 * Stand-in for the trading bot's bridge server (the Mac side that commands the bot and the
 * exchange), for running and testing the app here: a JDK HttpServer serving the app's /v1 API from
 * the in-memory World (World.kt). POST /v1/pair trades the printed code for a device id and a base64
 * secret; every other call needs X-CB-Device/Ts/Nonce/Sig = hex HMAC-SHA256 of
 * "method\npath\nbody\nts\nnonce" (ts in seconds, path with its query as sent, but GET /v1/state
 * without its "_" cache-buster), else 401 {"error":"unauthorized"}.
 */
package stubs.bridge

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import org.json.JSONObject
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.security.MessageDigest
import java.security.SecureRandom
import java.util.Base64
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.TimeUnit
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec
import kotlin.math.abs

class BridgeServer(port: Int = 8777) {
    private val wantPort = port
    private val rng = SecureRandom()
    private var http: HttpServer? = null
    private var timer: ScheduledExecutorService? = null
    private val devices = HashMap<String, ByteArray>()
    private val nonces = HashMap<String, Long>()
    /** The in-memory world behind the replies; synchronize on it when touching it from outside. */
    val world = World()
    val port: Int get() = http?.address?.port ?: wantPort
    val pairCode = String(CharArray(6 + rng.nextInt(3)) { "ABCDEFGHJKLMNPQRSTUVWXYZ"[rng.nextInt(24)] })

    fun start(): BridgeServer {
        fun daemon(name: String) = { r: Runnable -> Thread(r, name).apply { isDaemon = true } }
        http = HttpServer.create(InetSocketAddress(wantPort), 0).apply {
            executor = Executors.newFixedThreadPool(4, daemon("bridge-http"))
            createContext("/") { serve(it) }
            start()
        }
        timer = Executors.newSingleThreadScheduledExecutor(daemon("bridge-tick")).apply {
            scheduleAtFixedRate({ runCatching { synchronized(world) { world.tick() } } }, 1, 1, TimeUnit.SECONDS)
        }
        println("bridge: listening on port $port")
        println("bridge: pairing code $pairCode")
        return this
    }

    fun stop() { timer?.shutdownNow(); http?.stop(0); http = null }

    /** FCM stand-in hook: data messages (event_id, kind, expires_at) for the registered token; taking clears them. */
    fun takePushes(): List<Map<String, String>> = synchronized(world) { world.takePushes() }

    /** Test hook: the next close command ends UNRESOLVED, blocking new ones until /v1/close-all/clear. */
    fun failNextClose() = synchronized(world) { world.failNext = true }

    private fun serve(ex: HttpExchange) {
        val (code, out) = try {
            val m = ex.requestMethod.uppercase(); val path = ex.requestURI.rawPath; val query = ex.requestURI.rawQuery
            val body = ex.requestBody.readBytes().toString(Charsets.UTF_8)
            val b = if (body.isBlank()) JSONObject() else runCatching { JSONObject(body) }.getOrNull()
            when {
                m == "POST" && path == "/v1/pair" -> if (b == null) err(400, "bad_json") else pair(b)
                !path.startsWith("/v1/") -> err(404, "not_found")
                !authed(ex, m, path, query, body) -> err(401, "unauthorized")
                b == null -> err(400, "bad_json")
                else -> {
                    fun dec(s: String) = URLDecoder.decode(s, "UTF-8")
                    val q = query.orEmpty().split('&').filter { it.isNotEmpty() }.associate { dec(it.substringBefore('=')) to dec(it.substringAfter('=', "")) }
                    synchronized(world) { world.handle(m, path, q, b) }
                }
            }
        } catch (e: Exception) { err(500, e.toString()) }
        val bytes = out.toString().toByteArray(Charsets.UTF_8)
        ex.responseHeaders.add("Content-Type", "application/json; charset=utf-8")
        ex.sendResponseHeaders(code, bytes.size.toLong())
        ex.responseBody.use { it.write(bytes) }
    }

    private fun pair(b: JSONObject): Reply {
        if (!b.optString("code").trim().equals(pairCode, ignoreCase = true)) return err(403, "bad_code")
        val secret = ByteArray(32).also(rng::nextBytes)
        val id = "dev-" + Integer.toHexString(rng.nextInt(Int.MAX_VALUE))
        synchronized(devices) { devices[id] = secret }
        println("bridge: paired device $id (${b.optString("label")})")
        return 200 to obj("device_id" to id, "secret" to Base64.getEncoder().encodeToString(secret))
    }

    private fun authed(ex: HttpExchange, m: String, path: String, query: String?, body: String): Boolean {
        val h = ex.requestHeaders
        val (dev, ts, nonce, sig) = listOf("Device", "Ts", "Nonce", "Sig").map { h.getFirst("X-CB-$it") ?: return false }
        val key = synchronized(devices) { devices[dev] } ?: return false
        val nowS = System.currentTimeMillis() / 1000
        if (abs(nowS - (ts.toLongOrNull() ?: return false)) > 300) return false
        val paths = listOfNotNull(if (query == null) path else "$path?$query", path.takeIf { query != null && Regex("_=\\d+").matches(query) })
        val ok = paths.any { p ->
            val mac = Mac.getInstance("HmacSHA256").apply { init(SecretKeySpec(key, "HmacSHA256")) }
            val want = mac.doFinal("$m\n$p\n$body\n$ts\n$nonce".toByteArray(Charsets.UTF_8)).joinToString("") { "%02x".format(it) }
            MessageDigest.isEqual(want.toByteArray(), sig.lowercase().toByteArray())
        }
        return ok && synchronized(nonces) { // a nonce is good once
            nonces.entries.removeIf { nowS - it.value > 600 }
            nonces.put("$dev:$nonce", nowS) == null
        }
    }
}

fun main(args: Array<String>) {
    val i = args.indexOf("--port")
    BridgeServer(if (i >= 0 && i + 1 < args.size) args[i + 1].toInt() else 8777).start()
    Thread.currentThread().join()
}
