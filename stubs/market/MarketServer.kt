/*
 * Stand-in for the exchange's BTCUSDT futures kline REST endpoint and kline WebSocket stream,
 * for running and testing the app here. Serves GET /fapi/v1/klines and /ws/btcusdt@kline_<tf>.
 * Prices follow a generated path that is a pure function of time: history is stable, REST and
 * stream agree, and the current bar moves with the wall clock.
 */
package stubs.market

import java.net.InetAddress
import java.util.Locale
import java.util.concurrent.*
import kotlin.math.*
import okhttp3.HttpUrl
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okhttp3.mockwebserver.*

private const val MIN = 60_000L
private val INTERVALS = mapOf("1m" to MIN, "3m" to 3 * MIN, "5m" to 5 * MIN, "15m" to 15 * MIN,
    "30m" to 30 * MIN, "1h" to 60 * MIN, "2h" to 120 * MIN, "4h" to 240 * MIN, "6h" to 360 * MIN,
    "8h" to 480 * MIN, "12h" to 720 * MIN, "1d" to 1440 * MIN)

/** BTCUSDT price path: piecewise-linear value noise at several time scales (30 s up to ~180 days). */
object PricePath {
    const val STEP = 30_000L   // every knot of every scale lies on this grid
    private val periods = longArrayOf(1, 4, 20, 120, 720, 2880, 20160, 86400, 518400).map { it * STEP }
    private val amps = periods.map { 0.03 * sqrt(it / 86_400_000.0) }   // ~3 %/day, Brownian-like

    /** Deterministic value in [-1, 1] for (scale, knot) — splitmix64. */
    fun noise(scale: Long, knot: Long): Double {
        var z = scale * 0x9E3779B97F4A7C15uL.toLong() + knot * 0x632BE59BD9B4E019L
        z = (z xor (z ushr 30)) * 0xBF58476D1CE4E5B9uL.toLong()
        z = (z xor (z ushr 27)) * 0x94D049BB133111EBuL.toLong()
        z = z xor (z ushr 31)
        return (z ushr 11).toDouble() / (1L shl 53) * 2 - 1
    }

    fun price(t: Long): Double {
        var x = 0.0
        for (k in periods.indices) {
            val p = periods[k]; val i = Math.floorDiv(t, p); val f = (t - i * p).toDouble() / p
            x += amps[k] * (noise(k.toLong(), i) * (1 - f) + noise(k.toLong(), i + 1) * f)
        }
        return 60_000.0 * exp(x)
    }
}

/** One bar as of [now]; highs/lows are exact because the path only turns on the STEP grid. */
class Bar(val open: Long, val ms: Long, now: Long) {
    val closed = now >= open + ms
    private val end = min(now, open + ms)
    val o = PricePath.price(open)
    val c = PricePath.price(end)
    var h = max(o, c); private set
    var l = min(o, c); private set
    val v: Double

    init {
        var t = open + PricePath.STEP
        while (t < end) { val p = PricePath.price(t); h = max(h, p); l = min(l, p); t += PricePath.STEP }
        val perMinute = 150.0 * (1.0 + 0.6 * PricePath.noise(99, open / ms + ms))   // BTC per minute
        v = perMinute * (end - open) / MIN
    }

    /**
     * Each bar has seven fields, ending with the close time. The exchange's kline arrays also
     * carry quote volume, trade count, taker buy volumes and an ignored field.
     */
    fun restJson() = "[$open,${px(o)},${px(h)},${px(l)},${px(c)},${vol(v)},${open + ms - 1}]"

    /**
     * The exchange's kline event also carries first and last trade ids, trade count, quote volume
     * and taker buy volumes, which this frame lacks.
     */
    fun streamJson(tf: String, now: Long) = "{\"e\":\"kline\",\"E\":$now,\"s\":\"BTCUSDT\",\"k\":{" +
        "\"t\":$open,\"T\":${open + ms - 1},\"s\":\"BTCUSDT\",\"i\":\"$tf\",\"o\":${px(o)},\"h\":${px(h)}," +
        "\"l\":${px(l)},\"c\":${px(c)},\"v\":${vol(v)},\"x\":$closed}}"

    private fun px(p: Double) = String.format(Locale.ROOT, "\"%.2f\"", Math.round(p * 10) / 10.0)
    private fun vol(x: Double) = String.format(Locale.ROOT, "\"%.3f\"", x)
}

class MarketServer(private val requestedPort: Int = 0) {
    private val server = MockWebServer()
    private val timer = Executors.newSingleThreadScheduledExecutor { Thread(it, "market-feed").apply { isDaemon = true } }
    private var weightMinute = 0L
    private var weightUsed = 0

