/*
 * Sends the same clear request as closeAllClear, but only 200 counts as success, and failures set
 * a message without changing step.
 */
package com.garvezo.phone

import android.content.Context
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

/** 요청 후 200이면 대기 명령을 정리하고 미리보기를 다시 불러온다. 그 외에는 오류 메시지 표시. */
suspend fun closeAllSubmit(
    ctx: Context, cmdId: MutableState<String>, step: MutableState<CloseStep>,
    msg: MutableState<String>, targets: MutableState<List<JSONObject>>,
    token: MutableState<String>, sideClose: MutableState<Boolean>, scopeTxt: MutableState<String>,
    dataKst: MutableState<String>
) {
    // Runs on the IO dispatcher; co is read by Api.errorOr only when cc is not 200.
    val (cc, co) = withContext(Dispatchers.IO) { closeClearRequest(ctx, cmdId) }
    when (cc) {
        // Unlike closeAllClear, a 404 falls into the error branch.
        200 -> {
            Prefs.clearPendingCmd(ctx); writeCmdId(cmdId, "")
            closeAllPreview(step, msg, ctx, targets, token, sideClose, scopeTxt, dataKst, cmdId)
        }
        else -> {
            val e = Api.errorOr(co, "HTTP $cc")
            // in_progress and delivery_unknown get specific messages, and step is not set to
            // BLOCKED here.
            msg.value = when (e) {
                "in_progress" -> "아직 처리 중입니다 — 해제할 수 없습니다."
                "delivery_unknown" -> "집행 종료 미확인 — 새 청산 요청 차단 중\n" +
                    "봇이 이 명령의 결과를 보고해야 해제됩니다. 거래소에서 포지션을 직접 확인하세요."
                else -> "해제 실패 — $e"
            }
        }
    }
}
