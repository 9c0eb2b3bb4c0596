/*
 * Shows a scrolling table of position rows with margins, sizes, PnL and reservations, and lets the
 * user send per-row cancel and edit commands plus a reset over all rows. EntryScreen keeps every
 * value in remembered MutableState cells and passes those cells to plain functions instead of a
 * view model. While the screen is STARTED, observeEntries repeats entryScreenLoad and pollReqs
 * every five seconds. send, sendEdit and entryScreenResetAll post commands through Api.entryCmd
 * and record each accepted one in the reqs map keyed by row key, which pollReqs later relabels or
 * clears. The busy flag disables the row buttons while a request is in flight.
 */
package com.garvezo.phone

import android.content.Context
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Divider
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalLifecycleOwner
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.repeatOnLifecycle
import java.util.ArrayList
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * Shown in place of any missing value, so absent data is never rendered as a blank or as zero.
 */
private const val ENTRY_UNKNOWN = "확인 불가"

// 표 머리글
private val ENTRY_HEADERS = listOf(
    "포지션명", "매매", "기존마진", "예약마진", "기존사이즈",
    "예약사이즈", "PnL", "ROI", "자동예약취소", "전체취소", "예약수정",
)

// 열마다의 너비
private val ENTRY_WIDTHS = listOf(120, 60, 92, 92, 108, 108, 84, 76, 108, 96, 96)

/** null 이거나 비면 "확인 불가" 로. */
private fun txt(v: String?): String =
    if (v.isNullOrEmpty()) ENTRY_UNKNOWN else v

/** JSON 의 빈 값(빈 문자열·null)을 null 로. */
private fun jsStr(o: JSONObject, k: String): String? {
    // isNull is true both for a missing key and for a JSON null, so both return null here before
    // optString can turn a JSON null into text.
    if (o.isNull(k)) return null
    // An empty string counts as missing too, so txt later shows the placeholder for it.
    val v = o.optString(k, "")
    return if (v.isEmpty()) null else v
}

/** 키가 없거나 null 이면 null, 아니면 true/false. */
private fun jsBool(o: JSONObject, k: String): Boolean? =
    if (o.isNull(k)) null else o.optBoolean(k)

/** 행 키 → 사람이 읽는 포지션명: `BTC__LONG` → `BTC 롱`. */
private fun posName(rowKey: String): String = when {
    // Example: "ETH__SHORT" fails the long-suffix test, matches the short one and becomes "ETH 숏".
    // A key with neither suffix is shown unchanged.
    rowKey.endsWith("__LONG") -> rowKey.removeSuffix("__LONG") + " 롱"
    rowKey.endsWith("__SHORT") -> rowKey.removeSuffix("__SHORT") + " 숏"
    else -> rowKey
}

