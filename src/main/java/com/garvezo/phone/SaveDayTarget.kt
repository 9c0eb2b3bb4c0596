/*
 * Validates the target and trail-drop text, then sends them with the allow flag through
 * Api.dpgConfig on the IO dispatcher. On a saved reply it stores the response in dpg and snapshots
 * the inputs into base. Each normal exit sets dpgMsg and clears busy.
 */
package com.garvezo.phone

import android.content.Context
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

internal suspend fun saveDayTarget(
    dpgTarget: MutableState<String>,
    dpgDrop: MutableState<String>,
    dpgMsg: MutableState<String>,
    ctx: Context,
    dpgAllow: MutableState<Boolean>,
    dpg: MutableState<JSONObject?>,
    base: MutableState<DayCfg?>,
    busy: MutableState<Boolean>
) {
    val t = dpgTarget.value.trim().toDoubleOrNull()
    val dRaw = dpgDrop.value.trim()
    // A blank drop means no trail value is sent. Non-blank text that fails to parse also becomes
    // null, but the check below rejects it.
    val dv = if (dRaw.isEmpty()) null else dRaw.toDoubleOrNull()
    // The target must parse and be positive, so "0" or "-1" is rejected and "2.5" passes.
    if (t == null || t <= 0) {
        dpgMsg.value = "★적용 안 됨★ — 목표 수익률이 올바르지 않습니다"; busy.value = false; return
    }
    if (dRaw.isNotEmpty() && (dv == null || dv <= 0)) {
        dpgMsg.value = "★적용 안 됨★ — 트레일 하락 폭이 올바르지 않습니다"; busy.value = false; return
    }
    val (c, o) = withContext(Dispatchers.IO) { Api.dpgConfig(ctx, t, dpgAllow.value, dv) }
    dpgMsg.value =
        if (c == 200 && o != null && o.optBoolean("saved")) {
            dpg.value = o
            // base keeps the trimmed strings rather than the parsed numbers, so "2.50" stays
            // "2.50".
            base.value = DayCfg(dpgTarget.value.trim(), dpgDrop.value.trim(), dpgAllow.value)
            "★맥 저장 완료★ — 봇 반영은 아래 '현재 상태' 참조"
        } else if (c == -1) "★적용 안 됨★ — 맥에 연결할 수 없습니다"
        else "★적용 안 됨★ — ${Api.errorOr(o, "HTTP $c")}"
    busy.value = false
}
