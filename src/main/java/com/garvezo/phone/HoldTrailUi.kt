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
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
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

// ── 보유 상태 로드. force=true: 서버값으로 필드를 다시 채움.
// force=false: 필드가 마지막 서버값 기준선에서 편집된 상태면 덮어쓰지 않음.
internal suspend fun loadHoldTrail(
    ctx: Context, loadMsg: MutableState<String>, srv: MutableState<HoldCfg?>, base: MutableState<HoldCfg?>,
    holdOn: MutableState<Boolean>, holdTarget: MutableState<String>, holdTrail: MutableState<String>,
    holdReason: MutableState<String>, holdNeedsAck: MutableState<Boolean>, ready: MutableState<Boolean>, force: Boolean
) {
    val (c, o) = withContext(Dispatchers.IO) { Api.holdState(ctx) }
    if (c == 200 && o != null) {
        loadMsg.value = ""
        val hc = o.optJSONObject("cfg") ?: org.json.JSONObject()
        // A missing hold_enabled counts as enabled.
        val s = HoldCfg(hc.optString("hold_enabled", "1") == "1", hc.optString("hold_target", ""), hc.optString("hold_trail", ""))
        srv.value = s
        val edited = base.value != null && HoldCfg(holdOn.value, holdTarget.value.trim(), holdTrail.value.trim()) != base.value
        if (force || !ready.value || !edited) {
            holdOn.value = s.on; holdTarget.value = s.target; holdTrail.value = s.trail
            base.value = s
        }
        val hs = o.optJSONObject("state")
        holdReason.value = hs?.optString("reason", "") ?: ""
        holdNeedsAck.value = hs?.optBoolean("needs_ack", false) ?: false
        ready.value = true
    } else {
        loadMsg.value = loadFailText(if (c == -1) "맥에 연결할 수 없습니다" else "불러오기 실패 HTTP $c", ready.value)
    }
}

/** 켜고 끄기·목표·하락 폭 저장. 비운 칸은 보내지 않고, 숫자가 아니거나 0 이하면 거절함. */
internal suspend fun saveHoldTrail(
    ctx: Context, holdOn: MutableState<Boolean>, holdTarget: MutableState<String>, holdTrail: MutableState<String>,
    base: MutableState<HoldCfg?>, holdMsg: MutableState<String>, busy: MutableState<Boolean>
) {
    val tRaw = holdTarget.value.trim(); val dRaw = holdTrail.value.trim()
    val t = if (tRaw.isEmpty()) null else tRaw.toDoubleOrNull()
    val d = if (dRaw.isEmpty()) null else dRaw.toDoubleOrNull()
    if (tRaw.isNotEmpty() && (t == null || t <= 0)) {
        holdMsg.value = "★적용 안 됨★ — 보유 목표 수익률이 올바르지 않습니다"; busy.value = false; return
    }
    if (dRaw.isNotEmpty() && (d == null || d <= 0)) {
        holdMsg.value = "★적용 안 됨★ — 트레일 하락 폭이 올바르지 않습니다"; busy.value = false; return
    }
    val (c, o) = withContext(Dispatchers.IO) { Api.holdConfig(ctx, holdOn.value, t, d) }
    holdMsg.value =
        if (c == 200 && o != null && o.optBoolean("saved")) {
            base.value = HoldCfg(holdOn.value, tRaw, dRaw)
            "★맥 저장 완료★ — 봇 반영은 아래 '현재 상태' 참조"
        } else if (c == -1) "★적용 안 됨★ — 맥에 연결할 수 없습니다"
        else "★적용 안 됨★ — ${Api.errorOr(o, "HTTP $c")}"
    busy.value = false
}

/**
 * 보유수익 트레일 설정 — 켜고 끄기, 보유 목표 수익률, 트레일 하락 폭, 봇이 요구할 때의 확인.
 * 떠 있는 동안 10초마다 상태를 다시 읽음(고친 입력은 그대로 둠).
 */
