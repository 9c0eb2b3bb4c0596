package com.garvezo.phone

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.fragment.app.FragmentActivity
import kotlinx.coroutines.launch
import org.json.JSONObject

@Composable
fun CloseAllScreen() {
    val ctx = LocalContext.current
    // Null when the host is not a FragmentActivity; confirmAndRun receives it as is.
    val act = ctx as? FragmentActivity
    val scope = rememberCoroutineScope()
    val (acct) = rememberLiveState()
    val step = remember { mutableStateOf(CloseStep.LOADING) }
    val targets = remember { mutableStateOf(emptyList<JSONObject>()) }
    val token = remember { mutableStateOf("") }
    val scopeTxt = remember { mutableStateOf("") }
    val sideClose = remember { mutableStateOf(false) }
    val dataKst = remember { mutableStateOf("") }
    val msg = remember { mutableStateOf("") }
    val cmdId = remember { mutableStateOf("") }
    val state = remember { mutableStateOf("") }
    val detail = remember { mutableStateOf(emptyList<String>()) }

    // 추적 중인 명령이 남아 있으면 이어서 폴링, 없으면 대상 미리보기를 불러온다
    LaunchedEffect(Unit) {
        // A saved command id means a close was already sent, so the screen resumes polling that id
        // instead of loading a fresh preview; a restart therefore never issues a second close.
        val pend = Prefs.pendingCmd(ctx)
        if (pend != null) {
            cmdId.value = pend
            poll(step, ctx, cmdId, state, detail)
        } else {
            loadPreview(step, msg, ctx, targets, token, sideClose, scopeTxt, dataKst, cmdId)
        }
    }

    Column(
        Modifier
            .fillMaxSize()
            .safeDrawingPadding()
            .verticalScroll(rememberScrollState())
            .padding(16.dp)
    ) {
        Card {
            Text("일괄청산", fontSize = 20.sp, fontWeight = FontWeight.Bold)
        }
        Spacer(Modifier.height(12.dp))
        // The account summary card is drawn only for a Load.Ok snapshot; any other load state
        // hides it without a placeholder.
        val a = (acct as? Load.Ok)?.snap
        a?.let { snapshot ->
            Card {
                KvRow2("보유 수익 / 보유 수익률", snapshot.item("hold_pnl"), snapshot.item("hold_roi"))
                Spacer(Modifier.height(4.dp))
                DirLine(snapshot.item("long_line"))
                DirLine(snapshot.item("short_line"))
                Spacer(Modifier.height(4.dp))
                KvRow2("당일 수익금 / 수익률", snapshot.item("day_pnl"), snapshot.item("day_roi"))
            }
            Spacer(Modifier.height(10.dp))
        }

        // Each CloseStep value draws exactly one card set. LOADING and SENDING show only a short
        // progress line.
        when (step.value) {
            CloseStep.LOADING -> {
                Card {
                    Text("대상 불러오는 중…")
                }
            }
            CloseStep.BLOCKED -> {
                Card {
                    Text("실행하지 않았습니다", color = warnColor(), fontSize = 18.sp, fontWeight = FontWeight.Bold)
                    Spacer(Modifier.height(6.dp))
                    Text(msg.value, color = subColor(), fontSize = 14.sp)
                    // The reload button is offered only while a command id is held; without one
                    // there is nothing to discard.
                    if (cmdId.value.isNotEmpty()) {
                        Spacer(Modifier.height(10.dp))
                        OutlinedButton(
                            onClick = {
                                scope.launch {
                                    // The stored id is cleared before reloading, so the next
                                    // launch starts from the preview rather than resuming this
                                    // abandoned command. cmdId is reset too, which hides this
                                    // button until a new id appears.
                                    Prefs.clearPendingCmd(ctx)
                                    cmdId.value = ""
                                    loadPreview(step, msg, ctx, targets, token, sideClose, scopeTxt, dataKst, cmdId)
                                }
                            },
                            modifier = Modifier.fillMaxWidth(),
                        ) {
                            Text("다시 불러오기")
                        }
                    }
                }
            }
            CloseStep.READY, CloseStep.CONFIRM -> {
                // Side matching is exact and case-sensitive. A row whose position_side is neither
                // "LONG" nor "SHORT" counts toward neither side button but still enables the ALL
                // button and is listed under 기타.
                val nLong = targets.value.count { it.optString("position_side") == "LONG" }
                val nShort = targets.value.count { it.optString("position_side") == "SHORT" }
                val dark = isSystemInDarkTheme()
                Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                    // Side buttons appear only when sideClose is set. Otherwise ALL is the only
                    // button and, with weight 1, fills the row alone; with all three shown, each
                    // takes a third.
                    if (sideClose.value) {
                        // Disabled when no LONG rows exist. The label drops the count at zero
                        // instead of showing "(0)".
                        Button(
                            onClick = { confirmAndRun(act, ctx, msg, targets, scope, step, cmdId, token, state, detail, "LONG") },
                            modifier = Modifier.weight(1f),
                            enabled = nLong > 0,
                            colors = ButtonDefaults.buttonColors(
                                containerColor = if (dark) Color(0xFFC62828) else Color(0xFFD32F2F),
                                contentColor = Color.White,
                            ),
                        ) {
                            Text(
                                if (nLong > 0) "롱 일괄청산 ($nLong)" else "롱 일괄청산",
                                fontSize = 13.sp, fontWeight = FontWeight.Bold, softWrap = false, maxLines = 1,
                            )
                        }
                        Button(
                            onClick = { confirmAndRun(act, ctx, msg, targets, scope, step, cmdId, token, state, detail, "SHORT") },
                            modifier = Modifier.weight(1f),
                            enabled = nShort > 0,
                            colors = ButtonDefaults.buttonColors(
                                containerColor = if (dark) Color(0xFF1565C0) else Color(0xFF1D4ED8),
                                contentColor = Color.White,
                            ),
                        ) {
                            Text(
                                if (nShort > 0) "숏 일괄청산 ($nShort)" else "숏 일괄청산",
                                fontSize = 13.sp, fontWeight = FontWeight.Bold, softWrap = false, maxLines = 1,
                            )
                        }
                    }
                    // Enabled whenever any target exists, regardless of side.
                    Button(
                        onClick = { confirmAndRun(act, ctx, msg, targets, scope, step, cmdId, token, state, detail, "ALL") },
                        modifier = Modifier.weight(1f),
                        enabled = targets.value.isNotEmpty(),
                        colors = ButtonDefaults.buttonColors(
                            containerColor = if (dark) Color(0xFF8E0000) else Color(0xFFB71C1C),
                            contentColor = Color.White,
                        ),
                    ) {
                        Text(
                            if (targets.value.isNotEmpty()) "전체 청산 (${targets.value.size})" else "전체 청산",
                            fontSize = 13.sp, fontWeight = FontWeight.Bold, softWrap = false, maxLines = 1,
                        )
                    }
                }
                if (!sideClose.value) {
                    Spacer(Modifier.height(4.dp))
                    Text(
                        "맥이 ★방향 청산을 지원하지 않습니다★ — 봇을 업데이트·재기동하면 롱·숏 버튼이 나타납니다.",
                        color = subColor(), fontSize = 11.sp,
                    )
                }
                Spacer(Modifier.height(10.dp))
                Card {
                    Row(
                        Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.SpaceBetween,
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Text(
                            "대상 ${targets.value.size}건",
                            color = fgColor("black"), fontSize = 20.sp, fontWeight = FontWeight.Bold,
                        )
                        // Refresh reloads the preview in place, replacing targets, side support,
                        // scope text and data time.
                        Button(
                            onClick = {
                                scope.launch {
                                    loadPreview(step, msg, ctx, targets, token, sideClose, scopeTxt, dataKst, cmdId)
                                }
                            },
                            colors = ButtonDefaults.buttonColors(
                                containerColor = if (isSystemInDarkTheme()) Color(0xFF1565C0) else Color(0xFF1D4ED8),
                                contentColor = Color.White,
                            ),
                            contentPadding = PaddingValues(horizontal = 14.dp, vertical = 6.dp),
                        ) {
                            Text("새로고침")
                        }
                    }
                    Text(
                        "계정·모드 ${scopeTxt.value}  ·  데이터 ${dataKst.value}",
                        color = subColor(), fontSize = 12.sp,
                    )
                    Spacer(Modifier.height(8.dp))
                    // 숫자 부분의 부호로 글자색을 고른다
                    val fgOf = remember {
                        { txt: String ->
                            val v = txt.filter { it.isDigit() || it == '-' || it == '.' }.toFloatOrNull()
                            when {
                                v == null -> "gray"
                                v > 0f -> "red"
                                v < 0f -> "blue"
                                else -> "black"
                            }
                        }
                    }
                    // The third filter is the complement of the first two, so every target lands
                    // in exactly one group, in the order LONG, SHORT, other. Groups with no rows
                    // are skipped below.
                    val sideGroups = listOf(
                        Triple("롱 (LONG)", "red", targets.value.filter { it.optString("position_side") == "LONG" }),
                        Triple("숏 (SHORT)", "blue", targets.value.filter { it.optString("position_side") == "SHORT" }),
                        Triple(
                            "기타", "black",
                            targets.value.filter {
                                it.optString("position_side") != "LONG" && it.optString("position_side") != "SHORT"
                            },
                        ),
                    )
                    for ((gLabel, gColor, gItems) in sideGroups) {
                        if (gItems.isNotEmpty()) {
                            Spacer(Modifier.height(10.dp))
                            Text(
                                "$gLabel  ${gItems.size}건",
                                color = fgColor(gColor), fontSize = 14.sp, fontWeight = FontWeight.Bold,
                                softWrap = false, maxLines = 1,
                            )
                            for (t in gItems) {
                                val side = t.optString("position_side")
                                val pnlTxt = t.optString("pnl")
                                val roiTxt = t.optString("roi")
                                val sideFg = when (side) {
                                    "LONG" -> "red"
                                    "SHORT" -> "blue"
                                    else -> "black"
                                }
                                Row(
                                    Modifier.fillMaxWidth().padding(vertical = 4.dp),
                                    horizontalArrangement = Arrangement.SpaceBetween,
                                ) {
                                    Row {
                                        Text(
                                            t.optString("symbol") + "  ",
                                            color = fgColor("black"), fontSize = 14.sp, softWrap = false, maxLines = 1,
                                        )
                                        Text(
                                            side,
                                            color = fgColor(sideFg), fontSize = 14.sp, fontWeight = FontWeight.Bold,
                                            softWrap = false, maxLines = 1,
                                        )
                                    }
                                    Row {
                                        Text(
                                            t.optString("size_txt") + " / ",
                                            color = subColor(), fontSize = 14.sp, softWrap = false, maxLines = 1,
                                        )
                                        Text(
                                            pnlTxt,
                                            color = fgColor(fgOf(pnlTxt)), fontSize = 14.sp, fontWeight = FontWeight.Bold,
                                            softWrap = false, maxLines = 1,
                                        )
                                        Text(" / ", color = subColor(), fontSize = 14.sp, softWrap = false, maxLines = 1)
                                        Text(
                                            roiTxt,
                                            color = fgColor(fgOf(roiTxt)), fontSize = 14.sp, fontWeight = FontWeight.Bold,
                                            softWrap = false, maxLines = 1,
                                        )
                                    }
                                }
                            }
                        }
                    }
                }
                Spacer(Modifier.height(10.dp))
                Card {
                    Text(
                        "확인 후 생체인증을 거쳐 실행합니다. 확인 유효시간 60초.",
                        color = subColor(), fontSize = 13.sp,
                    )
                    if (msg.value.isNotEmpty()) {
                        Spacer(Modifier.height(6.dp))
                        Text(msg.value, color = warnColor(), fontSize = 13.sp)
                    }
                }
            }
            CloseStep.UNCERTAIN -> {
                Card {
                    Text("접수 여부 미확정", color = warnColor(), fontSize = 20.sp, fontWeight = FontWeight.Bold)
                    Spacer(Modifier.height(6.dp))
                    Text(msg.value, color = subColor(), fontSize = 14.sp)
                    Spacer(Modifier.height(6.dp))
                    // Shows at most the first 8 characters of the id; a shorter id is shown whole.
                    Text(
                        "명령 ${cmdId.value.take(8)}… 를 계속 추적합니다. ★새 명령을 만들지 않습니다★",
                        color = subColor(), fontSize = 13.sp,
                    )
                    Spacer(Modifier.height(10.dp))
                    OutlinedButton(
                        onClick = { scope.launch { poll(step, ctx, cmdId, state, detail) } },
                        modifier = Modifier.fillMaxWidth(),
                    ) {
                        Text("다시 확인")
                    }
                }
            }
            CloseStep.SENDING -> {
                Card {
                    Text("전송 중…")
                }
            }
            CloseStep.RUNNING -> {
                Card {
                    Text(
                        "진행 중 — ${state.value}",
                        color = fgColor("black"), fontSize = 20.sp, fontWeight = FontWeight.Bold,
                    )
                    // RUNNING means the command was accepted, not finished. Completion is shown
                    // only in FINISHED.
                    Text("접수됨 · 거래소 확인 중입니다 (완료 아님)", color = subColor(), fontSize = 13.sp)
                    Spacer(Modifier.height(6.dp))
                    detail.value.forEach {
                        Text(it, color = subColor(), fontSize = 13.sp)
                    }
                }
            }
            CloseStep.FINISHED -> {
                Card {
                    // Known terminal states get a Korean heading. Any other state string is shown
                    // raw, so a new server state still appears.
                    val head = when (state.value) {
                        "TARGET_CHANGED" -> "대상이 바뀌어 중단"
                        "PARTIAL" -> "일부만 청산됨"
                        "DONE" -> "전량 청산 완료"
                        "REJECTED" -> "거부됨"
                        "UNRESOLVED" -> "미확정 — 직접 확인 필요"
                        else -> state.value
                    }
                    // Only DONE uses the red colour; every other outcome, including REJECTED, uses
                    // the warning colour.
                    Text(
                        head,
                        color = if (state.value == "DONE") fgColor("red") else warnColor(),
                        fontSize = 20.sp, fontWeight = FontWeight.Bold,
                    )
                    Spacer(Modifier.height(6.dp))
                    detail.value.forEach {
                        Text(it, color = subColor(), fontSize = 13.sp)
                    }
                    // These three outcomes may leave positions open, so the screen tells the user
                    // to check manually. REJECTED is left out of this warning.
                    if (state.value == "UNRESOLVED" || state.value == "PARTIAL" || state.value == "TARGET_CHANGED") {
                        Spacer(Modifier.height(8.dp))
                        Text(
                            "★자동 재시도하지 않습니다★ — 포지션을 직접 확인하세요.",
                            color = warnColor(), fontSize = 13.sp,
                        )
                    }
                }
                Spacer(Modifier.height(12.dp))
                OutlinedButton(
                    onClick = {
                        scope.launch {
                            // Same order as the blocked-state reload: forget the stored command
                            // first, then reset cmdId, then fetch a new preview.
                            Prefs.clearPendingCmd(ctx)
                            cmdId.value = ""
                            loadPreview(step, msg, ctx, targets, token, sideClose, scopeTxt, dataKst, cmdId)
                        }
                    },
                    modifier = Modifier.fillMaxWidth(),
                ) {
                    Text("처음으로")
                }
            }
        }
    }
}
