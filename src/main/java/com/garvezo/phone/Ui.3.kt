package com.garvezo.phone

import android.content.Context
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// Card that lets the user (re)register the FCM push token with the Mac.
@Composable
private fun PushTokenCard() {
    val ctx: Context = LocalContext.current
    // Null hides the status line until the first tap.
    var msg by remember { mutableStateOf<String?>(null) }
    var busy by remember { mutableStateOf(false) }
    Card {
        Text("푸시 알림 토큰", fontWeight = FontWeight.Bold, fontSize = 15.sp, color = fgColor("black"))
        Spacer(Modifier.height(4.dp))
        Text("앱이 닫혀 있어도 알림을 받으려면 등록이 필요합니다. 알림이 오지 않으면 여기서 갱신하십시오.", color = subColor(), fontSize = 11.sp)
        Spacer(Modifier.height(6.dp))
        // busy disables this button until the callback runs, so repeated taps cannot start a
        // second registration meanwhile.
        OutlinedButton(onClick = {
            busy = true; msg = "토큰 등록 중…"
            // A null error means the registration succeeded.
            FcmReg.registerIfPossible(ctx) { err ->
                busy = false; msg = err ?: "맥에 등록 완료"
            }
        }, modifier = Modifier.fillMaxWidth(), enabled = !busy) {
            Text("맥에 푸시 토큰 등록")
        }
        // Success is recognised only by matching the exact text set in the callback, so both
        // strings must change together or success shows in the grey colour.
        msg?.let { Text(it, color = if (it == "맥에 등록 완료") fgColor("blue") else subColor(), fontSize = 12.sp) }
    }
}
