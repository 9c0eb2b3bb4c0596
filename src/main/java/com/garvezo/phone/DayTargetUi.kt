package com.garvezo.phone

import android.content.Context
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.repeatOnLifecycle
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject

// ── DPG 상태 로드. force=true: 서버값으로 필드를 다시 채움.
// force=false: 필드가 마지막 서버값 기준선에서 편집된 상태면 덮어쓰지 않음.
internal suspend fun loadDayTarget(
    ctx: Context,
    dpg: MutableState<JSONObject?>,
    loadMsg: MutableState<String>,
    dpgTarget: MutableState<String>,
    srv: MutableState<DayCfg?>,
    base: MutableState<DayCfg?>,
    dpgDrop: MutableState<String>,
    dpgAllow: MutableState<Boolean>,
    ready: MutableState<Boolean>,
    force: Boolean
) {
    val (c, o) = withContext(Dispatchers.IO) { Api.dpgState(ctx) }
    if (c == 200 && o != null) {
        dpg.value = o; loadMsg.value = ""
        val dc = o.optJSONObject("cfg") ?: JSONObject()
        val s = DayCfg(dc.optString("target_roi", ""), dc.optString("day_trail_drop", ""), dc.optString("allow_after_hit") == "1")
        srv.value = s
        val edited = base.value != null && DayCfg(dpgTarget.value.trim(), dpgDrop.value.trim(), dpgAllow.value) != base.value
        if (force || !ready.value || !edited) {
            dpgTarget.value = s.target; dpgDrop.value = s.drop; dpgAllow.value = s.allow
            base.value = s
        }
        ready.value = true
    } else {
        loadMsg.value = loadFailText(if (c == -1) "맥에 연결할 수 없습니다" else "불러오기 실패 HTTP $c", ready.value)
    }
}

/**
 * 당일 목표 트레일 설정 — 목표 수익률, 트레일 하락 폭, 목표 달성 후 자동 진입 허용, 트레일 재시작 요청.
 * 떠 있는 동안 10초마다 상태를 다시 읽음(고친 입력은 그대로 둠).
 */
