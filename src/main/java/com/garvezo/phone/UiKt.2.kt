package com.garvezo.phone

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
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
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * onSaved runs after a valid save or a reset. It never runs when the address is rejected, and the
 * typed text then stays for correction.
 */
@Composable
private fun ServerCard(onSaved: () -> Unit) {
    val ctx = LocalContext.current
    // The initial value is read only once. Later stored changes reach the field only through the
    // assignments in the two button handlers.
    var text by remember { mutableStateOf(Prefs.base(ctx)) }
    var msg by remember { mutableStateOf<String?>(null) }
    Card {
        Text("맥미니 서버 주소", color = fgColor("black"), fontSize = 15.sp, fontWeight = FontWeight.Bold)
        Spacer(Modifier.height(6.dp))
        // Any edit clears the status line so an old message never sits beside changed text.
        OutlinedTextField(
            value = text,
            onValueChange = { text = it; msg = null },
            modifier = Modifier.fillMaxWidth(),
            textStyle = TextStyle(color = fgColor("black"), fontSize = 16.sp),
            singleLine = true,
            colors = OutlinedTextFieldDefaults.colors(
                focusedTextColor = fgColor("black"),
                unfocusedTextColor = fgColor("black"),
                cursorColor = fgColor("black"),
                focusedBorderColor = subColor(),
                unfocusedBorderColor = subColor(),
            ),
        )
        Spacer(Modifier.height(8.dp))
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.Top) {
            // Prefs.saveBase returns the normalized address, or null when it is not valid
            Button(onClick = {
                val saved = Prefs.saveBase(ctx, text)
                if (saved == null) { msg = "주소 형식이 올바르지 않습니다" }
                else { text = saved; msg = "저장됨 — $saved"; onSaved() }
            }, modifier = Modifier.weight(1f)) { Text("저장") }
            Spacer(Modifier.width(8.dp))
            // Clear first, then re-read Prefs.base so the field shows the default, and call
            // onSaved just as a successful save does.
            OutlinedButton(onClick = {
                Prefs.clearBase(ctx); text = Prefs.base(ctx); msg = "기본값으로 되돌림"; onSaved()
            }) { Text("초기화") }
        }
        // A null msg hides both the message and its spacer.
        msg?.let { Spacer(Modifier.height(6.dp)); Text(it, color = subColor(), fontSize = 13.sp) }
        Spacer(Modifier.height(6.dp))
        Text(
            "Tailscale 의 맥미니 주소(100.x.y.z)를 넣으면 Wi-Fi 를 꺼도 LTE·5G 에서 조회됩니다. 포트를 생략하면 :8777 이 붙습니다.",
            color = subColor(), fontSize = 12.sp,
        )
    }
}
