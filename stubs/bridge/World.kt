/*
 * Stand-in for the trading bot's bridge server (the Mac side), for running and testing the app
 * here: the in-memory world that BridgeServer.kt serves. Every reply is built from this state;
 * tick() moves it each second. Callers hold its lock.
 */
package stubs.bridge

import org.json.JSONArray
import org.json.JSONObject
import java.math.BigDecimal
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale
import kotlin.math.abs
import kotlin.math.exp
import kotlin.random.Random

typealias Reply = Pair<Int, JSONObject>

val KST = ZoneId.of("Asia/Seoul")
fun now() = System.currentTimeMillis() / 1000.0
fun obj(vararg kv: Pair<String, Any?>) = JSONObject().apply { for ((k, v) in kv) if (v != null) put(k, v) }
fun err(code: Int, e: String, vararg kv: Pair<String, Any?>): Reply = code to obj("error" to e, *kv)
fun r2(x: Double) = Math.round(x * 100) / 100.0
fun num(d: Double): String = BigDecimal.valueOf(d).stripTrailingZeros().toPlainString()
fun f(fmt: String, vararg a: Any) = String.format(Locale.US, fmt, *a)
fun money(v: Double) = f("%+,.2f", v)
fun pct(v: Double) = f("%+.2f%%", v)
fun fg(v: Double) = if (v > 0.004) "red" else if (v < -0.004) "blue" else "black"
fun item(txt: String, fg: String) = obj("txt" to txt, "fg" to fg)
fun hms(ts: Double) = DateTimeFormatter.ofPattern("HH:mm:ss").format(Instant.ofEpochSecond(ts.toLong()).atZone(KST))
/** Trading day: the KST date, rolling over at 09:00 KST. */
fun tradingDay(ts: Double = now()): LocalDate = Instant.ofEpochSecond(ts.toLong()).atZone(KST).minusHours(9).toLocalDate()

class World(private val rnd: Random = Random.Default) {
    class Pos(val side: String, val size: Double, val entry: Double)
    class DayRec(val day: LocalDate, val base: Double, val peak: Double, val trough: Double, val close: Double)
    class Ev(val id: String, val kind: String, val basis: String, val day: String, val value: Double, val th: String, val ts: Double) {
        var sent: Double? = null; var recv: Double? = null; var posted: Double? = null; var conf: Double? = null; var sendErr: String? = null
    }
    class Cmd(val id: String, val side: String, val t0: Double, val fail: Boolean) { var state = "ACCEPTED"; var detail = JSONArray(); var cleared = false }
    class Req(val id: String, val t0: Double, val body: JSONObject) { var result: JSONObject? = null }
    class Resv(val key: String) { var user = 0.0; var bot = 0.0 }
    class Intent(val id: String, val row: String, val t0: Double) { var tries = 0 }
    class Ack(val reqId: String, val row: String, val verdict: String, val ts: Double) { var applied = 0; var rejectWhy = "" }

    // market and account
    var btc = 97_250.0; var btcOpen = btc; var btcPrev = 0.84
    var cash = 10_000.0; val principal = 8_500.0
    val pos = mutableListOf(Pos("LONG", 0.6, 96_400.0), Pos("SHORT", 0.2, 97_900.0))
    var publishTs = now(); var lastCloseTs = 0.0; var workerDown = false // workerDown: the bot stops reporting
    var day = tradingDay(); var dayStartEq = equity(); var monthStartEq = dayStartEq - 640
    val hi = DoubleArray(4); val lo = DoubleArray(4) // day pnl, day roi, hold pnl, hold roi
    val hist = mapOf("main" to mutableListOf<DayRec>(), "copy" to mutableListOf(), "total" to mutableListOf())

    // settings
    val alertCfg = obj("recover_enabled" to "1", "recover_basis" to "DAY", "recover_loss_th" to "-3",
        "recover_recover_th" to "0", "level_enabled" to "1", "level1" to "3", "level2" to "4", "level3" to "5",
        "level1_on" to "1", "level2_on" to "1", "level3_on" to "1", "sound" to "1", "vibrate" to "1")
    var exitMode = "DAY"; var exitApplied = "DAY"; var stage = "DAY"; var waitUntil = 0.0
    var dpgTarget = 6.0; var dpgDrop = 1.5; var dpgAllow = true; var dpgSyncAt = 0.0
    var dayHit = false; var dayClosed = false; var trailPeak = 0.0; var restartAt = 0.0
    var holdOn = true; var holdTarget = 10.0; var holdTrail = 3.0
    var holdArmed = false; var holdPeak = 0.0; var holdNeedsAck = false; var holdReason = ""
    val srows = listOf(header("G1", "추세"), coin("BTC", "G1", "TREND", "비트", "10"), coin("ETH", "G1", "TREND", "이더", "8"),
        header("G2", "역추세"), coin("SOL", "G2", "REVERT", null, "5"), coin("XRP", "G2", "REVERT", null, "5"))
    val coins get() = srows.filter { !it.optBoolean("header") }
    val common = obj("max_dir_margin_enabled" to true, "max_dir_margin_cap" to "10", "max_dir_margin_pct_long" to "5",
        "max_dir_margin_pct_short" to "5", "max_final_iar_pct" to "20", "limit_wait_min_sec" to "0", "limit_wait_max_sec" to "30",
        "limit_entry_wait_sec" to "10", "limit_exit_wait_sec" to "15", "tnar_enabled" to true,
        "max_final_iar_hint" to "포지션당 최대 증거금 비율(%)", "iar_hint" to "종목별 투입 비율(%)")
    var sVer = 41; var sPushVer = 41; var sPushAt = 0.0

