/*
 * Validates the user's pending strategy edits, sends them to the Mac in one request, waits for the
 * save result and then reloads the list. Per-coin edits come from the three pending maps and go
 * into "changes", each with its baseline value as "was". Coin-wide settings go into "common" only
 * when a baseline is loaded and the text differs from it. Any validation failure writes a message
 * to resultState, clears busyState and returns before anything is sent. After the request is
 * accepted, the result is polled by the same reqId, and loadStrategy runs whether or not a final
 * state arrived.
 */
package com.garvezo.phone

import android.content.Context
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateMap
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

/**
 * 전략 편집분(종목별 changes + 커먼 common)을 검증해 맥에 저장 요청하고,
 * 결과를 조회해 표시한 뒤 목록을 다시 불러온다.
 */
internal suspend fun saveStrategyChanges(
    pendFlag: SnapshotStateMap<String, Boolean>,
    pendIar: SnapshotStateMap<String, String>,
    pendOffset: SnapshotStateMap<String, String>,

    baseOffset: SnapshotStateMap<String, String>,
    baseFlag: SnapshotStateMap<String, Boolean>,
    baseIar: SnapshotStateMap<String, String>,
    rowsState: MutableState<List<SRow>>,

    resultState: MutableState<String>,
    busyState: MutableState<Boolean>,
    dmgOnBaseState: MutableState<Boolean?>,
    dmgOnState: MutableState<Boolean>,
    dmgMaxState: MutableState<String>,

    dmgLState: MutableState<String>,
    dmgLBaseState: MutableState<String?>,
    dmgSState: MutableState<String>,
    dmgSBaseState: MutableState<String?>,
    mfiTextState: MutableState<String>,

    mfiBaseState: MutableState<String?>,
    lwMinState: MutableState<String>,
    lwMaxState: MutableState<String>,
    lewTextState: MutableState<String>,
    lewBaseState: MutableState<String?>,

    lxwTextState: MutableState<String>,
    lxwBaseState: MutableState<String?>,
    ctx: Context,
    verState: MutableState<Int>,
    fileVerState: MutableState<Int>,

    pushVerState: MutableState<Int>,
    retryNState: MutableState<Int>,
    retryErrState: MutableState<String>,
    workerVerState: MutableState<Int>,
    stageState: MutableState<String>,

    noteState: MutableState<String>,
    mfiServerState: MutableState<String>,
    dmgLServerState: MutableState<String>,
    dmgSServerState: MutableState<String>,
    lewServerState: MutableState<String>,

    lxwServerState: MutableState<String>,
    tnarOnState: MutableState<Boolean>,
    mfiHintState: MutableState<String>,
    iarHintState: MutableState<String>,
    msgState: MutableState<String>,

    readyState: MutableState<Boolean>,
) {
    val changes = JSONArray()
    // Flag keys are split at the last "|", so "BTC|long_on" becomes key "BTC" and field "long_on".
    // The now and was values are sent as 1 or 0, and a missing baseline counts as 0.
    pendFlag.forEach { (k, v) ->
        val (tk, fld) = k.substringBeforeLast("|") to k.substringAfterLast("|")
        changes.put(JSONObject().put("key", tk).put("field", fld)
            .put("now", if (v) 1 else 0).put("was", if (baseFlag[k] == true) 1 else 0))
    }
    // IAR values are sent as the raw text the user typed. A missing baseline becomes JSON null.
    pendIar.forEach { (tk, v) ->
        changes.put(JSONObject().put("key", tk).put("field", "iar")
            .put("now", v).put("was", baseIar[tk] ?: JSONObject.NULL))
    }
    pendOffset.forEach { (tk, v) ->
        val row = rowsState.value.firstOrNull { it.key == tk }
        // The offset needs a matching row with a non-empty offsetField and a finite number. For
        // example, "NaN" parses to NaN, fails isFinite, and the whole save stops.
        if (row == null || row.offsetField.isEmpty() || v.toDoubleOrNull()?.isFinite() != true) {
            resultState.value = "보정값은 유한한 숫자로 입력해 주세요"; busyState.value = false; return
        }
        changes.put(JSONObject().put("key", tk).put("field", row.offsetField)
            .put("now", v.toDouble()).put("was", baseOffset[tk]?.toDoubleOrNull() ?: JSONObject.NULL))
    }

    // 커먼(코인 공통) 항목 — 기준값과 달라진 것만 검증해 common 배열에 담는다
    val common = JSONArray()
    // A null baseline means the setting was never loaded or was cleared after a full save, so it
    // is not sent.
    if (dmgOnBaseState.value != null && dmgOnState.value != dmgOnBaseState.value) {
        common.put(JSONObject().put("field", "max_dir_margin_enabled").put("now", dmgOnState.value)
            .put("was", dmgOnBaseState.value!!))
    }
    // When the cap text is not a number, capD is null and only the "greater than 0" check applies.
    // The message then shows 10 as the limit.
    val capD = dmgMaxState.value.toDoubleOrNull()
    for ((fld, nowStr, baseState) in listOf(
        Triple("max_dir_margin_pct_long", dmgLState.value.trim(), dmgLBaseState.value),
        Triple("max_dir_margin_pct_short", dmgSState.value.trim(), dmgSBaseState.value)
    )) {
        // Only the current text is trimmed before it is compared with the baseline. Equal values
        // are skipped without being validated.
        if (baseState == null || nowStr == baseState) continue
        val dNum = nowStr.toDoubleOrNull()
        // With a cap of 10, "0" and "12" are rejected, while "10" and "0.5" are accepted.
        if (dNum == null || dNum <= 0 || (capD != null && dNum > capD)) {
            resultState.value = "★저장 안 됨★ — 방향별 증거금 비율 한도는 0 초과 ~ ${capD?.let { fmtNum(dmgMaxState.value) } ?: "10"} 이하만 넣을 수 있습니다 (값을 고치지 않고 거절합니다)"
            busyState.value = false; return
        }
        common.put(JSONObject().put("field", fld).put("now", dNum).put("was", baseState.toDoubleOrNull() ?: JSONObject.NULL))
    }
    // 포지션당 최대 증거금 비율: 기준값과 다를 때만 숫자 검증
    val mfiNowStr = mfiTextState.value.trim()
    // This value is only checked to be numeric. No range check is applied here.
    if (mfiBaseState.value != null && mfiNowStr != mfiBaseState.value) {
        val mfiNum = mfiNowStr.toDoubleOrNull()
        if (mfiNum == null) { resultState.value = "★저장 안 됨★ — 포지션당 최대 증거금 비율이 숫자가 아닙니다"; busyState.value = false; return }
        common.put(JSONObject().put("field", "max_final_iar_pct").put("now", mfiNum).put("was", mfiBaseState.value!!.toDoubleOrNull() ?: JSONObject.NULL))
    }
    // 지정가 대기초 2종 — 기준값이 있고 바뀐 것만 숫자·범위 검증 후 저장
    val wLo = lwMinState.value.toDoubleOrNull() ?: 0.0
    // Bounds that are not numeric fall back to 0 and 30. With a blank maximum, a wait of "45" is
    // rejected, but the message still formats the raw bound texts.
    val wHi = lwMaxState.value.toDoubleOrNull() ?: 30.0
    for ((t, nm) in listOf(
        Triple("limit_entry_wait_sec", lewTextState.value, lewBaseState.value) to "진입 지정가 대기",
        Triple("limit_exit_wait_sec", lxwTextState.value, lxwBaseState.value) to "익절(PER) 지정가 대기"
    )) {
        val (fld, nowStr, baseState) = t
        if (baseState == null) continue
        val trimmed = nowStr.trim()
        if (trimmed == baseState) continue
        val wNum = trimmed.toDoubleOrNull()
        if (wNum == null || wNum.isNaN() || wNum.isInfinite()) {
            resultState.value = "★저장 안 됨★ — ${nm}이 숫자가 아닙니다"
            busyState.value = false; return
        }
        if (wNum < wLo || wNum > wHi) {
            resultState.value = "★저장 안 됨★ — ${nm}은 ${fmtNum(lwMinState.value)}~${fmtNum(lwMaxState.value)}초 범위만 넣을 수 있습니다"
            busyState.value = false; return
        }
        common.put(JSONObject().put("field", fld).put("now", wNum)
            .put("was", baseState.toDoubleOrNull() ?: JSONObject.NULL))
    }

    // When nothing differs from the baselines, no request is made.
    if (changes.length() == 0 && common.length() == 0) {
        resultState.value = "바뀐 것이 없습니다"; busyState.value = false; return
    }

    // The reqId joins the current milliseconds with a random four-digit number. The same id is
    // used to poll for the result.
    val reqId = "PHONE-${System.currentTimeMillis()}-${(1000..9999).random()}"
    val payload = JSONObject().put("req_id", reqId).put("changes", changes).put("common", common)
    val (code, resp) = withContext(Dispatchers.IO) { fetchStrategyConfig(ctx, payload) }
    // The request counts as failed on a non-200 code, a null body, or "accepted" being absent or
    // false. A code of -1 is reported as no connection to the Mac.
    if (code != 200 || resp == null || !resp.optBoolean("accepted")) {
        resultState.value = when (code) {
            -1 -> "★저장 안 됨★ — 맥에 연결할 수 없습니다"
            404 -> "★저장 안 됨★ — 이 봇에는 전략 설정 기능이 없습니다 (재시작 필요)"
            else -> "★저장 안 됨★ — ${Api.errorOr(resp, "HTTP $code")}"
        }
        busyState.value = false; return
    }
    resultState.value = "요청 접수 — 맥이 저장하기를 기다립니다"

    // 저장 결과를 1초 간격으로 최대 30회 조회
    var done = false
    // Polling waits one second before each of up to 30 fetches, so it takes about 30 seconds at
    // most. An empty state, PENDING or TAKEN keeps the loop going, and any other state ends it.
    for (attempt in 1..30) {
        delay(1000)
        val (c, r) = withContext(Dispatchers.IO) { fetchStrategyResult(ctx, reqId) }
        val state = r?.optString("state") ?: ""
        if (c == 200 && state.isNotEmpty() && state != "PENDING" && state != "TAKEN") {
            done = true
            val reason = r?.optString("reason") ?: ""
            // The applied and rejected counts default to 0 when they are missing from the
            // response.
            val partialNote = " · 반영 ${r?.optInt("applied") ?: 0}건 / 보류 ${r?.optInt("rejected") ?: 0}건 · ★편집을 지우지 않았습니다 — 반영된 항목도 함께 남아 있습니다★. 보류된 항목만 고쳐 다시 저장하십시오. 반영된 항목에는 ⚠ 표시가 붙고, 그대로 다시 저장하면 보류됩니다 — 정리하려면 [다시 조회 (편집 취소)] 를 누르십시오"
            resultState.value = when (state) {
                "SAVED"         -> "★맥에 저장 완료★ — $reason"
                "SAVED_NOPUSH"  -> "★파일 저장 완료 · 봇 전달 실패★ — $reason"
                "PARTIAL"       -> "★일부만 저장★ — $reason$partialNote"
                "PARTIAL_NOPUSH" -> "★일부만 저장 · 봇 전달 실패★ — $reason$partialNote"
                "STALE"         -> "★저장 안 됨★ — $reason"
                "FAILED"        -> "★저장 안 됨★ — $reason"
                else            -> "★저장 안 됨★ — $reason"
            }
            // 완전 저장(SAVED*)일 때만 편집분과 커먼 기준값을 비운다
            if (state.startsWith("SAVED")) {
                // Only the SAVED and SAVED_NOPUSH states clear the edits. Setting the baselines to
                // null makes the common checks above skip those fields until loadStrategy fills
                // them again. Partial saves keep every edit.
                pendFlag.clear(); pendIar.clear(); pendOffset.clear()
                mfiBaseState.value = null; dmgOnBaseState.value = null; dmgLBaseState.value = null; dmgSBaseState.value = null
                lewBaseState.value = null; lxwBaseState.value = null
            }
            break
        }
    }
    // On a timeout the edits and baselines stay as they were, so the same changes can be sent
    // again.
    if (!done) resultState.value = "결과를 확인하지 못했습니다 — 맥 상태를 확인하십시오"
    // 결과 처리 또는 시간 초과 후 목록을 다시 불러온다
    loadStrategy(pendFlag, pendIar, pendOffset, baseFlag, baseIar, baseOffset, ctx, rowsState, mfiBaseState, dmgOnBaseState, dmgLBaseState, dmgSBaseState, lewBaseState, lxwBaseState, verState, fileVerState, pushVerState, retryNState, retryErrState, workerVerState, stageState, noteState, mfiServerState, mfiTextState, dmgOnState, dmgLServerState, dmgLState, dmgSServerState, dmgSState, dmgMaxState, lewServerState, lewTextState, lxwServerState, lxwTextState, lwMinState, lwMaxState, tnarOnState, mfiHintState, iarHintState, msgState, readyState, true)
    // busyState is cleared only after the reload has finished.
    busyState.value = false
}
