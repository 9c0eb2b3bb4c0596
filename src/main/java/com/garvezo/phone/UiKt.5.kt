package com.garvezo.phone

import android.content.Intent
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalLifecycleOwner
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.repeatOnLifecycle
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject

// Alerts screen: exit-mode selection, auto-exit trail settings, alert settings and diagnostics.
@Composable
private fun AlertsScreen() {
    val ctx = LocalContext.current
    val stState = remember { mutableStateOf<JSONObject?>(null) }
    val msgState = remember { mutableStateOf("불러오는 중…") }
    val owner = LocalLifecycleOwner.current
    val scope = rememberCoroutineScope()
    val lvSum = remember { mutableStateOf("") }
    val recSum = remember { mutableStateOf("") }
    val sndSum = remember { mutableStateOf("") }
    val exitModeSavedState = remember { mutableStateOf("") }
    val exitModeAppliedState = remember { mutableStateOf("") }
    val exitModePendingState = remember { mutableStateOf(false) }
    val exitModeBusyState = remember { mutableStateOf("") }
    val exitModeStageState = remember { mutableStateOf("") }
    val exitModeWaitState = remember { mutableStateOf<Boolean?>(null) }
    val busyState = remember { mutableStateOf(false) }
    val exitModeMsgState = remember { mutableStateOf<String?>(null) }
    val exitModeHelpOpenState = remember { mutableStateOf(false) }
    val unackNState = remember { mutableStateOf<Int?>(null) }
    val dayTgtPctState = remember { mutableStateOf("") }
    val dayDropPState = remember { mutableStateOf("") }
    val dayTrailWrittenAtState = remember { mutableStateOf("") }
    val dayTrailSyncedState = remember { mutableStateOf<Boolean?>(null) }
    val holdRepeatState = remember { mutableStateOf<Boolean?>(null) }
    val holdTgtPctState = remember { mutableStateOf("") }
    val holdTrailDropPState = remember { mutableStateOf("") }
    val holdStaleState = remember { mutableStateOf("") }
    val holdPendingAckState = remember { mutableStateOf(false) }
    // Reload the status every time the screen is resumed
    LaunchedEffect(owner) {
        // The block restarts on every resume and is cancelled when the screen drops below RESUMED.
        // A request in flight at pause is abandoned.
        owner.lifecycle.repeatOnLifecycle(Lifecycle.State.RESUMED) {
            try {
                // The token is rebuilt for every request rather than cached.
                val u = "${SERVER_URL}/status?since=0&token=${Secure.buildToken(ctx)}"
                val st = withContext(Dispatchers.IO) { JSONObject(NetClient.getText(u)) }
                stState.value = st
                msgState.value = ""
                val eng = st.optJSONObject("engine_state")
                val trD = st.optJSONObject("active_trail_day")
                val trH = st.optJSONObject("active_trail_hold")
                // True only when the first run of digits in v is a positive number. "12:30" gives
                // 12, so true. "", "0" or a digit run too long for a Long gives 0, so false.
                fun np(v: String) = (Regex("""\d+""").find(v)?.value?.toLongOrNull() ?: 0L) > 0
                dayTgtPctState.value = when {
                    // Trail values are shown only while that trail is enabled. A disabled or
                    // absent trail yields "", which the rows below treat as unset.
                    trD != null && trD.optBoolean("enabled") -> trD.optString("target_return_pct")
                    else -> ""
                }
                dayDropPState.value = when {
                    trD != null && trD.optBoolean("enabled") -> trD.optString("trail_drop_pct")
                    else -> ""
                }
                dayTrailWrittenAtState.value = eng?.optString("intraday_trail_written_at") ?: ""
                // The day trail counts as synced only when both values are set, the written-at
                // stamp holds a positive number, and no pending write is reported. A missing
                // engine_state skips only the pending-write check.
                dayTrailSyncedState.value = when {
                    dayTgtPctState.value.isBlank() || dayDropPState.value.isBlank() -> false
                    !np(dayTrailWrittenAtState.value) -> false
                    eng != null && eng.optString("day_trail_pending_write").isNotBlank() -> false
                    else -> true
                }
                // optBoolean gives false for a missing key, so this is null only when engine_state
                // itself is absent. The row then shows "확인 중".
                holdRepeatState.value = eng?.optBoolean("hold_repeat_trail_enabled")
                holdTgtPctState.value = when {
                    trH != null && trH.optBoolean("enabled") -> trH.optString("target_return_pct")
                    else -> ""
                }
                holdTrailDropPState.value = when {
                    trH != null && trH.optBoolean("enabled") -> trH.optString("trail_drop_pct")
                    else -> ""
                }
                holdStaleState.value = eng?.optString("hold_trail_stale_reason") ?: ""
                // Acknowledgement is needed only when hold repeat is on but the target or the drop
                // is missing.
                holdPendingAckState.value = (holdRepeatState.value == true) && (holdTgtPctState.value.isBlank() || holdTrailDropPState.value.isBlank())
                unackNState.value = Alerts.unacknowledgedCount(ctx)
                exitModeSavedState.value = eng?.optString("exit_mode") ?: ""
                exitModeAppliedState.value = eng?.optString("exit_mode_applied") ?: ""
                // Pending is driven by a non-blank string, not a boolean.
                exitModePendingState.value = eng?.optString("exit_mode_pending")?.isNotBlank() == true
                exitModeBusyState.value = eng?.optString("exit_mode_transition_busy") ?: ""
                exitModeStageState.value = eng?.optString("exit_mode_dayhold_stage") ?: ""
                exitModeWaitState.value = eng?.optBoolean("exit_mode_dayhold_bridge_waiting")
                lvSum.value = Alerts.lossSummary(ctx)
                recSum.value = Alerts.recoverySummary(ctx)
                sndSum.value = Alerts.sound(ctx).label
            } catch (e: Exception) {
                // Exit-mode fields are cleared so the status line falls back to "확인 중" instead of
                // showing the last known mode. Trail values keep their previous contents.
                msgState.value = "맥미니에 연결할 수 없습니다 — 네트워크를 확인하세요"
                exitModeSavedState.value = ""
                exitModeAppliedState.value = ""
                exitModePendingState.value = false
                exitModeStageState.value = ""
                exitModeWaitState.value = null
                holdRepeatState.value = null
                // The unacknowledged count is re-read even when the status request fails.
                unackNState.value = Alerts.unacknowledgedCount(ctx)
            }
        }
    }
    Column(Modifier.fillMaxSize().safeDrawingPadding().verticalScroll(rememberScrollState()).padding(horizontal = 14.dp, vertical = 10.dp)) {
        Text("알림 · 자동 청산", fontSize = 18.sp, fontWeight = FontWeight.Bold)
        Text("판정은 맥미니가 합니다. 바이낸스를 추가로 조회하지 않습니다.", color = subColor(), fontSize = 11.sp)
        val si = Alerts.soundIssue(ctx)
        if (si != null) {
            Spacer(Modifier.height(8.dp))
            Text("★" + si + "★", color = fgColor("red"), fontSize = 13.sp)
            Text("[연결·진단] 에서 권한·소리 설정을 열 수 있습니다.", color = subColor(), fontSize = 11.sp)
        }
        if (msgState.value.isNotBlank()) {
            Spacer(Modifier.height(6.dp))
            Text(msgState.value, color = fgColor("red"), fontSize = 12.sp)
        }
        Spacer(Modifier.height(16.dp))
        Text("청산 운용 모드", fontSize = 17.sp, fontWeight = FontWeight.Bold)
        Text("★누르면 그 즉시 저장됩니다★ (목표·폭·켜고 끄기는 건드리지 않습니다)", color = subColor(), fontSize = 11.sp)
        Spacer(Modifier.height(6.dp))
        // busyState drops taps while a save is in flight, and finally always releases it. The ack
        // is recorded only after the post succeeds. A failed follow-up status read is swallowed
        // (st2 = null), so the save still reports success. The refresh updates the saved/applied
        // mode and trail values. Pending, busy, stage, bridge-wait, sync flag and hold
        // acknowledgement keep their old values until the next resume reload.
        Column(Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(6.dp)) { listOf("DAY" to "당일 목표", "HOLD" to "보유 반복", "DAYHOLD" to "당일 → 보유 반복").forEach { (mv, mt) -> ExitModeBtn(mt, exitModeSavedState.value == mv, Modifier.fillMaxWidth()) { if (!busyState.value) { scope.launch { busyState.value = true; exitModeMsgState.value = null; try { withContext(Dispatchers.IO) { NetClient.postJsonAndParse("${SERVER_URL}/cmd?token=${Secure.buildToken(ctx)}", JSONObject().put("cmd", "set_exit_mode").put("mode", mv), 10, 8) }; Alerts.recordAck(ctx, "청산 모드 저장됨 — $mt. 폰이 꺼져 있어도 맥미니에 전달되어 반영됩니다."); val u2 = "${SERVER_URL}/status?since=0&token=${Secure.buildToken(ctx)}"; val st2 = withContext(Dispatchers.IO) { try { JSONObject(NetClient.getText(u2)) } catch (e: Exception) { null } }; exitModeMsgState.value = "청산 모드 저장됨 — $mt"; if (st2 != null) { stState.value = st2; msgState.value = ""; val e2 = st2.optJSONObject("engine_state"); val tD2 = st2.optJSONObject("active_trail_day"); val tH2 = st2.optJSONObject("active_trail_hold"); exitModeSavedState.value = e2?.optString("exit_mode") ?: ""; exitModeAppliedState.value = e2?.optString("exit_mode_applied") ?: ""; dayTgtPctState.value = if (tD2 != null && tD2.optBoolean("enabled")) tD2.optString("target_return_pct") else ""; dayDropPState.value = if (tD2 != null && tD2.optBoolean("enabled")) tD2.optString("trail_drop_pct") else ""; holdRepeatState.value = e2?.optBoolean("hold_repeat_trail_enabled"); holdTgtPctState.value = if (tH2 != null && tH2.optBoolean("enabled")) tH2.optString("target_return_pct") else ""; holdTrailDropPState.value = if (tH2 != null && tH2.optBoolean("enabled")) tH2.optString("trail_drop_pct") else ""; dayTrailWrittenAtState.value = e2?.optString("intraday_trail_written_at") ?: ""; holdStaleState.value = e2?.optString("hold_trail_stale_reason") ?: "" } } catch (e: Exception) { exitModeMsgState.value = "청산 모드 저장 실패 — 네트워크를 확인하세요 (값은 바뀌지 않았습니다)" } finally { busyState.value = false } } } } } }
        val _ms = exitModeSavedState.value; val _ma = exitModeAppliedState.value; val _mw = exitModeWaitState.value
        // Each step is shown only once the step before it is known. Blank saved mode means
        // "checking". Blank applied mode means no bot report. The DAYHOLD stage and bridge wait
        // appear only when the applied mode is DAYHOLD. When a switch is pending, the busy reason
        // is attached to it. Otherwise the busy reason shows as in-progress.
        val proof = if (_ms.isBlank()) "저장 모드 : 확인 중 — ★표시를 덮어쓰지 않습니다★" else if (_ma.isBlank()) "선택 모드 : " + exitModeName(_ms) + " · 적용 모드 : 확인 중 (봇 보고 없음)" else "선택 모드 : " + exitModeName(_ms) + " · 적용 모드 : " + exitModeName(_ma) + (if (_ma == "DAYHOLD") " · 현재 단계 : " + (if (exitModeStageState.value.isBlank()) "확인 중" else exitModeName(exitModeStageState.value)) + (if (_mw == true) " · ★인계 대기★ (보유 감시 준비 전 — 자동 진입 보류)" else "") else "") + (if (exitModePendingState.value) " · ★전환 대기★ — 진행 중인 트레일이 끝나면 바뀝니다" + (if (exitModeBusyState.value.isNotBlank()) " (" + exitModeBusyName(exitModeBusyState.value) + ")" else "") else (if (exitModeBusyState.value.isNotBlank()) " · 진행 중 : " + exitModeBusyName(exitModeBusyState.value) else ""))
        // Warning colour is used while a switch is pending or the DAYHOLD handover is waiting.
        Text(proof, color = if (exitModePendingState.value || _mw == true) warnColor() else subColor(), fontSize = 11.sp)
        // Colour depends on the text prefix: only messages starting with the success text from the
        // save handler are blue. Changing that text changes the colour.
        if (exitModeMsgState.value != null) Text(exitModeMsgState.value!!, color = fgColor(if ((exitModeMsgState.value ?: "").startsWith("청산 모드 저장됨")) "blue" else "red"), fontSize = 12.sp)
        // Unknown or blank saved mode shows no description.
        Text((when(_ms){"DAY"->"당일 수익률이 목표에 닿으면 트레일 청산합니다."; "HOLD"->"첫 보유부터 보유 수익률을 감시해 반복 청산합니다."; "DAYHOLD"->"오전 9시부터 당일 목표로 관리하고, 그날 전량 청산이 완료되고 보유 감시가 준비된 뒤에만 보유 반복으로 넘어갑니다."; else->""}), color = subColor(), fontSize = 11.sp)
        Spacer(Modifier.height(4.dp))
        Text(if (exitModeHelpOpenState.value) "모드 설명 숨기기  ▲" else "모드 설명 보기  ▼", modifier = Modifier.clickable { exitModeHelpOpenState.value = !exitModeHelpOpenState.value }, color = fgColor("blue"), fontSize = 13.sp)
        if (exitModeHelpOpenState.value) { Spacer(Modifier.height(4.dp)); Text("· 당일 목표 : 당일 수익률이 목표에 닿으면 트레일 청산 (현행)\n· 보유 반복 : 첫 보유부터 보유 수익률을 감시해 반복 청산 · 당일 목표 달성에 따른 진입 차단만 제외되고 ★다른 제한·손실 보호는 유지★\n· 당일 → 보유 반복 : 오전 9시부터는 ★당일 목표★ 로 관리하고, 그날 목표 트레일 ★전량 청산이 실제로 완료★ 되고 ★보유 감시가 준비된 뒤에만★ ★보유 반복★ 으로 넘어갑니다 (목표 도달·청산 접수·부분 체결만으로는 넘어가지 않습니다). 그 뒤에는 다음 날 9시까지 진입과 보유수익 트레일 청산을 반복하고, 익일 9시에는 다시 당일 목표 단계로 돌아갑니다 — ★9시라는 이유로 보유분을 청산하지 않으며, 진행 중인 감시는 끝까지 이어갑니다★. 제외되는 것은 당일 목표 달성에 따른 진입 차단 하나뿐이며 ★증거금 한도·포지션 수·사용자 중지·손실 보호는 그대로★ 입니다.\n· 전량 청산이 끝나고 보유 감시가 준비되는 ★짧은 사이★ 에는 자동 신규·증액을 잠시 보류합니다. 그때 새로 진입하면 보유 감시가 시작되지 못하기 때문입니다. '목표 달성 후 자동 진입 허용' 을 켜 두었어도 이 구간만 보류되며, ★준비가 끝나면 자동으로 풀립니다★ (설정값은 바뀌지 않습니다).", color = subColor(), fontSize = 11.sp) }
        Spacer(Modifier.height(20.dp))
        Text("─".repeat(25), color = subColor(), fontSize = 12.sp)
        Spacer(Modifier.height(10.dp))
        Text("자동 청산", fontSize = 17.sp, fontWeight = FontWeight.Bold)
        Text("★실제 주문이 발생하는 구역★ 입니다.", color = subColor(), fontSize = 11.sp)
        Spacer(Modifier.height(8.dp))
        val dayVs = (if (dayTgtPctState.value.isBlank()) "목표 미설정" else "목표 ${dayTgtPctState.value}%") + (if (dayDropPState.value.isBlank()) " · 하락 폭 미설정" else " · 하락 폭 ${dayDropPState.value}%p") + (if (dayTrailWrittenAtState.value.isNotBlank()) " · ${dayTrailWrittenAtState.value}" else "") + (if (dayTrailSyncedState.value == false) "  ★봇 반영 대기★" else "")
        // A null sync flag, meaning no load has succeeded yet, is not flagged on its own. Missing
        // target or drop values always are.
        val dayBad = dayTrailSyncedState.value == false || dayTgtPctState.value.isBlank() || dayDropPState.value.isBlank()
        MenuRow("당일 목표 트레일 설정", dayVs, dayBad) { ctx.startActivity(Intent(ctx, DayTargetActivity::class.java)) }
        val holdVs = (when (holdRepeatState.value) { null -> "확인 중"; true -> "사용 중" ; false -> "사용 안 함" }) + (if (holdTgtPctState.value.isNotBlank()) " · 목표 ${holdTgtPctState.value}%" else "") + (if (holdTrailDropPState.value.isNotBlank()) " · 하락 폭 ${holdTrailDropPState.value}%p" else "") + (if (holdPendingAckState.value) "  ★확인 필요★" else "")
        // This repeats the holdPendingAck rule with a null repeat flag treated as off. A stale
        // pending flag therefore still highlights the row.
        MenuRow("보유수익 트레일 설정", holdVs, holdPendingAckState.value || ((holdRepeatState.value ?: false) && (holdTgtPctState.value.isBlank() || holdTrailDropPState.value.isBlank()))) { ctx.startActivity(Intent(ctx, HoldTrailActivity::class.java)) }
        Spacer(Modifier.height(20.dp))
        Text("─".repeat(25), color = subColor(), fontSize = 12.sp)
        Spacer(Modifier.height(10.dp))
        Text("알림", fontSize = 17.sp, fontWeight = FontWeight.Bold)
        Text("알리기만 하며 ★주문하지 않습니다★.", color = subColor(), fontSize = 11.sp)
        Spacer(Modifier.height(8.dp))
        // Blank summaries are dropped. If all three are blank, the row shows "확인 중".
        val soundVs = listOf(lvSum.value, recSum.value, sndSum.value).filter { it.isNotBlank() }.joinToString(" · ").ifBlank { "확인 중" }
        MenuRow("수익률 알림 설정", soundVs, false) { ctx.startActivity(Intent(ctx, RoiAlertActivity::class.java)) }
        val histVs = unackNState.value?.let { "미확인 ${it}건" } ?: "확인 중"
        // A null count is treated as 0, so the row is highlighted only once a positive count has
        // been read.
        MenuRow("알림 이력", histVs, (unackNState.value ?: 0) > 0) { ctx.startActivity(Intent(ctx, AlertHistoryActivity::class.java)) }
        Spacer(Modifier.height(20.dp))
        Text("─".repeat(25), color = subColor(), fontSize = 12.sp)
        Spacer(Modifier.height(10.dp))
        // msgState starts as the loading text, so this reads "★맥 확인 불가★" until the first status
        // load succeeds. A missing push_configured counts as not configured.
        val diagVs = (if (msgState.value.isBlank()) "맥 연결 정상" else "★맥 확인 불가★") + " · " + (if (stState.value?.optBoolean("push_configured") == true) "푸시 준비됨" else "★푸시 미구성★")
        MenuRow("연결 · 진단", diagVs, msgState.value.isNotBlank() || stState.value?.optBoolean("push_configured") != true) { ctx.startActivity(Intent(ctx, DiagActivity::class.java)) }
        Spacer(Modifier.height(24.dp))
    }
}