    // requests, events, pushes
    val events = mutableListOf<Ev>(); val lvFired = BooleanArray(3); var recArmed = false
    var pushToken: String? = null; val pushes = mutableListOf<Map<String, String>>()
    val cmds = LinkedHashMap<String, Cmd>(); var failNext = false
    var token: String? = null; var tokenTs = 0.0; var tokenSides = setOf<String>()
    val sreqs = HashMap<String, Req>(); val ereqs = HashMap<String, Req>()
    val resv = listOf("BTC__LONG", "BTC__SHORT", "ETH__LONG", "ETH__SHORT").map(::Resv)
    val intents = mutableListOf<Intent>(); val acks = mutableListOf<Ack>()
    var nextIntentAt = now() + 20; var seq = 0

    init {
        resv[0].bot = 0.05; resv[3].user = 1.5
        intents += Intent("INT-${++seq}", "BTC__LONG", now() - 150)
        for ((scope, start) in listOf("main" to dayStartEq, "copy" to 3_120.0, "total" to dayStartEq + 3_120)) { // a synthetic past
            val g = Random(scope.hashCode()); var close = start
            for (i in 1..150L) {
                val base = close / (1 + g.nextDouble(-0.025, 0.03))
                if (i == 1L || g.nextDouble() > 0.06) hist.getValue(scope).add(0, DayRec(day.minusDays(i), base,
                    maxOf(base, close) * (1 + g.nextDouble(0.012)), minOf(base, close) * (1 - g.nextDouble(0.012)), close))
                close = base
            }
        }
    }

    fun header(k: String, n: String) = obj("key" to k, "header" to true, "grp" to k, "name" to n)
    fun coin(k: String, g: String, kind: String, nick: String?, iar: String) = obj("key" to k, "header" to false,
        "grp" to g, "kind" to kind, "name" to "${k}USDT", "nick" to nick, "enabled" to true, "signal_only" to false, "iar" to iar,
        "amount" to "500", "leverage" to "10", "offset_field" to "entry_offset_pct", "offset" to "0.2")

    // figures
    fun upnl(p: Pos) = (if (p.side == "LONG") btc - p.entry else p.entry - btc) * p.size
    fun roiOf(p: Pos) = upnl(p) / (p.entry * p.size / 10) * 100
    fun equity() = cash + pos.sumOf { upnl(it) }
    fun dayPnl() = equity() - dayStartEq
    fun dayRoi() = dayPnl() / dayStartEq * 100
    fun holdPnl() = pos.sumOf { upnl(it) }
    fun holdRoi() = if (pos.isEmpty()) 0.0 else holdPnl() / pos.sumOf { it.entry * it.size / 10 } * 100
    fun dayMode() = exitApplied == "DAY" || (exitApplied == "DAYHOLD" && stage == "DAY")
    fun holdMode() = exitApplied == "HOLD" || (exitApplied == "DAYHOLD" && stage == "HOLD")
    fun busy() = when { dayHit && !dayClosed && dayMode() -> "day_trail_armed"; holdArmed -> "hold_trail_armed"
        cmds.values.any { it.state !in TERMINAL } -> "hold_close_pending"; else -> "" }
    fun blocks() = listOfNotNull(if (dayClosed && !dpgAllow) "#B# 당일 목표 트레일 청산 완료 — 오늘은 진입 안 함" else null,
        if (holdNeedsAck) "#B# 보유 트레일 청산 — 확인 전까지 진입 보류" else null)

    fun closePositions(side: String) = JSONArray().also { out ->
        for (p in pos.filter { side == "ALL" || it.side == side }) {
            cash += upnl(p); pos.remove(p); lastCloseTs = now()
            out.put(obj("symbol" to "BTCUSDT", "side" to p.side, "result" to "FILLED", "pnl" to num(r2(upnl(p)))))
        }
    }

    fun raise(kind: String, basis: String, value: Double, th: String) {
        val e = Ev("EV-$day-${++seq}", kind, basis, day.toString(), r2(value), th, now())
        if (pushToken != null) {
            pushes += mapOf("event_id" to e.id, "kind" to kind, "expires_at" to (e.ts + TTL).toLong().toString()); e.sent = e.ts
        } else e.sendErr = "푸시 토큰 없음"
        events.add(0, e); if (events.size > 300) events.removeAt(300)
    }

    fun takePushes(): List<Map<String, String>> = if (pushToken == null) emptyList() else pushes.toList().also { pushes.clear() }

