package com.garvezo.phone

import android.content.Context
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * READY needs both HTTP 200 and a parsed body; anything else ends in BLOCKED.
 */
private suspend fun loadPreview(
    step: MutableState<CloseStep>,
    msg: MutableState<String>,
    ctx: Context,
    targets: MutableState<List<JSONObject>>,
    token: MutableState<String>,
    sideClose: MutableState<Boolean>,
    scopeTxt: MutableState<String>,
    dataKst: MutableState<String>,
    cmdId: MutableState<String>
) {
    step.value = CloseStep.LOADING
    msg.value = ""
    val (code, o) = withContext(Dispatchers.IO) { Api.previewClose(ctx) }
    if (code == 200 && o != null) {
        val arr = o.optJSONArray("targets")
        // arr!! runs only when the length is above zero, so arr is non-null there.
        targets.value = List(arr?.length() ?: 0) { arr!!.getJSONObject(it) }
        token.value = o.optString("token", "")
        sideClose.value = o.optBoolean("side_close", false)
        scopeTxt.value = o.optString("scope", "")
        dataKst.value = o.optString("data_kst", "")
        step.value = CloseStep.READY
    } else {
        // optString은 키가 없으면 ""를 돌려주므로 빈 값도 HTTP 코드로 대체
        val err = o?.optString("error")?.takeIf { it.isNotEmpty() } ?: "HTTP $code"
        msg.value = when (err) {
            "unresolved_open" -> "이전 명령이 ★미확정★ 입니다 (${o?.optString("cmd_id") ?: ""})\n" +
                "포지션을 직접 확인한 뒤 아래에서 해제해야 새 청산을 보낼 수 있습니다."
            "stale" -> "봇 데이터가 최신이 아닙니다 — 상태를 알 수 없는 동안에는 청산하지 않습니다."
            "unauthorized" -> "기기 인증이 필요합니다 (설정 → 기기 연결)"
            else -> "대상 확인 실패 — $err"
        }
        // A missing cmd_id or a null body leaves cmdId as "".
        cmdId.value = o?.optString("cmd_id") ?: ""
        step.value = CloseStep.BLOCKED
    }
}

private suspend fun poll(
    step: MutableState<CloseStep>,
    ctx: Context,
    cmdId: MutableState<String>,
    state: MutableState<String>,
    detail: MutableState<List<String>>
) {
    step.value = CloseStep.RUNNING
    // 40 polls with a 1500 ms pause give roughly 60 s, plus the time each status call takes.
    repeat(40) {                         // ~60초
        val (code, o) = withContext(Dispatchers.IO) { Api.closeStatus(ctx, cmdId.value) }
        if (code == 200 && o != null) {
            state.value = o.optString("state", "")
            val arr = o.optJSONArray("detail")
            detail.value = List(arr?.length() ?: 0) {
                val d = arr!!.getJSONObject(it)
                "${d.optString("symbol")} ${d.optString("side")} → ${d.optString("result")}"
            }
            // Only these states end polling early; any other state, or a failed call, keeps
            // polling.
            if (state.value in setOf("DONE", "PARTIAL", "TARGET_CHANGED", "UNRESOLVED", "REJECTED")) {
                step.value = CloseStep.FINISHED
                return
            }
        }
        // 실패가 나면 강제로 끝내지 않고 폴링 계속
        delay(1500)
    }
    // Reached only after all 40 polls pass without a terminal state; TIMEOUT is set here, not by
    // the server.
    state.value = "TIMEOUT"
    step.value = CloseStep.FINISHED
}
