/*
 * Repeats alertHistoryLoad every ten seconds until the calling coroutine scope is cancelled,
 * passing the same state holders each time.
 */
package com.garvezo.phone

import android.content.Context
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive

suspend fun CoroutineScope.alertHistoryScreenRefresh(
    context: Context,
    tab: MutableState<String>,
    serverNow: MutableState<Double>,
    unackCount: MutableState<Int?>,
    ackCount: MutableState<Int?>,
    items: MutableState<List<AlertEvent>>,
    msg: MutableState<String>,
) {
    // Reload every 10 seconds while the scope is active
    while (isActive) {
        alertHistoryLoad(context, tab, serverNow, unackCount, ackCount, items, msg)
        // The first load runs at once; cancellation during the delay throws, ending the loop.
        delay(10000L)
    }
}