/**
 * Each state is held both as its MutableState object and as a delegated var pointing at the same
 * cell. The object goes to the helper functions below, and the var is read during composition.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun EntryScreen(onBack: () -> Unit) {
    val ctx = LocalContext.current
    val lifecycleOwner = LocalLifecycleOwner.current
    val scopeUi = rememberCoroutineScope()
    val rowsState = remember { mutableStateOf<List<EntryRow>>(emptyList()) }; var rows by rowsState
    val haveRowsState = remember { mutableStateOf(false) }; var haveRows by haveRowsState // 표시할 행이 있나
    val listOkState = remember { mutableStateOf(false) }; var listOk by listOkState
    val listWhyState = remember { mutableStateOf("") }; var listWhy by listWhyState // 읽기 실패 사유
    val scopeState = remember { mutableStateOf("") }; var scope by scopeState // 계정 라벨(화면 표기용)
    val workerFreshState = remember { mutableStateOf(false) }; var workerFresh by workerFreshState
    val busyState = remember { mutableStateOf(false) }; var busy by busyState
    // Maps a row key to (request id, status label, reason). Only the latest request per row is
    // kept, and the label is shown in that row's detail line.
    val reqsState = remember { mutableStateOf<Map<String, Triple<String, String, String>>>(emptyMap()) }; var reqs by reqsState
    var ask by remember { mutableStateOf<Triple<String, String, String>?>(null) } // (종류, 행키, 이름)
    val noteState = remember { mutableStateOf("") }; var note by noteState // 안내 글
    val editRowState = remember { mutableStateOf("") }; var editRow by editRowState // 비면 '예약 수정' 창이 닫혀 있음
    val editQtyState = remember { mutableStateOf("") }; var editQty by editQtyState // 희망 목표수량(입력창 글자)
    val editErrState = remember { mutableStateOf("") }; var editErr by editErrState // 거절 사유(빨간 줄)

    // 조회는 화면이 STARTED 인 동안만 돕니다.
    LaunchedEffect(Unit) {
        // repeatOnLifecycle cancels observeEntries' endless loop when the lifecycle drops below
        // STARTED and restarts it, beginning with a fresh load, on return. Polling therefore stops
        // while the screen is in the background.
        lifecycleOwner.lifecycle.repeatOnLifecycle(Lifecycle.State.STARTED) {
            observeEntries(ctx, listOkState, listWhyState, rowsState, haveRowsState, scopeState, workerFreshState, reqsState, noteState)
        }
    }
    // 시스템 뒤로가기도 onBack 으로 갑니다.
    BackHandler { onBack() }

    Scaffold(
        topBar = { TopAppBar(title = { Text("주문 조회·예약") }, navigationIcon = { backNavIcon(onBack) }) },
        bottomBar = { Surface(tonalElevation = 3.dp) {
            Column(Modifier.fillMaxWidth().padding(10.dp)) {
                if (note.isNotEmpty()) Text(note, fontSize = 13.sp)
                // Reset works on the loaded rows, so it stays disabled while the list cannot be
                // read or a command is in flight.
                TextButton(onClick = { ask = Triple("RESET", "", "") }, enabled = listOk && !busy) {
                    Text("추세선 리셋")
                }
            }
        } },
        content = { inner ->
            Column(Modifier.padding(inner).fillMaxSize().verticalScroll(rememberScrollState())) {
                // 읽기 상태와 자료의 신선도를 한 줄로 알립니다.
                val st = when {
                    // Order matters: a failed read with old rows is checked first, so a stale
                    // table is flagged. "Requests locked" holds because the row buttons require
                    // listOk. Freshness is only judged once the read succeeded.
                    !listOk && haveRows -> "조회 불가 ($listWhy) — 마지막 조회 자료입니다 · 요청이 잠깁니다"
                    !listOk -> "조회 불가 ($listWhy) — 아직 자료가 없습니다"
                    !workerFresh -> "봇 자료가 오래됐습니다 — 숫자가 지금과 다를 수 있습니다 · 계정 $scope"
                    else -> "봇 자료 최신 · 계정 $scope"
                }
                // Green only when the read succeeded and the worker data is fresh; any other case
                // is red.
                Text(st, modifier = Modifier.padding(horizontal = 12.dp, vertical = 8.dp),
                    color = if (listOk && workerFresh) Color(0xFF0A7A3C) else Color(0xFFB00020), fontSize = 13.sp)
                // 자료가 없을 때 '0건' 으로 오해하지 않게 글자로 알립니다.
                if (!haveRows && !listOk) {
                    // Appears only when the latest read failed and nothing has loaded yet. The
                    // shown code only ever sets haveRows to true, so after one success this line
                    // never returns.
                    Text("표시할 자료가 없습니다 — 이것은 '예약 0건' 이라는 뜻이 아닙니다.",
                        modifier = Modifier.padding(horizontal = 12.dp, vertical = 4.dp), fontSize = 13.sp)
                }
                // The widths sum to 1040 dp plus padding, wider than a phone screen, so the table
                // scrolls horizontally inside the vertically scrolling column.
                Row(Modifier.horizontalScroll(rememberScrollState()), verticalAlignment = Alignment.Top) {
                    Column {
                        EntryHeaderRow()
                        // 조회가 되고, 보내는 중이 아니고, 잠긴 행이 아닐 때만 버튼을 씁니다.
                        rows.forEach { r ->
                            val unlocked = listOk && !busy && r.locked != true
                            // The second element is this row's status label, or an empty string
                            // when the row has no tracked request.
                            val mine = reqs[r.rowKey]
                            // EDIT opens the quantity dialog and clears the previous input and
                            // error. Any other kind fills ask, which opens the confirmation
                            // dialog.
                            EntryDataRow(r, unlocked, mine?.second ?: "") { kind ->
                                // 예약 수정은 입력창을 열고, 나머지는 확인 창을 띄웁니다.
                                if (kind == "EDIT") { editRow = r.rowKey; editQty = ""; editErr = "" }
                                else ask = Triple(kind, r.rowKey, posName(r.rowKey))
                            }
                        }
                    }
                }
                Spacer(Modifier.height(10.dp))
                Text(
                    "· 매매 칸은 그 행의 현재 상태입니다 — 켜고 끄기는 맥 메인 표에서 합니다.\n" +
                        "· 예약수정은 목표 수량을 바꿉니다 — 봇이 조건을 다시 확인하고 맞지 않으면 거절합니다.\n" +
                        "· 숫자가 '확인 불가' 면 조회가 안 된 것입니다 — 0 이라는 뜻이 아닙니다.\n" +
                        "· 접수는 취소 완료가 아닙니다 — 봇이 종료를 확정하면 '완료' 로 바뀝니다.",
                    modifier = Modifier.padding(horizontal = 12.dp), color = Color(0xFF666666), fontSize = 12.sp,
                )
                Spacer(Modifier.height(16.dp))
            }
        },
    )

    // '예약 수정' 목표 수량 입력창
    if (editRow.isNotEmpty()) {
        // Shown while editRow is non-empty. sendEdit clears editRow only for valid input, so a
        // rejected entry keeps the dialog open with its error.
        AlertDialog(
            onDismissRequest = { editRow = "" },
            confirmButton = { TextButton(onClick = { sendEdit(scopeUi, editQtyState, editErrState, editRowState, busyState, ctx, scopeState, reqsState, noteState) }) { Text("예약 수정 확인") } },
            dismissButton = { TextButton(onClick = { editRow = "" }) { Text("닫기") } },
            title = { Text("예약 수정") },
            text = {
                Column {
                    Text(posName(editRow), fontWeight = FontWeight.Bold, fontSize = 14.sp)
                    Spacer(Modifier.height(6.dp))
                    // Typing clears the error, so an old rejection message does not stay under new
                    // input.
                    OutlinedTextField(value = editQty, onValueChange = { editQty = it; editErr = "" }, label = { Text("목표 수량 (예: 0.006BTC)") }, singleLine = true)
                    if (editErr.isNotEmpty()) Text(editErr, color = Color(0xFFB00020), fontSize = 12.sp)
                    Spacer(Modifier.height(6.dp))
                    Text("· 수량 단위·최소 조건은 전송 직전에 봇이 맞춥니다\n" +
                            "· 미결 주문이 있으면 거절됩니다 (자동취소 뒤 수정)\n" +
                            "· 이미 체결된 양보다 작게는 거절됩니다 (그만두려면 전체취소)",
                        color = Color(0xFF666666), fontSize = 12.sp)
                }
            },
        )
    }

    // 확인 창: 종류별 안내를 보이고, 자료가 낡았으면 경고를 덧붙입니다.
    ask?.let { (kind, rk, name) ->
        val staleWarn = if (!workerFresh)
            "\n\n※ 화면 숫자가 오래됐습니다 — 보이는 값과 실제가 다를 수 있습니다. 봇이 지금 상태를 다시 확인해서 처리합니다." else ""
        // Unknown kinds fall back to just the position name. staleWarn is appended to every body
        // when the worker data is not fresh.
        val body = when (kind) {
            "CANCEL_ALL" -> "$name\n\n이 행의 사용자 예약과 자동 예약을 모두 취소합니다.\n\n" +
                "· 보유는 청산하지 않습니다\n· 취소 뒤 그 거래일에는 다시 예약하지 않습니다"
            "CANCEL_AUTO" -> "$name\n\n이 전략이 낸 예약만 취소합니다.\n\n" +
                "· 사용자 주문은 건드리지 않습니다\n· 보유는 청산하지 않습니다\n· 취소 뒤 그 거래일에는 다시 예약하지 않습니다"
            "RESET" -> "이 전략이 낸 주문만 취소하고, 취소가 확정된 뒤 매매 시작인 행만 현재 추세로 다시 예약합니다.\n\n" +
                "· 사용자 주문은 건드리지 않습니다\n· 보유는 청산하지 않습니다\n· 확인이 필요한 행은 건너뜁니다"
            else -> name
        }
        // Confirming clears ask before dispatching, so the dialog closes first. RESET goes to
        // entryScreenResetAll with the whole row list. Every other kind goes to send with only its
        // row key.
        AlertDialog(
            onDismissRequest = { ask = null },
            title = {
                Text(when (kind) {
                    "CANCEL_ALL" -> "전체 취소"; "CANCEL_AUTO" -> "자동 예약 취소"
                    "RESET" -> "추세선 리셋"; else -> "확인"
                }, fontWeight = FontWeight.Bold)
            },
            text = { Text(body + staleWarn, fontSize = 14.sp) },
            confirmButton = {
                TextButton(onClick = { ask = null; if (kind == "RESET") entryScreenResetAll(scopeUi, busyState, reqsState, rowsState, ctx, scopeState, noteState) else send(scopeUi, busyState, ctx, scopeState, reqsState, noteState, rk, kind) }) {
                    Text("확인")
                }
            },
            dismissButton = { TextButton(onClick = { ask = null }) { Text("닫기") } },
        )
    }
}


// The reset-all action that re-requests every unlocked row, plus the header row and the table
// cells.

private fun entryScreenResetAll(
    scopeUi: CoroutineScope,
    busy: MutableState<Boolean>,
    reqs: MutableState<Map<String, Triple<String, String, String>>>,
    rows: MutableState<List<EntryRow>>,
    ctx: Context,
    scope: MutableState<String>,
    note: MutableState<String>,
) {
    // busy is checked and set before launching, so a second tap during the coroutine is ignored.
    // The coroutine clears busy when the loop ends.
    if (readBusy(busy)) return
    writeBusy(busy, true)
    scopeUi.launch {
        var n = 0
        // Starts from a copy of the current requests, so rows that are not reset keep their
        // tracked entries. A reset row's new entry replaces its old one.
        val add = HashMap<String, Triple<String, String, String>>(readReqs(reqs))
        // Rows are read once and sent one at a time in list order, each awaited before the next.
        // Rows with locked == true are skipped, and a null lock is sent.
        for (r in readRows(rows)) {
            if (r.locked != true) {
                // The id joins kind, row key and epoch seconds, for example
                // "RESET-BTC__LONG-<seconds>".
                val rid = "RESET-${r.rowKey}-${System.currentTimeMillis() / 1000L}"
                val (code, b) = withContext(Dispatchers.IO) { Api.entryCmd(ctx, rid, r.rowKey, "RESET", scope = readScope(scope)) }
                // Only HTTP 200 with a body counts as accepted. A failed row is neither tracked
                // nor counted, and no per-row error is shown.
                if (code == 200 && b != null) {
                    add[r.rowKey] = Triple(rid, b.optString("state_label", "접수"), "")
                    n += 1
                }
            }
        }
        // The map is written once after the loop, so all new requests appear together for
        // pollReqs.
        writeReqs(reqs, add)
        // 이 액션은 '접수'만 만든다 — 완료/승인 단정 금지.
        writeNote(note, "리셋 요청 ${n}행 접수 — 취소가 확정된 뒤 재예약합니다 (접수 ≠ 완료)")
        writeBusy(busy, false)
    }
}

@Composable
private fun EntryHeaderRow() {
    // Uses the same 8 dp horizontal padding as the data rows, so the header cells line up with
    // their columns.
    Row(modifier = Modifier.padding(horizontal = 8.dp),horizontalArrangement = Arrangement.Start,verticalAlignment = Alignment.Top) {
        // The index i selects the width, which relies on ENTRY_HEADERS and ENTRY_WIDTHS both
        // holding 11 entries in the same order.
        ENTRY_HEADERS.forEachIndexed { i, h ->
            Text(h, modifier=Modifier.width(ENTRY_WIDTHS[i].dp).padding(4.dp), fontSize=12.sp, fontWeight= FontWeight.Bold)
        }
    }
    Divider()
}

@Composable
private fun EntryTradeCell(btn: String?, on: Boolean?) {
    // Server text wins when present. Otherwise the label comes from tradeOn. Example: btn null and
    // on true gives "중지" in bold red, and both null gives the placeholder in grey.
    val label = when {
        !btn.isNullOrEmpty() -> btn
        on == true -> "중지"
        on == false -> "시작"
        else -> "확인 불가"
    }
    val weight = if (on == true) FontWeight.Bold else FontWeight.Normal
    val c = when {
        on == true -> Color(0xFFB00020)
        on == false -> Color(0xFF555555)
        else -> Color(0xFF999999)
    }
    // Width index 1 is the trade column, the second header.
    Text(label, modifier=Modifier.width(ENTRY_WIDTHS[1].dp).padding(4.dp), color=c, fontSize=12.sp, fontWeight=weight)
}

@Composable
private fun EntryCell(i: Int, s: String) {
    // i is the column position in ENTRY_WIDTHS and must match the header order: 0 is the name and
    // 2 to 7 are the numeric columns.
    Text(s, modifier= Modifier.width(ENTRY_WIDTHS[i].dp).padding(4.dp), fontSize=12.sp)
}


@Composable
private fun EntryDataRow(r: EntryRow, enabled: Boolean, state: String, onCmd: (String) -> Unit) {
    Column {
        Row(modifier = Modifier.padding(horizontal = 8.dp, vertical = 2.dp), verticalAlignment = Alignment.CenterVertically) {
            // Cells follow the ENTRY_HEADERS order. Columns 8 to 10 are the button boxes below.
            EntryCell(0, posName(r.rowKey))
            EntryTradeCell(r.tradeBtn, r.tradeOn)
            EntryCell(2, txt(r.holdMargin)); EntryCell(3, txt(r.resvMargin)); EntryCell(4, txt(r.holdSize)); EntryCell(5, txt(r.resvSize))
            EntryCell(6, txt(r.pnl)); EntryCell(7, txt(r.roi))
            // The buttons only report a kind through onCmd. EntryScreen decides whether that opens
            // a confirmation or the edit dialog.
            Box(modifier = Modifier.width(ENTRY_WIDTHS[8].dp).padding(2.dp)) { TextButton(onClick = { onCmd("CANCEL_AUTO") }, enabled = enabled) { Text("자동취소") } }
            Box(modifier = Modifier.width(ENTRY_WIDTHS[9].dp).padding(2.dp)) { TextButton(onClick = { onCmd("CANCEL_ALL") }, enabled = enabled) { Text("수동취소") } }
            Box(modifier = Modifier.width(ENTRY_WIDTHS[10].dp).padding(2.dp)) { TextButton(onClick = { onCmd("EDIT") }, enabled = enabled) { Text("수정") } }
        }
        // 부가정보 줄 (예약/잠금/상태)
        val extra = buildString {
            // resv_ok false takes precedence. Otherwise the user/bot split is shown only if at
            // least one side is non-null, and the missing side shows the placeholder.
            if (r.resvOk == false) append("예약 조회 안 됨(확인 불가) ")
            else if (r.resvUser != null || r.resvBot != null) append("사용자 ${txt(r.resvUser)} / 자동 ${txt(r.resvBot)} ")
            if (r.locked == true) append("· 확인 필요(잠금) ")
            if (state.isNotEmpty()) append("· $state")
        }
        // Each part ends with a space that trim removes. The line is skipped when no part was
        // appended.
        if (extra.isNotEmpty())
            Text(extra.trim(), modifier = Modifier.padding(start = 12.dp, bottom = 4.dp),
                color = Color(if (r.locked == true) 0xFFB00020 else 0xFF555555), fontSize = 11.sp)
        Divider()
    }
}


// Read and write helpers for the entry screen's state cells, plus the suspending
// loader that fetches the entry list and fills those cells.
private fun readRows(rows: MutableState<List<EntryRow>>) = rows.value

/**
 * Each accessor only reads or assigns .value. Assigning a new value recomposes whatever composable
 * reads that state.
 */
