package com.garvezo.phone

import java.io.IOException
import java.util.concurrent.TimeUnit
import kotlin.coroutines.resume
import kotlinx.coroutines.suspendCancellableCoroutine
import okhttp3.Call
import okhttp3.Callback
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import org.json.JSONArray
import org.json.JSONObject

/**
 * 바이낸스 선물 BTCUSDT K선 조회(REST)·실시간 피드(WebSocket)와 지표 계산.
 * 조회 limit은 호출부가 넘긴다.
 */
object Market {
    const val SYMBOL = "BTCUSDT"
    const val LOAD_LIMIT = 499   // full-load 기본
    const val INCR_LIMIT = 99    // 증분·조각 병합 기본
    const val GAP_LIMIT  = 99    // 끊긴 구간 백필
    const val TAIL_LIMIT = 50    // 실시간 폴링용 경량 tail
    // 거래소 주소 재정의(로컬 대역 거래소용, 예 "http://127.0.0.1:9000") — null 이면 바이낸스 실주소
    @Volatile var base: String? = null
    private val REST get() = base?.let { "$it/fapi/v1/klines" } ?: "https://fapi.binance.com/fapi/v1/klines"
    private val WSS get() = base?.let { it.replaceFirst("http", "ws") + "/ws" } ?: "wss://fstream.binance.com/ws"

    // 가격 피드용 WebSocket 클라이언트 — kline 스트림을 받는다.
    private val ws by lazy {
        OkHttpClient.Builder()
            .pingInterval(20, TimeUnit.SECONDS)   // 조용한 장에도 키얼라이브
            .connectTimeout(15, TimeUnit.SECONDS)
            .readTimeout(0, TimeUnit.MILLISECONDS) // 스트림이라 read 데드라인 없음(핑·프레임으로 생존 확인)
            .build()
    }

    // REST 조회 클라이언트 — callTimeout으로 호출 전체에 상한을 둔다.
    private val rest by lazy {
        OkHttpClient.Builder()
            .connectTimeout(10, TimeUnit.SECONDS)
            .readTimeout(15, TimeUnit.SECONDS)
            .callTimeout(25, TimeUnit.SECONDS)
            .retryOnConnectionFailure(false)
            .build()
    }

    // K선 조회 — 코루틴이 취소되면 HTTP 호출도 취소한다
    suspend fun fetchAsync(tf: Tf, limit: Int, purpose: String, startTime: Long? = null): Fetched =
        suspendCancellableCoroutine { cont ->
            val url = buildString {
                append(REST).append("?symbol=").append(SYMBOL)
                append("&interval=").append(tf.api).append("&limit=").append(limit)
                if (startTime != null) append("&startTime=").append(startTime)
            }
            val call = rest.newCall(Request.Builder().url(url)
                .header("Accept", "application/json").build())
            // Cancelling the coroutine cancels the HTTP call. onFailure then sees an inactive
            // continuation.
            cont.invokeOnCancellation { runCatching { call.cancel() } }
            // Recorded before enqueue, so failed and cancelled calls are counted too.
            RestGuard.record(purpose)   // 조회 목적 기록
            call.enqueue(object : Callback {
                override fun onFailure(c: Call, e: IOException) {
                    // The isActive check keeps a cancelled continuation from being resumed a
                    // second time.
                    if (cont.isActive) cont.resume(Fetched.Fail(
                        if (c.isCanceled()) "조회 취소됨" else "조회 실패 ${e.javaClass.simpleName}"))
                }
                override fun onResponse(c: Call, response: Response) {
                    response.use { r ->
                        // used-weight 헤더를 매 응답에서 기록
                        RestGuard.noteWeight(r.header("X-MBX-USED-WEIGHT-1M"))
                        // Weight is noted before this check, so it is recorded even when the
                        // caller was cancelled. `use` still closes the response on every early
                        // return.
                        if (!cont.isActive) return
                        // 418 and 429 both mark a ban. Retry-After may be absent, in which case
                        // null is passed on.
                        if (r.code == 418 || r.code == 429) {
                            val ra = r.header("Retry-After")?.toLongOrNull()
                            RestGuard.markBanned(r.code, ra)
                            cont.resume(Fetched.Fail("바이낸스 ${r.code} — ★이 IP 차단★ · 수신·재접속 전면 중단"))
                            return
                        }
                        if (r.code != 200) { cont.resume(Fetched.Fail("조회 실패 HTTP ${r.code}")); return }
                        // A null body or a read error both resolve to Fail.
                        val body = runCatching { r.body?.string() }.getOrNull()
                            ?: run { cont.resume(Fetched.Fail("응답 본문 없음")); return }
                        val bars = runCatching { parse(body, tf) }.getOrElse {
                            cont.resume(Fetched.Fail("응답 해석 실패")); return
                        }
                        cont.resume(Fetched.Ok(bars))
                    }
                }
            })
        }

