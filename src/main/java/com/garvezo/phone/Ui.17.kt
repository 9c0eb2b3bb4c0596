package com.garvezo.phone

import android.content.Context
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject

// Reloads the alert history for the current tab and updates counters, items and the status message.
private suspend fun alertHistoryLoad(
    context: Context,
    tab: MutableState<String>,
    serverNow: MutableState<Double>,
    unackCount: MutableState<Int?>,
    ackCount: MutableState<Int?>,
    items: MutableState<List<AlertEvent>>,
    msg: MutableState<String>,
) {
    val (statusCode, data) = withContext(Dispatchers.IO) {
        com.garvezo.phone.Api.alertEventsFiltered(context, tab.value, 100)
    }
    if (statusCode == 200 && data != null) {
        serverNow.value = data.optDouble("server_now_ts", 0.0)
        unackCount.value = data.optInt("unack_count", 0)
        ackCount.value = data.optInt("ack_count", 0)
        val arr = data.optJSONArray("events")
        val parsed = mutableListOf<com.garvezo.phone.AlertEvent>()
        if (arr != null) {
            for (i in 0 until arr.length()) {
                // Entries that are not objects or that parse to null are dropped, not fatal.
                val event = com.garvezo.phone.Alerts.parse(arr.optJSONObject(i) ?: JSONObject())
                if (event != null) parsed.add(event)
            }
        }
        items.value = parsed
        msg.value = ""
    } else {
        // On failure, items and counters keep their previous values; only the message changes.
        msg.value = if (statusCode == -1) "맥에 연결할 수 없습니다" else "불러오기 실패 HTTP $statusCode"
    }
}

private fun confirmOne(
    scopeUi: CoroutineScope,
    busy: MutableState<Boolean>,
    err: MutableState<String?>,
    ctx: Context,
    tab: MutableState<String>,
    serverNow: MutableState<Double>,
    unackCount: MutableState<Int?>,
    ackCount: MutableState<Int?>,
    items: MutableState<List<AlertEvent>>,
    msg: MutableState<String>,
    id: String,
) {
    // Ignores taps while a confirm is in flight, so requests never overlap.
    if (busy.value) return
    busy.value = true
    err.value = null
    scopeUi.launch {
        val (code, data) = withContext(Dispatchers.IO) { confirmOneRequest(ctx, id) }
        // A 200 reply with "ok" but zero confirmed counts as failure, so the list is not reloaded.
        if (code == 200 && data != null && data.optBoolean("ok") && data.optInt("confirmed", 0) > 0) {
            alertHistoryLoad(ctx, tab, serverNow, unackCount, ackCount, items, msg)
        } else {
            val reason = when {
                code == -1 -> "맥에 연결할 수 없습니다"
                data != null -> data.optString("error").takeIf { s -> s.isNotBlank() } ?: "HTTP $code"
                else -> "HTTP $code"
            }
            err.value = "★확인 처리 실패★ — $reason"
        }
        // Cleared only after the reload finishes, so taps stay blocked until the refreshed list is
        // shown.
        busy.value = false
    }
}

private fun confirmAll(
    scopeUi: CoroutineScope,
    busy: MutableState<Boolean>,
    err: MutableState<String?>,
    ctx: Context,
    tab: MutableState<String>,
    serverNow: MutableState<Double>,
    unackCount: MutableState<Int?>,
    ackCount: MutableState<Int?>,
    items: MutableState<List<AlertEvent>>,
    msg: MutableState<String>,
    ids: List<String>,
) {
    // An empty id list sends nothing and leaves the previous error untouched.
    if (busy.value || ids.isEmpty()) return
    busy.value = true
    err.value = null
    scopeUi.launch {
        val (code, data) = withContext(Dispatchers.IO) { confirmAllRequest(ctx, ids) }
        if (code == 200 && data != null && data.optBoolean("ok")) {
            val n = data.optInt("confirmed", 0)
            // Partial success is still reported: with 5 ids and "confirmed" of 3 the error reads
            // (3/5). It is set before the reload, which only touches msg, so the note survives the
            // refresh.
            err.value = if (n != ids.size) "일부만 확인됨 ($n/${ids.size})" else null
            alertHistoryLoad(ctx, tab, serverNow, unackCount, ackCount, items, msg)
        } else {
            val reason = when {
                code == -1 -> "맥에 연결할 수 없습니다"
                data != null -> data.optString("error").takeIf { s -> s.isNotBlank() } ?: "HTTP $code"
                else -> "HTTP $code"
            }
            err.value = "★확인 처리 실패★ — $reason"
        }
        busy.value = false
    }
}