private fun writeRows(rows: MutableState<List<EntryRow>>, v: List<EntryRow>) {
    rows.value = v
}

private fun readHaveRows(haveRows: MutableState<Boolean>) = haveRows.value

private fun writeHaveRows(haveRows: MutableState<Boolean>, v: Boolean) {
    haveRows.value = v
}

internal fun readListOk(listOk: MutableState<Boolean>) = listOk.value

private fun writeListOk(listOk: MutableState<Boolean>, v: Boolean) {
    listOk.value = v
}

private fun readListWhy(listWhy: MutableState<String>) = listWhy.value

private fun writeListWhy(listWhy: MutableState<String>, v: String) {
    listWhy.value = v
}

internal fun readScope(scope: MutableState<String>) = scope.value

private fun writeScope(scope: MutableState<String>, v: String) {
    scope.value = v
}

private fun readWorkerFresh(workerFresh: MutableState<Boolean>) = workerFresh.value

private fun writeWorkerFresh(workerFresh: MutableState<Boolean>, v: Boolean) {
    workerFresh.value = v
}

internal fun readBusy(busy: MutableState<Boolean>) = busy.value

private fun writeBusy(busy: MutableState<Boolean>, v: Boolean) {
    busy.value = v
}

private fun readReqs(reqs: MutableState<Map<String, Triple<String, String, String>>>) =
    reqs.value

