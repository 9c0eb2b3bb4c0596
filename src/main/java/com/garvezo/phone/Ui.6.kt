package com.garvezo.phone

import android.content.Context
import androidx.biometric.BiometricPrompt
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.content.ContextCompat
import androidx.fragment.app.FragmentActivity
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.json.JSONObject

private fun confirmAndRun(
    act: FragmentActivity?,
    ctx: Context,
    msg: MutableState<String>,
    targets: MutableState<List<JSONObject>>,
    scope: CoroutineScope,
    step: MutableState<CloseStep>,
    cmdId: MutableState<String>,
    token: MutableState<String>,
    state: MutableState<String>,
    detail: MutableState<List<String>>,
    side: String,              // LONG / SHORT, 그 외는 전체
) {
    if (act == null) { msg.value = "생체인증을 띄울 수 없습니다"; return }
    // Any side other than LONG or SHORT counts every target, which matches the "전체" label below.
    val nSide = when (side) {
        "LONG" -> targets.value.count { it.optString("position_side") == "LONG" }
        "SHORT" -> targets.value.count { it.optString("position_side") == "SHORT" }
        else -> targets.value.size
    }
    // The prompt is never shown when there is nothing to close.
    if (nSide <= 0) { msg.value = "그 방향의 대상이 없습니다"; return }
    val sideTxt = if (side == "LONG") "롱" else if (side == "SHORT") "숏" else "전체"

    val exec = ContextCompat.getMainExecutor(ctx)
    val prompt = BiometricPrompt(act, exec,
        object : BiometricPrompt.AuthenticationCallback() {
            override fun onAuthenticationSucceeded(result: BiometricPrompt.AuthenticationResult) {
                scope.launch {
                    // Status, detail and progress are reset before the send, so results from an
                    // earlier command are not shown while this one is pending.
                    step.value = CloseStep.REQUESTING
                    state.value = ""
                    detail.value = listOf("")
                    val id = sendRemoteCloseCommand(ctx, side)
                    // When the send fails, the step becomes START_FAIL and cmdId keeps its
                    // previous value.
                    if (id == null) {
                        step.value = CloseStep.START_FAIL
                        msg.value = "청산 요청 전송 실패 (네트워크/PC 연결 확인)"
                        return@launch
                    }
                    // The token is cleared together with the new id, so a token from an earlier
                    // command is not reused.
                    cmdId.value = id; token.value = ""
                    step.value = CloseStep.AWAITING
                }
            }
            // Cancelling with the negative button also ends up here.
            override fun onAuthenticationError(code: Int, err: CharSequence) {
                msg.value = "생체인증 실패: $err"
            }
        })
    prompt.authenticate(
        BiometricPrompt.PromptInfo.Builder()
            .setTitle("일괄 청산")
            .setSubtitle("★$sideTxt★ ${nSide}건을 시장가로 청산합니다")
            .setNegativeButtonText("취소")
            .build()
    )
}

@Composable
private fun Card(content: @Composable () -> Unit) {
    Surface(Modifier.fillMaxWidth(), shape = RoundedCornerShape(14.dp),
        color = cardColor()) {
        Column(Modifier.padding(14.dp), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) { content() }
    }
}

@Composable
private fun DirLine(v: Item) {
    // "최고 "/"최저 " 접두 제거
    val t = v.txt.replace("최고 ", "").replace("최저 ", "")
    Text(t, Modifier.fillMaxWidth().padding(vertical = 3.dp),
        color = fgColor(v.fg), fontSize = 14.sp, fontWeight = FontWeight.Medium)
}