@Composable
fun DayTargetScreen(onBack: () -> Unit) {
    val ctx = LocalContext.current
    val owner = LocalLifecycleOwner.current
    val scopeUi = rememberCoroutineScope()
    val dpg = remember { mutableStateOf<JSONObject?>(null) }
    val loadMsg = remember { mutableStateOf("") }
    val dpgTarget = remember { mutableStateOf("") }
    val dpgDrop = remember { mutableStateOf("") }
    val dpgAllow = remember { mutableStateOf(false) }
    val srv = remember { mutableStateOf<DayCfg?>(null) }
    val base = remember { mutableStateOf<DayCfg?>(null) }
    val ready = remember { mutableStateOf(false) }
    val busy = remember { mutableStateOf(false) }
    val dpgMsg = remember { mutableStateOf("") }
    val trailMsg = remember { mutableStateOf("") }
    val askLeave = remember { mutableStateOf(false) }

    LaunchedEffect(owner) {
        owner.lifecycle.repeatOnLifecycle(Lifecycle.State.RESUMED) {
            while (isActive) {
                loadDayTarget(ctx, dpg, loadMsg, dpgTarget, srv, base, dpgDrop, dpgAllow, ready, false)
                delay(10_000)
            }
        }
    }
    val dirty = base.value != null && DayCfg(dpgTarget.value.trim(), dpgDrop.value.trim(), dpgAllow.value) != base.value
    val back = { if (!dirty && !busy.value) onBack() else { askLeave.value = true } }
    BackHandler { back() }
    val canEdit = ready.value && !busy.value

    Column(Modifier.fillMaxSize().safeDrawingPadding().verticalScroll(rememberScrollState()).padding(horizontal = 14.dp, vertical = 10.dp)) {
        SettingsHead("당일 목표 트레일 설정", "★실제 주문이 발생하는 설정★ 입니다. 판정과 청산은 맥미니가 합니다.", loadMsg.value, ready.value)
        if (dirty) Text("★저장하지 않은 변경이 있습니다★", color = warnColor(), fontSize = 12.sp)

        Spacer(Modifier.height(12.dp))
        Surface(Modifier.fillMaxWidth(), shape = RoundedCornerShape(14.dp), tonalElevation = 2.dp) {
            Column(Modifier.padding(12.dp)) {
                Text("목표 · 트레일", fontSize = 16.sp, fontWeight = FontWeight.Bold)
                Text("당일 수익률이 목표에 닿으면 최고점에서 하락 폭만큼 내려올 때 전량 청산합니다.", color = subColor(), fontSize = 12.sp)
                OutlinedTextField(value = dpgTarget.value, onValueChange = { dpgTarget.value = it }, label = { Text("목표 수익률 (%)") },
                    singleLine = true, enabled = canEdit, modifier = Modifier.fillMaxWidth())
                OutlinedTextField(value = dpgDrop.value, onValueChange = { dpgDrop.value = it }, label = { Text("트레일 하락 폭 (%p) — 비우면 보내지 않음") },
                    singleLine = true, enabled = canEdit, modifier = Modifier.fillMaxWidth())
                Spacer(Modifier.height(6.dp))
                Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                    Column(Modifier.weight(1f)) {
                        Text("목표 달성 후 자동 진입 허용", fontSize = 14.sp)
                        Text(if (dpgAllow.value) "허용 — 달성 뒤에도 자동 신규·증액을 합니다" else "차단 — 달성 뒤 그날은 자동 진입하지 않습니다",
                            color = subColor(), fontSize = 12.sp)
                    }
                    Switch(checked = dpgAllow.value, onCheckedChange = { dpgAllow.value = it }, enabled = canEdit)
                }
                srv.value?.let { s ->
                    Text("맥 저장값 : 목표 ${s.target.ifBlank { "-" }}% · 하락 폭 ${s.drop.ifBlank { "-" }}%p · 자동 진입 " + (if (s.allow) "허용" else "차단"),
                        color = subColor(), fontSize = 11.sp)
                }
                if (dpgMsg.value.isNotBlank()) {
                    Spacer(Modifier.height(6.dp))
                    Text(dpgMsg.value, color = if (dpgMsg.value.startsWith("★맥 저장 완료★")) fgColor("blue") else fgColor("red"), fontSize = 13.sp)
                }
                Spacer(Modifier.height(8.dp))
                Button(onClick = {
                    busy.value = true; dpgMsg.value = ""
                    scopeUi.launch { saveDayTarget(dpgTarget, dpgDrop, dpgMsg, ctx, dpgAllow, dpg, base, busy) }
                }, enabled = canEdit, modifier = Modifier.fillMaxWidth()) { Text(if (busy.value) "처리 중…" else "저장") }
            }
        }

        // ── 현재 상태 (봇 반영) ──
        Spacer(Modifier.height(12.dp))
        Surface(Modifier.fillMaxWidth(), shape = RoundedCornerShape(14.dp), tonalElevation = 2.dp) {
            Column(Modifier.padding(12.dp)) {
                Text("현재 상태", fontSize = 16.sp, fontWeight = FontWeight.Bold)
                val d = dpg.value
                if (d == null) Text("확인 중", color = subColor(), fontSize = 13.sp)
                else {
                    Text(headerExitModeText(Spec.parseExitMode(d)), fontSize = 13.sp)
                    val phase = d.optString("trail_phase_text", "")
                    Text("트레일 : " + phase.ifBlank { "확인 중" }, fontSize = 13.sp)
                    // 키가 없으면 봇 반영 여부를 알 수 없음.
                    val synced = if (d.has("trail_synced")) d.optBoolean("trail_synced") else null
                    Text(when (synced) { true -> "봇 반영 완료"; false -> "★봇 반영 대기★"; null -> "봇 반영 : 확인 중" },
                        color = if (synced == false) warnColor() else subColor(), fontSize = 12.sp)
                }
            }
        }

        // ── 트레일 재시작 ──
        Spacer(Modifier.height(12.dp))
        Surface(Modifier.fillMaxWidth(), shape = RoundedCornerShape(14.dp), tonalElevation = 2.dp) {
            Column(Modifier.padding(12.dp)) {
                Text("트레일 재시작", fontSize = 16.sp, fontWeight = FontWeight.Bold)
                Text("오늘의 트레일 감시를 처음부터 다시 시작하도록 봇에 요청합니다. 봇이 수락해야 반영됩니다.", color = subColor(), fontSize = 12.sp)
                Spacer(Modifier.height(6.dp))
                OutlinedButton(onClick = {
                    busy.value = true; trailMsg.value = ""
                    scopeUi.launch { try { dayTargetTrailRequest(ctx, trailMsg) } finally { busy.value = false } }
                }, enabled = canEdit, modifier = Modifier.fillMaxWidth()) { Text("트레일 재시작 요청") }
                if (trailMsg.value.isNotBlank())
                    Text(trailMsg.value, color = if (trailMsg.value.startsWith("★")) fgColor("red") else fgColor("blue"), fontSize = 13.sp)
            }
        }

        Spacer(Modifier.height(14.dp))
        OutlinedButton(onClick = {
            busy.value = true; dpgMsg.value = ""; trailMsg.value = ""
            scopeUi.launch { refreshDayTarget(ctx, dpg, loadMsg, dpgTarget, srv, base, dpgDrop, dpgAllow, ready, busy) }
        }, enabled = !busy.value, modifier = Modifier.fillMaxWidth()) { Text("다시 조회 (편집 취소)") }
        Spacer(Modifier.height(14.dp))
        Button(onClick = { back() }, modifier = Modifier.fillMaxWidth()) { Text("← 메뉴") }
        Spacer(Modifier.height(24.dp))
    }

    if (askLeave.value) LeaveDialog(busy.value, "저장·요청", { askLeave.value = false }) { askLeave.value = false; onBack() }
}