private fun writeReqs(
    reqs: MutableState<Map<String, Triple<String, String, String>>>,
    v: Map<String, Triple<String, String, String>>
) {
    reqs.value = v
}

private fun readAsk(ask: MutableState<Triple<String, String, String>?>) = ask.value

internal fun writeAsk(ask: MutableState<Triple<String, String, String>?>, v: Triple<String, String, String>?) {
    ask.value = v
}

internal fun readNote(note: MutableState<String>) = note.value

private fun writeNote(note: MutableState<String>, v: String) {
    note.value = v
}

private fun readEditRow(editRow: MutableState<String?>) = editRow.value

private fun writeEditRow(editRow: MutableState<String?>, v: String?) {
    editRow.value = v
}

private fun readEditQty(editQty: MutableState<String>) = editQty.value

private fun writeEditQty(editQty: MutableState<String>, v: String) {
    editQty.value = v
}

private fun readEditErr(editErr: MutableState<String>) = editErr.value

private fun writeEditErr(editErr: MutableState<String>, v: String) {
    editErr.value = v
}

internal suspend fun entryScreenLoad(
    ctx: Context,
    listOk: MutableState<Boolean>,
    listWhy: MutableState<String>,
    rows: MutableState<List<EntryRow>>,
    haveRows: MutableState<Boolean>,
    scope: MutableState<String>,
    workerFresh: MutableState<Boolean>
) {
    // Runs on the IO dispatcher and returns the status code with the parsed body, which may be
    // null.
    val (code, body) = withContext(Dispatchers.IO) { Api.entryList(ctx) }
    if (body == null || code == -1) { // -1: a transport failure, whose body only carries the error
        // Each failure branch changes only listOk and listWhy. rows, haveRows, scope and
        // workerFresh keep their last values, which lets the status line present the old table as
        // stale.
        writeListOk(listOk, false)
        writeListWhy(listWhy, "연결 실패 ($code)")
        return
    }
    // A body whose "ok" is missing or false is a server-side refusal. Its reason falls back to the
    // placeholder text.
    if (!body.optBoolean("ok", false)) {
        writeListOk(listOk, false)
        writeListWhy(listWhy, body.optString("reason", "조회 불가"))
        return
    }
    val arr = body.optJSONArray("items")
    // A missing items array is a failure. An empty array is a success that yields zero rows with
    // listOk true.
    if (arr == null) {
        writeListOk(listOk, false)
        writeListWhy(listWhy, "items 없음")
        return
    }
    val out = ArrayList<EntryRow>(arr.length())
    for (i in 0 until arr.length()) {
        // Non-object entries are skipped. An entry without row_key gets an empty key.
        val o = arr.optJSONObject(i) ?: continue
        out.add(
            EntryRow(
                rowKey = o.optString("row_key", ""),
                tradeBtn = jsStr(o, "trade_btn_txt"),
                tradeOn = jsBool(o, "trade_on"),
                holdMargin = jsStr(o, "hold_margin_txt"),
                resvMargin = jsStr(o, "resv_margin_txt"),
                holdSize = jsStr(o, "size_txt"),
                resvSize = jsStr(o, "resv_size_txt"),
                resvUser = jsStr(o, "resv_user_txt"),
                resvBot = jsStr(o, "resv_bot_txt"),
                pnl = jsStr(o, "pnl"),
                roi = jsStr(o, "roi"),
                resvOk = jsBool(o, "resv_ok"),
                locked = jsBool(o, "row_locked")
            )
        )
    }
    // On success the rows are replaced as a whole and listWhy is cleared, so the status line drops
    // any earlier failure reason.
    writeRows(rows, out)
    writeHaveRows(haveRows, true)
    writeListOk(listOk, true)
    writeListWhy(listWhy, "")
    // slot-level scope — 없으면 "".
    writeScope(scope, body.optString("scope", ""))
    // 워커 스냅샷이 최신인가 — 없으면 false.
    writeWorkerFresh(workerFresh, body.optBoolean("worker_fresh", false))
}


