/*
 * Shows an asset history screen that fetches a JSON history for a chosen period and account scope
 * off the main thread. It then shows that history either as a pannable, pinch-zoomable
 * candle-and-line chart beside a control column, or as a per-day table. AssetHistoryScreen owns
 * the request state: changing the period, the scope or the reload counter relaunches the fetch,
 * and the loaded JSONObject is passed down to AssetChart or AssetTableScreen. AssetChart indexes
 * rows by trading day, and its gesture handler moves the shared AssetViewport (first visible slot
 * and visible slot count), which drawAssetChart reads on each draw. Small helpers turn missing or
 * non-finite JSON numbers into null, so no candle, line point or axis bound is built from absent
 * data.
 */
package com.garvezo.phone

import android.graphics.Paint
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.detectTransformGestures
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.*
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.*
import androidx.compose.material3.Button
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.*
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.drawIntoCanvas
import androidx.compose.ui.graphics.nativeCanvas
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.text.DecimalFormat
import java.text.DecimalFormatSymbols
import java.util.HashMap
import java.util.Locale
import kotlin.math.abs
import kotlin.math.ceil
import kotlin.math.floor
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

// Line colour for the asset chart.
private const val ASSET_LINE = 0xFF1C4587

/** Minimum number of days for the asset history. */
private const val ASSET_MIN_DAYS = 5

/** A numeric field, or null when missing / non-finite. */
private fun assetNumber(row: JSONObject?, key: String): Double? {
    // Missing keys and explicit JSON nulls give null; other values go through optDouble with a NaN
    // fallback, so a numeric string such as "12.5" is coerced to 12.5, while an unparsable value
    // becomes NaN and then null.
    if (row == null || !row.has(key) || row.isNull(key)) return null
    val n = row.optDouble(key, Double.NaN)
    return if (n.isFinite()) n else null
}

/**
 * A point of the line series. A finite close is used as is; for today's point
 * the observed value is used when the close is missing, and the flag marks it
 * as observed. Never fabricate a point.
 */
private fun assetLinePoint(close: Double?, observed: Double?, isToday: Boolean): Pair<Double, Boolean>? {
    // Close takes priority over the observed value. For example, (100.0, 105.0, true) gives
    // (100.0, false), (null, 105.0, true) gives (105.0, true), and (null, 105.0, false) gives
    // null, because only today may fall back to the observed value.
    if (close != null && close.isFinite()) return close to false
    if (isToday && observed != null && observed.isFinite()) return observed to true
    return null
}

/** One OHLC candle for a row; null when any leg is missing or non-finite. */
private fun assetCandle(open: Double?, high: Double?, low: Double?, close: Double?): List<Double>? {
    // All four legs must be present and finite. The result is ordered open, high, low, close, and
    // drawAssetChart destructures it in that order.
    if (open == null || high == null || low == null || close == null) return null
    if (listOf(open, high, low, close).any { !it.isFinite() }) return null
    // Normalise so high ≥ max(open, close) and low ≤ min(open, close) even when
    // the legs are inconsistent.
    val h = maxOf(high, open, close)
    // Worked example: open 100, high 98, low 103, close 101 gives h = max(98, 100, 101) = 101 and
    // l = min(103, 100, 101) = 100, so the candle is [100, 101, 100, 101].
    val l = minOf(low, open, close)
    return listOf(open, h, l, close)
}

/** Axis label in dollars, e.g. 1234.5 → "$1234.5". */
private fun Double.asDollar(fmt: DecimalFormat): String = "$" + fmt.format(this)

/** The p/l direction: 1 for a gain, -1 for a loss, 0 otherwise. */
private fun assetPnlDirection(pnl: Double?): Int {
    // Null, NaN and an exact zero all give 0, which drawAssetChart paints gray; only the sign of
    // the value matters, so an amount and a rate are treated alike.
    if (pnl == null || !pnl.isFinite()) return 0
    return if (pnl > 0) 1 else if (pnl < 0) -1 else 0
}

/**
 * Maps the server's colour codes to colours; any other code, including an empty string from a
 * missing field, falls back to onSurface. It must be composable because it reads MaterialTheme.
 */
@Composable
private fun assetColor(code: String): Color = when (code) {
    "red" -> Color.Red
    "blue" -> Color.Blue
    "gray" -> MaterialTheme.colorScheme.onSurfaceVariant
    else -> MaterialTheme.colorScheme.onSurface
}


/**
 * Period, scope and the table toggle use rememberSaveable, so they survive a configuration change
 * such as the one onRotate can trigger. The data, loading and error values use plain remember, so
 * a recreated screen starts in the loading state and fetches again.
 */
