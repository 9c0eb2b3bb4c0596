package com.garvezo.phone

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.launch
import androidx.compose.runtime.rememberCoroutineScope

object UiKt {
    // Shows the device pairing state, a code field and the pair or unpair button.
    @Composable
    private fun PairCard(onPaired: () -> Unit) {
        val ctx = LocalContext.current
        val scope = rememberCoroutineScope()
        // Read once when the card first composes; afterwards only this card's pair and unpair
        // actions change it, so pairing done elsewhere is not picked up.
        var paired by remember { mutableStateOf(Api.isPaired(ctx)) }
        var code by remember { mutableStateOf("") }
        var busy by remember { mutableStateOf(false) }
        var msg by remember { mutableStateOf<String?>(null) }
        Card {
            Text("기기 연결", color = fgColor("black"), fontSize = 15.sp, fontWeight = FontWeight.Bold)
            Spacer(Modifier.height(4.dp))
            Text(
                if (paired) "연결됨 — 조회에 서명이 붙습니다" else "연결 안 됨 — 실제 데이터는 조회할 수 없습니다",
                color = if (paired) fgColor("red") else warnColor(),
                fontSize = 13.sp,
            )
            if (!paired) {
                Spacer(Modifier.height(8.dp))
                // Input is uppercased on every edit, and typing clears any earlier result message.
                OutlinedTextField(
                    value = code,
                    onValueChange = { code = it.uppercase(); msg = null },
                    singleLine = true,
                    label = { Text("페어링 코드", color = subColor(), fontSize = 14.sp) },
                    textStyle = TextStyle(color = fgColor("black"), fontSize = 16.sp),
                    modifier = Modifier.fillMaxWidth(),
                    colors = OutlinedTextFieldDefaults.colors(
                        focusedTextColor = fgColor("black"),
                        unfocusedTextColor = fgColor("black"),
                        cursorColor = fgColor("black"),
                        focusedBorderColor = subColor(),
                        unfocusedBorderColor = subColor(),
                        focusedLabelColor = subColor(),
                        unfocusedLabelColor = subColor(),
                    ),
                )
                Spacer(Modifier.height(8.dp))
                // The busy check ignores taps while a pair request is running, and a blank code
                // sends nothing.
                Button(
                    onClick = {
                        if (!busy && code.isNotBlank()) {
                            busy = true; msg = null
                            scope.launch {
                                val r = Api.pair(ctx, code)
                                // Cleared before the result is checked, so the button comes back
                                // after both success and failure.
                                busy = false
                                // The first value is the success flag; on failure the second value
                                // is shown as the message.
                                if (r.first) { paired = true; msg = "연결됐습니다"; onPaired() } else msg = r.second
                            }
                        }
                    },
                    modifier = Modifier.fillMaxWidth(),
                ) { Text(if (busy) "연결 중…" else "연결") }
            } else {
                Spacer(Modifier.height(8.dp))
                // Unpairing runs at once, without a busy state, and also calls onPaired.
                OutlinedButton(
                    onClick = { Api.clearPairing(ctx); paired = false; msg = "연결을 해제했습니다"; onPaired() },
                    modifier = Modifier.fillMaxWidth(),
                ) { Text("연결 해제") }
            }
            // Shown under whichever branch is active, so the result stays visible after the card
            // switches state.
            msg?.let { Spacer(Modifier.height(6.dp)); Text(it, color = subColor(), fontSize = 13.sp) }
        }
    }

}