// 화면이 STARTED 인 동안 목록을 읽고, 접수된 요청의 결과를 따라간다 (5초 간격).
private suspend fun observeEntries(
    ctx: Context, listOk: MutableState<Boolean>, listWhy: MutableState<String>,
    rows: MutableState<List<EntryRow>>, haveRows: MutableState<Boolean>, scope: MutableState<String>,
    workerFresh: MutableState<Boolean>, reqs: MutableState<Map<String, Triple<String, String, String>>>,
    note: MutableState<String>,
) {
    // The loop never ends on its own and stops only when repeatOnLifecycle cancels it. Load and
    // poll run in sequence, so each cycle lasts five seconds plus the request time.
    while (true) {
        entryScreenLoad(ctx, listOk, listWhy, rows, haveRows, scope, workerFresh)
        pollReqs(reqs, ctx, note)
        delay(5_000)
    }
}

// 상단바의 뒤로 가기.
@Composable
private fun backNavIcon(onBack: () -> Unit) {
    // The on-screen arrow calls the same onBack as the system back handler.
    TextButton(onClick = onBack) { Text("←", fontSize = 18.sp) }
}

// 접수된 요청마다 결과를 조회해 상태칩을 갱신하고, 완료된 요청은 목록에서 뺀다.
suspend fun pollReqs(
    reqs: MutableState<Map<String, Triple<String, String, String>>>,
    ctx: Context,
    note: MutableState<String>
) {
    // With no tracked requests no network call is made.
    if (reqs.value.isEmpty()) return
    // Changes go to a copy while the loop walks the original map. The copy is assigned back once
    // at the end.
    val cur = HashMap(reqs.value)
    for ((rk, t) in reqs.value) {
        val rid = t.first
        // The status code is ignored. A null body leaves the entry unchanged for the next round.
        val (_, j) = withContext(Dispatchers.IO) { Api.entryResult(ctx, rid) }
        if (j == null) continue
        val label = j.optString("state_label", "")
        val done = j.optBoolean("done", false)
        // A missing or null target_n or settled_n becomes -1. The progress suffix appears only
        // when the target is known, for example settled 2 of target 3 gives " (2/3)".
        val tn = if (j.isNull("target_n")) -1 else j.optInt("target_n", -1)
        val sn = if (j.isNull("settled_n")) -1 else j.optInt("settled_n", -1)
        val extra = if (tn >= 0) " (${sn}/${tn})" else ""
        // A finished request is removed, so its row's status label disappears. If several finish
        // in one round, only the last completion note remains visible.
        if (done) {
            cur.remove(rk)
            note.value = "${posName(rk)} : 완료"
        } else if (label.isNotEmpty()) {
            cur[rk] = Triple(rid, label + extra, j.optString("reason", ""))
        }
    }
    reqs.value = cur
}