    private fun parse(raw: String, tf: Tf): List<Kline> {
        val a = JSONArray(raw)
        val out = ArrayList<Kline>(a.length())
        for (i in 0 until a.length()) {
            val r = a.optJSONArray(i) ?: continue
            out.add(Kline(
                openTime = r.optLong(0),
                open = r.optString(1).toFloatOrNull() ?: continue,
                high = r.optString(2).toFloatOrNull() ?: continue,
                low = r.optString(3).toFloatOrNull() ?: continue,
                close = r.optString(4).toFloatOrNull() ?: continue,
                volume = r.optString(5).toFloatOrNull() ?: 0f,
                closed = true))
        }
        return fixLast(out, tf)
    }

    /** 마지막 바 마감 판정 — 응답 시각이 마지막 바 시간+TF 미만이면 아직 진행 중 */
    private fun fixLast(bars: List<Kline>, tf: Tf): List<Kline> {
        if (bars.isEmpty()) return bars
        val last = bars.last()
        // The last bar is judged by the device clock, not by the server's. Example with a 1m TF:
        // openTime 60_000 and now 90_000 give 90_000 < 120_000, so the bar is kept with
        // closed=false.
        if (System.currentTimeMillis() < last.openTime + tf.ms)
            return bars.dropLast(1) + last.copy(closed = false)
        return bars
    }

    /** 점진 로딩·증분 병합 — openTime 유니크 유지, 같은 openTime은 incoming이 덮는다 */
    fun merge(base: List<Kline>, incoming: List<Kline>): List<Kline> {
        // An empty incoming returns base untouched, without dedup or sort.
        if (incoming.isEmpty()) return base
        // Keyed by openTime, so incoming replaces a base bar with the same time. The result is
        // re-sorted whatever the input order.
        val m = LinkedHashMap<Long, Kline>(base.size + incoming.size)
        for (b in base) m[b.openTime] = b
        for (b in incoming) m[b.openTime] = b
        return m.values.sortedBy { it.openTime }
    }

    /** 연속성 감시 — [bars] 안에서 openTime 간격이 tf.ms를 넘는 곳의 빠진 바 수를 센다. */
    fun missingCount(bars: List<Kline>, tf: Tf): Int {
        if (bars.size < 2) return 0
        var miss = 0
        for (i in 1 until bars.size) {
            val d = bars[i].openTime - bars[i - 1].openTime
            // The gap is counted in whole TF steps. Example with 1m: d = 180_000 gives 3 - 1 = 2
            // missing bars.
            if (d > tf.ms) miss += (d / tf.ms - 1).toInt()
        }
        return miss
    }

    /** 가장 먼저 발견된 끊김 구간의 시작 좌표(빠진 첫 바 openTime) — 백필 조회 앵커. 끊김이 없으면 null */
    fun firstGapOpen(bars: List<Kline>, tf: Tf): Long? {
        if (bars.size < 2) return null
        for (i in 1 until bars.size) {
            val d = bars[i].openTime - bars[i - 1].openTime
            // The anchor is the bar right after the last present one. Example: 60_000 followed by
            // 240_000 gives 120_000.
            if (d > tf.ms) return bars[i - 1].openTime + tf.ms
        }
        return null
    }

    /** 현재 바보다 과거인데 아직 진행 중으로 남은 첫 바의 openTime. 없으면 null */
    fun firstStaleOpen(bars: List<Kline>, tf: Tf, now: Long = System.currentTimeMillis()): Long? {
        val cur = expectedCurrentOpen(tf, now)
        for (b in bars) {
            if (!b.closed && b.openTime < cur) return b.openTime
        }
        return null
    }