@Composable
fun HoldTrailScreen(onBack: () -> Unit) {
    val ctx = LocalContext.current
    val owner = LocalLifecycleOwner.current
    val scopeUi = rememberCoroutineScope()
    val loadMsg = remember { mutableStateOf("") }
    val srv = remember { mutableStateOf<HoldCfg?>(null) }
    val base = remember { mutableStateOf<HoldCfg?>(null) }
    val holdOn = remember { mutableStateOf(false) }
    val holdTarget = remember { mutableStateOf("") }
    val holdTrail = remember { mutableStateOf("") }
    val holdReason = remember { mutableStateOf("") }
    val holdNeedsAck = remember { mutableStateOf(false) }
    val ready = remember { mutableStateOf(false) }
    val busy = remember { mutableStateOf(false) }
    val holdMsg = remember { mutableStateOf("") }
    val ackMsg = remember { mutableStateOf("") }
    val askLeave = remember { mutableStateOf(false) }

    suspend fun load(force: Boolean) =
        loadHoldTrail(ctx, loadMsg, srv, base, holdOn, holdTarget, holdTrail, holdReason, holdNeedsAck, ready, force)

    LaunchedEffect(owner) {
        owner.lifecycle.repeatOnLifecycle(Lifecycle.State.RESUMED) {
            while (isActive) { load(false); delay(10_000) }
        }
    }
    val dirty = base.value != null && HoldCfg(holdOn.value, holdTarget.value.trim(), holdTrail.value.trim()) != base.value
    val back = { if (!dirty && !busy.value) onBack() else { askLeave.value = true } }
    BackHandler { back() }
    val canEdit = ready.value && !busy.value

    Column(Modifier.fillMaxSize().safeDrawingPadding().verticalScroll(rememberScrollState()).padding(horizontal = 14.dp, vertical = 10.dp)) {
        SettingsHead("보유수익 트레일 설정", "★실제 주문이 발생하는 설정★ 입니다. 판정과 청산은 맥미니가 합니다.", loadMsg.value, ready.value)
        if (dirty) Text("★저장하지 않은 변경이 있습니다★", color = warnColor(), fontSize = 12.sp)

        // ── 봇이 확인을 요구할 때 ──
        if (holdNeedsAck.value) {
            Spacer(Modifier.height(12.dp))
            Surface(Modifier.fillMaxWidth(), shape = RoundedCornerShape(14.dp), tonalElevation = 2.dp) {
                Column(Modifier.padding(12.dp)) {
                    Text("★확인 필요★", color = warnColor(), fontSize = 16.sp, fontWeight = FontWeight.Bold)
                    if (holdReason.value.isNotBlank()) Text(holdReason.value, fontSize = 13.sp)
                    Text("내용을 확인했으면 [확인함] 을 누르십시오. 봇이 확인을 받아야 보유 트레일을 이어갑니다.", color = subColor(), fontSize = 12.sp)
                    Spacer(Modifier.height(6.dp))
                    Button(onClick = {
                        busy.value = true; ackMsg.value = ""
                        scopeUi.launch {
                            try {
                                val (c, o) = withContext(Dispatchers.IO) { Api.holdAck(ctx) }
                                ackMsg.value = if (c == 200) "확인을 보냈습니다"
                                    else if (c == -1) "★적용 안 됨★ — 맥에 연결할 수 없습니다"
                                    else "★적용 안 됨★ — ${Api.errorOr(o, "HTTP $c")}"
                                if (c == 200) load(false)
                            } finally { busy.value = false }
                        }
                    }, enabled = canEdit, modifier = Modifier.fillMaxWidth()) { Text("확인함") }
                }
            }
        }
        if (ackMsg.value.isNotBlank())
            Text(ackMsg.value, color = if (ackMsg.value.startsWith("★")) fgColor("red") else fgColor("blue"), fontSize = 13.sp)

        Spacer(Modifier.height(12.dp))
        Surface(Modifier.fillMaxWidth(), shape = RoundedCornerShape(14.dp), tonalElevation = 2.dp) {
            Column(Modifier.padding(12.dp)) {
                Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                    Column(Modifier.weight(1f)) {
                        Text("보유수익 트레일", fontSize = 16.sp, fontWeight = FontWeight.Bold)
                        Text(if (holdOn.value) "사용 — 보유 수익률이 목표에 닿으면 최고점에서 하락 폭만큼 내려올 때 청산합니다" else "사용 안 함",
                            color = subColor(), fontSize = 12.sp)
                    }
                    Switch(checked = holdOn.value, onCheckedChange = { holdOn.value = it }, enabled = canEdit)
                }
                OutlinedTextField(value = holdTarget.value, onValueChange = { holdTarget.value = it }, label = { Text("보유 목표 수익률 (%)") },
                    singleLine = true, enabled = canEdit, modifier = Modifier.fillMaxWidth())
                OutlinedTextField(value = holdTrail.value, onValueChange = { holdTrail.value = it }, label = { Text("트레일 하락 폭 (%p)") },
                    singleLine = true, enabled = canEdit, modifier = Modifier.fillMaxWidth())
                Text("비운 칸은 보내지 않습니다 (맥의 값 유지).", color = subColor(), fontSize = 11.sp)
                if (holdMsg.value.isNotBlank()) {
                    Spacer(Modifier.height(6.dp))
                    Text(holdMsg.value, color = if (holdMsg.value.startsWith("★맥 저장 완료★")) fgColor("blue") else fgColor("red"), fontSize = 13.sp)
                }
                Spacer(Modifier.height(8.dp))
                Button(onClick = {
                    busy.value = true; holdMsg.value = ""
                    scopeUi.launch { saveHoldTrail(ctx, holdOn, holdTarget, holdTrail, base, holdMsg, busy); load(false) }
                }, enabled = canEdit, modifier = Modifier.fillMaxWidth()) { Text(if (busy.value) "처리 중…" else "저장") }
            }
        }

        // ── 현재 상태 ──
        Spacer(Modifier.height(12.dp))
        Surface(Modifier.fillMaxWidth(), shape = RoundedCornerShape(14.dp), tonalElevation = 2.dp) {
            Column(Modifier.padding(12.dp)) {
                Text("현재 상태", fontSize = 16.sp, fontWeight = FontWeight.Bold)
                val s = srv.value
                if (s == null) Text("확인 중", color = subColor(), fontSize = 13.sp)
                else {
                    Text("맥 저장값 : " + (if (s.on) "사용" else "사용 안 함") + " · 목표 ${s.target.ifBlank { "-" }}% · 하락 폭 ${s.trail.ifBlank { "-" }}%p", fontSize = 13.sp)
                    if (s.on && (s.target.isBlank() || s.trail.isBlank()))
                        Text("★목표와 하락 폭이 모두 있어야 감시합니다★", color = warnColor(), fontSize = 12.sp)
                    if (holdReason.value.isNotBlank() && !holdNeedsAck.value) Text(holdReason.value, color = subColor(), fontSize = 12.sp)
                }
            }
        }

        Spacer(Modifier.height(14.dp))
        OutlinedButton(onClick = {
            busy.value = true; holdMsg.value = ""; ackMsg.value = ""
            scopeUi.launch { try { load(true) } finally { busy.value = false } }
        }, enabled = !busy.value, modifier = Modifier.fillMaxWidth()) { Text("다시 조회 (편집 취소)") }
        Spacer(Modifier.height(14.dp))
        Button(onClick = { back() }, modifier = Modifier.fillMaxWidth()) { Text("← 메뉴") }
        Spacer(Modifier.height(24.dp))
    }

    if (askLeave.value) LeaveDialog(busy.value, "저장·요청", { askLeave.value = false }) { askLeave.value = false; onBack() }
}