    val port: Int get() = server.port
    val baseHttp: String get() = "http://127.0.0.1:$port"
    val baseWs: String get() = "ws://127.0.0.1:$port"

    fun start(): MarketServer {
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse {
                val url = request.requestUrl ?: return MockResponse().setResponseCode(400)
                return when {
                    url.encodedPath == "/fapi/v1/klines" && request.method == "GET" -> klines(url)
                    url.encodedPath.startsWith("/ws/") -> stream(url.encodedPath.removePrefix("/ws/"))
                    else -> MockResponse().setResponseCode(404)
                }
            }
        }
        server.start(InetAddress.getByName("127.0.0.1"), requestedPort)
        return this
    }

    fun stop() { timer.shutdownNow(); server.shutdown() }

    private fun error(code: Int, msg: String) = MockResponse().setResponseCode(400)
        .setHeader("Content-Type", "application/json").setBody("{\"code\":$code,\"msg\":\"$msg\"}")

    /** Used weight this minute, klines weighted by limit as the exchange does. */
    @Synchronized private fun addWeight(limit: Int): Int {
        val minute = System.currentTimeMillis() / MIN
        if (minute != weightMinute) { weightMinute = minute; weightUsed = 0 }
        weightUsed += when { limit < 100 -> 1; limit < 500 -> 2; limit <= 1000 -> 5; else -> 10 }
        return weightUsed
    }

    private fun klines(url: HttpUrl): MockResponse {
        if (url.queryParameter("symbol") != "BTCUSDT") return error(-1121, "Invalid symbol.")
        val ms = INTERVALS[url.queryParameter("interval")] ?: return error(-1120, "Invalid interval.")
        val limit = url.queryParameter("limit")?.let { it.toIntOrNull() ?: -1 } ?: 500
        if (limit !in 1..1500) return error(-1130, "Invalid limit.")
        // Only symbol, interval, limit and startTime are read. An endTime parameter is ignored,
        // whereas the exchange stops the bars at it.
        val start = url.queryParameter("startTime")?.let { it.toLongOrNull() ?: return error(-1100, "Illegal startTime.") }
        val now = System.currentTimeMillis()
        val current = now / ms * ms
        val first = if (start != null) Math.floorDiv(start + ms - 1, ms) * ms else current - (limit - 1) * ms
        val body = generateSequence(first) { it + ms }.take(limit).takeWhile { it <= current }
            .joinToString(",", "[", "]") { Bar(it, ms, now).restJson() }
        // Weight is reported in the header but never enforced. The exchange answers 429 once the
        // per-minute weight limit is passed, while this server keeps serving.
        return MockResponse().setHeader("Content-Type", "application/json")
            .setHeader("X-MBX-USED-WEIGHT-1M", addWeight(limit).toString()).setBody(body)
    }

    private fun stream(name: String): MockResponse {
        val tf = name.removePrefix("btcusdt@kline_")
        val ms = INTERVALS[tf]?.takeIf { name.startsWith("btcusdt@") } ?: return MockResponse().setResponseCode(404)
        return MockResponse().withWebSocketUpgrade(object : WebSocketListener() {
            @Volatile private var task: ScheduledFuture<*>? = null
            private var lastOpen = -1L   // touched only on the timer thread

            override fun onOpen(webSocket: WebSocket, response: Response) { next(webSocket, 0) }

            private fun next(ws: WebSocket, delay: Long) {
                runCatching { task = timer.schedule({ tick(ws) }, delay, TimeUnit.MILLISECONDS) }
            }

            private fun tick(ws: WebSocket) {
                val now = System.currentTimeMillis()
                val current = now / ms * ms
                // The bar that just ended gets its closed frame first, then the new bar.
                if (lastOpen in 0 until current && !ws.send(Bar(lastOpen, ms, now).streamJson(tf, now))) return
                lastOpen = current
                if (!ws.send(Bar(current, ms, now).streamJson(tf, now))) return
                next(ws, min(1000L + ThreadLocalRandom.current().nextLong(1000), current + ms - now + 5))
            }

            override fun onClosing(ws: WebSocket, code: Int, reason: String) { task?.cancel(false); ws.close(1000, null) }
            override fun onFailure(ws: WebSocket, t: Throwable, response: Response?) { task?.cancel(false) }
        })
    }
}

fun main(args: Array<String>) {
    val port = args.indexOf("--port").takeIf { it >= 0 }?.let { args.getOrNull(it + 1)?.toIntOrNull() } ?: 0
    val s = MarketServer(port).start()
    println("market stand-in: REST ${s.baseHttp}/fapi/v1/klines  WS ${s.baseWs}/ws/btcusdt@kline_<tf>")
    CountDownLatch(1).await()
}