    /** One second of the world: price walk, day roll, alert checks, trails, request progress. */
    fun tick() {
        val t = now()
        btc *= exp(rnd.nextDouble(-1.0, 1.0) * 0.0011); btc += (btcOpen - btc) * 0.002; if (!workerDown) publishTs = t
        val td = tradingDay(t)
        if (td != day) {
            for ((k, l) in hist) l += todayRec(k)
            if (td.month != day.month) monthStartEq = equity()
            btcPrev = (btc / btcOpen - 1) * 100; btcOpen = btc
            day = td; dayStartEq = equity(); hi.fill(0.0, 0, 2); lo.fill(0.0, 0, 2)
            dayHit = false; dayClosed = false; lvFired.fill(false); recArmed = false; stage = if (exitApplied == "HOLD") "HOLD" else "DAY"
        }
        val roi = dayRoi(); val hroi = holdRoi(); val v = doubleArrayOf(dayPnl(), roi, holdPnl(), hroi)
        if (pos.isEmpty()) { hi.fill(0.0, 2); lo.fill(0.0, 2) }
        for (i in 0..3) { hi[i] = maxOf(hi[i], v[i]); lo[i] = minOf(lo[i], v[i]) }

        // ROI levels (re-armed once the ROI is 1 point back under the level) and loss recovery
        for (i in 0..2) {
            val lv = alertCfg.optString("level${i + 1}").toDoubleOrNull() ?: continue
            val on = alertCfg.optString("level_enabled") == "1" && alertCfg.optString("level${i + 1}_on") == "1"
            if (on && !lvFired[i] && roi >= lv) { lvFired[i] = true; raise("DAY_LEVEL", "DAY", roi, num(lv)) }
            else if (roi < lv - 1) lvFired[i] = false
        }
        if (alertCfg.optString("recover_enabled") == "1") {
            val total = alertCfg.optString("recover_basis") == "TOTAL"
            val x = if (total) (equity() - principal) / principal * 100 else roi
            val loss = alertCfg.optString("recover_loss_th").toDouble(); val rec = alertCfg.optString("recover_recover_th").toDouble()
            if (x <= loss) recArmed = true
            else if (recArmed && x >= rec) { recArmed = false; raise("RECOVER", if (total) "TOTAL" else "DAY", x, "${num(loss)} → ${num(rec)}") }
        }
        // day target trail, then hold target trail; each closes everything when its trail is hit
        if (restartAt > 0 && t >= restartAt) { restartAt = 0.0; dayHit = false }
        if (dayMode() && !dayClosed && pos.isNotEmpty()) {
            if (!dayHit && roi >= dpgTarget) { dayHit = true; trailPeak = roi; raise("DAY_TARGET", "DAY", roi, num(dpgTarget)) }
            if (dayHit) trailPeak = maxOf(trailPeak, roi)
            if (dayHit && roi <= trailPeak - dpgDrop) {
                closePositions("ALL"); dayClosed = true
                if (exitApplied == "DAYHOLD") { stage = "HOLD"; waitUntil = t + 10 }
            }
        }
        if (holdMode() && holdOn && pos.isNotEmpty() && !holdNeedsAck) {
            if (!holdArmed && hroi >= holdTarget) { holdArmed = true; holdPeak = hroi; raise("HOLD_TARGET", "HOLD", hroi, num(holdTarget)) }
            if (holdArmed) holdPeak = maxOf(holdPeak, hroi)
            if (holdArmed && hroi <= holdPeak - holdTrail) {
                closePositions("ALL"); holdArmed = false; holdNeedsAck = true
                holdReason = "보유 트레일 청산 (최고 ${f("%.2f", holdPeak)}% → ${f("%.2f", hroi)}%) — 확인 후 재개"
            }
        } else if (pos.isEmpty()) holdArmed = false
        if (exitMode != exitApplied && busy().isEmpty()) { exitApplied = exitMode; stage = if (exitMode == "HOLD") "HOLD" else "DAY" }
        // the bot re-enters a minute after a close while entries are allowed and the BTC row is on
        if (blocks().isEmpty() && coins[0].optBoolean("enabled") && t - lastCloseTs > 60 && busy() != "hold_close_pending") {
            if (pos.none { it.side == "LONG" }) pos += Pos("LONG", 0.6, btc)
            if (pos.none { it.side == "SHORT" }) pos += Pos("SHORT", 0.2, btc)
        }
        if (rnd.nextInt(90) == 0) resv.filter { it.bot == 0.0 }.randomOrNull(rnd)?.let { it.bot = if (it.key[0] == 'B') 0.05 else 1.0 }
        // close commands: ACCEPTED → SENDING → DONE (UNRESOLVED after failNextClose)
        for (c in cmds.values) {
            if (c.state == "ACCEPTED" && t - c.t0 >= 1.5) c.state = "SENDING"
            if (c.state != "SENDING" || t - c.t0 < 3.5) continue
            if (c.fail) { c.state = "UNRESOLVED"
                pos.filter { c.side == "ALL" || it.side == c.side }.forEach { c.detail.put(obj("symbol" to "BTCUSDT", "side" to it.side, "result" to "UNKNOWN")) }
            } else { c.detail = closePositions(c.side); c.state = if (c.detail.length() == 0) "TARGET_CHANGED" else "DONE" }
        }
        if (t >= sPushAt) sPushVer = sVer
        for (r in sreqs.values) if (r.result == null && t - r.t0 >= 2) r.result = applyStrategy(r.body)
        for (r in ereqs.values) if (r.result == null && t - r.t0 >= 4) r.result = applyEntry(r.body)
        // close requests whose outcome the bot could not see: a new one now and then; verdicts applied after a few seconds
        if (t >= nextIntentAt) { nextIntentAt = t + 180 + rnd.nextInt(120); if (intents.size < 3) intents += Intent("INT-${++seq}", resv.random(rnd).key, t) }
        intents.forEach { it.tries = ((t - it.t0) / 60).toInt() }
        for (a in acks) if (a.applied == 0 && a.rejectWhy.isEmpty() && t - a.ts >= 4)
            if (intents.removeIf { it.id == a.reqId }) a.applied = 1 else a.rejectWhy = "요청이 이미 종료됨"
    }

