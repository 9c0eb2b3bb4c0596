package com.garvezo.phone

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// 자동 진입 제한 상세 표시 다이얼로그.
@Composable
private fun EntryDetailDialog(es: EntryStat, onClose: () -> Unit) {
    AlertDialog(
        onDismissRequest = onClose,
        confirmButton = { TextButton(onClick = onClose) { Text("닫기") } },
        title = { Text("자동 진입 상태 : " + entryLabel(es)) },
        text = {
            Column(Modifier.verticalScroll(rememberScrollState())) {
                // An unreported or stale bot state shows a warning instead of any direction
                // labels, so an earlier "allowed" reading is never left on screen.
                if (es == null || es.state == "UNKNOWN") {
                    Text(
                        "봇 보고를 받지 못했거나 오래되었습니다.\n★이전 '허용' 표시를 그대로 두지 않습니다★ — 현재 제한 상태는 알 수 없습니다.",
                        fontSize = 14.sp, color = warnColor())
                } else {
                    Text(
                        "롱 : " + dirLabel(es.longState) + "    ·    숏 : " + dirLabel(es.shortState),
                        fontSize = 15.sp, fontWeight = FontWeight.Bold)
                    Spacer(Modifier.height(8.dp))
                    if (es.reasons.isEmpty()) {
                        Text("제한 없음 — 봇이 보고한 차단 사유가 없습니다.", fontSize = 14.sp, color = subColor())
                    } else {
                        // Every group gets the full reasons list and differs only in its tag and
                        // colour. The order runs from what blocks now to what is merely
                        // informational.
                        EntryReasonGroup("지금 막는 것", "#B# ", es.reasons, fgColor("red"))
                        EntryReasonGroup("막힐 수 있는 것", "#W# ", es.reasons, warnColor())
                        EntryReasonGroup("확인 못 한 것", "#U# ", es.reasons, warnColor())
                        EntryReasonGroup("현재 확인된 상태", "#I# ", es.reasons, subColor())
                    }
                    if (es.note.isNotBlank()) {
                        Spacer(Modifier.height(6.dp))
                        Text(es.note, fontSize = 13.sp, color = subColor())
                    }
                }
                // This footer shows in both branches, including the unknown state.
                Spacer(Modifier.height(10.dp))
                Text(
                    "※ 이 표시는 ★봇 전체의 진입 제한★ 입니다. 후보별 신호 발생과 AI 심사 결과는 별개이며, 제한이 없어도 심사에서 진입하지 않을 수 있습니다.",
                    fontSize = 12.sp, color = subColor())
            }
        },
    )
}

// TsConn 연결 상태가 OK가 아니면 안내 카드를 보여주고, needOpen일 때만 [열기] 버튼을 낸다.
@Composable
private fun TsConnLine(ts: TsConn.State?) {
    // A CompositionLocal can only be read during composition, so the context is captured here
    // rather than inside onClick.
    val ctx = LocalContext.current
    // A null or OK state draws nothing at all, not even the spacer.
    if (ts == null || ts.reach == "OK") return
    Spacer(Modifier.height(6.dp))
    Card {
        Text(ts.message, fontSize = 13.sp, fontWeight = FontWeight.Medium,
             color = warnColor())
        Text(ts.detail, fontSize = 12.sp, color = subColor())
        if (ts.needOpen) {
            TextButton(onClick = { TsConn.openApp(ctx) }) { Text("열기") }
        }
    }
}
