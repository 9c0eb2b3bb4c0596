package com.garvezo.phone

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
private fun EventRow(ev: AlertEvent, serverNow: Double, highlight: Boolean = false, onConfirm: (String) -> Unit) {
    // 접기/펼치기 상태(알림별, 기본 접힘)
    var open by remember(ev.id) { mutableStateOf(false) }
    Spacer(Modifier.height(6.dp))
    Column(Modifier.fillMaxWidth().background(cardColor(), RoundedCornerShape(8.dp)).padding(8.dp)) {
        if (highlight) Text("★알림에서 열린 사건★", color = warnColor(), fontSize = 10.sp)
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.SpaceBetween) {
            Column(Modifier.weight(1f)) {
                // Order matters: DAY_TARGET wins even when isRecover is set, and a TOTAL-basis
                // recovery must be tested before the generic recovery label.
                val label = when {
                    ev.kind == "DAY_TARGET" -> "당일 목표 달성"
                    ev.isRecover && ev.basis == "TOTAL" -> "원금 회복"
                    ev.isRecover -> "당일 손실 회복"
                    ev.kind == "DAY_LEVEL" -> "당일 수익률 도달"
                    else -> "실적 알림"
                }
                Text("$label  ${"%.2f".format(ev.value)}%  ·  ${Alerts.kst(ev.calcTs)}",
                    color = fgColor("black"), fontSize = 13.sp, fontWeight = FontWeight.Medium)
                // 전달 지연(서버 기록↔수신) / 미수신 경고
                ev.postedTs?.let { pt ->
                    val lag = pt - ev.createdTs
                    // The lag is shown as seconds and only when it exceeds 90, e.g. posted 120
                    // after creation gives 120초.
                    if (lag > 90) Text("★전달 지연 ${lag.toInt()}초★", color = fgColor("red"), fontSize = 11.sp)
                } ?: run {
                    // Runs only when postedTs is null. It warns only if the alert is unconfirmed
                    // and serverNow is positive and more than 90 past creation, so a zero
                    // serverNow never triggers it.
                    if (ev.confirmedTs == null && serverNow > 0 && serverNow - ev.createdTs > 90)
                        Text("★폰에 게시되지 않음★", color = warnColor(), fontSize = 11.sp)
                }
            }
            // The button is shown only while unconfirmed and reports this alert's id.
            if (ev.confirmedTs == null) OutlinedButton(onClick = { onConfirm(ev.id) }) { Text("확인함") }
            else Text("확인함", color = subColor(), fontSize = 11.sp)
        }
        // 상세 접기/펼치기
        OutlinedButton(onClick = { open = !open }, modifier = Modifier.fillMaxWidth()) {
            Text(if (open) "상세 숨기기" else "상세 보기", fontSize = 11.sp)
        }
        if (open) {
            // Only DAY_TARGET shows the reached value beside its target; other kinds show just the
            // threshold.
            val basisTxt = if (ev.kind == "DAY_TARGET")
                "달성값 ${"%.2f".format(ev.value)}% · 목표 ${ev.threshold}% · 거래일 ${ev.tradingDay}"
            else "기준 ${ev.threshold} · 거래일 ${ev.tradingDay}"
            Text(basisTxt, color = subColor(), fontSize = 11.sp)
            Text(Alerts.stageText(ev), color = subColor(), fontSize = 10.sp)
        }
    }
}