    fun handle(m: String, path: String, q: Map<String, String>, b: JSONObject): Reply = if (m == "GET") get(path, q) else post(path, b)

    fun get(path: String, q: Map<String, String>): Reply = when (path) {
        "/v1/state" -> 200 to state()
        "/v1/close-all/preview" -> preview()
        "/v1/intent/pending" -> 200 to intentList()
        "/v1/entry/list" -> 200 to entryList()
        "/v1/entry/result" -> ereqs[q["req_id"]]?.let { 200 to entryResult(it) } ?: err(404, "not_found")
        "/v1/alert/state" -> 200 to obj("cfg" to JSONObject(alertCfg.toString()), "send_ttl_sec" to TTL,
            "push_configured" to (pushToken != null), "gap_dropped_total" to 0)
        "/v1/alert/events" -> 200 to eventList(q["filter"] ?: "", q["limit"]?.toIntOrNull() ?: 50)
        "/v1/asset-history" -> assetHistory(q["days"]?.toIntOrNull() ?: 30, q["scope"].orEmpty().ifEmpty { "main" })
        "/v1/strategy/state" -> 200 to strategyState()
        "/v1/strategy/result" -> sreqs[q["req_id"]]?.let { r -> 200 to (r.result?.let { JSONObject(it.toString()) }
            ?: obj("state" to if (now() - r.t0 < 1) "PENDING" else "TAKEN")).put("req_id", r.id) } ?: err(404, "not_found")
        "/v1/dpg/state" -> 200 to dpgState()
        "/v1/hold/state" -> 200 to holdState()
        else -> cmds[path.removePrefix("/v1/close-all/")]?.let { 200 to cmdJson(it) } ?: err(404, "not_found")
    }

    fun post(path: String, b: JSONObject): Reply = when (path) {
        "/v1/close-all" -> closeRun(b, "ALL")
        "/v1/close-side" -> closeRun(b, b.optString("side"))
        "/v1/close-all/clear" -> cmds[b.optString("cmd_id")]?.let { c ->
            if (c.state !in TERMINAL) err(409, "in_progress", "state" to c.state)
            else { c.cleared = true; 200 to obj("ok" to true, "cmd_id" to c.id, "state" to c.state) } } ?: err(404, "not_found")
        "/v1/intent/ack" -> intentAck(b)
        "/v1/entry/cmd" -> entryCmd(b)
        "/v1/alert/config" -> alertConfig(b)
        "/v1/alert/mark" -> events.firstOrNull { it.id == b.optString("event_id") }?.let { e ->
            val st = b.optString("stage")
            if (st != "received" && st != "posted") err(400, "bad_stage")
            else { e.recv = e.recv ?: now(); if (st == "posted") e.posted = e.posted ?: now(); 200 to obj("ok" to true) } } ?: err(404, "not_found")
        "/v1/alert/confirm" -> b.optJSONArray("event_ids")?.let { ids ->
            val hit = events.filter { e -> (0 until ids.length()).any { ids.optString(it) == e.id } }
            hit.forEach { it.conf = it.conf ?: now() }
            200 to obj("ok" to true, "confirmed" to hit.size) } ?: err(400, "bad_request")
        "/v1/alert/push-token" -> b.optString("token").let { if (it.isBlank()) err(400, "no_token") else { pushToken = it; 200 to obj("ok" to true) } }
        "/v1/strategy/config" -> b.optString("req_id").let { id -> if (id.isBlank()) err(400, "bad_request")
            else { sreqs.getOrPut(id) { Req(id, now(), b) }; 200 to obj("accepted" to true, "req_id" to id) } }
        "/v1/dpg/config" -> dpgConfig(b)
        "/v1/dpg/trail-restart" -> when {
            dayClosed -> err(409, "day_close_done"); restartAt > 0 -> err(409, "pending")
            else -> { restartAt = now() + 2; 200 to obj("accepted" to true) } }
        "/v1/hold/config" -> holdConfig(b)
        else -> err(404, "not_found")
    }

    fun entryStatus(o: JSONObject): JSONObject {
        val bl = blocks(); val s = if (bl.isEmpty()) "ALLOW" else "BLOCKED"
        return o.put("entry_state", s).put("entry_long_state", s).put("entry_short_state", s)
            .put("entry_state_src", "bridge").put("entry_reasons", JSONArray(bl))
            .put("entry_note", if (bl.isEmpty()) "" else "조건이 풀리면 봇이 다시 진입합니다")
    }

