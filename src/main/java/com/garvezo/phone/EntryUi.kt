package com.garvezo.phone

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.OutlinedTextField
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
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
import org.json.JSONObject

/**
 * Missing values show this text instead of a number, so they cannot be read as 0.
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
    // isNull is true both for a missing key and for JSON null, so either gives null before
    // optString runs. An empty string is also turned into null, so callers see one "no value" case
    // instead of three.
    if (o.isNull(k)) return null
    val v = o.optString(k, "")
    return if (v.isEmpty()) null else v
}

/** 키가 없거나 null 이면 null, 아니면 true/false. */
private fun jsBool(o: JSONObject, k: String): Boolean? =
    if (o.isNull(k)) null else o.optBoolean(k)

/** 행 키 → 사람이 읽는 포지션명: `BTC__LONG` → `BTC 롱`. */
private fun posName(rowKey: String): String = when {
    // "__LONG" is checked before "__SHORT". A key with neither suffix is shown unchanged. For
    // example, `ETH__SHORT` → `ETH 숏` and `ETH` → `ETH`.
    rowKey.endsWith("__LONG") -> rowKey.removeSuffix("__LONG") + " 롱"
    rowKey.endsWith("__SHORT") -> rowKey.removeSuffix("__SHORT") + " 숏"
    else -> rowKey
}

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun EntryScreen(onBack: () -> Unit) {
    val ctx = LocalContext.current
    val lifecycleOwner = LocalLifecycleOwner.current
    val scopeUi = rememberCoroutineScope()
    var rows by remember { mutableStateOf<List<EntryRow>>(emptyList()) }
    var haveRows by remember { mutableStateOf(false) } // 표시할 행이 있나
    var listOk by remember { mutableStateOf(false) }
    var listWhy by remember { mutableStateOf("") } // 읽기 실패 사유
    var scope by remember { mutableStateOf("") } // 계정 라벨(화면 표기용)
    var workerFresh by remember { mutableStateOf(false) }
    var busy by remember { mutableStateOf(false) }
    var reqs by remember { mutableStateOf<Map<String, Triple<String, String, String>>>(emptyMap()) }
    var ask by remember { mutableStateOf<Triple<String, String, String>?>(null) } // (종류, 행키, 이름)
    var note by remember { mutableStateOf("") } // 안내 글
    var editRow by remember { mutableStateOf("") } // 비면 '예약 수정' 창이 닫혀 있음
    var editQty by remember { mutableStateOf("") } // 희망 목표수량(입력창 글자)
    var editErr by remember { mutableStateOf("") } // 거절 사유(빨간 줄)

    // 조회는 화면이 STARTED 인 동안만 돕니다.
    LaunchedEffect(Unit) {
        // The block is cancelled when the screen drops below STARTED and starts again from scratch
        // when it returns. observeEntries therefore runs once per visible period, not once per
        // composition.
        lifecycleOwner.lifecycle.repeatOnLifecycle(Lifecycle.State.STARTED) {
            observeEntries(ctx, { listOk = it }, { listWhy = it }, { rows = it }, { haveRows = it }, { scope = it }, { workerFresh = it }, { reqs = it }, { note = it })
        }
    }
    // 시스템 뒤로가기도 onBack 으로 갑니다.
    BackHandler { onBack() }

    Scaffold(
        topBar = { TopAppBar(title = { Text("주문 조회·예약") }, navigationIcon = { backNavIcon(onBack) }) },
        bottomBar = { Surface(tonalElevation = 3.dp) {
            Column(Modifier.fillMaxWidth().padding(10.dp)) {
                if (note.isNotEmpty()) Text(note, fontSize = 13.sp)
                // Reset has no row, so its row key and name are empty. It needs a successful read
                // and no request in flight.
                TextButton(onClick = { ask = Triple("RESET", "", "") }, enabled = listOk && !busy) {
                    Text("추세선 리셋")
                }
            }
        } },
        content = { inner ->
            Column(Modifier.padding(inner).fillMaxSize().verticalScroll(rememberScrollState())) {
                // 읽기 상태와 자료의 신선도를 한 줄로 알립니다.
                val st = when {
                    // The order of these branches matters. A read failure is reported before
                    // staleness, so a failed read is never labelled as old bot data. With rows
                    // still present, the table shows the last successful read while the buttons
                    // stay locked.
                    !listOk && haveRows -> "조회 불가 ($listWhy) — 마지막 조회 자료입니다 · 요청이 잠깁니다"
                    !listOk -> "조회 불가 ($listWhy) — 아직 자료가 없습니다"
                    !workerFresh -> "봇 자료가 오래됐습니다 — 숫자가 지금과 다를 수 있습니다 · 계정 $scope"
                    else -> "봇 자료 최신 · 계정 $scope"
                }
                // The line is green only when the read succeeded and the bot data is fresh. Any
                // other state is shown in red.
                Text(st, modifier = Modifier.padding(horizontal = 12.dp, vertical = 8.dp),
                    color = if (listOk && workerFresh) Color(0xFF0A7A3C) else Color(0xFFB00020), fontSize = 13.sp)
                // 자료가 없을 때 '0건' 으로 오해하지 않게 글자로 알립니다.
                if (!haveRows && !listOk) {
                    // This shows only when the read failed and there are no rows. A successful
                    // read with no rows shows nothing here.
                    Text("표시할 자료가 없습니다 — 이것은 '예약 0건' 이라는 뜻이 아닙니다.",
                        modifier = Modifier.padding(horizontal = 12.dp, vertical = 4.dp), fontSize = 13.sp)
                }
                Row(Modifier.horizontalScroll(rememberScrollState()), verticalAlignment = Alignment.Top) {
                    Column {
                        EntryHeaderRow()
                        // 조회가 되고, 보내는 중이 아니고, 잠긴 행이 아닐 때만 버튼을 씁니다.
                        rows.forEach { r ->
                            val unlocked = listOk && !busy && r.locked != true
                            // Only the second element of this row's request triple is shown. A row
                            // with no entry in reqs passes an empty string.
                            val mine = reqs[r.rowKey]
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
        // Dismissing clears only editRow. The quantity and error are reset when the dialog is next
        // opened from a row.
        AlertDialog(
            onDismissRequest = { editRow = "" },
            confirmButton = { TextButton(onClick = { sendEdit(scopeUi, { editQty }, { editErr = it }, { editRow }, { busy }, ctx, { scope }, { reqs = it }, { note = it }) }) { Text("예약 수정 확인") } },
            dismissButton = { TextButton(onClick = { editRow = "" }) { Text("닫기") } },
            title = { Text("예약 수정") },
            text = {
                Column {
                    Text(posName(editRow), fontWeight = FontWeight.Bold, fontSize = 14.sp)
                    Spacer(Modifier.height(6.dp))
                    // Typing clears the last rejection message, so an old error never sits under a
                    // changed quantity.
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
        // An unknown kind shows just the position name as the body.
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
        // resetAll with the whole row list. Every other kind goes to send with only its row key.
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
                TextButton(onClick = { ask = null; if (kind == "RESET") resetAll(scopeUi, { busy }, { reqs = it }, { rows }, ctx, { scope }, { note = it }) else send(scopeUi, { busy }, ctx, { scope }, { reqs = it }, { note = it }, rk, kind) }) {
                    Text("확인")
                }
            },
            dismissButton = { TextButton(onClick = { ask = null }) { Text("닫기") } },
        )
    }
}