@Composable
fun AssetHistoryScreen(onBack: () -> Unit, onRotate: () -> Unit) {
    val ctx = LocalContext.current
    // Only the first component is used, and only when it is a Load.Ok with a non-null snap; it
    // feeds the overlay of current totals on the chart.
    val (acct, _) = rememberLiveState()     // 차트 위 '현재 자산' 표시용
    // Period in days, keyed to the period buttons; 0 is the value of the all-history button, and
    // it is passed to Api.assetHistory unchanged.
    val period = rememberSaveable { mutableIntStateOf(30) }
    // Stays empty until the user picks an entry from the account menu; the empty string is sent
    // as-is on the first fetch.
    val scope = rememberSaveable { mutableStateOf("") }
    // This counter is never displayed; it exists only as an effect key, so incrementing it forces
    // a refetch even when the period and scope are unchanged.
    val reload = remember { mutableIntStateOf(0) }
    val menu = remember { mutableStateOf(false) }
    val showTable = rememberSaveable { mutableStateOf(false) }
    val data = remember { mutableStateOf<JSONObject?>(null) }
    val loading = remember { mutableStateOf(true) }
    val error = remember { mutableStateOf<String?>(null) }

    // Compose cancels and restarts this coroutine whenever a key changes. Because withContext
    // returns only to an active coroutine, a response for a superseded period or scope is dropped
    // instead of overwriting newer state.
    LaunchedEffect(period.intValue, scope.value, reload.intValue) {
        // Clearing data first makes the chart or table disappear, and the loading branch shows,
        // during every refetch.
        loading.value = true; error.value = null; data.value = null
        val (code, json) = withContext(Dispatchers.IO) { Api.assetHistory(ctx, period.intValue, scope.value) }
        // A 200 response with a null body is treated as an error and falls through to the generic
        // message that carries the HTTP code.
        if (code == 200 && json != null) data.value = json
        else {
            // The when maps -1 and two specific HTTP codes to fixed messages. Any other code
            // prefers the server's non-blank message field and otherwise shows a generic failure
            // text with the code.
            error.value = when (code) {
                -1 -> "맥 서버에 연결할 수 없습니다. 봇·Tailscale 연결을 확인하십시오."
                401 -> "기기 인증이 필요합니다. 앱 설정에서 페어링을 확인하십시오."
                404 -> "맥에 자산 이력 기능이 아직 반영되지 않았습니다. 봇을 재시작하십시오."
                else -> json?.optString("message").takeIf { !it.isNullOrBlank() } ?: "자산 이력 조회 실패 (HTTP $code)"
            }
        }
        // This line is reached after both the success and the error branch. If the coroutine was
        // cancelled, it is skipped, but the relaunched effect sets loading again anyway.
        loading.value = false
    }

    // 테이블 모드: 차트 대신 받아 둔 data를 날짜별 표로 보여준다
    val d = data.value
    // The table replaces the whole screen, side column included, and needs loaded data. The early
    // return skips the chart layout until the table's close callback clears the flag.
    if (showTable.value && d != null) {
        AssetTableScreen(d) { showTable.value = false }
        return
    }

    // axis_days defines one horizontal slot per day; rows are looked up separately by day, so a
    // day without a row still occupies a slot.
    val axis = d?.optJSONArray("axis_days")
    val days: List<String> = if (axis == null) emptyList()
        else (0 until axis.length()).map { axis.getString(it) }
    // Keyed on d, so each new response gets a fresh viewport sized to its day count; the effect
    // below also resets it once the new data arrives.
    val viewport = remember(d) { AssetViewport(days.size) }
    LaunchedEffect(d) { viewport.resetAll(days.size) }

    Row(
        Modifier.fillMaxSize().safeDrawingPadding(),
        verticalAlignment = Alignment.Top,
    ) {
        // ── 차트 ──
        Box(Modifier.weight(1f).fillMaxHeight().padding(start = 8.dp, top = 6.dp, bottom = 6.dp), contentAlignment = Alignment.TopStart) {
            // Branch order matters: loading wins over a stale error, and the chart is shown only
            // when the axis is non-empty. A 200 response without axis_days falls to the no-data
            // text.
            when {
                loading.value -> Column(Modifier.fillMaxSize(), verticalArrangement = Arrangement.Center, horizontalAlignment = Alignment.CenterHorizontally) {
                    LinearProgressIndicator(Modifier.fillMaxWidth(0.5f)); Spacer(Modifier.height(8.dp))
                    Text("맥의 자산 이력을 조회하고 있습니다", fontSize = 13.sp)
                }
                error.value != null -> Column(Modifier.fillMaxSize().padding(16.dp), verticalArrangement = Arrangement.Center, horizontalAlignment = Alignment.Start) {
                    Text(error.value!!, color = MaterialTheme.colorScheme.error, fontSize = 14.sp)
                }
                d != null && days.isNotEmpty() -> AssetChart(d, days, viewport, Modifier.fillMaxSize())
                else -> Column(Modifier.fillMaxSize(), verticalArrangement = Arrangement.Center, horizontalAlignment = Alignment.CenterHorizontally) {
                    Text("표시할 자산 자료가 없습니다", fontSize = 14.sp)
                }
            }
            // ── 현재 자산 오버레이(좌상단) ──
            (acct as? Load.Ok)?.snap?.let { sn ->
                val sub = MaterialTheme.colorScheme.onSurfaceVariant
                // Placed after the when inside the same Box, so it draws over the chart's top-left
                // corner. Each figure uses the item's text and its fg colour code through
                // assetColor.
                Column(Modifier.align(Alignment.TopStart).padding(start = 2.dp), verticalArrangement = Arrangement.Top) {
                    Row(verticalAlignment = Alignment.Bottom) {
                        Text("총자산 ", color = sub, fontSize = 13.sp, maxLines = 1)
                        Text(sn.item("equity").txt, color = assetColor(sn.item("equity").fg), fontSize = 27.sp, fontWeight = FontWeight.ExtraBold, maxLines = 1)
                    }
                    Row(verticalAlignment = Alignment.Bottom) {
                        Text("총수익 ", color = sub, fontSize = 13.sp, maxLines = 1)
                        Text(sn.item("total_pnl").txt, color = assetColor(sn.item("total_pnl").fg), fontSize = 21.sp, fontWeight = FontWeight.Bold, maxLines = 1)
                        Text(" / ", color = sub, fontSize = 15.sp, maxLines = 1)
                        Text(sn.item("total_roi").txt, color = assetColor(sn.item("total_roi").fg), fontSize = 21.sp, fontWeight = FontWeight.Bold, maxLines = 1)
                    }
                }
            }
        }
        // ── 사이드 컬럼(오른쪽 고정 너비 + 세로 스크롤) ──
        Column(
            Modifier.width(186.dp).fillMaxHeight()
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 10.dp, vertical = 6.dp),
            verticalArrangement = Arrangement.Top,
        ) {
            Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                Text("자산 변동 현황", fontSize = 15.sp, fontWeight = FontWeight.Bold, modifier = Modifier.weight(1f), maxLines = 1)
                TextButton(onClick = onBack, contentPadding = PaddingValues(4.dp)) { Text("< 대시보드", fontSize = 12.sp) }
            }
            Spacer(Modifier.height(6.dp))
            // 선택된 기간은 채운 버튼, 나머지는 외곽선 버튼
            val periodBtn: @Composable (String, Int, Modifier) -> Unit = { name, value, m ->
                if (period.intValue == value) {
                    // The filled button for the current period has an empty click handler. Only
                    // the outlined buttons change period, which changes the effect key and
                    // triggers a refetch.
                    Button(onClick = {}, modifier = m.height(38.dp), contentPadding = PaddingValues(2.dp)) { Text(name, fontSize = 12.sp) }
                } else {
                    OutlinedButton(onClick = { period.intValue = value }, modifier = m.height(38.dp), contentPadding = PaddingValues(2.dp)) { Text(name, fontSize = 12.sp) }
                }
            }
            Row(Modifier.fillMaxWidth()) {
                periodBtn("7일", 7, Modifier.weight(1f))
                Spacer(Modifier.width(5.dp))
                periodBtn("30일", 30, Modifier.weight(1f))
            }
            Spacer(Modifier.height(5.dp))
            Row(Modifier.fillMaxWidth()) {
                periodBtn("90일", 90, Modifier.weight(1f))
                Spacer(Modifier.width(5.dp))
                // The all-history button uses period 0.
                periodBtn("전체", 0, Modifier.weight(1f))
            }
            // ── 날짜별 테이블 토글(차트와 상호배타) ──
            Spacer(Modifier.height(5.dp))
            // Enabled under the same d != null condition that the table branch near the top
            // requires, so pressing it always has data to show.
            Button(
                onClick = { showTable.value = true },
                enabled = d != null,
                modifier = Modifier.fillMaxWidth().height(40.dp),
                contentPadding = PaddingValues(2.dp),
            ) { Text("📋 날짜별 테이블", fontSize = 12.sp) }
            Spacer(Modifier.height(5.dp))
            // ── 계정 메뉴 ──
            Box {
                // Falls back to a generic label when the response lacks a scope or it is blank.
                val scopeLabel = d?.optString("scope")?.takeIf { it.isNotBlank() } ?: "계정"
                OutlinedButton(onClick = { menu.value = true }, modifier = Modifier.fillMaxWidth().height(36.dp), contentPadding = PaddingValues(2.dp)) {
                    Text(scopeLabel, fontSize = 11.sp, maxLines = 1)
                }
                DropdownMenu(expanded = menu.value, onDismissRequest = { menu.value = false }) {
                    // The scope list comes from the current response. While a fetch runs, d is
                    // null, so the menu opens empty.
                    val scopes = d?.optJSONArray("scopes")
                    // Selecting an entry sets scope and so relaunches the fetch; reselecting the
                    // current scope leaves the key unchanged and does not refetch.
                    for (i in 0 until (scopes?.length() ?: 0)) {
                        val sc = scopes!!.getJSONObject(i)
                        DropdownMenuItem(
                            text = { Text(sc.optString("label"), fontSize = 13.sp, color = if (sc.optBoolean("isTotal")) MaterialTheme.colorScheme.primary else Color.Unspecified) },
                            onClick = { scope.value = sc.optString("scope"); menu.value = false },
                        )
                    }
                }
            }
            Spacer(Modifier.height(5.dp))
            Row(Modifier.fillMaxWidth()) {
                // Disabled while loading. Each press bumps the reload key, so the same period and
                // scope are fetched again.
                OutlinedButton(onClick = { reload.intValue += 1 }, enabled = !loading.value, modifier = Modifier.weight(1f).height(36.dp), contentPadding = PaddingValues(2.dp)) { Text("재조회", fontSize = 12.sp) }
                Spacer(Modifier.width(5.dp))
                OutlinedButton(onClick = onRotate, modifier = Modifier.weight(1f).height(36.dp), contentPadding = PaddingValues(2.dp)) { Text("화면회전", fontSize = 12.sp) }
            }
            if (d != null) {
                Spacer(Modifier.height(10.dp))
                val sub = MaterialTheme.colorScheme.onSurfaceVariant
                Text("${d.optString("start_day")} ~", color = sub, fontSize = 11.sp)
                Text(d.optString("end_day"), color = sub, fontSize = 11.sp)
                Text("기록 ${d.optInt("record_days")}일", color = sub, fontSize = 11.sp)
                Text("기록 없음 ${d.optInt("missing_days")}일", color = sub, fontSize = 11.sp)
                // 뷰포트 = 차트의 '보여주는 창'(스크롤/확대 상태) — 바뀌면 이 숫자도 따라간다
                Spacer(Modifier.height(8.dp))
                // viewport.count is fractional after a pinch, so it is rounded for display; it is
                // the number of slots that fit the plot width, not the number of days with data.
                Text("보는 중 ${viewport.count.roundToInt()}일", color = sub, fontSize = 11.sp)
                Text("두 손가락으로 확대·축소", color = sub, fontSize = 11.sp)
                Spacer(Modifier.height(8.dp))
                // 범례
                Text("실선: 종료자산", color = Color(ASSET_LINE), fontSize = 11.sp)
                Text("점선: 오늘 현재자산", color = Color(ASSET_LINE), fontSize = 11.sp)
                Text("봉: 시가·고가·저가·종가", color = sub, fontSize = 11.sp)
                Text("봉 색상: 빨간색 수익 · 파란색 손실", color = sub, fontSize = 11.sp)
                // A missing or non-positive timestamp defaults to 0.0, and the fetch-time line is
                // then hidden.
                val ts = d.optDouble("server_now_ts", 0.0)
                if (ts > 0) { Spacer(Modifier.height(6.dp)); Text("조회 ${Alerts.kst(ts)}", color = sub, fontSize = 11.sp) }
            }
        }
    }
}


