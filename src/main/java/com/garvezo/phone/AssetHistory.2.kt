package com.garvezo.phone

import androidx.compose.foundation.layout.*
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.*
import androidx.compose.runtime.*
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject
import kotlin.math.roundToInt

@Composable
fun AssetHistoryScreen(onBack: () -> Unit, onRotate: () -> Unit) {
    val ctx = LocalContext.current
    val (acct, _) = rememberLiveState()     // 차트 위 '현재 자산' 표시용
    // 0 stands for the whole range, as chosen by the "전체" button.
    val period = rememberSaveable { mutableIntStateOf(30) }
    val scope = rememberSaveable { mutableStateOf("") }
    val reload = remember { mutableIntStateOf(0) }
    val menu = remember { mutableStateOf(false) }
    val showTable = rememberSaveable { mutableStateOf(false) }
    val data = remember { mutableStateOf<JSONObject?>(null) }
    val loading = remember { mutableStateOf(true) }
    val error = remember { mutableStateOf<String?>(null) }

    // Any change to period, scope or reload cancels a fetch still running and starts a new one.
    // reload is only a counter bumped to force a refetch with the same inputs.
    LaunchedEffect(period.intValue, scope.value, reload.intValue) {
        // Clearing data first hides the stale chart and disables the table button until the new
        // response arrives.
        loading.value = true; error.value = null; data.value = null
        // A code of -1 is treated below as "could not reach the server", separate from HTTP
        // statuses.
        val (code, json) = withContext(Dispatchers.IO) { ServerClient.assetHistory(ctx, period.intValue, scope.value) }
        if (code == 200 && json != null) data.value = json
        else {
            error.value = when (code) {
                -1 -> "맥 서버에 연결할 수 없습니다. 봇·Tailscale 연결을 확인하십시오."
                401 -> "기기 인증이 필요합니다. 앱 설정에서 페어링을 확인하십시오."
                404 -> "맥에 자산 이력 기능이 아직 반영되지 않았습니다. 봇을 재시작하십시오."
                else -> json?.optString("message").takeIf { !it.isNullOrBlank() } ?: "자산 이력 조회 실패 (HTTP $code)"
            }
        }
        loading.value = false
    }

    // 테이블 모드: 차트 대신 받아 둔 data를 날짜별 표로 보여준다
    val d = data.value
    // The table replaces the whole screen and returns early. Closing it keeps data, so no refetch
    // is needed. showTable survives recreation but data does not, so the table reappears once the
    // refetch finishes.
    if (showTable.value && d != null) {
        AssetTableScreen(d) { showTable.value = false }
        return
    }

    val axis = d?.optJSONArray("axis_days")
    val days: List<String> = if (axis == null) emptyList()
        else (0 until axis.length()).map { axis.getString(it) }
    // A fresh viewport is built for each new response, sized to its day count.
    val viewport = remember(d) { AssetViewport(days.size) }
    // Whenever the data changes, the visible window goes back to the full day range.
    LaunchedEffect(d) { viewport.resetAll(days.size) }

    Row(
        Modifier.fillMaxSize().safeDrawingPadding(),
        verticalAlignment = Alignment.Top,
    ) {
        // ── 차트 ──
        Box(Modifier.weight(1f).fillMaxHeight().padding(start = 8.dp, top = 6.dp, bottom = 6.dp), contentAlignment = Alignment.TopStart) {
            when {
                loading.value -> Column(Modifier.fillMaxSize(), verticalArrangement = Arrangement.Center, horizontalAlignment = Alignment.CenterHorizontally) {
                    LinearProgressIndicator(Modifier.fillMaxWidth(0.5f)); Spacer(Modifier.height(8.dp))
                    Text("맥의 자산 이력을 조회하고 있습니다", fontSize = 13.sp)
                }
                error.value != null -> Column(Modifier.fillMaxSize().padding(16.dp), verticalArrangement = Arrangement.Center, horizontalAlignment = Alignment.Start) {
                    Text(error.value!!, color = MaterialTheme.colorScheme.error, fontSize = 14.sp)
                }
                // The chart is drawn only when axis_days is present and non-empty. A successful
                // response with no days falls through to the empty message.
                d != null && days.isNotEmpty() -> AssetChart(d, days, viewport, Modifier.fillMaxSize())
                else -> Column(Modifier.fillMaxSize(), verticalArrangement = Arrangement.Center, horizontalAlignment = Alignment.CenterHorizontally) {
                    Text("표시할 자산 자료가 없습니다", fontSize = 14.sp)
                }
            }
            // ── 현재 자산 오버레이(좌상단) ──
            (acct as? Load.Ok)?.snap?.let { sn ->
                val sub = MaterialTheme.colorScheme.onSurfaceVariant
                // This is placed after the chart in the same Box, so it draws over the chart's
                // top-left corner in every state.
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
                    // The selected period's button does nothing. Only picking a different value
                    // changes period and restarts the fetch.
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
                periodBtn("전체", 0, Modifier.weight(1f))
            }
            // ── 날짜별 테이블 토글(차트와 상호배타) ──
            Spacer(Modifier.height(5.dp))
            // Enabled only with a response in hand, because the table path requires non-null data.
            Button(
                onClick = { showTable.value = true },
                enabled = d != null,
                modifier = Modifier.fillMaxWidth().height(40.dp),
                contentPadding = PaddingValues(2.dp),
            ) { Text("📋 날짜별 테이블", fontSize = 12.sp) }
            Spacer(Modifier.height(5.dp))
            // ── 계정 메뉴 ──
            Box {
                // Shows the scope name the server reports for this response, or "계정" when it is
                // missing or blank.
                val scopeLabel = d?.optString("scope")?.takeIf { it.isNotBlank() } ?: "계정"
                OutlinedButton(onClick = { menu.value = true }, modifier = Modifier.fillMaxWidth().height(36.dp), contentPadding = PaddingValues(2.dp)) {
                    Text(scopeLabel, fontSize = 11.sp, maxLines = 1)
                }
                DropdownMenu(expanded = menu.value, onDismissRequest = { menu.value = false }) {
                    val scopes = d?.optJSONArray("scopes")
                    // With no scopes array the loop runs zero times. It runs only when scopes is
                    // non-null, so the !! below holds.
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
                // Disabled during loading so repeated taps don't keep restarting the fetch.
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
                // The viewport count may be fractional while zooming. It is rounded for display
                // only.
                Text("보는 중 ${viewport.count.roundToInt()}일", color = sub, fontSize = 11.sp)
                Text("두 손가락으로 확대·축소", color = sub, fontSize = 11.sp)
                Spacer(Modifier.height(8.dp))
                // 범례
                Text("실선: 종료자산", color = Color(0xFF1C4587), fontSize = 11.sp)
                Text("점선: 오늘 현재자산", color = Color(0xFF1C4587), fontSize = 11.sp)
                Text("봉: 시가·고가·저가·종가", color = sub, fontSize = 11.sp)
                Text("봉 색상: 빨간색 (수익·손실 공통)", color = Color.Red, fontSize = 11.sp)
                // A missing timestamp reads as 0, and the lookup-time line is then omitted.
                val ts = d.optDouble("server_now_ts", 0.0)
                if (ts > 0) { Spacer(Modifier.height(6.dp)); Text("조회 ${Alerts.kst(ts)}", color = sub, fontSize = 11.sp) }
            }
        }
    }
}