    fun exitFields(o: JSONObject) = o.put("exit_mode", exitMode).put("exit_mode_applied", exitApplied)
        .put("exit_mode_pending", exitMode != exitApplied).put("exit_mode_busy", busy())
        .put("exit_mode_stage", if (exitApplied == "DAYHOLD") stage else "")
        .put("exit_mode_wait", if (exitApplied == "DAYHOLD") now() < waitUntil else null)

    fun state(): JSONObject {
        val t = now(); val e = equity(); val tot = e - principal; val mp = e - monthStartEq; val bd = (btc / btcOpen - 1) * 100
        val pr = hist.getValue("main").last() // the previous trading day's record
        fun line(side: String, name: String) = pos.firstOrNull { it.side == side }?.let {
            item("$name ${f("%.3f", it.size)} BTC · 진입 ${f("%,.1f", it.entry)} · ${money(upnl(it))} (${pct(roiOf(it))})", fg(roiOf(it)))
        } ?: item("$name 포지션 없음", "gray")
        fun pair(k: String, pnl: Double, roi: Double) = arrayOf("${k}_pnl" to item(money(pnl), fg(pnl)), "${k}_roi" to item(pct(roi), fg(roi)))
        val items = obj("btc_price" to item(f("%,.1f", btc), "black"), "btc_yest" to item(pct(btcPrev), fg(btcPrev)),
            "btc_today" to item(pct(bd), fg(bd)), "equity" to item(f("%,.2f", e), "black"), *pair("day", dayPnl(), dayRoi()),
            *pair("prev", pr.close - pr.base, (pr.close / pr.base - 1) * 100), *pair("month", mp, mp / monthStartEq * 100), *pair("total", tot, tot / principal * 100),
            "month_span" to item(f("(%02d.01~%02d.%02d)", day.monthValue, day.monthValue, day.dayOfMonth), "gray"),
            "long_line" to line("LONG", "롱"), "short_line" to line("SHORT", "숏"), *pair("hold", holdPnl(), holdRoi()),
            *pair("hold_peak", hi[2], hi[3]), *pair("hold_trough", lo[2], lo[3]), *pair("day_peak", hi[0], hi[1]),
            *pair("day_trough", lo[0], lo[1]), *pair("dhl_peak", hi[0], hi[1]), *pair("dhl_trough", lo[0], lo[1]))
        return entryStatus(obj("schema" to 2, "program_tag" to "bridge-standin", "publish_ts" to publishTs, "publish_kst" to hms(publishTs),
            "server_now_ts" to t, "worker_alive" to true, "positions_open" to pos.size, "stale" to (t - publishTs > 15),
            "stale_sec" to r2(t - publishTs), "items" to items))
    }

    // close-all: an ACCEPTED..UNRESOLVED command blocks new ones until it ends (UNRESOLVED: until cleared)
    fun openCmd() = cmds.values.firstOrNull { !it.cleared && (it.state !in TERMINAL || it.state == "UNRESOLVED") }

    fun preview(): Reply {
        openCmd()?.let { return err(409, "unresolved_open", "cmd_id" to it.id, "state" to it.state) }
        if (now() - publishTs > 15) return err(409, "stale")
        token = List(16) { "0123456789abcdef"[rnd.nextInt(16)] }.joinToString(""); tokenTs = now(); tokenSides = pos.map { it.side }.toSet()
        val targets = pos.map { obj("symbol" to "BTCUSDT", "position_side" to it.side, "size_txt" to f("%.3f", it.size),
            "pnl" to money(upnl(it)), "roi" to pct(roiOf(it))) }
        return 200 to obj("targets" to JSONArray(targets), "token" to token, "side_close" to true, "scope" to "main",
            "data_kst" to hms(publishTs))
    }

    fun closeRun(b: JSONObject, side: String): Reply {
        val id = b.optString("cmd_id")
        if (id.isBlank()) return err(400, "bad_request")
        cmds[id]?.let { return 200 to cmdJson(it) } // the same cmd_id again: its status, never a second close
        openCmd()?.let { return err(409, "unresolved_open", "cmd_id" to it.id) }
        if (side !in setOf("ALL", "LONG", "SHORT")) return err(400, "bad_side")
        if (token == null || b.optString("token") != token || now() - tokenTs > 60) return err(403, "bad_or_expired_token")
        if (pos.map { it.side }.toSet() != tokenSides) return err(409, "target_changed")
        if (side != "ALL" && pos.none { it.side == side }) return err(409, "no_target_for_side")
        token = null
        val c = Cmd(id, side, now(), failNext).also { failNext = false; cmds[id] = it }
        return 200 to cmdJson(c).put("ok", true)
    }

    fun cmdJson(c: Cmd) = obj("cmd_id" to c.id, "side" to c.side, "state" to c.state, "detail" to c.detail)

