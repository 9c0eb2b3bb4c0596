/*
 * Sends a trail-restart request on the IO dispatcher and writes a status line into trailMsg,
 * chosen from the returned HTTP code and JSON body.
 */
package com.garvezo.phone

import android.content.Context
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun dayTargetTrailRequest(
    ctx: Context,
    trailMsg: MutableState<String>
) {
    // The request id comes from epoch millis, so two calls within the same millisecond share an
    // id.
    val rid = "PHONE-${System.currentTimeMillis()}"
    val (c, o) = withContext(Dispatchers.IO) { Api.dpgTrailRestart(ctx, rid) }
    // The checks run in order. A 200 counts only if accepted is true. A 409 with error
    // day_close_done gets its own text before the generic 409 text. A code of -1 is shown as no
    // connection.
    trailMsg.value =
        if (c == 200 && o != null && o.optBoolean("accepted"))
            "요청을 보냈습니다 — 봇 수락을 기다립니다"
        else if (c == 409 && o?.optString("error") == "day_close_done")
            "★거절★ 당일 목표·트레일 청산 — 전량 청산 완료 · 보유 수익률 트레일 청산에서 관리"
        else if (c == 409) "★거절★ 앞선 재시작 요청이 아직 처리 중입니다"
        else if (c == -1) "★적용 안 됨★ — 맥에 연결할 수 없습니다"
        else "★적용 안 됨★ — ${Api.errorOr(o, "HTTP $c")}"
}
