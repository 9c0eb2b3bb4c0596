/*
 * Sends one intent acknowledgement for a pending item, turns the HTTP status and JSON reply into a
 * Korean result message, clears busy, then reloads the screen snapshot. Every argument after the
 * item is a MutableState, so each write here reaches the caller's UI.
 */
package com.garvezo.phone

import android.content.Context
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** 의도 응답 HTTP + 스냅샷 재조회 */
suspend fun intentSendAndReload(
    ctx: Context, item: PendItem, pickVerdict: MutableState<String>, ackUnsure: MutableState<Boolean>,
    result: MutableState<String>, busy: MutableState<Boolean>, err: MutableState<String>,
    unknown: MutableState<Boolean>, items: MutableState<List<PendItem>>, acks: MutableState<List<AckItem>>,
    staleView: MutableState<Boolean>, ready: MutableState<Boolean>, wAge: MutableState<Double>,
    wStaleSec: MutableState<Double>, note: MutableState<String>, scopeNow: MutableState<String>,
    verdicts: MutableState<List<String>>,
) {
    // The request id is the current millis plus a random four-digit suffix, for example
    // PACK-<millis>-4821.
    val rid = "PACK-${System.currentTimeMillis()}-${(1000..9999).random()}"
    // The call runs on the IO dispatcher, and c is the status code while o is the reply body,
    // which may be null.
    val (c, o) = withContext(Dispatchers.IO) {
        Api.intentAck(ctx, item.reqId, pickVerdict.value, rid)
    }
    result.value = when {
        c == 200 && o?.optBoolean("accepted") == true ->
            "요청을 보냈습니다 — ★봇이 다시 확인한 뒤 결과를 아래에 적습니다 (거절될 수 있습니다)★"
        // A code of -1 or 5xx leaves delivery unknown, so ackUnsure is raised and the text asks
        // the user to check results before resending.
        c == -1 || c >= 500 -> {
            ackUnsure.value = true
            "★접수됐는지 확인할 수 없습니다★ — " + (if (c == -1) "보내는 중 연결이 끊겼습니다. " else "봇이 오류를 돌려줬습니다(HTTP $c). ") +
            "★'보내지지 않았다' 는 뜻이 아닙니다★ — 연결이 돌아오면 ★아래 '처리 결과' 에 나타나는지 확인하십시오★. " +
            "★다시 누르기 전에 그것부터 보십시오★ (같은 요청은 중복으로 접수되지 않습니다)."
        }
        c == 404 -> "★보내지 않았습니다★ — 이미 끝났거나 목록이 갱신되었습니다"
        c == 409 -> "★보내지 않았습니다★ — ${o?.optString("note")?.takeIf { it.isNotBlank() } ?: "지금은 접수할 수 없는 상태입니다"}"
        else -> "★보내지 않았습니다★ — ${Api.errorOr(o, "HTTP $c")}"
    }
    busy.value = false
    intentScreenLoad(ctx, err, unknown, items, acks, staleView, ready, wAge, wStaleSec, note,
        ackUnsure, scopeNow, verdicts)
}
