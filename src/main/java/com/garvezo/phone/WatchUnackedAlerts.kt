/*
 * Polls the unacknowledged-alert count from the filtered alert-events call on the IO dispatcher
 * every WATCH_POLL_MS until the scope is cancelled, publishing it through unackN.
 */
package com.garvezo.phone

import android.content.Context
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.withContext

/** 미확인 알림 수를 갱신한다. 조회에 실패하면 마지막 값을 그대로 둔다. */
suspend fun CoroutineScope.watchUnackedAlerts(ctx: Context, unackN: MutableState<Int?>) {
    while (isActive) {
        val (c, o) = withContext(Dispatchers.IO) { Api.alertEventsFiltered(ctx, "unack", 1) }
        // A 200 reply without unack_count is read as 0.
        if (c == 200 && o != null) unackN.value = o.optInt("unack_count", 0)
        delay(Policy.WATCH_POLL_MS)
    }
}