// 요청 전송 (비동기). 접수되면 rid를 목록에 넣어 결과를 polling한다.
private fun send(
    scopeUi: CoroutineScope, busy: MutableState<Boolean>, ctx: Context,
    scope: MutableState<String>, reqs: MutableState<Map<String, Triple<String, String, String>>>,
    note: MutableState<String>, rk: String, kind: String
) {
    // The same busy flag also disables the row buttons and the reset button while a request is in
    // flight.
    if (busy.value) return   // 요청 중 버튼 잠금
    busy.value = true
    scopeUi.launch {
        // The id joins kind, row key and epoch seconds, for example
        // "CANCEL_AUTO-BTC__LONG-<seconds>".
        val rid = "$kind-$rk-${System.currentTimeMillis() / 1000}"
        val (code, j) = withContext(Dispatchers.IO) { Api.entryCmd(ctx, rid, rk, kind, scope = scope.value) }
        if (code == 200 && j != null) {
            // Adding the pair replaces any earlier request for this row, so pollReqs follows only
            // the newest one.
            reqs.value = reqs.value + (rk to Triple(rid, j.optString("state_label", "접수"), ""))
            note.value = "${posName(rk)} : 접수했습니다 — 취소 완료가 아닙니다"
        } else {
            // The failure note shows whatever Api.errorOr extracts from the body, with the status
            // code text as the fallback.
            note.value = "${posName(rk)} : 요청 실패 (${Api.errorOr(j, "$code")})"
        }
        // busy is cleared after either outcome, which re-enables the buttons.
        busy.value = false
    }
}

