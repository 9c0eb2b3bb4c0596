package com.garvezo.phone

import android.content.Context
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * Runs four requests one after another; a failed request leaves its own states untouched, and only
 * the alert request reports failure in alertMsg.
 */
internal suspend fun alertsScreenLoad(
    ctx: Context,
    alertData: MutableState<JSONObject?>,
    alertMsg: MutableState<String>,
    sumTxt: MutableState<String>,
    recoverTxt: MutableState<String>,
    soundTxt: MutableState<String>,
    exitModeSavedTxt: MutableState<String>,
    exitModeAppliedTxt: MutableState<String>,
    exitModePendingDpg: MutableState<Boolean?>,
    exitModeBusyRaw: MutableState<String>,
    exitModeStageRaw: MutableState<String>,
    exitModeWaitGarvezo: MutableState<Boolean?>,
    dpgTarget: MutableState<String>,
    dpgDropTxt: MutableState<String>,
    dpgPhaseTxt: MutableState<String>,
    trailSyncedTxt: MutableState<Boolean?>,
    holdTxt: MutableState<Boolean?>,
    holdTargetTxt: MutableState<String>,
    holdTrailTxt: MutableState<String>,
    holdReason: MutableState<String>,
    holdNeedsAck: MutableState<Boolean?>,
    unackTxt: MutableState<Int>,
) {
    // 알림 상태 → DPG 상태 → 홀드 상태 → 미확인 개수 순서로 불러옴
    val (ca, oa) = withContext(Dispatchers.IO) { Api.alertState(ctx) }
    if (ca == 200 && oa != null) {
        alertData.value = oa
        alertMsg.value = ""
        val cfg = oa.optJSONObject("cfg") ?: JSONObject()
        // A flag counts as on only when it is exactly "1"; a missing key reads as "" and so shows
        // OFF.
        fun on(k: String) = cfg.optString(k) == "1"
        // For example, levels 5, 10 and 20 with level_enabled "1" give "도달 5·10·20% ON"; missing
        // levels show "-".
        sumTxt.value = "도달 " + cfg.optString("level1", "-") + "·" + cfg.optString("level2", "-") +
            "·" + cfg.optString("level3", "-") + "% " + (if (on("level_enabled")) "ON" else "OFF")
        recoverTxt.value = "손실 회복 " + (if (on("recover_enabled")) "ON" else "OFF")
        // Unlike on(), sound and vibrate default to "1", so a missing key means ON.
        soundTxt.value = "소리 " + (if (cfg.optString("sound", "1") == "1") "ON" else "OFF") +
            " · 진동 " + (if (cfg.optString("vibrate", "1") == "1") "ON" else "OFF")
        Alerts.setSoundVib(
            ctx,
            cfg.optString("sound", "1") == "1",
            cfg.optString("vibrate", "1") == "1",
        )
        // Without send_ttl_sec, 1800 seconds is used.
        withContext(Dispatchers.IO) { Alerts.syncAndPost(ctx, oa.optDouble("send_ttl_sec", 1800.0)) }
    } else {
        alertMsg.value =
            if (ca == -1) "맥에 연결할 수 없습니다" else "불러오기 실패 HTTP " + ca
    }
    val (cd, od) = withContext(Dispatchers.IO) { Api.dpgState(ctx) }
    if (cd == 200 && od != null) {
        val ms = Spec.parseExitMode(od)
        // A blank saved mode keeps the previous text; the other mode fields are always
        // overwritten.
        if (ms.saved.isNotBlank()) exitModeSavedTxt.value = ms.saved
        exitModeAppliedTxt.value = ms.applied
        exitModePendingDpg.value = ms.pending
        exitModeBusyRaw.value = ms.busy
        exitModeStageRaw.value = ms.stage
        exitModeWaitGarvezo.value = ms.wait
        val dc = od.optJSONObject("cfg") ?: JSONObject()
        dpgTarget.value = dc.optString("target_roi", "")
        dpgDropTxt.value = dc.optString("day_trail_drop", "")
        dpgPhaseTxt.value = od.optString("trail_phase_text", "")
        // Null when the key is absent, so the UI can tell "unknown" apart from false.
        trailSyncedTxt.value = if (od.has("trail_synced")) od.optBoolean("trail_synced") else null
    }
    val (ch, oh) = withContext(Dispatchers.IO) { Api.holdState(ctx) }
    if (ch == 200 && oh != null) {
        val hc = oh.optJSONObject("cfg") ?: JSONObject()
        // A missing hold_enabled counts as enabled.
        holdTxt.value = hc.optString("hold_enabled", "1") == "1"
        holdTargetTxt.value = hc.optString("hold_target", "")
        holdTrailTxt.value = hc.optString("hold_trail", "")
        val hs = oh.optJSONObject("state")
        // Without a state object, the reason is empty and needs_ack is false.
        holdReason.value = hs?.optString("reason", "") ?: ""
        holdNeedsAck.value = hs?.optBoolean("needs_ack", false) ?: false
    }
    val (ca2, oa2) = withContext(Dispatchers.IO) { Api.alertEventsFiltered(ctx, "unack", 1) }
    if (ca2 == 200 && oa2 != null) {
        unackTxt.value = oa2.optInt("unack_count", 0)
    }
}
