/*
 * Shows the close requests whose outcome is still unknown and lets the user send a per-request
 * verdict. A polling loop calls intentScreenLoad every five seconds. That function reads
 * Api.intentPending off the main thread and writes the result into the many MutableState holders
 * that IntentScreen owns, so the screen recomposes from them. The screen keeps three outcomes
 * apart: a current list, an empty current list, and an unknown list where cached rows stay visible
 * but marked as old. While the list is unknown, picking and sending are disabled. Sending goes
 * through intentSendAndReload, which receives the same state holders.
 */
package com.garvezo.phone

import android.content.Context
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.Divider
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
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * One pending request as parsed by intentScreenLoad. All text fields fall back to the empty string
 * when the key is absent. coids is the coids array already joined with ", ", and nCoids comes from
 * n_coids rather than being counted from that array. amtAtSend is "-" when the value is null or
 * missing.
 */
data class PendItem(
    val reqId: String,
    val rowKey: String,
    val symbol: String,
    val side: String,
    val reason: String,
    val stage: String,
    val coids: String,
    val nCoids: Int,
    val amtAtSend: String,
    val firstTs: Double,
    val tries: Int,
    val lastWhy: String,
)

/**
 * One verdict row. applied == 1 is rendered as applied, and a non-empty rejectWhy as rejected; any
 * other combination is shown as still waiting.
 */
data class AckItem(
    val reqId: String,
    val rowKey: String,
    val verdict: String,
    val applied: Int,
    val rejectWhy: String,
    val ts: Double,
)

/**
 * Every MutableState parameter is owned by IntentScreen, and this function only assigns to them.
 * Every return path sets ready to true so the loading text goes away. Only the success path
 * replaces items, acks and verdicts, so a failed read leaves the previous rows in place.
 */
suspend fun intentScreenLoad(
    ctx: Context, loadErr: MutableState<String>, unknown: MutableState<Boolean>,
    items: MutableState<List<PendItem>>, acks: MutableState<List<AckItem>>, staleView: MutableState<Boolean>,
    ready: MutableState<Boolean>, workerAge: MutableState<Double>, workerStale: MutableState<Double>,
    note: MutableState<String>, ackUnsure: MutableState<Boolean>, scopeNow: MutableState<String>,
    verdicts: MutableState<List<String>>,
) {
    /**
     * The pair is an HTTP-style code and a JSON object. The request runs on Dispatchers.IO so the
     * poll does not block the UI thread.
     */
    val (code, r) = withContext(Dispatchers.IO) { Api.intentPending(ctx) }
    // A non-200 is NOT "0 pending": keep the cached rows, mark them as old,
    // and keep the send locked while the list is unknown.
    if (code != 200 || r == null) {
        // Code -1 gets its own message distinct from other HTTP failures. 404 is treated as the
        // feature being absent on the bot rather than as an empty list.
        loadErr.value = when (code) {
            404 -> "이 봇에는 이 기능이 없습니다 (재시작 필요)"
            -1 -> "맥에 연결할 수 없습니다"
            else -> "조회 실패 (HTTP $code)"
        }
        unknown.value = true
        // staleView is true only when an earlier load left rows or acks behind. For example, with
        // 2 cached items and 0 acks it becomes true; with nothing cached it is false and there is
        // nothing to mark.
        staleView.value = items.value.isNotEmpty() || acks.value.isNotEmpty()
        ready.value = true
        return
    }
    /**
     * A missing "ok" key defaults to true, so only an explicit false is treated as an abstention.
     */
    if (!r.optBoolean("ok", true)) {
        // An abstention (ok=false) is not an empty list.
        val why = r.optString("reason"); val det = r.optString("detail")
        // A non-empty detail string wins over the mapped reason text. Unknown reason codes fall to
        // a message saying the list could not be read.
        loadErr.value = det.ifEmpty { when (why) {
            "WORKER_STALE" -> "봇 보고가 낡았습니다"
            "WORKER_NO_REPORT" -> "봇 보고가 아직 없습니다"
            "WORKER_QUERY_FAILED" -> "봇 보고를 읽지 못했습니다"
            "SCOPE_UNKNOWN" -> "현재 계정을 확인할 수 없습니다"
            else -> "목록을 읽지 못했습니다 (0건이라는 뜻이 아닙니다)" } }
        unknown.value = true
        // Anything a previous load rendered is kept on screen, but marked as old
        // data rather than the current state; the send stays locked while unknown.
        staleView.value = items.value.isNotEmpty() || acks.value.isNotEmpty()
        // -1 marks the worker age as unknown, and the screen prints the age only when it is at
        // least 0. A stale_sec of 0 hides the freshness hint, which is shown only when the value
        // is above 0.
        workerAge.value = r.optDouble("worker_age_sec", -1.0)
        workerStale.value = r.optDouble("stale_sec", 0.0)
        note.value = r.optString("note")
        ready.value = true
        return
    }
    /**
     * From here the read is treated as current, so every "unknown/old" flag is cleared before the
     * new data is assigned.
     */
    unknown.value = false
    staleView.value = false
    ackUnsure.value = false  // a fresh read supersedes any uncertain ack
    workerAge.value = r.optDouble("worker_age_sec", -1.0)
    workerStale.value = r.optDouble("stale_sec", 0.0)
    scopeNow.value = r.optString("scope")
    loadErr.value = ""; note.value = r.optString("note")
    /**
     * The selectable verdicts come from the server, not from the app. An absent or empty array
     * leaves no choice to click, so no Send button can become enabled.
     */
    val vs = mutableListOf<String>()
    val vArr = r.optJSONArray("verdicts")
    if (vArr != null) for (i in 0 until vArr.length()) vs.add(vArr.optString(i))
    verdicts.value = vs
    val li = mutableListOf<PendItem>()
    val arr = r.optJSONArray("items")
    if (arr != null) for (i in 0 until arr.length()) {
        // Entries that are not JSON objects are skipped rather than failing the whole list.
        val o = arr.optJSONObject(i) ?: continue
        // Example: coids ["a1","b2"] becomes "a1, b2". An absent array becomes the empty string.
        val cs = buildString {
            val ca = o.optJSONArray("coids")
            if (ca != null) for (j in 0 until ca.length()) {
                if (j > 0) append(", ")
                append(ca.optString(j))
            }
        }
        li.add(PendItem(
            o.optString("req_id"), o.optString("row_key"),
            o.optString("symbol"), o.optString("side"),
            o.optString("reason"), o.optString("stage"),
            cs, o.optInt("n_coids", 0),
            if (o.isNull("amt_at_send")) "-" else o.optDouble("amt_at_send", 0.0).toString(),
            o.optDouble("first_ts", 0.0), o.optInt("tries", 0),
            o.optString("last_why")))
    }
    items.value = li
    val ak = mutableListOf<AckItem>()
    val aArr = r.optJSONArray("acks")
    if (aArr != null) for (i in 0 until aArr.length()) {
        val o = aArr.optJSONObject(i) ?: continue
        ak.add(AckItem(o.optString("req_id"), o.optString("row_key"),
            o.optString("verdict"), o.optInt("applied", 0),
            o.optString("reject_why"), o.optDouble("ts", 0.0)))
    }
    acks.value = ak
    ready.value = true
}