// 편집 중인 행의 목표 수량을 검증한 뒤 예약 수정 요청을 보낸다.
private fun sendEdit(
    scopeUi: CoroutineScope, editQty: MutableState<String>, editErr: MutableState<String>,
    editRow: MutableState<String>, busy: MutableState<Boolean>, ctx: Context,
    scope: MutableState<String>, reqs: MutableState<Map<String, Triple<String, String, String>>>,
    note: MutableState<String>
) {
    // The trimmed text must parse as a Double. Example: " 0.006 " gives 0.006, while text with
    // letters, or a value of zero or less, sets the error and leaves the dialog open.
    val q = editQty.value.trim().toDoubleOrNull()
    if (q == null || q <= 0) { editErr.value = "0 보다 큰 숫자를 넣으세요"; return }
    // The row key is captured before editRow is cleared, and clearing it closes the dialog.
    val rk = editRow.value
    editRow.value = ""
    editQty.value = ""
    editErr.value = ""
    // busy disables the row and reset buttons until the coroutine finishes.
    busy.value = true
    scopeUi.launch {
        val rid = "EDIT-$rk-${System.currentTimeMillis() / 1000}"
        // The target quantity is sent as a JSON number under target_qty, in addition to the row
        // key and kind.
        val pl = JSONObject().put("target_qty", q)
        val (code, j) = withContext(Dispatchers.IO) { Api.entryCmd(ctx, rid, rk, "EDIT", pl, scope.value) }
        if (code == 200 && j != null) {
            reqs.value = reqs.value + (rk to Triple(rid, j.optString("state_label", "접수"), ""))
            note.value = "${posName(rk)} : 예약 수정 접수 — 봇이 조건을 다시 확인합니다"
        } else {
            note.value = "${posName(rk)} : 예약 수정 실패 (${Api.errorOr(j, "$code")})"
        }
        // busy is cleared after either outcome. The accepted request is then followed by pollReqs
        // like any other.
        busy.value = false
    }
}
