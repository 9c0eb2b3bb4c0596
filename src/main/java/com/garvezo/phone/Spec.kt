/*
 * Spec parses a bot status JSON string into a Snapshot and pulls exit-mode and entry-state fields
 * out of a JSONObject, giving a default for each missing field. It also builds Korean warning and
 * timestamp text from a Load, formatting the fetch time as HH:mm:ss in Seoul time. What warn and
 * stamp produce depends on the Load variant: Ok carries a snapshot, Fail does not.
 */
package com.garvezo.phone

import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter

import org.json.JSONObject

object Spec {
    const val SCHEMA = 2

    /**
     * Only these keys are copied from "items"; other item keys are ignored, and a listed key
     * absent from the JSON is simply missing from the map.
     */
    val KEYS = listOf(
        "btc_price", "btc_yest", "btc_today", "equity", "day_pnl", "day_roi", "prev_pnl", "prev_roi",
        "day_peak_roi", "day_trough_roi", "day_peak_pnl", "day_trough_pnl", "dhl_peak_pnl", "dhl_peak_roi", "dhl_trough_pnl", "dhl_trough_roi",
        "month_pnl", "month_roi", "month_span", "total_pnl", "total_roi", "long_line", "short_line",
        "hold_pnl", "hold_roi", "hold_peak_pnl", "hold_peak_roi", "hold_trough_pnl", "hold_trough_roi",
    )

    private val KST = ZoneId.of("Asia/Seoul")
    private val HMS = DateTimeFormatter.ofPattern("HH:mm:ss")

    // 실행모드만 끌어온다(값이 어긋나면 "")
    fun parseExitMode(o: JSONObject): ExitMode {
        // The mode is uppercased and then checked against a whitelist, so "dayhold" becomes
        // "DAYHOLD" and "swing" becomes "".
        val mode = o.optString("exit_mode", "").uppercase().let { if (it == "HOLD" || it == "DAY" || it == "DAYHOLD") it else "" }
        val applied = o.optString("exit_mode_applied", "")
        val pending = o.optBoolean("exit_mode_pending", false)
        val busy = o.optString("exit_mode_busy", "")
        val stage = o.optString("exit_mode_stage", "").uppercase().let { if (it == "HOLD" || it == "DAY") it else "" }
        // isNull is true for both a missing key and an explicit JSON null, so either case gives
        // null here.
        val wait: Boolean? = if (o.isNull("exit_mode_wait")) null else o.optBoolean("exit_mode_wait", false)
        return ExitMode(mode, applied, pending, busy, stage, wait)
    }

    // 진입상태를 끌어온다(값이 없으면 UNKNOWN, 빈 reason 은 버린다).
    fun parseEntry(o: JSONObject): EntryStat {
        val rs = mutableListOf<String>()
        val a = o.optJSONArray("entry_reasons")
        if (a != null) for (i in 0 until a.length()) {
            val t = a.optString(i, "")
            if (t.isNotBlank()) rs.add(t)
        }
        return EntryStat(
            o.optString("entry_state", "UNKNOWN"),
            o.optString("entry_long_state", "UNKNOWN"),
            o.optString("entry_short_state", "UNKNOWN"),
            o.optString("entry_state_src", "none"),
            rs,
            o.optString("entry_note", ""),
        )
    }

    fun parse(raw: String): Snapshot {
        val o = JSONObject(raw)
        // A missing "items" object yields an empty map, but malformed raw JSON still throws from
        // the JSONObject constructor.
        val items = o.optJSONObject("items") ?: JSONObject()
        val map = mutableMapOf<String, Item>()
        for (k in KEYS) items.optJSONObject(k)?.let { map[k] = Item(it.optString("txt", "-"), it.optString("fg", "gray")) }
        return Snapshot(
            o.optInt("schema", 0), o.optString("program_tag", ""),
            o.optDouble("publish_ts", 0.0), o.optString("publish_kst", "-"), o.optDouble("server_now_ts", 0.0),
            o.optBoolean("worker_alive", true), o.optInt("positions_open", 0),
            o.optBoolean("stale", false), o.optDouble("stale_sec", 0.0), map
        )
    }

    fun hmsKst(epochMillis: Long): String =
        HMS.format(Instant.ofEpochMilli(epochMillis).atZone(KST))

    // 실패/중지/지연 경고 문구, 정상이면 null
    fun warn(load: Load): String? = when (load) {
        is Load.Fail -> "조회 실패 · 상태 확인 불가"
        is Load.Ok -> when {
            // A dead worker is checked first, so it hides any stale warning.
            !load.snap.workerAlive -> "봇 워커 종료"
            // toInt truncates, so 12.9 seconds shows as "12초".
            load.snap.stale -> "봇 데이터 지연 ${load.snap.staleSec.toInt()}초"
            else -> null
        }
    }

    fun stamp(load: Load): String {
        val got = hmsKst(load.fetchedTs)
        return when (load) {
            is Load.Ok -> "데이터 ${load.snap.publishKst} · 조회 $got"
            is Load.Fail -> "데이터 수신 못함 · 조회 $got"
        }
    }
}