// Asset change table: a title row with the period summary and a close button,
// then a scrollable grid of column labels and per-day rows built from the JSON data.
@Composable
private fun AssetTableScreen(data: JSONObject, onClose: () -> Unit) {
    // rowMap is keyed by trading_day; if two rows share a day, the later one in the array wins.
    val rowsArr = data.optJSONArray("rows")
    val rowMap = remember(data) {
        val m = HashMap<String, JSONObject>()
        for (i in 0 until (rowsArr?.length() ?: 0)) {
            val r = rowsArr!!.getJSONObject(i)
            m[r.optString("trading_day")] = r
        }
        m
    }
    val colsArr = data.optJSONArray("columns")
    // The number of labels fixes the column count for both the header and every day row; column 0
    // always shows the date.
    val labels = (0 until (colsArr?.length() ?: 0)).map { colsArr!!.getJSONObject(it).optString("label") }
    val axisArr = data.optJSONArray("axis_days")
    // Reversing axis_days lists the last axis day first, so an ascending axis is shown
    // newest-first.
    val axisDescending = (0 until (axisArr?.length() ?: 0)).map { axisArr!!.getString(it) }.reversed()
    Column(Modifier.fillMaxSize().safeDrawingPadding().padding(8.dp)) {
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            Text("자산 증감 내역", fontSize = 17.sp, fontWeight = FontWeight.Bold, modifier = Modifier.weight(1f))
            Text(
                "${data.optString("start_day")} ~ ${data.optString("end_day")} · 기록 ${data.optInt("record_days")}일",
                fontSize = 12.sp,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
            Spacer(Modifier.width(10.dp))
            Button(onClick = onClose) { Text("닫기") }
        }
        Spacer(Modifier.height(6.dp))
        // 가로(열) + 세로(일자행) 동시 스크롤.
        Column(Modifier.weight(1f).horizontalScroll(rememberScrollState())) {
            // The header row sits inside the horizontal scroll but outside the vertical one, so it
            // scrolls sideways with the cells but stays put while the day rows scroll down.
            Row(
                Modifier.background(MaterialTheme.colorScheme.surfaceVariant),
                verticalAlignment = Alignment.Top,
            ) {
                for ((i, label) in labels.withIndex()) {
                    Text(
                        text = label,
                        fontSize = 12.sp,
                        fontWeight = FontWeight.Bold,
                        maxLines = 1,
                        modifier = Modifier.width(if (i == 0) 170.dp else 130.dp).padding(7.dp),
                    )
                }
            }
            Column(Modifier.verticalScroll(rememberScrollState())) {
                for (day in axisDescending) {
                    // A day with no row still gets a line: the date in column 0, the fallback text
                    // in the others, and gray text.
                    val row = rowMap[day]
                    val cells = row?.optJSONArray("cells")
                    // When a row exists but has no fg field, optString returns an empty string, so
                    // assetColor uses onSurface; gray applies only when the whole row is missing.
                    val fg = row?.optString("fg") ?: "gray"
                    val color = assetColor(fg)
                    Row(verticalAlignment = Alignment.Top) {
                        for (i in labels.indices) {
                            // Cells are indexed like labels, so cells[0] is never read. An index
                            // beyond the cells array shows the fallback text instead of failing.
                            val text = when {
                                i == 0 -> {
                                    // Only column 0 gets the in-progress suffix, and only when the
                                    // row carries in_progress set to true.
                                    if (row != null && row.optBoolean("in_progress")) "$day (진행 중)" else day
                                }
                                else -> cells?.optString(i, "자료 없음") ?: "자료 없음"
                            }
                            Text(
                                text = text,
                                fontSize = 12.sp,
                                color = color,
                                softWrap = false,
                                maxLines = 1,
                                modifier = Modifier.width(if (i == 0) 170.dp else 130.dp).padding(7.dp),
                            )
                        }
                    }
                    HorizontalDivider(color = MaterialTheme.colorScheme.outlineVariant)
                }
            }
        }
        // Shown below the scrolling grid; it is an empty string when the response has no notice.
        Text(
            text = data.optString("notice"),
            fontSize = 11.sp,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
    }
}


/**
 * Receives the viewport from AssetHistoryScreen, which also displays viewport.count, so the
 * gesture changes made here are the ones the side column reports.
 */
@Composable
private fun AssetChart(data: JSONObject, days: List<String>, viewport: AssetViewport, modifier: Modifier = Modifier) {
    val rows = data.optJSONArray("rows")
    // Rows are indexed by trading_day once per response, so each draw looks rows up by day instead
    // of scanning the array.
    val byDay = remember(data) {
        HashMap<String, JSONObject>().also { m ->
            for (i in 0 until (rows?.length() ?: 0)) {
                val o = rows!!.getJSONObject(i)
                m[o.optString("trading_day")] = o
            }
        }
    }
    val ink = MaterialTheme.colorScheme.onSurface
    val grid = MaterialTheme.colorScheme.outlineVariant
    val line = Color(ASSET_LINE)
    val dayCount = days.size
    // This is keyed on the day count and the viewport so the gesture handler restarts with the
    // current days list and moves the viewport that is drawn.
    val chartModifier = modifier.pointerInput(dayCount, viewport) {
        detectTransformGestures(panZoomLock = false) { centroid, pan, zoom, _ ->
            val w = size.width.toFloat()
            // Before layout the width can be zero, which would make every slot computation divide
            // to infinity.
            if (w <= 0f) return@detectTransformGestures
            // Zoom around the centroid so the day under the fingers stays in place.
            if (abs(zoom - 1f) > 0.001f) {
                // Worked example: w 1000 and count 20 give slotAt 50. A centroid at x 250 with
                // first 10 gives anchorIdx 15. Zoom 2 sets count to 10, so newSlot is 100 and
                // first becomes 15 − 2.5 = 12.5, keeping slot 15 under the fingers.
                val slotAt = w / viewport.count
                val anchorIdx = viewport.first + centroid.x / slotAt
                viewport.count = viewport.count / zoom
                // clamp runs before newSlot is computed, so the anchor correction uses the count
                // as clamp leaves it rather than the raw zoomed value.
                viewport.clamp(days.size)
                val newSlot = w / viewport.count
                viewport.first = anchorIdx - centroid.x / newSlot
            }
            val slot = w / viewport.count
            // A positive pan.x (fingers moving right) lowers first, bringing earlier slots into
            // view. For example, a 100px pan with 50px slots lowers first by 2.
            if (slot > 0f) viewport.first -= pan.x / slot
            // Clamping after both the zoom and the pan leaves the viewport in whatever range clamp
            // enforces before the next draw.
            viewport.clamp(days.size)
        }
    }
    // The draw lambda reads viewport fields directly, and drawAssetChart clamps the viewport again
    // before using it.
    Canvas(chartModifier) { drawAssetChart(this, days, viewport, byDay, grid, data, line, ink) }
    // Series chart of the total / copytrading / deribit / yield values; the chart above draws
    // drawAssetChart instead.
    fun DrawScope.drawAssetSeries() {
        if (days.isEmpty()) return
        val pad = 42f
        val top = 14f
        val bottom = size.height - 22f
        val left = 4f
        val right = size.width - 4f
        val usable = right - left
        val slot = usable / viewport.count
        val slotStart = floor(viewport.first).toInt().coerceIn(0, days.size - 1)
        val slotEnd = ceil(viewport.first + viewport.count).toInt().coerceIn(slotStart, days.size - 1)
        var maxY = 1.0
        var minY = 0.0
        fun checkMax(v: Double) { if (v > maxY) maxY = v }
        fun checkMin(v: Double) { if (v < minY) minY = v }
        for (i in slotStart..slotEnd) {
            val row = byDay[days[i]] ?: continue
            checkMax(row.optDouble("total_value_usd", 0.0))
            checkMax(row.optDouble("copytrading_value_usd", 0.0))
            checkMin(row.optDouble("copytrading_pnl_cum_usd", 0.0))
            checkMax(row.optDouble("deribit_value_usd", 0.0))
            checkMax(row.optDouble("deribit_pnl_cum_usd", 0.0))
            checkMin(row.optDouble("deribit_pnl_cum_usd", 0.0))
            checkMax(row.optDouble("yield_total_cum_usd", 0.0))
            checkMin(row.optDouble("yield_total_cum_usd", 0.0))
        }
        val denom = max(1.0, maxY - minY)
        fun x(i: Int) = left + ((i - viewport.first + 0.5) * slot).toFloat()
        fun y(v: Double) = (bottom - ((v - minY) / denom * (bottom - top))).toFloat()

        val fmt = DecimalFormatSymbols(Locale.US).let { s -> DecimalFormat("0.#", s) }
        for (i in 0..3) {
            val gy = top + (bottom - top) * i / 3f
            drawLine(grid.copy(alpha = 0.38f), Offset(left, gy), Offset(right, gy), 1f)
            drawIntoCanvas { canvas ->
                val paint = androidx.compose.ui.graphics.Paint().asFrameworkPaint().apply {
                    color = ink.copy(alpha = 0.62f).toArgb()
                    textSize = 24f
                }
                canvas.nativeCanvas.drawText((maxY - denom * i / 3.0).asDollar(fmt), 4f, gy - 5f, paint)
            }
        }

        if (denom > maxY + 0.001) {
            drawLine(ink.copy(alpha = 0.3f), Offset(left, y(0.0)), Offset(right, y(0.0)), 1f)
        }

        fun drawSeries(key: String, color: Color, stroke: Float) {
            val path = Path()
            var started = false
            for (i in slotStart..slotEnd) {
                val row = byDay[days[i]] ?: continue
                val px = x(i)
                val py = y(row.optDouble(key, 0.0))
                if (!started) {
                    path.moveTo(px, py)
                    started = true
                } else {
                    path.lineTo(px, py)
                }
            }
            drawPath(path, color, style = Stroke(width = stroke, cap = StrokeCap.Round, join = StrokeJoin.Round))
        }

        drawSeries("total_value_usd", ink, 4.6f)
        drawSeries("copytrading_value_usd", Color(0xFFFF8F00), 2.8f)
        drawSeries("copytrading_pnl_cum_usd", Color(0xFF00897B), 2.5f)
        drawSeries("deribit_value_usd", Color(0xFFFBC02D), 2.8f)
        drawSeries("deribit_pnl_cum_usd", Color(0xFFE65100), 2.5f)
        drawSeries("yield_total_cum_usd", line, 4f)

        val labelSet = HashSet<Int>().apply {
            add(slotStart); add(slotEnd)
            for (k in 0..5) add(slotStart + (slotEnd - slotStart) * k / 5)
        }
        for (i in labelSet) {
            if (i !in days.indices) continue
            drawIntoCanvas { canvas ->
                val paint = androidx.compose.ui.graphics.Paint().asFrameworkPaint().apply {
                    color = ink.copy(alpha = 0.72f).toArgb()
                    textSize = 24f
                    textAlign = android.graphics.Paint.Align.CENTER
                }
                canvas.nativeCanvas.drawText(
                    days[i].substring(5).replace("-", "/"), x(i), size.height - 5f, paint,
                )
            }
        }
    }
}


// 자산 차트: 자산 축, 캔들, 종가 선, 최고/최저/현재 라벨, 날짜 눈금
private fun drawAssetChart(
    scope: DrawScope,
    days: List<String>,
    viewport: AssetViewport,
    byDay: HashMap<String, JSONObject>,
    grid: Color,
    data: JSONObject,
    line: Color,
    ink: Color,
) {
    // Draws everything in pixels on the plot area: the plot is the canvas minus a right strip for
    // dollar labels and a bottom strip for date labels.
    with(scope) {
        // With no days or a zero-sized canvas there is nothing to scale, so nothing is drawn.
        if (days.isEmpty() || scope.size.width <= 0f || scope.size.height <= 0f) return
        viewport.clamp(days.size)
        val rightAxisWidth = scope.run { 58.dp.toPx() }
        val bottomAxisHeight = scope.run { 20.dp.toPx() }
        val plotW = (scope.size.width - rightAxisWidth).coerceAtLeast(1f)
        val plotH = (scope.size.height - bottomAxisHeight).coerceAtLeast(1f)
        // startIdx truncates first and endIdx rounds first + count. For example, first 12.5 and
        // count 10 give slots 12 through 22 (endIdx 23). The coerceIn guarantees at least one slot
        // and no index past the last day.
        val startIdx = viewport.first.toInt().coerceIn(0, max(0, days.size - 1))
        val endIdx = (viewport.first + viewport.count).roundToInt().coerceIn(startIdx + 1, days.size)
        // slot uses the fractional count, not endIdx − startIdx, so with first 12.5 the centre of
        // slot 12 lands exactly on the plot's left edge.
        val slot = plotW / viewport.count
        var minEq = Double.MAX_VALUE
        var maxEq = -Double.MAX_VALUE
        // The vertical range covers every available equity figure of the visible days, including
        // base and last observed values, so candles, the line and labels all fit.
        for (i in startIdx until endIdx) {
            val s = byDay[days[i]] ?: continue
            listOf("peak_equity", "trough_equity", "close_equity", "base_equity", "last_obs_equity").forEach { k ->
                assetNumber(s, k)?.let { minEq = min(minEq, it); maxEq = max(maxEq, it) }
            }
        }
        // Reached only when no visible day has any of the five values; a centred message is drawn
        // and nothing else.
        if (minEq > maxEq) {
            val bp = android.graphics.Paint(Paint.ANTI_ALIAS_FLAG).apply {
                color = android.graphics.Color.argb((ink.alpha * 255f).toInt(), (ink.red * 255f).toInt(), (ink.green * 255f).toInt(), (ink.blue * 255f).toInt())
                textSize = scope.run { 13.sp.toPx() }
                textAlign = android.graphics.Paint.Align.CENTER
            }
            drawContext.canvas.nativeCanvas.drawText("이 구간에는 자산 자료가 없습니다", plotW / 2f, plotH / 2f, bp)
            return
        }
        // Adds 5% headroom on each side, at least 1. For example, 9000..11000 becomes 8900..11100.
        val pad = ((maxEq - minEq) * 0.05).coerceAtLeast(1.0)
        minEq -= pad
        maxEq += pad
        val rangeEq = (maxEq - minEq).coerceAtLeast(1e-6)
        // Maps minEq to the plot bottom (plotH) and maxEq to the top (0).
        fun yForValue(value: Double): Float = (plotH - ((value - minEq) / rangeEq) * plotH).toFloat()
        fun xForSlot(i: Int): Float = (i - viewport.first) * slot + slot / 2f
        val paint = android.graphics.Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = android.graphics.Color.argb((ink.alpha * 255f).toInt(), (ink.red * 255f).toInt(), (ink.green * 255f).toInt(), (ink.blue * 255f).toInt())
            textSize = scope.run { 10.sp.toPx() }
        }
        for (g in 0..4) {
            val y = plotH * g / 4f
            drawLine(grid, Offset(0f, y), Offset(plotW, y), strokeWidth = 1f)
            // Five evenly spaced grid values from top to bottom; with 8900..11100, g = 1 gives
            // 11100 − 2200/4 = 10550.
            val value = maxEq - (maxEq - minEq) * g / 4.0
            paint.textAlign = android.graphics.Paint.Align.LEFT
            drawContext.canvas.nativeCanvas.drawText(value.asDollar(DecimalFormat("#,##0", DecimalFormatSymbols(Locale.US))), plotW + scope.run { 6.dp.toPx() }, y + scope.run { 4.dp.toPx() }, paint)
        }
        val bodyMinW = scope.run { 1.5.dp.toPx() }
        val bodyMaxW = scope.run { 18.dp.toPx() }
        // The body takes 55% of the slot but stays between 1.5dp and 18dp, so candles remain
        // visible when zoomed out and thin when zoomed in.
        val bodyW = (slot * 0.55f).coerceIn(bodyMinW, bodyMaxW)
        var prevClosePt: Offset? = null
        for (i in startIdx until endIdx) {
            val row = byDay[days[i]]
            val x = xForSlot(i)
            val peak = assetNumber(row, "peak_equity")
            val trough = assetNumber(row, "trough_equity")
            // The colour uses the first finite value among the four keys; since only the sign
            // matters, a rate may stand in for an amount.
            val dayPnl = assetNumber(row, "day_pnl") ?: assetNumber(row, "day_pnl_live") ?: assetNumber(row, "day_pnl_rate") ?: assetNumber(row, "day_pnl_rate_live")
            val col = when (assetPnlDirection(dayPnl)) { 1 -> Color.Red; -1 -> Color.Blue; else -> Color.Gray }
            val closeEq = assetNumber(row, "close_equity")
            val lastObs = assetNumber(row, "last_obs_equity")
            // Today is the day equal to the response's top-level trading_day; only that day may
            // fall back to the last observed equity.
            val linePt = assetLinePoint(closeEq, lastObs, days[i] == data.optString("trading_day"))
            // The candle opens at base_equity and closes at the line value, so today's candle can
            // close at the observed value when no close exists yet.
            val candleOHLC = assetCandle(assetNumber(row, "base_equity"), peak, trough, linePt?.first)
            if (candleOHLC != null) {
                val (o, hi, lo, c) = candleOHLC
                val wickW = scope.run { 1.dp.toPx() }
                drawLine(col, Offset(x, yForValue(hi)), Offset(x, yForValue(lo)), strokeWidth = wickW)
                val bodyTop = min(yForValue(o), yForValue(c))
                val bodyH = abs(yForValue(o) - yForValue(c))
                // A body thinner than 1dp is drawn as a horizontal tick so that a flat day is
                // still visible.
                if (bodyH < scope.run { 1.dp.toPx() }) {
                    drawLine(col, Offset(x - bodyW / 2f, bodyTop), Offset(x + bodyW / 2f, bodyTop), strokeWidth = scope.run { 1.dp.toPx() })
                } else {
                    drawRect(col, topLeft = Offset(x - bodyW / 2f, bodyTop), size = Size(bodyW, bodyH))
                }
            } else if (peak != null && trough != null) {
                // 캔들이 없으면 최고-최저 세로선만
                drawLine(col, Offset(x, yForValue(peak)), Offset(x, yForValue(trough)), strokeWidth = scope.run { 1.dp.toPx() })
            }
            // 종가 선 + 점 + 현재(진행 중) 라벨
            if (linePt == null) {
                // Clearing the previous point breaks the line at a day without a value, so no
                // segment bridges the gap.
                prevClosePt = null
                continue
            }
            val (lineEq, isLive) = linePt
            val cy = yForValue(lineEq)
            val closePt = Offset(x, cy)
            prevClosePt?.let { p ->
                val pe = if (isLive) PathEffect.dashPathEffect(floatArrayOf(scope.run { 5.dp.toPx() }, scope.run { 3.dp.toPx() })) else null
                // The segment ending at today's observed point is dashed; segments ending at real
                // closes are solid.
                drawLine(line, p, closePt, strokeWidth = scope.run { 2.dp.toPx() }, pathEffect = pe)
            }
            // Dots are drawn only when slots are wider than 6dp, so zoomed-out views show just the
            // line.
            if (slot > scope.run { 6.dp.toPx() }) drawCircle(line, scope.run { 2.dp.toPx() }, closePt)
            if (isLive) {
                paint.textAlign = android.graphics.Paint.Align.RIGHT
                // The label is right-aligned just left of the point, with x held at least 90dp and
                // y at least 12dp, so the text stays inside the canvas near the edges.
                val lx = (x - scope.run { 5.dp.toPx() }).coerceAtLeast(scope.run { 90.dp.toPx() })
                val ly = (cy - scope.run { 8.dp.toPx() }).coerceAtLeast(scope.run { 12.dp.toPx() })
                drawContext.canvas.nativeCanvas.drawText("현재(진행 중)", lx, ly, paint)
            }
            prevClosePt = closePt
        }
        // 구간 최고/최저
        var hiIdx = -1
        var hiV = -Double.MAX_VALUE
        var loIdx = -1
        var loV = Double.MAX_VALUE
        var curVal: Double? = null
        var curIdx = -1
        for (i in startIdx until endIdx) {
            val s = byDay[days[i]] ?: continue
            val peak = assetNumber(s, "peak_equity") ?: assetNumber(s, "close_equity")
            val trough = assetNumber(s, "trough_equity") ?: assetNumber(s, "close_equity")
            // Peak and trough fall back to close_equity. Strict comparisons keep the earliest slot
            // on ties.
            if (peak != null && peak > hiV) { hiV = peak; hiIdx = i }
            if (trough != null && trough < loV) { loV = trough; loIdx = i }
        }
        // 현재 값: 구간의 가장 최근 날의 close/last_obs/base
        for (i in endIdx - 1 downTo startIdx) {
            // Scans backwards from the last visible slot and stops at the first day having close,
            // last observed or base equity, in that order of preference.
            val s = byDay[days[i]]
            val v = s?.let { assetNumber(it, "close_equity") ?: assetNumber(it, "last_obs_equity") ?: assetNumber(it, "base_equity") }
            if (s != null && v != null) {
                curVal = v
                curIdx = i
                break
            }
        }
        fun drawLabel(text: String, cx: Float, cy: Float, argb: Int) {
            paint.color = argb
            paint.textSize = scope.run { 11.sp.toPx() }
            paint.textAlign = android.graphics.Paint.Align.CENTER
            val half = paint.measureText(text) / 2f + scope.run { 2.dp.toPx() }
            // Keeps the whole centred text inside the plot. The upper bound is raised to half when
            // the plot is narrower than the text, because coerceIn throws when its minimum exceeds
            // its maximum.
            val lx = cx.coerceIn(half, (plotW - half).coerceAtLeast(half))
            drawContext.canvas.nativeCanvas.drawText(text, lx, cy, paint)
        }
        val inkArgb = android.graphics.Color.argb((ink.alpha * 255f).toInt(), (ink.red * 255f).toInt(), (ink.green * 255f).toInt(), (ink.blue * 255f).toInt())
        if (hiIdx >= 0) {
            val text = "최고 " + String.format(Locale.US, "%,.0f", hiV)
            // The high label sits 7dp above its point but never closer than 11dp to the top.
            drawLabel(text, xForSlot(hiIdx), (yForValue(hiV) - scope.run { 7.dp.toPx() }).coerceAtLeast(scope.run { 11.dp.toPx() }), android.graphics.Color.rgb(229, 57, 53))
        }
        if (loIdx >= 0) {
            // 최고는 위 / 최저는 아래
            val text = "최저 " + String.format(Locale.US, "%,.0f", loV)
            // The low label sits 15dp below its point but never below the plot bottom minus 2dp.
            drawLabel(text, xForSlot(loIdx), (yForValue(loV) + scope.run { 15.dp.toPx() }).coerceAtMost(plotH - scope.run { 2.dp.toPx() }), android.graphics.Color.rgb(30, 100, 220))
        }
        // 현재 값: 점선 + 라벨
        if (curVal != null && curIdx >= 0) {
            val cy = yForValue(curVal)
            // A dashed guide runs across the whole plot width at the current value.
            drawLine(line.copy(alpha = 0.55f), Offset(0f, cy), Offset(plotW, cy), strokeWidth = scope.run { 1.dp.toPx() }, pathEffect = PathEffect.dashPathEffect(floatArrayOf(8f, 8f), 0f))
            val curPeak = assetNumber(byDay[days[curIdx]], "peak_equity")
            val peakY = if (curPeak != null) yForValue(curPeak) else cy
            // Anchoring above the higher of the day's peak and the current point (the smaller y)
            // keeps the label clear of that day's candle.
            val labelY = (min(peakY, cy) - scope.run { 7.dp.toPx() }).coerceAtLeast(scope.run { 11.dp.toPx() })
            drawLabel("현재 " + String.format(Locale.US, "%,.0f", curVal), xForSlot(curIdx), labelY, inkArgb)
        }
        paint.color = inkArgb
        paint.textSize = scope.run { 10.sp.toPx() }
        val span = endIdx - startIdx
        // Worked example: a span of 30 gives step 4, so intermediate labels fall at offsets 4, 8,
        // …, 28, and the gap check below can drop offset 28 if it lies within 42dp of the last
        // label.
        val step = max(1, span / 7)
        val minLabelGap = scope.run { 42.dp.toPx() }  // 날짜 라벨 최소 간격
        val firstX = xForSlot(startIdx)
        val lastX = xForSlot(endIdx - 1)
        for (i in startIdx until endIdx) {
            val isFirst = i == startIdx
            val isLast = i == endIdx - 1
            if (!isFirst && !isLast) {
                if ((i - startIdx) % step != 0) continue
                // 첫/마지막 라벨과 너무 가까우면 생략
                if (abs(xForSlot(i) - lastX) < minLabelGap) continue
                if (abs(xForSlot(i) - firstX) < minLabelGap) continue
            }
            // The first label is left-aligned and the last right-aligned at their slot centres, so
            // both extend inward instead of being cut at the plot edges.
            paint.textAlign = when { isFirst -> android.graphics.Paint.Align.LEFT ; isLast -> android.graphics.Paint.Align.RIGHT ; else -> android.graphics.Paint.Align.CENTER }
            // Only the last five characters of each day string are drawn, at a baseline 5dp above
            // the canvas bottom inside the reserved strip.
            drawContext.canvas.nativeCanvas.drawText(days[i].takeLast(5), xForSlot(i), scope.size.height - scope.run { 5.dp.toPx() }, paint)
        }
    }
}