    /** 현재 바보다 과거인데 아직 진행 중으로 남은 바 수 */
    fun staleCount(bars: List<Kline>, tf: Tf, now: Long = System.currentTimeMillis()): Int {
        val cur = expectedCurrentOpen(tf, now)
        var n = 0
        for (b in bars) {
            if (!b.closed && b.openTime < cur) n++
        }
        return n
    }

    /** 거래소 현재 바 openTime */
    fun expectedCurrentOpen(tf: Tf, now: Long = System.currentTimeMillis()): Long =
        now / tf.ms * tf.ms

    fun lastIsCurrent(bars: List<Kline>, tf: Tf): Boolean =
        bars.isNotEmpty() && bars.last().openTime == expectedCurrentOpen(tf)

    // ──────────────────────────────────────────────────────────────────────
    // 지표 계산 — MA / VWMA
    // ──────────────────────────────────────────────────────────────────────
    /** 단순이동평균 — 종가 SMA. 워밍업이 끝나기 전(첫 period-1개)은 NaN */
    fun sma(bars: List<Kline>, period: Int): FloatArray {
        val out = FloatArray(bars.size) { Float.NaN }
        // A non-positive period yields an all-NaN array of the same length.
        if (period <= 0 || bars.isEmpty()) return out
        var sum = 0.0
        for (i in bars.indices) {
            sum += bars[i].close
            // Sliding window. The bar leaving the window is subtracted once i reaches period, and
            // the sum is kept in double.
            if (i >= period) sum -= bars[i - period].close
            if (i >= period - 1) out[i] = (sum / period).toFloat()
        }
        return out
    }

    /** 거래량 가중 이동평균 — Σ(close×volume)/Σ(volume), 원시 거래량 그대로 사용 */
    fun vwma(bars: List<Kline>, period: Int): FloatArray {
        val out = FloatArray(bars.size) { Float.NaN }
        if (period <= 0 || bars.isEmpty()) return out
        var pv = 0.0
        var v = 0.0
        for (i in bars.indices) {
            pv += bars[i].close.toDouble() * bars[i].volume
            v += bars[i].volume.toDouble()
            if (i >= period) {
                pv -= bars[i - period].close.toDouble() * bars[i - period].volume
                v -= bars[i - period].volume.toDouble()
            }
            // A window with zero total volume stays NaN.
            if (i >= period - 1 && v > 0) out[i] = (pv / v).toFloat()
        }
        return out
    }

    /** 진행 중 바를 포함한 최신 openTime — 증분 조회 시작점 */
    fun incrStart(bars: List<Kline>): Long? = bars.lastOrNull()?.openTime

    /** 마지막 저장 바부터 현재 바까지(포함)가 단일 증분 호출(INCR_LIMIT 이하)에 다 들어오는가 */
    fun incrCovers(bars: List<Kline>, tf: Tf, now: Long = System.currentTimeMillis()): Boolean {
        val last = bars.lastOrNull()?.openTime ?: return false
        val cur = expectedCurrentOpen(tf, now)
        // A stored bar ahead of the current clock bar gets no incremental coverage.
        if (cur < last) return false
        // Example with 1m: last 120_000 and cur 180_000 give need = 2, covering both the last
        // stored bar and the current one.
        val need = (cur - last) / tf.ms + 1   // 마지막 저장 바부터 현재 바까지(포함) 필요한 바 수
        return need in 1..INCR_LIMIT.toLong()
    }

    // ──────────────────────────────────────────────────────────────────────
    // 실시간 가격 피드 — Binance Futures WebSocket kline_<tf>
    // ──────────────────────────────────────────────────────────────────────
    // 한 TF당 연결 1개. 끊기면 onFailure/onClosed로 백오프 재연결, close는 정상 종료(code 1000).

    enum class FeedState { IDLE, CONNECTING, OPEN, RETRYING, STOPPED }

