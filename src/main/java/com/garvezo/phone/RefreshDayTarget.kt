/*
 * Reloads the day-target settings by delegating to loadDayTarget with its last flag set to true.
 */
package com.garvezo.phone

import android.content.Context
import androidx.compose.runtime.MutableState
import org.json.JSONObject

internal suspend fun refreshDayTarget(
    ctx: Context,
    dpg: MutableState<JSONObject?>,
    loadMsg: MutableState<String>,
    dpgTarget: MutableState<String>,
    srv: MutableState<DayCfg?>,
    base: MutableState<DayCfg?>,
    dpgDrop: MutableState<String>,
    dpgAllow: MutableState<Boolean>,
    ready: MutableState<Boolean>,
    busy: MutableState<Boolean>
) {
    // The finally block resets busy even if loadDayTarget throws or the coroutine is cancelled, so
    // busy cannot stay set.
    try { loadDayTarget(ctx, dpg, loadMsg, dpgTarget, srv, base, dpgDrop, dpgAllow, ready, true) } finally { busy.value = false }
}
