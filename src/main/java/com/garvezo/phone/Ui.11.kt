package com.garvezo.phone

import android.content.Context
import android.content.Intent
import android.content.res.Configuration
import android.hardware.display.DisplayManager
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalLifecycleOwner
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.repeatOnLifecycle
import java.util.concurrent.ConcurrentLinkedQueue
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicLong
import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.delay

@Composable
fun ChartScreen() {
    val ctx = LocalContext.current
    val owner = LocalLifecycleOwner.current
    val (snap) = rememberLiveState()

    // ---- settings restored from Prefs ----
    var tf by remember { mutableStateOf(Tf.of(Prefs.chartTf(ctx))) }
    // Seeded from the cache of the restored interval, so a previously loaded chart shows at once
    // instead of an empty area.
    var bars by remember { mutableStateOf(BarCache.get(Tf.of(Prefs.chartTf(ctx)))) }   // cached bars of the selected interval
    // The loading text is shown only when the cache had nothing for this interval.
    var note by remember { mutableStateOf(if (bars.isEmpty()) "불러오는 중…" else "") }
    // Receive status shown in the status lines.
    var feedState by remember { mutableStateOf(Market.FeedState.IDLE) }
    var feedNote by remember { mutableStateOf<String?>(null) }
    // 0 means no frame has arrived yet. Both status lines treat that case separately from a
    // delayed feed.
    var lastWsMs by remember { mutableStateOf(0L) }    // wall time of the last WebSocket frame
    var missing by remember { mutableStateOf(0) }

    // Wall clock used by the liveness checks below.
    var nowMs by remember { mutableStateOf(System.currentTimeMillis()) }

    // Indicator settings (persisted).
    var showSet by remember { mutableStateOf(false) }
    var periods by remember { mutableStateOf(Prefs.maPeriods(ctx)) }
    var vwmaOn by remember { mutableStateOf(Prefs.vwmaOn(ctx)) }

    val isLandscape = LocalConfiguration.current.orientation == Configuration.ORIENTATION_LANDSCAPE

    // ---- chart view state, rebuilt whenever tf changes ----
    val cachedN = remember(tf) { BarCache.get(tf).size }
    // Keyed on tf, so every interval switch gets a fresh viewport sized from that interval's
    // cached bar count at the moment of the switch.
    val viewport = remember(tf) { ChartViewport(cachedN, 100, 499) }
    var vpInit by remember(tf) { mutableStateOf(cachedN > 0) }
    // Keyed on tf, so switching interval drops any klines still queued for the previous one.
    val inbox = remember(tf) { ConcurrentLinkedQueue<Kline>() }
    // Listener-thread -> UI-loop handoff of the feed state and reason.
    val feedRef = remember(tf) { AtomicReference<Pair<Market.FeedState, String?>>(Market.FeedState.IDLE to null) }
    // Receipt time of the last feed frame, written from the listener thread.
    val wsMs = remember(tf) { AtomicLong(0L) }
    val tailNeed = remember(tf) { AtomicBoolean(false) }
    // Set by the manual reload button, picked up by the loop.
    val manualReq = remember(tf) { AtomicBoolean(false) }
    // Gap recovery attempts: (time of last attempt, repeat count).
    val gapTry = remember(tf) { AtomicReference(0L to 0) }
    // Recovery give-up flags reset on every interval switch because they are remembered per tf.
    var gapStuck by remember(tf) { mutableStateOf(false) }
    // Stale-bar recovery attempts: (time of last attempt, repeat count).
    val staleTry = remember(tf) { AtomicReference(0L to 0) }
    var staleStuck by remember(tf) { mutableStateOf(false) }

    val dm = remember { ctx.getSystemService(Context.DISPLAY_SERVICE) as DisplayManager }

    // Runs only while the screen is resumed; cancelled on pause.
    LaunchedEffect(owner, tf) {
        // The loop is cancelled on pause and restarted on resume, so listener values are copied
        // into Compose state only while the screen is visible.
        owner.lifecycle.repeatOnLifecycle(Lifecycle.State.RESUMED) {
            while (true) {
                // State and reason are read in a single get, so the status line never pairs a
                // state with another state's reason.
                val (state, reason) = feedRef.get()
                feedState = state
                feedNote = reason
                lastWsMs = wsMs.get()
                // Ticking nowMs every second is what ages the delay counter, the stale count and
                // the ban check. Without it those would freeze until some other state changed.
                nowMs = System.currentTimeMillis()
                delay(1_000L)
            }
        }
    }

    // Re-evaluated only when nowMs ticks, so a lifted ban clears from the status line up to about
    // 1 s late.
    val banned = RestGuard.bannedUntilMs > nowMs
    val staleN = Market.staleCount(bars, tf, nowMs)

    // Receiving is live while a frame arrived within the last 90 s.
    val recvLive = feedState == Market.FeedState.OPEN && lastWsMs > 0L && nowMs - lastWsMs <= 90_000L
    // Order matters. A ban overrides every feed state. The OPEN-with-no-frame case must come
    // before the delay branch, or that branch would print nowMs/1000 as the delay. Example: OPEN
    // with the last frame 120 s ago reads "수신 지연 120초".
    val recvLine = when {
        banned -> "red" to "수신 중단 — ★바이낸스가 이 IP 를 차단함★ (봇 주문에 영향 가능)"
        feedState == com.garvezo.phone.Market.FeedState.OPEN && lastWsMs == 0L -> "gray" to "연결됨 · 수신 대기"
        recvLive -> "blue" to "실시간 수신 중"
        feedState == com.garvezo.phone.Market.FeedState.OPEN      -> "red"  to "수신 지연 ${(nowMs - lastWsMs) / 1000}초"
        feedState == com.garvezo.phone.Market.FeedState.CONNECTING -> "gray" to "연결 중…"
        feedState == com.garvezo.phone.Market.FeedState.RETRYING   -> "red"  to "재연결 대기" + (feedNote?.let { " ($it)" } ?: "")
        feedState == com.garvezo.phone.Market.FeedState.STOPPED    -> "red"  to "수신 중단" + (feedNote?.let { " ($it)" } ?: "")
        else                        -> "gray" to "대기"
    }
    // First match wins. No bars, then gaps, then unconfirmed past bars, then no live frame yet,
    // then a missing current bar. "Latest" appears only when none of those hold and receiving is
    // live.
    val dataLine = when {
        bars.isEmpty() -> "gray" to (note.ifBlank { "데이터 없음" })
        missing > 0 && gapStuck -> "red" to "봉 누락 ${missing}개 — ★복구 불가 · 불완전 상태★ (반복 조회 중단)"
        missing > 0 -> "red" to "봉 누락 ${missing}개 — 보충 중"
        staleN > 0 && staleStuck -> "red" to "과거 봉 ${staleN}개 미확정 — ★복구 불가 · 불완전 상태★ (반복 조회 중단)"
        staleN > 0 -> "red" to "★과거 봉 확인 중★ ${staleN}개 — 확정 전까지 종가·거래량 미완성"
        lastWsMs == 0L -> "red" to "★저장된 값 표시 중 — 실시간 아님★"
        !Market.lastIsCurrent(bars, tf) -> "red" to "현재 봉 미도달 — 보충 중"
        recvLive -> "blue" to "최신"
        else -> "red" to "갱신 멈춤 — 표시값은 과거일 수 있음"
    }

    // MA lines, plus the plain VWMA when enabled.
    val maLines = remember(bars, periods, vwmaOn) {
        // periods must hold at least three entries; indices 0 to 2 are read without a size check.
        if (bars.isEmpty()) emptyList()
        else buildList {
            add(MaLine("MA", periods[0], ChartColors.ma7, Market.sma(bars, periods[0]), null))
            add(MaLine("MA", periods[1], ChartColors.ma25, Market.sma(bars, periods[1]), null))
            add(MaLine("MA", periods[2], ChartColors.ma99, Market.sma(bars, periods[2]), null))
            // VWMA reuses the middle MA period rather than having its own setting.
            if (vwmaOn) add(MaLine("VWMA(일반)", periods[1], ChartColors.vwma, Market.vwma(bars, periods[1]), null))
        }
    }

    // ---- selectors ----
    val onPickTf: (Tf) -> Unit = { t ->
        tf = t; Prefs.saveChartTf(ctx, t); bars = BarCache.get(t); missing = 0; lastWsMs = 0
        feedState = Market.FeedState.IDLE; feedNote = null
        note = ""
    }
    // The selected interval's button does nothing, so tapping it again does not reset the bars and
    // feed status.
    val tfBtn: @Composable (Tf, Modifier) -> Unit = { t, mod ->
        if (t == tf) Button(onClick = {}, modifier = mod) { Text(t.label) }
        else OutlinedButton(onClick = { onPickTf(t) }, modifier = mod) { Text(t.label) }
    }
    val tfButtons: @Composable (vertical: Boolean) -> Unit = { vertical ->
        if (vertical) {
            // Spacers go only between buttons, never after the last one.
            Column(Modifier.fillMaxWidth()) { Tf.entries.forEach { t -> tfBtn(t, Modifier.fillMaxWidth()); if (t != Tf.entries.last()) Spacer(Modifier.height(4.dp)) } }
        } else {
            Row(Modifier.fillMaxWidth()) { Tf.entries.forEach { t -> tfBtn(t, Modifier.weight(1f)); if (t != Tf.entries.last()) Spacer(Modifier.width(6.dp)) } }
        }
    }
    val closeAll: @Composable (Modifier, Float) -> Unit = { mod, fs ->
        Button(onClick = { ctx.startActivity(Intent(ctx, CloseAllActivity::class.java)) }, modifier = mod,
            colors = ButtonDefaults.buttonColors(containerColor = if (isSystemInDarkTheme()) Color(0xFFC62828) else Color(0xFFD32F2F), contentColor = Color.White)
        ) { Text("전체 닫기", fontSize = fs.sp) }
    }
    val actionButtons: @Composable (vertical: Boolean) -> Unit = { vertical ->
        if (vertical) {
            Column(Modifier.fillMaxWidth()) {
                // Only raises the flag; the reload itself happens wherever manualReq is consumed.
                // The note changes immediately as feedback.
                OutlinedButton(onClick = { manualReq.set(true); note = "다시 불러오는 중…" }, modifier = Modifier.fillMaxWidth()) { Text("다시 불러오기") }
                Spacer(Modifier.height(4.dp))
                closeAll(Modifier.fillMaxWidth(), 13f)
            }
        } else {
            Row(Modifier.fillMaxWidth()) {
                OutlinedButton(onClick = { manualReq.set(true); note = "다시 불러오는 중…" }, modifier = Modifier.weight(1f)) { Text("다시 불러오기") }
                Spacer(Modifier.width(6.dp))
                closeAll(Modifier.weight(1f), 14f)
            }
        }
    }

    // Settings toggle + (when open) the indicator panel.
    val setToggle: @Composable () -> Unit = {
        OutlinedButton(onClick = { showSet = !showSet }, modifier = Modifier.fillMaxWidth()) { Text("설정") }
    }
    // The fields keep raw text until Apply. Non-numeric entries fall back to 7, 25 and 99, and
    // after saving the fields are rewritten from the list saveMaPeriods returns, so they show the
    // stored values. Because the text state is remembered inside the panel, closing and reopening
    // it restarts from the current periods.
    val setPanel: @Composable () -> Unit = {
        var a by remember { mutableStateOf(periods[0].toString()) }
        var b by remember { mutableStateOf(periods[1].toString()) }
        var c by remember { mutableStateOf(periods[2].toString()) }
        Text("이동평균 기간 (1~400)", fontSize = 13.sp, color = subColor())
        Spacer(Modifier.height(4.dp))
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            MaField(a, ChartColors.ma7, Modifier.weight(1f)) { a = it }
            Spacer(Modifier.width(6.dp))
            MaField(b, ChartColors.ma25, Modifier.weight(1f)) { b = it }
            Spacer(Modifier.width(6.dp))
            MaField(c, ChartColors.ma99, Modifier.weight(1f)) { c = it }
        }
        Spacer(Modifier.height(6.dp))
        Button(onClick = { periods = Prefs.saveMaPeriods(ctx, a.toIntOrNull() ?: 7, b.toIntOrNull() ?: 25, c.toIntOrNull() ?: 99)
            a = periods[0].toString(); b = periods[1].toString(); c = periods[2].toString() }, modifier = Modifier.fillMaxWidth()) { Text("적용") }
        Spacer(Modifier.height(10.dp))
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.CenterVertically) {
            Column(Modifier.weight(1f)) {
                Text("VWMA 표시 (거래량 가중)", fontSize = 14.sp)
                Text("★일반 VWMA 다 — 봇 VPB 기준선과 같다고 확인된 것은 아니다★", fontSize = 11.sp, color = warnColor())
            }
            // The switch persists immediately, unlike the periods, which need Apply.
            Switch(checked = vwmaOn, onCheckedChange = { vwmaOn = it; Prefs.setVwmaOn(ctx, it) })
        }
        Spacer(Modifier.height(8.dp))
        Text("조회 보호: 적재 limit=499(weight 2) · 보충 limit=100(weight 1) · 분당 5회 상한 · 갱신은 WebSocket(weight 0) · 418/429 시 전면 중단", fontSize = 11.sp, color = subColor())
    }

    // ---- chart area, with the day P&L overlaid when an account snapshot is loaded ----
    val chartArea: @Composable (Modifier) -> Unit = { mod ->
        Box(mod, contentAlignment = Alignment.TopStart) {
            // With no bars, the note or the loading text replaces the chart.
            if (bars.isEmpty()) Column(Modifier.fillMaxSize(), verticalArrangement = Arrangement.Center, horizontalAlignment = Alignment.CenterHorizontally) {
                Text(note.ifBlank { "불러오는 중…" }, fontSize = 14.sp, color = subColor())
            } else CandleChart(bars, tf, maLines, viewport, Modifier.fillMaxSize())
            (snap as? Load.Ok)?.snap?.let { sn -> Row(Modifier.align(Alignment.TopStart), verticalAlignment = Alignment.Bottom) {
                // The day P&L and ROI overlay appears only when the snapshot load is Load.Ok.
                // Colours come from each item's own fg value.
                Text(sn.item("day_pnl").txt, color = chartFgColor(sn.item("day_pnl").fg), fontSize = 40.sp, fontWeight = FontWeight.ExtraBold, softWrap = false, maxLines = 1)
                Text(" / ", color = chartFgColor("none"), fontSize = 25.sp, fontWeight = FontWeight.Bold, softWrap = false, maxLines = 1)
                Text(sn.item("day_roi").txt, color = chartFgColor(sn.item("day_roi").fg), fontSize = 40.sp, fontWeight = FontWeight.ExtraBold, softWrap = false, maxLines = 1)
            } }
        }
    }

    // Receive line, data line, bar counts and (for daily bars) the day-boundary hint.
    val statusLines: @Composable () -> Unit = {
        Text("수신 · ${recvLine.second}", fontSize = 12.sp, color = fgColor(recvLine.first))
        Text("데이터 · ${dataLine.second}", fontSize = 12.sp, color = fgColor(dataLine.first))
        Text("봉 ${bars.size}개 · 보이는 ${viewport.count.toInt()}개 · weight1m ${RestGuard.usedWeight1m}" + if (note.isNotBlank() && bars.isNotEmpty()) " · $note" else "", fontSize = 11.sp, color = subColor())
        if (tf == Tf.D1) Text("일봉 경계는 바이낸스 기준 UTC 00:00 = ★KST 09:00★", fontSize = 11.sp, color = subColor())
    }

    // Orientation comes from LocalConfiguration, so rotating recomposes into the other layout with
    // the same remembered state.
    if (isLandscape) {
        // Landscape: chart on the left, a narrow scrollable rail with the controls on the right.
        Row(Modifier.fillMaxSize().safeDrawingPadding().padding(8.dp)) {
            chartArea(Modifier.weight(1f).fillMaxHeight())
            Spacer(Modifier.width(8.dp))
            // The rail has a fixed width and scrolls because the controls, especially with
            // settings open, can exceed the landscape height.
            Column(Modifier.width(176.dp).fillMaxHeight().verticalScroll(rememberScrollState())) {
                Text("BTCUSDT 선물", fontSize = 14.sp, fontWeight = FontWeight.Bold, maxLines = 1)
                Spacer(Modifier.height(6.dp)); tfButtons(true)
                Spacer(Modifier.height(6.dp)); actionButtons(true)
                Spacer(Modifier.height(8.dp)); ChartLegend(maLines)
                Spacer(Modifier.height(6.dp)); statusLines()
                Spacer(Modifier.height(8.dp)); setToggle()
                if (showSet) { Spacer(Modifier.height(8.dp)); setPanel() }
            }
        }
    } else {
        // Portrait: a single column with the chart taking the remaining height.
        Column(Modifier.fillMaxSize().safeDrawingPadding().padding(10.dp)) {
            Text("BTCUSDT 무기한 선물", fontSize = 16.sp, fontWeight = FontWeight.Bold)
            Spacer(Modifier.height(6.dp)); tfButtons(false)
            Spacer(Modifier.height(6.dp)); actionButtons(false)
            Spacer(Modifier.height(8.dp)); chartArea(Modifier.fillMaxWidth().weight(1f))
            Spacer(Modifier.height(6.dp)); ChartLegend(maLines)
            Spacer(Modifier.height(4.dp)); statusLines()
            Spacer(Modifier.height(8.dp)); setToggle()
            if (showSet) { Spacer(Modifier.height(8.dp)); setPanel() }
        }
    }
}
