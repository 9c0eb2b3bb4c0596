package com.garvezo.phone

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

// Keep-screen-on card: a row with a title and description on the left and a switch on the right.
@Composable
private fun KeepScreenOnCard(on: Boolean, onChange: (Boolean) -> Unit) {
    Card {
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            // Weight gives the text column all leftover width, so long descriptions wrap and the
            // switch stays at the right edge.
            Column(Modifier.weight(1f)) {
                Text("화면 꺼짐 방지", color = fgColor("black"), fontSize = 15.sp, fontWeight = FontWeight.Bold)
                Text(
                    if (on) "켜짐 — 이 화면에서 화면이 꺼지지 않습니다 (배터리 소모 증가)"
                    else "꺼짐 — 기본값. 화면이 꺼지면 자동 조회도 멈춥니다",
                    color = subColor(), fontSize = 12.sp)
            }
            // The switch only reports the new value; the caller must update on for it to move.
            Switch(checked = on, onCheckedChange = onChange)
        }
    }
}