/** The settings screens' leave question, asked while an edit is unsaved or [doing] is in progress. */
@Composable
internal fun LeaveDialog(busy: Boolean, doing: String, onStay: () -> Unit, onLeave: () -> Unit) {
    AlertDialog(
        onDismissRequest = onStay,
        title = { Text("나가기") },
        text = { Text(if (busy) "${doing}이 진행 중입니다. 지금 나가면 결과를 볼 수 없습니다." else "저장하지 않은 변경이 있습니다. 나가면 고친 값은 버려집니다.") },
        confirmButton = { TextButton(onClick = onLeave) { Text("나가기") } },
        dismissButton = { TextButton(onClick = onStay) { Text("계속 편집") } },
    )
}

/** A settings screen's load failure: inputs are kept once values came, else the user must reload first. */
internal fun loadFailText(why: String, ready: Boolean) =
    why + if (ready) " (입력은 그대로 둡니다)" else " — ★설정을 고치려면 먼저 현재 값을 받아야 합니다★ ([다시 조회] 를 누르십시오)"

/** The settings screens' head: title, note, then the load failure or "loading". */
@Composable
internal fun SettingsHead(title: String, note: String, loadMsg: String, ready: Boolean) {
    Text(title, fontSize = 18.sp, fontWeight = FontWeight.Bold)
    Text(note, color = subColor(), fontSize = 11.sp)
    if (loadMsg.isNotBlank()) {
        Spacer(Modifier.height(6.dp))
        Text(loadMsg, color = fgColor("red"), fontSize = 12.sp)
    } else if (!ready) {
        Spacer(Modifier.height(6.dp))
        Text("불러오는 중…", color = subColor(), fontSize = 13.sp)
    }
}