    fun intentList() = if (now() - publishTs > 30) obj("ok" to false, "reason" to "WORKER_STALE", "worker_age_sec" to r2(now() - publishTs), "stale_sec" to 30)
        else obj("ok" to true, "scope" to "main", "worker_age_sec" to r2(now() - publishTs),
        "stale_sec" to 30, "verdicts" to JSONArray(VERDICTS), "items" to JSONArray(intents.map {
            val side = it.row.substringAfter("__")
            obj("req_id" to it.id, "row_key" to it.row, "symbol" to it.row.substringBefore("__") + "USDT", "side" to side,
                "reason" to "$side 트레일 청산", "stage" to "ORDER_SENT", "coids" to JSONArray(listOf("cb-${it.id.lowercase()}")),
                "n_coids" to 1, "amt_at_send" to if (it.row[0] == 'B') 0.05 else 1.2, "first_ts" to it.t0, "tries" to it.tries,
                "last_why" to if (it.tries > 0) "거래소 조회 결과 없음" else "") }),
        "acks" to JSONArray(acks.takeLast(20).reversed().map { obj("req_id" to it.reqId, "row_key" to it.row, "verdict" to it.verdict,
            "applied" to it.applied, "reject_why" to it.rejectWhy, "ts" to it.ts) }))

    fun intentAck(b: JSONObject): Reply {
        val i = intents.firstOrNull { it.id == b.optString("req_id") } ?: return err(404, "not_found")
        val v = b.optString("verdict")
        if (v !in VERDICTS) return err(400, "bad_verdict")
        if (acks.any { it.reqId == i.id && it.applied == 0 && it.rejectWhy.isEmpty() }) return err(409, "duplicate", "note" to "이미 접수되어 봇 처리를 기다립니다")
        acks += Ack(i.id, i.row, v, now())
        return 200 to obj("ok" to true, "accepted" to true, "detail" to "접수했습니다 — 봇이 다음 순회에 확인합니다.")
    }

    // entry rows: position (BTC only) plus user/bot reservations; commands settle after a few seconds
    fun entryList() = obj("ok" to true, "scope" to "main", "worker_fresh" to (now() - publishTs < 15), "items" to JSONArray(resv.map { r ->
        val p = pos.firstOrNull { r.key == "BTC__" + it.side }; val rs = r.user + r.bot
        fun q(x: Double) = if (x > 0) num(x) else null
        obj("row_key" to r.key, "trade_btn_txt" to "거래 중", "trade_on" to true, "hold_margin_txt" to p?.let { f("%,.2f", it.entry * it.size / 10) },
            "size_txt" to p?.let { f("%.3f", it.size) }, "resv_margin_txt" to if (rs > 0) f("%,.2f", rs * btc * (if (r.key[0] == 'B') 1.0 else 0.0375) / 10) else null,
            "resv_size_txt" to q(rs), "resv_user_txt" to q(r.user), "resv_bot_txt" to q(r.bot), "pnl" to p?.let { money(upnl(it)) },
            "roi" to p?.let { pct(roiOf(it)) }, "resv_ok" to true,
            "row_locked" to ereqs.values.any { it.result == null && it.body.optString("row_key") in setOf(r.key, "") })
    }))

    fun entryCmd(b: JSONObject): Reply {
        val id = b.optString("req_id"); val rk = b.optString("row_key"); val kind = b.optString("kind")
        if (id.isBlank()) return err(400, "bad_request")
        ereqs[id]?.let { return 200 to entryResult(it) }
        if (kind !in setOf("CANCEL_ALL", "CANCEL_AUTO", "EDIT", "RESET")) return err(400, "bad_kind")
        if (!(kind == "RESET" && rk.isEmpty()) && resv.none { it.key == rk }) return err(404, "unknown_row")
        if (kind == "EDIT" && !((b.optJSONObject("payload")?.optDouble("target_qty") ?: 0.0) > 0)) return err(400, "bad_qty")
        if (kind == "EDIT") { // the bot's own checks: open auto orders first, then the amount already filled
            val held = pos.firstOrNull { rk == "BTC__" + it.side }?.size ?: 0.0
            if (resv.first { it.key == rk }.bot > 0) return err(409, "미결 주문이 있어 거절 — 자동취소 뒤 수정하십시오")
            if (b.getJSONObject("payload").getDouble("target_qty") < held) return err(409, "이미 체결된 양(${num(held)})보다 작게는 수정할 수 없습니다")
        }
        return 200 to entryResult(Req(id, now(), b).also { ereqs[id] = it })
    }

    fun applyEntry(b: JSONObject): JSONObject {
        for (r in resv.filter { b.optString("row_key") in setOf(it.key, "") }) when (b.optString("kind")) {
            "CANCEL_AUTO" -> r.bot = 0.0
            "EDIT" -> r.user = b.getJSONObject("payload").getDouble("target_qty")
            else -> { r.user = 0.0; r.bot = 0.0 }
        }
        return obj("done" to true, "state_label" to "완료", "reason" to "봇이 처리했습니다")
    }

    fun entryResult(r: Req): JSONObject {
        val age = now() - r.t0
        return (r.result?.let { JSONObject(it.toString()) } ?: obj("done" to false, "state_label" to if (age < 1) "접수" else "처리 중", "reason" to ""))
            .put("req_id", r.id).put("target_n", 2).put("settled_n", if (r.result != null) 2 else minOf(1, (age / 2).toInt()))
    }