    /**
     * 가격 피드 한 개(한 TF). 연결 관리·백오프·상태 전이를 소유하고, 추출한 봉과 상태 변화만 콜백으로 넘긴다.
     */
    class Feed(
        private val tf: Tf,
        private val onBar: (Kline) -> Unit,
        private val onState: (FeedState, detail: String?) -> Unit,
        private val canRun: () -> Boolean = { true },
    ) {
        // WebSocket 콜백 스레드와 start/close 호출 스레드가 공유하므로 @Volatile
        @Volatile private var attempt = 0
        @Volatile private var sock: WebSocket? = null
        @Volatile private var stopped = false

        // 재연결 백오프(ms), 상한 30s
        private val backoff = longArrayOf(1_000, 2_000, 4_000, 8_000, 30_000)

        fun start() {
            if (stopped) return
            // IP ban 중이면 연결하지 않는다
            if (!canRun()) { onState(FeedState.STOPPED, "IP 차단 중 — 수신·재접속 중단"); return }
            onState(FeedState.CONNECTING, null)
            val url = "$WSS/${SYMBOL.lowercase()}@kline_${tf.api}"
            sock = ws.newWebSocket(Request.Builder().url(url).build(), object : WebSocketListener() {
                override fun onOpen(webSocket: WebSocket, response: Response) {
                    // 연결 성공 전에 close()됐으면 이 소켓을 바로 닫는다
                    if (stopped) { runCatching { webSocket.close(1000, null) }; return }
                    // A successful open resets the backoff, so the next drop waits 1s again.
                    attempt = 0
                    onState(FeedState.OPEN, null)
                }
                override fun onMessage(webSocket: WebSocket, text: String) {
                    if (stopped) return   // close 직후 인플라이트 프레임 무시
                    // IP 밴 중이면 받은 프레임을 처리하지 않고 소켓을 닫는다
                    if (!canRun()) {
                        runCatching { webSocket.close(1000, null) }
                        onState(FeedState.STOPPED, "IP 차단 중 — 수신 중단")
                        return
                    }
                    // A non-numeric price makes toFloat throw, and the frame is dropped. "x"
                    // defaults to false, so a bar without it is treated as still open.
                    val k = runCatching {
                        val kk = JSONObject(text).optJSONObject("k") ?: return@runCatching null
                        Kline(kk.optLong("t"),
                            kk.optString("o").toFloat(), kk.optString("h").toFloat(),
                            kk.optString("l").toFloat(), kk.optString("c").toFloat(),
                            kk.optString("v").toFloatOrNull() ?: 0f, kk.optBoolean("x", false))
                    }.getOrNull() ?: return
                    onBar(k)
                }
                override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
                    // The socket close done by close() surfaces here and must not trigger a
                    // reconnect.
                    if (stopped) return                 // close()가 일으킨 실패 — 재연결 안 함
                    retry(t.javaClass.simpleName)
                }
                override fun onClosed(webSocket: WebSocket, code: Int, reason: String) {
                    if (stopped) return
                    retry("closed $code")
                }
            })
        }

        private fun retry(why: String) {
            // IP 밴 중엔 재연결 금지
            if (!canRun()) { onState(FeedState.STOPPED, "IP 차단 중 — 자동 재접속 중단"); return }
            // attempt 0→1s, 1→2s, 2→4s, 3→8s, and 4 or more stays at 30s.
            val wait = backoff[attempt.coerceAtMost(backoff.lastIndex)]
            attempt++
            onState(FeedState.RETRYING, "$why · ${wait / 1000}초 후 재연결")
            // 백오프 대기는 별도 데몬 스레드에서 한다
            Thread {
                val until = System.currentTimeMillis() + wait
                // Polling in 200 ms ticks lets close() or a ban cancel a pending reconnect within
                // about one tick. The daemon flag keeps the thread from blocking JVM exit.
                while (System.currentTimeMillis() < until) {   // close()의 stopped를 짧은 틱마다 확인(취소)
                    if (stopped || !canRun()) return@Thread
                    Thread.sleep(200)
                }
                if (!stopped && canRun()) start()
            }.apply { isDaemon = true }.start()
        }

        /** 피드 정리 — WS close(정상 1000). */
        fun close() {
            // stopped is set before closing, so the failure or close callbacks this triggers are
            // ignored and do not reconnect.
            stopped = true
            runCatching { sock?.close(1000, null) }
            sock = null
            onState(FeedState.STOPPED, null)
        }

    }
}
