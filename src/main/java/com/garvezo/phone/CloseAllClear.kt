/*
 * Releases the stored close command on the server, then either reloads the close-all preview or
 * shows the error and blocks the screen.
 */
package com.garvezo.phone

import android.content.Context
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

/** 200/404 → 대기 명령 정리 후 미리보기 재조회. 그 외 → 오류 메시지 표시 후 BLOCKED. */
suspend fun closeAllClear(ctx: Context, cmdId: MutableState<String>, step: MutableState<CloseStep>,
                          msg: MutableState<String>, targets: MutableState<List<JSONObject>>, token: MutableState<String>,
                          sideClose: MutableState<Boolean>, scopeTxt: MutableState<String>, dataKst: MutableState<String>) {
    // The request runs on the IO dispatcher; cc is the status code matched below, and co goes to
    // Api.errorOr with an "HTTP" plus status fallback.
    val (cc, co) = withContext(Dispatchers.IO) { closeClearRequest(ctx, cmdId) }
    when (cc) {
        // A 404 counts as released too; the pending command and id are cleared before the preview
        // reloads.
        200, 404 -> { Prefs.clearPendingCmd(ctx); writeCmdId(cmdId, ""); closeAllPreview(step, msg, ctx, targets, token, sideClose, scopeTxt, dataKst, cmdId) }
        else -> { val e = Api.errorOr(co, "HTTP $cc")
            // Only delivery_unknown gets its own text; any other error is shown after the failure
            // prefix.
            msg.value = if (e == "delivery_unknown") "집행 종료 미확인 — 새 청산 요청 차단 중\n봇이 이 명령의 결과를 보고해야 해제됩니다."
                        else "해제 실패 — $e"; step.value = CloseStep.BLOCKED }
    }
}