    // alerts
    fun evJson(e: Ev) = obj("event_id" to e.id, "kind" to e.kind, "basis" to e.basis, "trading_day" to e.day, "value" to e.value,
        "threshold" to e.th, "detail" to "${e.kind} ${e.th}", "calc_ts" to e.ts, "created_ts" to e.ts, "sent_ts" to e.sent,
        "received_ts" to e.recv, "posted_ts" to e.posted, "confirmed_ts" to e.conf, "send_err" to e.sendErr)

    fun eventList(filter: String, limit: Int) = obj("server_now_ts" to now(), "unack_count" to events.count { it.conf == null },
        "ack_count" to events.count { it.conf != null }, "events" to JSONArray(events.filter {
            when (filter) { "unack" -> it.conf == null; "ack" -> it.conf != null; else -> true } }.take(limit.coerceIn(1, 300)).map(::evJson)))

    /** Flags come back as "1"/"0" and numbers as plain strings, the way the app reads them. */
    fun alertConfig(b: JSONObject): Reply {
        val next = JSONObject(alertCfg.toString())
        for (k in b.keys()) {
            val v = b.get(k)
            if (Regex("level\\d").matches(k)) continue // the levels are common values, saved through /v1/strategy/config
            next.put(k, when {
                v is Boolean -> if (v) "1" else "0"
                k.startsWith("level") || k.endsWith("_th") -> v.toString().toDoubleOrNull()?.let(::num) ?: return err(400, "bad_value", "field" to k)
                k == "recover_basis" && v != "DAY" && v != "TOTAL" -> return err(400, "bad_value", "field" to k)
                else -> v.toString()
            })
        }
        for (k in next.keys()) alertCfg.put(k, next.get(k))
        return 200 to obj("saved" to true, "cfg" to next)
    }

    // daily equity record per scope; today's row follows the live day PnL (copy trading stays flat)
    fun todayRec(k: String) = hist.getValue(k).last().close.let { c ->
        val x = if (k == "copy") 0.0 else 1.0; DayRec(day, c, c + x * hi[0], c + x * lo[0], c + x * dayPnl()) }

    fun assetHistory(days: Int, scope: String): Reply {
        val recs = (hist[scope] ?: return err(404, "unknown_scope", "message" to "알 수 없는 계정: $scope")) + todayRec(scope)
        val first = if (days <= 0) recs.first().day else day.minusDays(days - 1L)
        val axis = generateSequence(first) { it.plusDays(1) }.takeWhile { !it.isAfter(day) }.map { it.toString() }.toList()
        val rows = recs.filter { !it.day.isBefore(first) }.map { r ->
            val live = r.day == day; val pnl = r.close - r.base
            obj("trading_day" to r.day.toString(), "base_equity" to r2(r.base), "peak_equity" to r2(r.peak), "trough_equity" to r2(r.trough),
                (if (live) "last_obs_equity" else "close_equity") to r2(r.close), "day_pnl" to r2(pnl), "day_pnl_rate" to r2(pnl / r.base * 100),
                "in_progress" to live, "fg" to fg(pnl), "total_value_usd" to r2(r.close), "yield_total_cum_usd" to r2(r.close - recs[0].base),
                "cells" to JSONArray(listOf(r.day.toString(), f("%,.2f", r.base), f("%,.2f", r.close), money(pnl), pct(pnl / r.base * 100))))
        }
        return 200 to obj("scope" to scope, "scopes" to JSONArray(listOf("total" to "전체 합계", "main" to "메인 계정", "copy" to "카피트레이딩")
            .map { obj("scope" to it.first, "label" to it.second, "isTotal" to (it.first == "total")) }),
            "axis_days" to JSONArray(axis), "rows" to JSONArray(rows), "start_day" to axis.first(), "end_day" to axis.last(),
            "columns" to JSONArray(listOf("거래일", "시작 자산", "종료 자산", "손익", "수익률").map { obj("label" to it) }),
            "record_days" to rows.size, "missing_days" to axis.size - rows.size, "server_now_ts" to now(),
            "trading_day" to day.toString(), "notice" to "오늘 행은 진행 중 값입니다 (09:00 KST 마감)")
    }

    // strategy: a request is PENDING, TAKEN, then applied field by field against its "was" values
    fun strategyState() = obj("ver" to sVer, "file_ver" to sVer, "push_ver" to sPushVer, "worker_ver" to sPushVer, "worker_ok" to true,
        "retry_n" to 0, "stage" to if (sPushVer < sVer) "PUSHING" else "APPLIED", "note" to if (sPushVer < sVer) "봇에 전달 중" else "봇 적용 완료",
        "rows" to JSONArray(srows.map { JSONObject(it.toString()) }), "common" to JSONObject(common.toString()))

    fun same(was: Any?, cur: Any?): Boolean = when {
        was == null || was == JSONObject.NULL -> true
        was is Boolean || cur is Boolean -> (was == true || was == 1) == (cur == true || cur == 1)
        else -> was.toString().toDoubleOrNull()?.let { w -> cur.toString().toDoubleOrNull()?.let { abs(it - w) < 1e-9 } } ?: (was.toString() == cur.toString())
    }