/**
 * All screen state lives in remember-ed holders, so it survives recomposition but not removal of
 * this screen from composition. pickReq and pickVerdict form a single selection shared by every
 * row.
 */
@Composable
fun IntentScreen(onBack: () -> Unit) {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    val items = remember { mutableStateOf(listOf<PendItem>()) }
    val acks = remember { mutableStateOf(listOf<AckItem>()) }
    val verdicts = remember { mutableStateOf(listOf<String>()) }
    val loadErr = remember { mutableStateOf("") }
    val unknown = remember { mutableStateOf(false) }   // set on any fetch failure
    val staleView = remember { mutableStateOf(false) } // held last rows are NOT current state
    val ready = remember { mutableStateOf(false) }
    val busy = remember { mutableStateOf(false) }
    val pickReq = remember { mutableStateOf("") }
    val pickVerdict = remember { mutableStateOf("") }
    val result = remember { mutableStateOf("") }
    val ackUnsure = remember { mutableStateOf(false) } // sent, but not known whether it was taken
    val workerAge = remember { mutableStateOf(-1.0) }
    val workerStale = remember { mutableStateOf(0.0) }
    val scopeNow = remember { mutableStateOf("") }
    val note = remember { mutableStateOf("") }
    BackHandler { onBack() }

    // This is a local wrapper so the polling loop does not have to repeat the long argument list.
    suspend fun load() = intentScreenLoad(ctx, loadErr, unknown, items, acks, staleView, ready, workerAge, workerStale,
        note, ackUnsure, scopeNow, verdicts)

    // Keyed on Unit, the loop starts once and is cancelled when the screen leaves composition. The
    // delay starts after each load finishes, so the period is the load time plus 5 seconds.
    LaunchedEffect(Unit) {
        while (true) { load(); kotlinx.coroutines.delay(5_000) }
    }

    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(14.dp)) {
        Text("결말을 모르는 청산 요청", fontSize = 20.sp, fontWeight = FontWeight.Bold)
        Spacer(Modifier.height(6.dp))
        Text("청산 주문을 보냈지만 ★거래소 조회로 그 주문의 결말을 확인하지 못한★ 요청입니다. 봇은 ★같은 주문을 또 내지 않고★ 기다립니다.",
            color = subColor(), fontSize = 13.sp)
        Spacer(Modifier.height(4.dp))
        Text("★여기서 하는 일은 '추적을 그만둬 달라' 고 알리는 것뿐입니다 — 청산 완료로 바꾸지 않고, 주문도 내지 않습니다.★",
            color = warnColor(), fontSize = 13.sp)
        if (note.value.isNotEmpty()) {
            Spacer(Modifier.height(4.dp)); Text(note.value, color = subColor(), fontSize = 12.sp)
        }
        if (loadErr.value.isNotEmpty()) {
            Spacer(Modifier.height(8.dp))
            Text("★${loadErr.value}★", color = warnColor(), fontSize = 14.sp)
        }
        // Shown only before the first load completes, and only if no error text has been set yet.
        if (!ready.value && loadErr.value.isEmpty()) {
            Spacer(Modifier.height(12.dp)); Text("불러오는 중…", color = subColor(), fontSize = 14.sp)
        }

        Spacer(Modifier.height(14.dp))
        // The count is shown only for a current read. While the list is unknown, a count of the
        // cached rows would read as a current finding.
        Text(if (unknown.value) "미확정 요청 — ★확인 불가★" else "미확정 요청 ${items.value.size}건",
            fontSize = 16.sp, fontWeight = FontWeight.Bold)
        if (unknown.value) {
            // "0건" and "could not look" are different findings. Unknown gets no action.
            Spacer(Modifier.height(6.dp))
            Text("★목록을 확인할 수 없습니다 — '없다' 는 뜻이 아닙니다.★ 맥·봇 보고가 돌아오면 자동으로 다시 읽습니다.",
                color = warnColor(), fontSize = 13.sp)
            if (staleView.value) {
                Spacer(Modifier.height(4.dp))
                Text("아래는 ★마지막으로 읽은 자료★ 입니다 — ★지금 상태가 아닙니다★. 확인 결과 보내기는 ★잠겨 있습니다★.",
                    color = warnColor(), fontSize = 13.sp)
            }
            if (workerStale.value > 0) {
                Spacer(Modifier.height(4.dp))
                // toInt truncates, so a stale_sec of 30.9 prints 30. The age suffix is omitted
                // while workerAge is still -1.
                Text("※ 봇 보고는 ★${workerStale.value.toInt()}초까지는 '신선'★ 으로 봅니다 ⇒ " +
                    "★그 안에 멈춘 것은 바로 알 수 없습니다★" +
                    (if (workerAge.value >= 0) " (마지막 보고 ${workerAge.value.toInt()}초 전)" else ""),
                    color = subColor(), fontSize = 12.sp)
            }
        } else if (ready.value && items.value.isEmpty()) {
            // Reached only on a ready, current read with no items, so "none now" is never shown
            // for a failed read.
            Spacer(Modifier.height(6.dp)); Text("지금은 없습니다.", color = subColor(), fontSize = 14.sp)
        }
        if (!unknown.value && scopeNow.value.isNotEmpty()) {
            Text("계정 ${scopeNow.value} 의 요청만 보여 줍니다", color = subColor(), fontSize = 12.sp)
        }
        // Rows are still drawn while the list is unknown, because they are the cached data. Their
        // controls are disabled through the unknown checks below.
        items.value.forEach { it ->
            Spacer(Modifier.height(10.dp))
            Divider()
            Spacer(Modifier.height(6.dp))
            Text("${it.symbol} ${it.side}", fontSize = 16.sp, fontWeight = FontWeight.Bold)
            Text("사유 ${it.reason}", fontSize = 13.sp)
            Text("단계 ${it.stage} · 보낸 주문 ${it.nCoids}건 (${it.coids})",
                color = subColor(), fontSize = 12.sp)
            Text("접수 당시 보유 ${it.amtAtSend} · 재개 시도 ${it.tries}회",
                color = subColor(), fontSize = 12.sp)
            if (it.lastWhy.isNotEmpty())
                Text("마지막 판정 ${it.lastWhy}", color = subColor(), fontSize = 12.sp)
            Spacer(Modifier.height(6.dp))
            Text("거래소에서 직접 확인한 결과를 고르십시오", fontSize = 13.sp)
            Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                verdicts.value.forEach { v ->
                    val sel = pickReq.value == it.reqId && pickVerdict.value == v
                    // The two known codes get Korean labels. Any other verdict code from the
                    // server is shown as is.
                    val label = when (v) {
                        "NO_SUCH_ORDER" -> "그런 주문이 없다"
                        "ORDER_TERMINAL" -> "그 주문은 끝났다"
                        else -> v
                    }
                    Text((if (sel) "● " else "○ ") + label,
                        modifier = Modifier.clickable(
                            enabled = ready.value && !busy.value && !unknown.value,
                            onClick = { pickReq.value = it.reqId; pickVerdict.value = v
                                        result.value = "" })
                            .padding(start = 0.dp, end = 14.dp, top = 4.dp, bottom = 4.dp),
                        fontSize = 14.sp)
                }
            }
            // The selection must belong to this row. For example, with pickReq set to row A's
            // reqId, row B's button stays disabled even though a verdict is picked.
            val canSend = ready.value && !busy.value && !unknown.value &&
                            pickReq.value == it.reqId && pickVerdict.value.isNotEmpty()
            // busy is set before the coroutine launches, so every verdict choice and Send button
            // is disabled from the next recomposition on. The row's item and the shared states are
            // handed to intentSendAndReload.
            Button(onClick = {
                busy.value = true; result.value = ""
                scope.launch {
                    intentSendAndReload(ctx, it, pickVerdict, ackUnsure, result, busy, loadErr, unknown, items, acks,
                        staleView, ready, workerAge, workerStale, note, scopeNow, verdicts)
                }
            }, enabled = canSend) {
                Text(if (busy.value) "보내는 중…" else "확인 결과 보내기")
            }
        }

        // Only one result line exists, shown under all rows rather than next to the row that was
        // sent.
        if (result.value.isNotEmpty()) {
            Spacer(Modifier.height(10.dp))
            Text(result.value, color = warnColor(), fontSize = 13.sp)
        }

        Spacer(Modifier.height(18.dp))
        Divider()
        Spacer(Modifier.height(8.dp))
        Text(if (unknown.value) "처리 결과 — ★확인 불가★" else "처리 결과",
            fontSize = 16.sp, fontWeight = FontWeight.Bold)
        Text("★'적용됨' 은 추적을 그만뒀다는 뜻이며 청산 완료가 아닙니다.★",
            color = warnColor(), fontSize = 12.sp)
        // "No verdict row yet" is only a finding on a known-current read, so the
        // unknown case and the empty case get different text.
        if (ackUnsure.value) {
            Spacer(Modifier.height(6.dp))
            Text("★조금 전 보낸 확인 결과는 접수 여부를 모릅니다★ — 연결이 돌아온 뒤 ★여기에 나타나는지 보십시오★.",
                color = warnColor(), fontSize = 13.sp)
        }
        // The unknown check comes first, so an empty ack list on a failed read is never reported
        // as "none yet".
        if (unknown.value) {
            Spacer(Modifier.height(6.dp))
            Text("★확인할 수 없습니다★" + (if (staleView.value) " — 아래는 ★마지막으로 읽은 자료★ 입니다" else ""),
                color = warnColor(), fontSize = 13.sp)
        } else if (acks.value.isEmpty()) {
            Spacer(Modifier.height(6.dp)); Text("아직 없습니다.", color = subColor(), fontSize = 14.sp)
        }
        acks.value.forEach { a ->
            Spacer(Modifier.height(8.dp))
            Text("${a.rowKey} · ${a.verdict}", fontSize = 14.sp)
            // applied == 1 is checked first, so a row with both applied set and a rejectWhy shows
            // as applied.
            when {
                a.applied == 1 ->
                    Text("★적용됨 — 추적 종료 (청산 완료가 아닙니다)★", color = warnColor(), fontSize = 13.sp)
                a.rejectWhy.isNotEmpty() ->
                    Text("★봇이 거절했습니다★ : ${a.rejectWhy}", color = warnColor(), fontSize = 13.sp)
                else -> Text("처리 대기 — 봇이 다음 순회에 확인합니다", color = subColor(), fontSize = 13.sp)
            }
        }

        Spacer(Modifier.height(22.dp))
        // This does the same as the system back gesture handled by BackHandler above.
        Button(onClick = onBack, modifier = Modifier.fillMaxWidth()) { Text("← 메뉴") }
        Spacer(Modifier.height(10.dp))
    }
}
