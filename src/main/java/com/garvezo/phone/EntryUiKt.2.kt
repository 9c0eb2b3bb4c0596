package com.garvezo.phone

import android.content.Context
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject

// 접수된 요청마다 결과를 조회해 상태칩을 갱신하고, 완료된 요청은 목록에서 뺀다.
suspend fun pollReqs(
    reqs: MutableState<Map<String, Triple<String, String, String>>>,
    ctx: Context,
    note: MutableState<String>
) {
    if (reqs.value.isEmpty()) return
    // Changes go into a copy that is published in one assignment at the end, while the loop reads
    // the original map.
    val cur = HashMap(reqs.value)
    for ((rk, t) in reqs.value) {
        val rid = t.first
        val (_, j) = withContext(Dispatchers.IO) { Api.entryResult(ctx, rid) }
        // No result leaves the entry in place, so the next poll asks again.
        if (j == null) continue
        val label = j.optString("state_label", "")
        val done = j.optBoolean("done", false)
        // A missing or null count becomes -1. Settled 3 of target 5 shows " (3/5)", and no target
        // shows no suffix.
        val tn = if (j.isNull("target_n")) -1 else j.optInt("target_n", -1)
        val sn = if (j.isNull("settled_n")) -1 else j.optInt("settled_n", -1)
        val extra = if (tn >= 0) " (${sn}/${tn})" else ""
        if (done) {
            cur.remove(rk)
            note.value = "${posName(rk)} : 완료"
        } else if (label.isNotEmpty()) {
            cur[rk] = Triple(rid, label + extra, j.optString("reason", ""))
        }
    }
    reqs.value = cur
}

// 요청 전송 (비동기). 접수되면 rid를 목록에 넣어 결과를 polling한다.
private fun send(
    scopeUi: CoroutineScope, busy: MutableState<Boolean>, ctx: Context,
    scope: MutableState<String>, reqs: MutableState<Map<String, Triple<String, String, String>>>,
    note: MutableState<String>, rk: String, kind: String
) {
    if (busy.value) return   // 요청 중 버튼 잠금
    busy.value = true
    scopeUi.launch {
        // Epoch seconds, so the same kind on the same row within one second repeats a rid.
        val rid = "$kind-$rk-${System.currentTimeMillis() / 1000}"
        val (code, j) = withContext(Dispatchers.IO) { submitEntry(ctx, rid, rk, kind, scope) }
        if (code == 200 && j != null) {
            // Keyed by row, so this replaces any pending request for the same row.
            reqs.value = reqs.value + (rk to Triple(rid, j.optString("state_label", "접수"), ""))
            note.value = "${posName(rk)} : 접수했습니다 — 취소 완료가 아닙니다"
        } else {
            note.value = "${posName(rk)} : 요청 실패 (${j?.optString("error") ?: code})"
        }
        busy.value = false
    }
}

// 편집 중인 행의 목표 수량을 검증한 뒤 예약 수정 요청을 보낸다.
private fun sendEdit(
    scopeUi: CoroutineScope, editQty: MutableState<String>, editErr: MutableState<String>,
    editRow: MutableState<String>, busy: MutableState<Boolean>, ctx: Context,
    scope: MutableState<String>, reqs: MutableState<Map<String, Triple<String, String, String>>>,
    note: MutableState<String>
) {
    val q = editQty.value.trim().toDoubleOrNull()
    // Any invalid value keeps the edit row open with the error shown.
    if (q == null || q <= 0) { editErr.value = "0 보다 큰 숫자를 넣으세요"; return }
    val rk = editRow.value
    editRow.value = ""
    editQty.value = ""
    editErr.value = ""
    busy.value = true
    scopeUi.launch {
        val rid = "EDIT-$rk-${System.currentTimeMillis() / 1000}"
        val pl = JSONObject().put("target_qty", q)
        val (code, j) = withContext(Dispatchers.IO) { submitEdit(ctx, rid, rk, pl, scope) }
        if (code == 200 && j != null) {
            reqs.value = reqs.value + (rk to Triple(rid, j.optString("state_label", "접수"), ""))
            note.value = "${posName(rk)} : 예약 수정 접수 — 봇이 조건을 다시 확인합니다"
        } else {
            note.value = "${posName(rk)} : 예약 수정 실패 (${j?.optString("error") ?: code})"
        }
        busy.value = false
    }
}