    fun applyStrategy(b: JSONObject): JSONObject {
        val why = mutableListOf<String>(); var ok = 0; var stale = 0
        for (k in listOf("changes", "common")) b.optJSONArray(k)?.let { a -> for (i in 0 until a.length()) {
            val c = a.getJSONObject(i); val fld = c.optString("field"); val now = c.opt("now")
            val lv = (now as? JSONArray)?.let { x -> (0 until x.length()).mapNotNull { x.optString(it).toDoubleOrNull() } }
            val o = if (k == "common") common else coins.firstOrNull { it.optString("key") == c.optString("key") }
            val slot = when { k == "common" && (o!!.has(fld) || lv != null) -> fld; fld in setOf("enabled", "signal_only", "iar") -> fld
                fld == o?.optString("offset_field") -> "offset"; else -> null }
            val cur = if (lv != null) JSONArray((1..3).map { alertCfg.optString("level$it") }) else o?.opt(slot)
            val was = c.opt("was"); val d = now.toString().toDoubleOrNull()
            val bad = when {
                o == null || slot == null -> "알 수 없음"
                if (was is JSONArray) (0..2).any { !same(was.opt(it), (cur as JSONArray).opt(it)) } else !same(was, cur) -> { stale++; "값이 이미 바뀜" }
                lv != null -> if (lv.size != 3) "기준값 3개 필요" else { lv.forEachIndexed { j, x -> alertCfg.put("level${j + 1}", num(x)) }; lvFired.fill(false); null }
                cur is Boolean -> { o.put(slot, now == true || now == 1); null }
                d == null || (d <= 0 && slot != "offset") -> "숫자 아님"
                else -> { o.put(slot, num(d)); null }
            }
            if (bad == null) ok++ else why += "${c.optString("key", "common")}.$fld $bad"
        } }
        if (ok > 0) { sVer++; sPushAt = now() + 3 }
        val st = when { why.isEmpty() -> "SAVED"; ok > 0 -> "PARTIAL"; stale > 0 -> "STALE"; else -> "FAILED" }
        return obj("state" to st, "reason" to if (why.isEmpty()) "반영 ${ok}건" else why.joinToString(" · "),
            "applied" to ok, "rejected" to why.size, "file_ver" to sVer, "ver" to sVer)
    }

    // day target (dpg) and hold trail
    fun dpgState(): JSONObject {
        val phase = when {
            dayClosed -> "당일 트레일 청산 완료"
            restartAt > 0 -> "재시작 요청 처리 중"
            dayHit -> "트레일 감시 중 — 최고 ${f("%.2f", trailPeak)}% · 청산선 ${f("%.2f", trailPeak - dpgDrop)}%"
            !dayMode() -> "당일 목표 꺼짐 (모드 $exitApplied)"
            else -> "목표 대기 — 현재 ${f("%.2f", dayRoi())}% / 목표 ${num(dpgTarget)}%"
        }
        return entryStatus(exitFields(obj("cfg" to obj("target_roi" to num(dpgTarget), "day_trail_drop" to num(dpgDrop), "allow_after_hit" to if (dpgAllow) "1" else "0"),
            "trail_phase_text" to phase, "trail_synced" to (now() >= dpgSyncAt))))
    }

    fun dpgConfig(b: JSONObject): Reply {
        val t = b.optDouble("target_roi"); val d = b.optDouble("day_trail_drop", dpgDrop)
        if (!(t > 0) || !(d > 0)) return err(400, "bad_value")
        dpgTarget = t; dpgDrop = d; dpgAllow = b.optBoolean("allow_after_hit", dpgAllow); dpgSyncAt = now() + 3
        return 200 to dpgState().put("saved", true)
    }

    fun holdState() = exitFields(obj("cfg" to obj("hold_enabled" to if (holdOn) "1" else "0", "hold_target" to num(holdTarget),
        "hold_trail" to num(holdTrail)), "state" to obj("reason" to holdReason, "needs_ack" to holdNeedsAck)))

    fun holdConfig(b: JSONObject): Reply {
        when {
            b.has("hold_exit_mode") -> exitMode = b.optString("hold_exit_mode").uppercase().takeIf { it in setOf("DAY", "HOLD", "DAYHOLD") } ?: return err(400, "bad_mode")
            b.optBoolean("hold_ack") -> { holdNeedsAck = false; holdReason = "" }
            b.has("hold_enabled") -> {
                val t = b.optDouble("hold_target", holdTarget); val tr = b.optDouble("hold_trail", holdTrail)
                if (!(t > 0) || !(tr > 0)) return err(400, "bad_value")
                holdOn = b.optBoolean("hold_enabled"); holdTarget = t; holdTrail = tr; holdArmed = holdArmed && holdOn
            }
            else -> return err(400, "empty")
        }
        return 200 to holdState().put("saved", true)
    }

    companion object {
        const val TTL = 1800.0
        val TERMINAL = setOf("DONE", "PARTIAL", "TARGET_CHANGED", "UNRESOLVED", "REJECTED")
        val VERDICTS = listOf("NO_SUCH_ORDER", "ORDER_TERMINAL")
    }
}
